/*
 * Runs the family-side pneumonia screening form: it restores recordings and symptom answers from
 * the launching intent, lets the user time a breath count in a dialog, checks and submits the
 * answers with the analysed recordings, and shows the returned result with follow-up buttons.
 * Breath counting ticks every 100 ms on the main-looper handler. When the incoming
 * deepBreathStatus is true, the finished tally first goes to a prefix endpoint, whose verdict may
 * ask for a 60-second recount before the per-minute rate is written into the breath-count row.
 * Submission runs through actionShowCommitHintView, actionToCommit and actionToScreenReport. The
 * response either returns the caller to a retest with RESULT_CANCELED or opens the result dialog,
 * whose buttons lead to finishing through backHandler or a result code.
 */
package com.norlevo.childhealth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.FamilyScreeningFragment;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ScreenReportResultModel;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.AudioPlayerManager;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.ScreenSymptomRulesUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.MaxHeightScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyPneumoniaScreeningActivity extends PneumoniaScreeningActivity {

    private final Gson gson = new Gson();
    private ProgressBar progressBar;
    /**
     * Doctors loaded for the seek-help list. They are kept across calls so a later request reuses
     * them, and they are loaded again only while the list is still empty.
     */
    private final List<DoctorBean> doctorList = new ArrayList<>();
    private ImageView popCloseImg;
    private TextView countTv;
    private TextView resetTv;
    private TextView endTimeTv;
    /**
     * Read from the vibrator service each time the timer dialog opens. It gates only the short
     * per-tap vibration.
     */
    private boolean hasVibrator;
    /**
     * 震动
     */
    private Vibrator vibrator;
    /**
     * Family member taken from the launch extras. While it is null, submission is refused with a
     * prompt. It supplies customerFamilyId for the prefix and report calls and the userId of the
     * success broadcast.
     */
    private MemberBean currentMemberBean;

    /**
     * Adds a breath-count row (type 2, already answered) built from the matching screening rule,
     * unless a list handed back after a retest has it already. It is posted from onCreate with a
     * 10 ms delay, so it runs on the main looper after onCreate, including super.onCreate, has
     * returned.
     */
    Handler deepBreathStatusHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // This default key is what changeByKey receives when no breath-count row gets added.
            String key = "breathCount";
            for (ScreenSymptomRulesBean screenRule : Constant.screenSymptomRulesList) {
                // Only the rule whose field equals the breath_count string qualifies. It is
                // skipped if the list already holds an item built from that field, so a returned
                // list never gets a second row.
                if (!screenRule.getField().equals(getString(R.string.breath_count)) || pneumoniaItemList.contains(new PneumoniaItemBean(screenRule.getField()))) {
                    continue;
                }
                PneumoniaItemBean bean = new PneumoniaItemBean();
                bean.setTitle(screenRule.getName());
                bean.setTips(screenRule.getTips());
                bean.setKey(screenRule.getField());
                bean.setCheck(1);
                bean.setType(2);
                pneumoniaItemList.add(bean);
                key = screenRule.getField();
                break;
            }
            ScreenSymptomRulesUtil.changeByKey(pneumoniaItemList, key, true);
            pneumoniaItemAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Length of one timer run in 100 ms ticks: 300 is 30 seconds and 600 is 60 seconds. It also
     * scales the tally to a per-minute rate through 600 / totalCountTime, so 300 doubles the tally
     * and 600 keeps it.
     */
    @SuppressLint("SetTextI18n")
    private int totalCountTime = 300;
    /**
     * Ticks left in the current run. A value equal to totalCountTime means the run has not
     * started, and the count button uses this to start the runnable on the first tap.
     */
    private int countTime = 300;
    /**
     * Taps counted in this run, -1 before any tap. The first tap raises it to 0 and only starts
     * the timer, so each later tap counts one breath.
     */
    private int breathCount = -1;
    /**
     * Set when the countdown reaches zero. After that, the count button closes the dialog and
     * passes the tally on instead of counting.
     */
    private boolean bEndTimer = false;
    /**
     * Time of the last count tap in milliseconds. The runnable resets the run once more than 6
     * seconds pass without a tap.
     */
    private long clickTime = 0;
    // 全局标志位,只有当接口调用成功后才设置为true
    private boolean bBreathcountAbnormalCheck = false;

    /**
     * Closes the screening flow for any message. It pops FamilyScreeningFragment and everything
     * above it from the back stack, returns RESULT_OK with the launching intent and finishes. The
     * seek-help paths send what 0 or 1, and onBackPressed removes only pending what 1 messages.
     */
    Handler backHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intent = getIntent();
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Receives the prefix endpoint's verdict on the main looper. An abnormal verdict offers a
     * recount: confirming sets a 60-second run (600 ticks) and reopens the timer dialog, while
     * cancelling writes the counted value as it is. A normal verdict writes the count into the
     * form at once. The recount is not checked again, because the flag is set once the verdict
     * arrives.
     */
    Handler afterScreenReportPrefixHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            boolean breathCountAbnormalStat = data.getBoolean("deepBreathStatus");
            if (breathCountAbnormalStat) {
                UiUtil.showConfirmationView(thisActivity, "", "我们检测到您的呼吸次数可能存在异常，为了保证评估结果的准确性，我们建议您再次尝试计数", "确定", new UiUtil.ConfirmationViewCallback() {
                    @Override
                    public void onConfirmBtn() {
                        totalCountTime = 600;
                        showTimerConfirmationView();
                    }

                    @Override
                    public void onCancelBtn() {
                        UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                        actionReloadBreathView();
                    }
                });
            } else {
                actionReloadBreathView();
            }
        }
    };

    /**
     * 计时器逻辑
     */
    Runnable runnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            // More than 60 * 100 = 6000 ms since the last tap aborts the run. For example, a tap
            // at 0 ms and a tick at 6100 ms shows the recount hint and resets the dialog.
            long nextClickTime = System.currentTimeMillis();
            int overTime = 60;
            if (nextClickTime - clickTime > overTime * 100) {
                UiUtil.hintShow(thisActivity, getString(R.string.time_over_recount), Toast.LENGTH_LONG);
                actionResetTimer();
                return;
            }
            // One tick is 100 ms, so countTime / 10 is whole seconds left: 299 ticks shows 00:29.
            countTime = countTime - 1;
            progressBar.setProgress(countTime);
            endTimeTv.setText(getSecondTimeStr(countTime / 10));
            //结束计时
            if (countTime == 0) {
                // Stops without reposting. endTimer sets countTime back to the full length, but
                // bEndTimer keeps the next count tap on the finishing path.
                bEndTimer = true;
                vibrator.vibrate(250);
                endTimer();
                return;
            }
            // Reposts itself every 100 ms until a reset, a close or reaching zero removes it.
            handler.postDelayed(runnable, 100);
        }
    };

    /**
     * 定时器
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras, lists and commit listener are set up before super.onCreate runs, so they are
        // already in place when it does.
        viewType = 0;
        setContentView(R.layout.pneumonia_screening_activity);
        Bundle bundle = getIntent().getExtras();
        voiceBeanArrayList = bundle.getParcelableArrayList("voiceList");
        pneumoniaItemList = bundle.getParcelableArrayList("pneumoniaItemList");
        netWorkHandler = new NetWorkHandler(thisActivity);
        deepBreathStatus = bundle.getBoolean("deepBreathStatus", false);
        breathCycleAvg = bundle.getInt("breathCycleAvg", 0);
        currentMemberBean = bundle.getParcelable("memberBean");
        // An empty item list is filled by initData. A non-empty one keeps the answers it carries.
        if (pneumoniaItemList.isEmpty()) {
            initData();
        }
        initView();
        commitButton.setOnClickListener(v -> {
            actionShowCommitHintView();
        });
        super.onCreate(savedInstanceState);
        if (deepBreathStatus) {
            deepBreathStatusHandler.sendEmptyMessageDelayed(0, 10);
        }
    }

    /**
     * Checks the form before asking to submit. A member must be chosen, every item must be
     * answered (check -1 means unanswered), and when deep-breath checking is on, the breath-count
     * row needs a note. Only the first gap found is reported.
     */
    private void actionShowCommitHintView() {
        if (currentMemberBean == null) {
            UiUtil.hintShow(thisActivity, getString(R.string.add_appellation_first), Toast.LENGTH_SHORT);
            return;
        }
        for (PneumoniaItemBean bean : pneumoniaItemList) {
            if (bean.getCheck() == -1) {
                String text = getString(R.string.choose_whether) + bean.getTitle();
                // Prompt wording follows the row type: 2 is an entered value, 3 is a choice among
                // options, and any other type is a yes/no question.
                if (bean.getType() == 2) {
                    text = getString(R.string.enter_whether) + bean.getTitle();
                } else if (bean.getType() == 3) {
                    text = getString(R.string.choose) + bean.getTitle();
                }

                UiUtil.hintShow(thisActivity, text, Toast.LENGTH_SHORT);
                return;
            }
            if (bean.getKey().equals(getString(R.string.breath_count)) && deepBreathStatus && TextUtils.isEmpty(bean.getNote())) {
                UiUtil.hintShow(thisActivity, getString(R.string.fill_number_breaths), Toast.LENGTH_SHORT);
                return;
            }
        }
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.pneumonia_screening_commit_hint), "", new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                actionToCommit();
            }

            @Override
            public void onCancelBtn() {
                UiUtil.ConfirmationViewCallback.super.onCancelBtn();
            }
        });
    }

    /**
     * Builds the report request from the form and the recordings, then submits it, asking for
     * confirmation first in one borderline case.
     */
    private void actionToCommit() {
        final HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> symptom = new HashMap<>();
        haveSymptom = false;
        for (int i = 0; i < pneumoniaItemList.size(); i++) {
            final PneumoniaItemBean bean = pneumoniaItemList.get(i);
            // Type 3 rows send the rule option value found at the index held in check, and any
            // such row counts as a symptom.
            if (bean.getType() == 3) {
                haveSymptom = true;
                ScreenSymptomRulesBean rule = ScreenSymptomRulesUtil.getScreenSymptomRuleByKey(bean.getKey());
                ScreenSymptomRulesBean.FieldParams fieldParams = rule.getFieldParams().get(bean.getCheck());
                symptom.put(bean.getKey(), fieldParams.getValue());
            } else if (bean.getType() == 2) {
                // The breath-count row is sent only when deep-breath checking is on and a count
                // was entered. Other type 2 rows send their note parsed as an integer.
                if (bean.getKey().equals(getString(R.string.breath_count))) {
                    if (!TextUtils.isEmpty(bean.getNote()) && deepBreathStatus) {
                        symptom.put(bean.getKey(), Integer.parseInt(bean.getNote()));

                    }
                } else {
                    symptom.put(bean.getKey(), Integer.parseInt(bean.getNote()));
                }
            } else {
                // Yes/no rows send check unchanged, and a value of 1 marks a symptom.
                symptom.put(bean.getKey(), bean.getCheck());
                if (bean.getCheck() == 1) {
                    haveSymptom = true;
                }
            }
        }
        params.put("symptom", symptom);
        // Falls back to the signed-in user's id when no member is set.
        if (currentMemberBean != null) {
            params.put("customerFamilyId", currentMemberBean.getId());
        } else {
            params.put("customerFamilyId", FunctionMainActivity.userBean.getUserId());
        }
        params.put("deviceNo", FunctionMainActivity.stethoscope.GetSerialNumber());
        params.put("screenType", "1");
        List<HashMap<String, Object>> valueList = new ArrayList<>();
        int abnormalCount = 0;
        int count = 0;
        // Only recordings with analysisResultType >= 0 are sent. index keeps the position in the
        // full list, so skipped recordings leave gaps. Type 2 counts as abnormal.
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int analysisResultType = voiceBean.getAnalysisResultType();
            if (analysisResultType >= 0) {
                count++;
                HashMap<String, Object> map = new HashMap<>();
                map.put("analysisResultType", analysisResultType);
                map.put("voiceUrl", voiceBean.getVoiceUrl());
                map.put("index", i);
                map.put("breathCycle", voiceBean.getBreathCycle());
                map.put("voiceTimeDuration", voiceBean.getVoiceTimeDuration());
                map.put("voiceMD5", voiceBean.getVoiceMD5());
                valueList.add(map);
                if (analysisResultType == 2) {
                    abnormalCount++;
                }
            }
        }
        params.put("voiceList", valueList);

        // With no symptom, one or two abnormal recordings and at least Constant.minScreenCount
        // analysed ones, the user must confirm before submitting. For example, no symptoms with 1
        // abnormal recording asks first, while 3 abnormal recordings submit directly.
        if (!haveSymptom &&
                abnormalCount > 0 &&
                abnormalCount <= 2 &&
                count >= Constant.minScreenCount
        ) {
            UiUtil.showConfirmationView(thisActivity, "", getString(R.string.sure_abnormal_symptoms), getString(R.string.confirm), new UiUtil.ConfirmationViewCallback() {
                @Override
                public void onConfirmBtn() {
                    actionToScreenReport(params);
                }

                @Override
                public void onCancelBtn() {
                    UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                }
            });
        } else {
            actionToScreenReport(params);
        }
    }

    /**
     * Shows a loading view, posts the params, and closes the loading view on the UI thread in both
     * outcomes. A success goes to actionAfterScreenReport, and a JSONException raised there is
     * rethrown unchecked.
     */
    private void actionToScreenReport(final HashMap<String, Object> params) {
        UiUtil.loadShow(thisActivity, "正在评估中");
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenReportV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject responseData) throws JSONException {
                thisActivity.runOnUiThread(() -> {
                    UiUtil.closeLoad();
                    try {
                        actionAfterScreenReport(responseData);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void onFailure() {
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
                thisActivity.runOnUiThread(UiUtil::closeLoad);
            }
        });
    }

    private void actionAfterScreenReport(JSONObject responseData) throws JSONException {
        ScreenReportResultModel screenReport = gson.fromJson(responseData.getString("data"), ScreenReportResultModel.class);
        //聆听异常需要重新检测
        if (screenReport.getScreenResultType() == -1) {
            // Result type -1 means the recording must be retaken. After a spoken and written
            // prompt, the member and current answers are put on the launching intent and returned
            // with RESULT_CANCELED.
            AudioPlayerManager.getInstance().playAudio(thisActivity, R.raw.screen_again, false);
            String text = screenReport.getReportText();
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.improper_operation_retest_prompt);
            }
            UiUtil.showConfirmationOneButtonView(thisActivity, "", text, getString(R.string.confirm), () -> {
                Intent intent = getIntent();
                intent.putExtra("memberJsonString", currentMemberBean);
                intent.putParcelableArrayListExtra("pneumoniaItemList", pneumoniaItemList);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            });
            return;
        }
        // Otherwise the answers are cleared and screenId is kept for a later help request. The
        // result dialog then opens, and a broadcast restricted to this package announces the
        // finished screening with the member's id.
        pneumoniaItemList.clear();
        screenId = screenReport.getScreenId();
        showScreeningResultView(screenReport);

        Intent intent = new Intent("com.norlevo.childhealth.screensuccess");
        intent.setPackage(getPackageName());
        intent.putExtra("userId", currentMemberBean.getId());
        sendBroadcast(intent);
    }

    /**
     * Back always asks first. Confirming returns RESULT_OK, finishes, and drops pending what 1
     * messages on backHandler.
     */
    @Override
    public void onBackPressed() {
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.sure_exit_screen_report), getString(R.string.exit), () -> {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            backHandler.removeMessages(1);
        });
    }

    /**
     * Tapping the breath-count row's hint restarts counting with a 30-second run. It also clears
     * the check flag, so the new tally is checked again when deep-breath checking is on.
     */
    @Override
    public void actionOnHintClick(int position, int type) {
        super.actionOnHintClick(position, type);
        PneumoniaItemBean bean = pneumoniaItemList.get(position);
        if (bean.getKey().equals(getString(R.string.breath_count))) {
            // 点击呼吸频率默认30秒重新计时
            totalCountTime = 300;
            // 重置标志位,接口调用成功后设置为true
            bBreathcountAbnormalCheck = false;
            showTimerConfirmationView();
        }
    }

    /**
     * Shows the result in a modal dialog that neither back nor an outside touch can close, so the
     * user must pick a button.
     */
    public void showScreeningResultView(ScreenReportResultModel screenReport) {
        View rootView = View.inflate(thisActivity, R.layout.screening_result_layout, null);
        ImageView resultTagImage = rootView.findViewById(R.id.result_tag_image);
        TextView resultTagTxt = rootView.findViewById(R.id.result_tag_txt);
        TextView resultInfo = rootView.findViewById(R.id.result_info);
        TextView noticeBtnTxt = rootView.findViewById(R.id.already_know_txt);
        TextView offlineConsultationTxt = rootView.findViewById(R.id.seek_help_family_doctor_txt);
        TextView hospitalAppointmentTxt = rootView.findViewById(R.id.hospital_appointment_txt);
        MaxHeightScrollView maxHeightScrollView = rootView.findViewById(R.id.scrollView);

        hospitalAppointmentTxt.setVisibility(View.GONE);
        // The help button appears only when Constant.seekHelp is non-zero. The hospital button is
        // always hidden here.
        if (Constant.seekHelp == 0) {
            offlineConsultationTxt.setVisibility(View.GONE);
        } else {
            offlineConsultationTxt.setVisibility(View.VISIBLE);
        }

        int screenResultType = screenReport.getScreenResultType();
        ScreenResultBean screenResultBean = Constant.getScreenResult(thisActivity, 0, screenResultType);
        String title = screenResultBean.getTitle();
        PublicView.actionShowScreenResult(thisActivity, resultTagImage, resultTagTxt, screenResultType);
        SpannableStringBuilder resultText = PublicView.getSpannableResultText(thisActivity, screenResultBean, screenReport.getVoiceResultText(), screenReport.getVoiceResultType(), screenReport.getDeepBreathResultType());
        resultTagTxt.setText(title);
        resultInfo.setText(resultText);

        AlertDialog dialog = new AlertDialog.Builder(thisActivity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(rootView);
        dialog.show();
        // Dims the activity window to half opacity while the dialog is shown. The dismiss listener
        // restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        DisplayMetrics dm1 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm1);
        int height = dm1.heightPixels;
        // Caps the text area at half the screen height, for example 1200 px on a 2400 px display.
        maxHeightScrollView.setMaxHeight(height / 2);
        dialog.setOnDismissListener(dialogInterface -> {
            WindowManager.LayoutParams lp1 = getWindow().getAttributes();
            lp1.alpha = 1f;
            getWindow().setAttributes(lp1);
        });
        offlineConsultationTxt.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, offlineConsultationTxt);
            dialog.dismiss();
            actionSeekHelp();
        });
        noticeBtnTxt.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, noticeBtnTxt);
            dialog.dismiss();
            // backHandler finishes the activity with RESULT_OK.
            backHandler.sendEmptyMessage(0);
        });
        hospitalAppointmentTxt.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, hospitalAppointmentTxt);
            dialog.dismiss();
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intent = getIntent();
            intent.putExtra("fragment", 0);
            // This path returns result code 11 with fragment 0 instead of RESULT_OK.
            setResult(11, intent);
            finish();
        });
    }

    /**
     * Uses the cached doctor list when it has entries. Otherwise it loads page 0, appends it, and
     * shows the list on the UI thread. An empty response leaves the cache empty, so the next call
     * loads again.
     */
    private void actionSeekHelp() {
        if (!doctorList.isEmpty()) {
            showPopDoctorList();
        } else {
            final HashMap<String, Object> params = new HashMap<>();
            params.put("pageNum", 0);
            HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorListPassed(), params, responseData -> {
                JSONObject data = responseData.getJSONObject("data");
                List<DoctorBean> dataList = gson.fromJson(data.getString("dataList"), new TypeToken<List<DoctorBean>>() {
                }.getType());
                doctorList.addAll(dataList);
                runOnUiThread(this::showPopDoctorList);
            });
        }
    }

    /**
     * With no doctors, the user is told to add one and either answer finishes through backHandler.
     * Otherwise, picking a doctor sends the help request and closing the list finishes.
     */
    private void showPopDoctorList() {
        if (doctorList.isEmpty()) {
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.please_add_doctor), "", new UiUtil.ConfirmationViewCallback() {
                @Override
                public void onConfirmBtn() {
                    backHandler.sendEmptyMessage(0);
                }

                @Override
                public void onCancelBtn() {
                    backHandler.sendEmptyMessage(0);
                    UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                }
            });
        } else {
            UiUtil.showDoctorList(thisActivity, doctorList, new UiUtil.DoctorListCallback() {
                @Override
                public void onSelectItem(DoctorBean item) {
                    Log.i(TAG, item.getNickname());
                    actionSeekHelpRequest(item);
                }

                @Override
                public void onCloseClick() {
                    backHandler.sendEmptyMessage(0);
                    UiUtil.DoctorListCallback.super.onCloseClick();
                }
            });
        }
    }

    /**
     * Asks the chosen doctor for help with the current screenId. On success it shows a hint and
     * finishes through backHandler with what 1.
     */
    private void actionSeekHelpRequest(DoctorBean item) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("screenId", screenId);
        params.put("userId", item.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenRecordAskHelp(), params, responseData -> {
            UiUtil.hintShow(thisActivity, getString(R.string.seek_success_wait), Toast.LENGTH_SHORT);
            backHandler.sendEmptyMessageDelayed(1, 0);
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the network monitor and drops a pending what 0 message, the one posted
        // a second after the network is lost.
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers with the network monitor on each start; onDestroy unregisters.
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        // A lost connection reaches netWorkHandler as what 0 after 1 second, which onDestroy can
        // still cancel. Any other state goes at once as what 1.
        if (state == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Opens the breath-count dialog and wires its controls to the timer. Each call inflates new
     * views and rebinds the view fields, so the runnable, actionResetTimer and endTimer act on the
     * latest dialog.
     */
    public void showTimerConfirmationView() {
        View rootView = View.inflate(thisActivity, R.layout.timer_out_layout, null);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);//获取系统震动服务
        hasVibrator = vibrator.hasVibrator();//判断是否有震动（有些还没有震动）
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        AlertDialog dialog = builder.create();
        //点击外部不可关闭
        dialog.setCanceledOnTouchOutside(false);
        //按返回键不可关闭
        dialog.setCancelable(false);
        dialog.setView(rootView);//添加布局文件
        dialog.show();//显示布局文件

        // -------- 继续处理计时器逻辑
        //重置参数
        bEndTimer = false;
        // Starts from an untouched run: a full countdown, no taps, and a bar filled to
        // totalCountTime.
        breathCount = -1;
        countTime = totalCountTime;
        progressBar = rootView.findViewById(R.id.pop_progressbar);
        progressBar.setMax(totalCountTime);
        progressBar.setProgress(totalCountTime);

        popCloseImg = rootView.findViewById(R.id.pop_close_img);
        countTv = rootView.findViewById(R.id.count_tv);
        resetTv = rootView.findViewById(R.id.reset_tv);
        endTimeTv = rootView.findViewById(R.id.end_time_tv);
        endTimeTv.setText(getSecondTimeStr(totalCountTime / 10));

        // 重置按钮 默认不显示
        resetTv.setVisibility(View.GONE);

        //关闭弹窗 点击事件
        popCloseImg.setOnClickListener(v -> {
            // Closing stops the countdown and drops the tally without writing it to the form.
            Util.delayEnabled(thisActivity, popCloseImg);
            endTimer();
            dialog.dismiss();
        });
        // 点击事件处理
        countTv.setOnClickListener(v -> {
            //结束计时并返回到听诊界面
            if (bEndTimer) {
                vibrator.cancel();
                // Once the run has ended, the tally goes to the prefix check only if deep-breath
                // checking is on and no verdict has arrived since the last hint tap. Otherwise it
                // is written to the form directly.
                if (deepBreathStatus && !bBreathcountAbnormalCheck) {
                    // 判断 呼吸次数是否异常 弹出窗口提示
                    actionScreenReportPrefix(breathCount);
                } else {
                    actionReloadBreathView();
                }
                dialog.dismiss();
            } else {
                // Every tap refreshes the idle deadline. Only a tap while countTime still equals
                // totalCountTime starts ticking.
                clickTime = System.currentTimeMillis();
                resetTv.setVisibility(View.VISIBLE);
                if (countTime == totalCountTime) {
                    breathCount = -1;
                    handler.post(runnable);
                    countTv.setTextSize(30);
                }
                if (hasVibrator) {
                    vibrator.vibrate(50);
                }
                // Shows 0 on the first tap and one more on each later tap.
                countTv.setText(String.valueOf(++breathCount));
            }
        });

        resetTv.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity, resetTv);
            actionResetTimer();
        });
        //使窗口背后的内容变暗
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        //当窗口消失的时候，恢复窗口背后的内容的亮度
        dialog.setOnDismissListener(dialogInterface -> {
            WindowManager.LayoutParams lp1 = getWindow().getAttributes();
            lp1.alpha = 1f;
            getWindow().setAttributes(lp1);
        });
    }

    /**
     * Sends the tally to the prefix endpoint, with the same analysed-recording list that
     * submission uses, to learn whether the breathing rate looks abnormal.
     */
    private void actionScreenReportPrefix(int breathCount) {
        List<HashMap<String, Object>> valueList = new ArrayList<>();
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int analysisResultType = voiceBean.getAnalysisResultType();
            if (analysisResultType >= 0) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("analysisResultType", analysisResultType);
                map.put("voiceUrl", voiceBean.getVoiceUrl());
                map.put("breathCycle", voiceBean.getBreathCycle());
                map.put("voiceTimeDuration", voiceBean.getVoiceTimeDuration());
                map.put("voiceMD5", voiceBean.getVoiceMD5());
                map.put("index", i);
                valueList.add(map);
            }
        }
        // 上传 呼吸次数 到1分钟
        HashMap<String, Object> symptom = new HashMap<>();
        HashMap<String, Object> params = new HashMap<>();
        // Scales the tally to one minute. For example, 15 taps in a 30-second run (300 ticks)
        // gives 15 * (600 / 300) = 30; in a 60-second run the factor is 1.
        int breathCountPerMinute = breathCount * (600 / totalCountTime);
        symptom.put("breathCount", String.valueOf(breathCountPerMinute));
        params.put("symptom", symptom);
        params.put("customerFamilyId", currentMemberBean.getId());
        params.put("voiceList", valueList);
        params.put("breathCount", breathCountPerMinute);

        // The response's data.breath.deepBreathStatus goes to afterScreenReportPrefixHandler in a
        // Bundle, and the flag then marks this tally as checked.
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenReportPrefixV2(), params, responseData -> {
            Log.e(TAG, responseData.toString());
            JSONObject data = responseData.getJSONObject("data");
            JSONObject breathData = data.getJSONObject("breath");
            boolean deepBreathStatus = breathData.getBoolean("deepBreathStatus");
            Bundle bundle = new Bundle();
            bundle.putBoolean("deepBreathStatus", deepBreathStatus);
            Message message = new Message();
            message.setData(bundle);
            afterScreenReportPrefixHandler.sendMessage(message);
            bBreathcountAbnormalCheck = true;
        });
    }

    @SuppressLint("SetTextI18n")
    private void actionReloadBreathView() {
        // Writes the per-minute rate into the first breath-count row and marks that row answered,
        // using the same scaling as the prefix call. For example, 12 taps in a 30-second run gives
        // 24, which also goes into breathCycleAvg and bCount.
        for (int i = 0; i < pneumoniaItemList.size(); i++) {
            PneumoniaItemBean bean = pneumoniaItemList.get(i);
            if (bean.getKey().equals(getString(R.string.breath_count))) {
                // 换算为每分钟呼吸次数
                breathCycleAvg = breathCount * (600 / totalCountTime);
                bCount = breathCycleAvg;
                bean.setNote(String.valueOf(breathCycleAvg));
                bean.setCheck(1);
                pneumoniaItemAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Stops the ticks and puts the dialog back in its start state, so the next tap begins a new
     * run.
     */
    private void actionResetTimer() {
        handler.removeCallbacks(runnable);
        countTime = totalCountTime;
        resetTv.setVisibility(View.GONE);
        breathCount = -1;
        bEndTimer = false;
        progressBar.setProgress(countTime);
        countTv.setText(R.string.start);
        endTimeTv.setText(getSecondTimeStr(totalCountTime / 10));
        countTv.setTextSize(18);
    }

    /**
     * Stops the ticks and shows a full bar with the completion label. countTime returns to the
     * full length, while bEndTimer, not countTime, decides what the next tap does.
     */
    private void endTimer() {
        countTime = totalCountTime;
        handler.removeCallbacks(runnable);
        progressBar.setProgress(countTime);
        countTv.setText(R.string.complete);
        countTv.setTextSize(18);
    }


    /**
     * Formats whole seconds as minutes and two-digit seconds: 30 gives 00:30 and 60 gives 01:00.
     */
    private String getSecondTimeStr(int time) {
        int m = time / 60;
        int s = time % 60;
        String secondStr;
        if (s < 10) {
            secondStr = "0" + s;
        } else {
            secondStr = String.valueOf(s);
        }
        if (m < 10) {
            return "0" + m + ":" + secondStr;
        }
        return m + secondStr;
    }
}
