/*
 * Collects a doctor's answers to pneumonia symptom items, adds the recorded lung sounds passed in
 * the launching intent, posts them as a screening report and shows the returned result. onCreate
 * reads the extras before it calls super.onCreate, and it builds the item list with initData only
 * when no list was passed in. The commit button first checks that each item is answered and asks
 * for confirmation. actionToCommit then builds the symptom map and the voice list, may ask for a
 * second confirmation, and actionToScreenReport posts the request. A result of -1 hands the items
 * back to the caller with RESULT_CANCELED for a retest; any other result sends a success broadcast
 * and opens a result dialog.
 */
package com.norlevo.childhealth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.FamilyScreeningFragment;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ScreenReportResultModel;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.AudioPlayerManager;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.ScreenSymptomRulesUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.MaxHeightScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorPneumoniaScreeningActivity extends PneumoniaScreeningActivity {

    /**
     * Overwritten from the extras in onCreate; sent as patientName, and put back into the retest
     * intent only when not empty.
     */
    private String userName = "";
    /**
     * Age parts as strings from the extras; any of them may be empty, and actionToCommit replaces
     * an empty part with "0" when at least one part is set.
     */
    private String year;
    private String month;
    private String day;
    /**
     * 0 means no sex was given, and the field is then left out of the request.
     */
    private int patientSexType;

    /**
     * Runs on the main looper. It appends a deep-breath item built from the rule whose field is
     * "deepBreathStatus", unless a list handed back after a retest has it already, then marks that
     * key as checked. If no rule matches, nothing is appended, but changeByKey still runs with
     * "deepBreathStatus".
     */
    Handler deepBreathStatusHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String key = "deepBreathStatus";
            for (ScreenSymptomRulesBean rulesBean : Constant.screenSymptomRulesList) {
                // The presence test compares against a bean built from the key alone, so duplicate
                // detection depends on how PneumoniaItemBean compares beans.
                if (rulesBean.getField().equals(key) && !pneumoniaItemList.contains(new PneumoniaItemBean(key))) {
                    PneumoniaItemBean itemBean = new PneumoniaItemBean();
                    itemBean.setTitle(rulesBean.getName());
                    itemBean.setHint(getString(R.string.abnormal_respiratory_rate));
                    itemBean.setKey(rulesBean.getField());
                    // -1 means unanswered, the state actionShowCommitHintView rejects on commit.
                    itemBean.setCheck(-1);
                    // Type 1 is a yes/no item, whose check value goes straight into the symptom
                    // map.
                    itemBean.setType(1);
                    pneumoniaItemList.add(itemBean);
                    ScreenSymptomRulesBean.Tips tips = new ScreenSymptomRulesBean.Tips();
                    tips.setTitle(getString(R.string.abnormal_respiratory_rate));
                    itemBean.setTips(tips);
                    key = rulesBean.getField();
                    break;
                }
            }
            //修改key的选中状态，并更新UI
            ScreenSymptomRulesUtil.changeByKey(pneumoniaItemList, key, true);
            pneumoniaItemAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the superclass code
        // runs.
        viewType = 1;
        setContentView(R.layout.pneumonia_screening_activity);

        // The item list arrives empty on a first screening; a non-empty list keeps earlier
        // answers, such as those put back into the intent for a retest.
        Bundle extras = getIntent().getExtras();
        voiceBeanArrayList = extras.getParcelableArrayList("voiceList");
        pneumoniaItemList = extras.getParcelableArrayList("pneumoniaItemList");
        year = extras.getString("year");
        month = extras.getString("month");
        day = extras.getString("day");
        userName = extras.getString("userName");
        patientSexType = extras.getInt("patientSexType", 0);
        deepBreathStatus = extras.getBoolean("deepBreathStatus", false);


        if (pneumoniaItemList.isEmpty()) {
            initData();
        }

        initView();

        commitButton.setOnClickListener(v -> {
            actionShowCommitHintView();
        });

        // Called last, after the layout, the data and the views have been set up here.
        super.onCreate(savedInstanceState);

        // Posted with a short delay so the handler runs after onCreate returns, when the item list
        // and its adapter exist.
        if (deepBreathStatus) {
            deepBreathStatusHandler.sendEmptyMessageDelayed(0, 10);
        }
    }

    /**
     * Stops at the first unanswered item (check -1) with a toast. The wording depends on the type:
     * 2 asks for an entry, 3 asks for a choice, and any other type asks yes or no.
     */
    private void actionShowCommitHintView() {
        for (PneumoniaItemBean itemBean : pneumoniaItemList) {
            int check = itemBean.getCheck();
            if (check == -1) {
                String hint = getString(R.string.choose_whether) + itemBean.getTitle();
                if (itemBean.getType() == 2) {
                    hint = getString(R.string.enter_whether) + itemBean.getTitle();
                } else if (itemBean.getType() == 3) {
                    hint = getString(R.string.choose) + itemBean.getTitle();
                }
                UiUtil.hintShow(thisActivity, hint, Toast.LENGTH_SHORT);
                return;
            }
        }

        // Only the confirm button continues to actionToCommit; cancel keeps the interface's
        // default behaviour.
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
     * Builds the request from the answers and the analysed voices, then goes on to
     * actionToScreenReport, either at once or after an extra confirmation.
     */
    private void actionToCommit() {
        HashMap<String, Object> symptom = new HashMap<>();
        HashMap<String, Object> params = new HashMap<>();
        // haveSymptom is a field, so it is reset here and a second commit does not inherit the
        // first result.
        haveSymptom = false;
        for (int i = 0; i < pneumoniaItemList.size(); i++) {
            PneumoniaItemBean pneumoniaItemBean = pneumoniaItemList.get(i);
            //3代表单选
            if (pneumoniaItemBean.getType() == 3) {
                // Any single-choice item counts as a symptom, whichever option was picked.
                haveSymptom = true;
                ScreenSymptomRulesBean ruleBean = ScreenSymptomRulesUtil.getScreenSymptomRuleByKey(pneumoniaItemBean.getKey());
                // The check value is used as an index into the rule's options, so it must lie
                // between 0 and the option count minus 1, and the value stored is that option's
                // value.
                ScreenSymptomRulesBean.FieldParams fieldParam = ruleBean.getFieldParams().get(pneumoniaItemBean.getCheck());
                symptom.put(pneumoniaItemBean.getKey(), fieldParam.getValue());
            } else if (pneumoniaItemBean.getType() == 2) {
                // The note must hold an integer string; any other text makes parseInt throw
                // NumberFormatException.
                symptom.put(pneumoniaItemBean.getKey(), Integer.parseInt(pneumoniaItemBean.getNote()));
            } else {
                symptom.put(pneumoniaItemBean.getKey(), pneumoniaItemBean.getCheck());
                if (pneumoniaItemBean.getCheck() == 1) { //有症状
                    haveSymptom = true;
                }
            }
        }
        params.put("symptom", symptom);
        params.put("screenType", 1);
        params.put("patientName", userName);

        if (patientSexType != 0) {
            params.put("patientSexType", patientSexType);
        }

        params.put("deviceNo", FunctionMainActivity.stethoscope.GetSerialNumber());
        // If all three parts are empty, the age is sent as ""; otherwise the empty parts become
        // "0", for example year "3" with month and day empty gives "3,0,0". The fields themselves
        // are overwritten.
        if (Util.isStringEmpty(year) && Util.isStringEmpty(month) && Util.isStringEmpty(day)) {
            params.put("patientAge", "");
        } else {
            year = Util.isStringEmpty(year) ? "0" : year;
            month = Util.isStringEmpty(month) ? "0" : month;
            day = Util.isStringEmpty(day) ? "0" : day;
            params.put("patientAge", year + "," + month + "," + day);
        }
        int abnormalCount = 0;
        int voiceAmount = 0;
        ArrayList<Object> list = new ArrayList<>();
        // Only voices with analysisResultType >= 0 are sent, and index keeps each voice's position
        // in the full list. For example, types [2, -1, 0] give entries with index 0 and 2,
        // voiceAmount 2 and abnormalCount 1.
        for (int i = 0; i < voiceBeanArrayList.size(); i++) {
            VoiceBean voiceBean = voiceBeanArrayList.get(i);
            int analysisResultType = voiceBean.getAnalysisResultType();
            if (analysisResultType >= 0) {
                HashMap<String, Object> obj = new HashMap<>();
                obj.put("analysisResultType", analysisResultType);
                obj.put("voiceUrl", voiceBean.getVoiceUrl());
                obj.put("index", i);
                obj.put("breathCycle", voiceBean.getBreathCycle());
                obj.put("voiceTimeDuration", voiceBean.getVoiceTimeDuration());
                obj.put("voiceMD5", voiceBean.getVoiceMD5());
                list.add(obj);
                voiceAmount++;
                if (analysisResultType == 2) {
                    abnormalCount++;
                }
            }
        }
        params.put("voiceList", list);

        // With no symptom, 1 or 2 abnormal voices and at least Constant.minScreenCount voices, the
        // user must confirm first; in every other case the report is requested directly.
        if (!haveSymptom && abnormalCount > 0 && abnormalCount <= 2 && voiceAmount >= Constant.minScreenCount) {
            UiUtil.showConfirmationView(thisActivity, "", getString(R.string.sure_abnormal_symptoms), getString(R.string.confirm), () -> actionToScreenReport(params));
        } else {
            actionToScreenReport(params);
        }
    }

    private void actionToScreenReport(HashMap<String, Object> params) {
        // The loader is closed either in onFailure or in actionAfterScreeningSuccess.
        UiUtil.loadShow(thisActivity, "正在评估中");
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorScreenReportV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject successObject) throws JSONException {
                // Parses the "data" field; the UI work is handed to actionAfterScreeningSuccess,
                // which moves it to the UI thread, as onFailure does with runOnUiThread.
                ScreenReportResultModel resultModel = new Gson().fromJson(successObject.getString("data"), ScreenReportResultModel.class);
                actionAfterScreeningSuccess(resultModel);
            }

            @Override
            public void onFailure() {
                thisActivity.runOnUiThread(UiUtil::closeLoad);
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
            }
        });
    }

    private void actionAfterScreeningSuccess(ScreenReportResultModel resultModel) {
        thisActivity.runOnUiThread(() -> {
            UiUtil.closeLoad();
            showScreeningResultView(resultModel);
        });
    }

    /**
     * Back asks for confirmation and only finishes on confirm.
     */
    @Override
    public void onBackPressed() {
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.sure_exit_screen_report), getString(R.string.exit), new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                finish();
            }
        });
    }

    public void showScreeningResultView(ScreenReportResultModel resultModel) {
        int screenResultType = resultModel.getScreenResultType();
        //重新筛查内容提示框
        if (screenResultType == -1) {
            AudioPlayerManager.getInstance().playAudio(thisActivity, R.raw.screen_again, false);
            UiUtil.showConfirmationOneButtonView(thisActivity, "", getString(R.string.improper_operation_retest_prompt), getString(R.string.confirm), () -> {
                // Reuses the launching intent so that its original extras go back together with
                // the current answers.
                Intent retestIntent = getIntent();
                retestIntent.putParcelableArrayListExtra("pneumoniaItemList", pneumoniaItemList);
                if (!Util.isStringEmpty(userName)) {
                    retestIntent.putExtra("userName", userName);
                }
                setResult(RESULT_CANCELED, retestIntent);
                finish();
            });
            return;
        }

        //发送广播
        Intent intent = new Intent("com.norlevo.childhealth.doctorscreensuccess");
        // setPackage limits delivery of the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("userName", userName);
        sendBroadcast(intent);

        View rootView = View.inflate(thisActivity, R.layout.screening_result_layout, null);
        ImageView resultTagImage = rootView.findViewById(R.id.result_tag_image);
        TextView resultTagTxt = rootView.findViewById(R.id.result_tag_txt);
        TextView resultInfo = rootView.findViewById(R.id.result_info);
        TextView alreadyKnowTxt = rootView.findViewById(R.id.already_know_txt);
        TextView seekHelpFamilyDoctorTxt = rootView.findViewById(R.id.seek_help_family_doctor_txt);
        TextView hospitalAppointmentTxt = rootView.findViewById(R.id.hospital_appointment_txt);
        MaxHeightScrollView scrollView = rootView.findViewById(R.id.scrollView);

        // The 1 matches the screenType sent in the request.
        ScreenResultBean screenResultBean = Constant.getScreenResult(thisActivity, 1, screenResultType);
        String title = screenResultBean.getTitle();

        PublicView.actionShowScreenResult(thisActivity, resultTagImage, resultTagTxt, screenResultType);
        SpannableStringBuilder resultText = PublicView.getSpannableResultText(thisActivity, screenResultBean, resultModel.getVoiceResultText(), resultModel.getVoiceResultType(), resultModel.getDeepBreathResultType());
        resultTagTxt.setText(title);
        resultInfo.setText(resultText);

        // The dialog ignores both back and outside touches, so only its buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(thisActivity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(rootView);
        dialog.show();

        // Restores full window opacity after the dialog closes; the window is dimmed to 0.5 just
        // below while the dialog is showing.
        dialog.setOnDismissListener(dialogInterface -> {
            WindowManager.LayoutParams attributes3 = getWindow().getAttributes();
            attributes3.alpha = 1f;
            getWindow().setAttributes(attributes3);
        });

        WindowManager.LayoutParams attributes2 = getWindow().getAttributes();
        attributes2.alpha = 0.5f;
        getWindow().setAttributes(attributes2);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Limits the result text to half the screen height, so long results scroll.
        scrollView.setMaxHeight(dm.heightPixels / 2);

        // Both alternate buttons are hidden, which leaves alreadyKnowTxt as the visible way out.
        seekHelpFamilyDoctorTxt.setVisibility(View.GONE);
        seekHelpFamilyDoctorTxt.setOnClickListener(v -> {
            dialog.dismiss();
        });
        hospitalAppointmentTxt.setVisibility(View.GONE);
        alreadyKnowTxt.setOnClickListener(v -> {
            dialog.dismiss();
            // The FamilyScreeningFragment entry itself is popped too.
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            finish();
        });
        hospitalAppointmentTxt.setOnClickListener(v -> {
            dialog.dismiss();
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("fragment", 9);
            setResult(11, resultIntent);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending deep-breath message so that it cannot update the list after the
        // activity is destroyed.
        deepBreathStatusHandler.removeMessages(0);
    }
}
