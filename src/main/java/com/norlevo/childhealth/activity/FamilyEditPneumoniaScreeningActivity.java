/*
 * Lets a family user edit a saved pneumonia screening report, then resubmit it and see the new
 * result. onCreate reads the ReportBean extra. initData turns its symptom map into
 * PneumoniaItemBean rows, and initView binds those rows to the adapter. Clicks on the rows change
 * the shared pneumoniaItemList. A dialog with a tap-to-count breath timer can write a per-minute
 * breath count back into the list, after a server pre-check that may ask for a longer recount. On
 * commit, the list is rebuilt into a symptom map and posted with the report's voices. The result
 * dialog then leads to asking a family doctor for help, or to finishing with a result code through
 * backHandler.
 */
package com.norlevo.childhealth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.PneumoniaItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.FamilyScreeningFragment;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.ScreenReportResultModel;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.ScreenSymptomRulesUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.MaxHeightScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyEditPneumoniaScreeningActivity extends AppCompatActivity {
    /**
     * Used as the Context for dialogs and intents, including inside anonymous callbacks where the
     * plain this would mean the callback.
     */
    protected Activity thisActivity = this;
    private final String TAG = FamilyEditPneumoniaScreeningActivity.class.getSimpleName();
    public ReportBean reportBean;
    private PneumoniaItemAdapter pneumoniaItemAdapter;
    private final ArrayList<PneumoniaItemBean> pneumoniaItemList = new ArrayList<>();
    /**
     * Set again on every commit. It becomes true when any two-option row exists or any yes/no row
     * is set to 1. It decides whether a report with a few abnormal voice results needs the extra
     * confirmation.
     */
    private boolean haveSymptom = false;
    /**
     * Filled from the edit response, then sent with a help request so the request refers to the
     * newly saved record.
     */
    private int screenId;
    private final List<DoctorBean> doctorList = new ArrayList<>();
    private int breathCycleAvg = 0;
    /**
     * True when the loaded symptom map has a "breathCount" key. Only then is the typed breath
     * count sent on commit, and it also picks which stored value refills the breath row.
     */
    private boolean deepBreathStatus = false;
    /**
     * Raw breath value from the report. It is replaced by the per-minute count once the timer
     * finishes.
     */
    int bCount = 0; //呼吸次数

    private ProgressBar progressBar;
    private TextView endTimeTv;
    private Vibrator vibrator;//震动控件
    private ImageView popCloseImg;
    private TextView countTv;
    private TextView resetTv;

    /**
     * Becomes 600 (60 s) for a retry after the server flags the count as abnormal. It goes back to
     * 300 whenever the timer is opened from a row hint.
     */
    private int totalCountTime = 300;//计时总次数（一次0.1秒，300次即30秒）
    private int countTime = totalCountTime;
    /**
     * -1 means no tap yet. The first tap only starts the timer and shows 0, so the later taps are
     * the breaths.
     */
    private int breathCount = -1;
    private boolean bEndTimer = false;//判断是否结束呼吸计数
    /**
     * Time of the last tap. The ticking runnable aborts the count if no tap follows within 6
     * seconds.
     */
    private long clickTime = 0;
    private boolean hasVibrator;
    /**
     * False on the first timer pass, so finishing sends the count to the pre-check. Once the
     * pre-check answers it is true, so finishing a retry writes the count directly.
     */
    private boolean bBreathcountAbnormalCheck = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(),getColor(R.color.main_color));
        setContentView(R.layout.pneumonia_screening_activity);
        // The report must come in as the "reportInfo" extra. initData dereferences it at once.
        reportBean = getIntent().getParcelableExtra("reportInfo");
        // Must run before initView, because the adapter is built from pneumoniaItemList and
        // deepBreathStatus.
        initData();
        initView();
    }

    private void initData() {
        // The literal "breathCount" is checked here, while rows are matched against the
        // breath_count string resource.
        if (reportBean.getSymptom().keySet().contains("breathCount")){
            deepBreathStatus = true;
        }
        // Rows follow the order of the global rule list, not the map order. Rules with userType 2
        // are skipped, and a rule whose field is absent from the report adds no row.
        for (ScreenSymptomRulesBean screenSymptomRulesBean : Constant.screenSymptomRulesList) {
            if (screenSymptomRulesBean.getUserType() == 2){
                continue;
            }
            String key = screenSymptomRulesBean.getField();
            HashMap<String, Integer>  symptomModel = reportBean.getSymptom();
            for (String symptomKey : symptomModel.keySet()) {
                if (key.equals(symptomKey)){
                    Integer value = symptomModel.get(symptomKey);
                    PneumoniaItemBean bean = new PneumoniaItemBean();
                    bean.setTitle(screenSymptomRulesBean.getName());
                    bean.setTips(screenSymptomRulesBean.getTips());
                    bean.setKey(key);
                    // Rule types map to different row types: rule 1 (yes/no) becomes row 1, rule 2
                    // (two labelled options) becomes row 3, and rule 3 (number) becomes row 2.
                    if (screenSymptomRulesBean.getType() == 1){
                        bean.setCheck(value);
                        bean.setType(1);
                    }else if (screenSymptomRulesBean.getType() == 2){
                        List<ScreenSymptomRulesBean.FieldParams> fieldParams = screenSymptomRulesBean.getFieldParams();
                        bean.setLeftName(fieldParams.get(0).getLabel());
                        bean.setRightName(screenSymptomRulesBean.getFieldParams().get(1).getLabel());
                        bean.setType(3);
                        // The stored value is matched against each option's value string. For
                        // example, stored 2 with option values "1","2" gives check 1, the second
                        // option. That index is later used to read the value back on commit.
                        for (int i = 0; i < screenSymptomRulesBean.getFieldParams().size(); i++) {
                            if (screenSymptomRulesBean.getFieldParams().get(i).getValue().equals(String.valueOf(value))){
                                bean.setCheck(i);
                            }
                        }
                    }else if (screenSymptomRulesBean.getType() == 3){
                        bean.setType(2);
                        bean.setNote(String.valueOf(value));
                        // Check 1 marks the numeric row as answered, so commit validation looks
                        // only at its note.
                        bean.setCheck(1);
                        //呼吸
                        if (symptomKey.equals(getString(R.string.breath_count))) {
                            // Keeps the loaded breath count so actionOnItemClick can restore it
                            // into the row after other rows change.
                            bCount = value;
                        }

                    }
                    pneumoniaItemList.add(bean);
                }
            }
        }


        breathCycleAvg = reportBean.getBreathCycleAvg();
    }

    private void initView() {
        ImageView backImg = findViewById(R.id.navigation_back_im);
        TextView titleTv = findViewById(R.id.navigation_title_tv);

        // The back arrow finishes right away. It skips the exit confirmation that onBackPressed
        // shows.
        backImg.setOnClickListener(v -> finish());

        titleTv.setText(R.string.risk_assessment_pneumonia_children_eidt);

        TextView editTv = findViewById(R.id.navigation_edit_tv);
        editTv.setText(R.string.evaluation_statement);
        editTv.setVisibility(View.VISIBLE);
        editTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,editTv);
            Intent intent = new Intent(thisActivity, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.description_pneumonia_risk_assessment));
            intent.putExtra("url",Constant.descriptionUrl);
            startActivity(intent);
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(thisActivity);
        recyclerView.setLayoutManager(layoutManager);
        // Stacks rows from the bottom, so the list scrolls to its last row first.
        layoutManager.setStackFromEnd(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        pneumoniaItemAdapter = new PneumoniaItemAdapter(thisActivity, pneumoniaItemList,deepBreathStatus);
        recyclerView.setAdapter(pneumoniaItemAdapter);
        pneumoniaItemAdapter.setOnItemClickListener(new PneumoniaItemAdapter.OnItemClickListener() {
            @Override
            public void onHintItemClick(int position,int type) {
                actionOnHintClick(position,type);
            }

            @Override
            public void onRadioSelectClick(String key, int position, int isSelect) {
                actionOnRadioClick(position,isSelect);
            }

            @Override
            public void onItemClick(String key, int position, boolean isChecked) {
                actionOnItemClick(key,isChecked);
            }
        });

        TextView commitBtn = findViewById(R.id.button_commit);
        commitBtn.setText(R.string.modified_sure);
        commitBtn.setOnClickListener(view -> {
            // delayEnabled is applied to the button before the flow runs, the same pattern used on
            // the other buttons in this screen.
            Util.delayEnabled(thisActivity,commitBtn);
            actionShowCommitHintView();
        });
    }

    private void actionShowCommitHintView() {
        // Stops at the first incomplete row. A row with check -1 gets a prompt worded by row type,
        // and a breath row with an empty note gets its own prompt. Only a fully filled list
        // reaches the confirmation.
        for (PneumoniaItemBean pneumoniaItemBean : pneumoniaItemList) {
            if (pneumoniaItemBean.getCheck() == -1){
                String hintMsg = getString(R.string.choose_whether) + pneumoniaItemBean.getTitle();
                if (pneumoniaItemBean.getType() == 2){
                    hintMsg = getString(R.string.enter_whether) + pneumoniaItemBean.getTitle();
                }else if (pneumoniaItemBean.getType() == 3){
                    hintMsg = getString(R.string.choose) + pneumoniaItemBean.getTitle();
                }
                UiUtil.hintShow(thisActivity,hintMsg,Toast.LENGTH_SHORT);
                return;
            }else if (pneumoniaItemBean.getKey().equals(getString(R.string.breath_count)) && TextUtils.isEmpty(pneumoniaItemBean.getNote())){
                UiUtil.hintShow(thisActivity,getString(R.string.fill_number_breaths),Toast.LENGTH_SHORT);
                return;
            }
        }
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity,"",getString(R.string.pneumonia_screening_commit_hint),"",new UiUtil.ConfirmationViewCallback(){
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

    private void actionToCommit() {
        //提交数据请求

        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> symptomMap = new HashMap<>();
        // Reset on each commit so a previous attempt cannot leave it true.
        haveSymptom = false;
        for (int i = 0; i < pneumoniaItemList.size(); i++) {
            PneumoniaItemBean pneumoniaItemBean = pneumoniaItemList.get(i);
            // Two-option rows always count as a symptom, whichever option is chosen. The sent
            // value is the chosen option's value parsed as an Integer.
            if (pneumoniaItemBean.getType() == 3){
                haveSymptom = true;
                ScreenSymptomRulesBean screenSymptomRuleByKey = ScreenSymptomRulesUtil.getScreenSymptomRuleByKey(pneumoniaItemBean.getKey());
                ScreenSymptomRulesBean.FieldParams fieldParams = screenSymptomRuleByKey.getFieldParams().get(pneumoniaItemBean.getCheck());
                symptomMap.put(pneumoniaItemBean.getKey(),Integer.valueOf(fieldParams.getValue()));
            }else if (pneumoniaItemBean.getType() == 2){
                // The typed count is sent only when the original report had a breath count.
                // Otherwise the key is left out of the map.
                if (!TextUtils.isEmpty(pneumoniaItemBean.getNote())) {
                    if (deepBreathStatus) {
                        symptomMap.put(pneumoniaItemBean.getKey(), Integer.parseInt(pneumoniaItemBean.getNote()));
                    }
                }
            }else {
                // Yes/no rows send 0 for an unanswered row (-1), and the check otherwise. For
                // example, check 1 sends 1 and marks a symptom.
                symptomMap.put(pneumoniaItemBean.getKey(),pneumoniaItemBean.getCheck() == -1?0:pneumoniaItemBean.getCheck());
                if (pneumoniaItemBean.getCheck() == 1){
                    haveSymptom = true;
                }
            }
        }
        // Map equality compares keys and Integer values. If nothing was edited, the user is told
        // to change something and nothing is posted.
        if (symptomMap.equals(reportBean.getSymptom())){
            UiUtil.hintShow(thisActivity,getString(R.string.modify_content_first),Toast.LENGTH_SHORT);
            return;
        }
        map.put("symptom",symptomMap);
        map.put("customerFamilyId",reportBean.getFamilyId());
        map.put("deviceNo",FunctionMainActivity.stethoscope.GetSerialNumber());
        map.put("screenType","1");
        map.put("screenId",reportBean.getScreenId());
        ArrayList<HashMap<String, Object>> voiceList = new ArrayList<>();
        int voiceResultCount = 0;//结果总数
        int falseVoiceResultCount = 0;
        // Only voices with analysisResultType >= 0 are sent. "index" keeps the position in the
        // report's own list, so skipped voices leave gaps: entries 0 and 2 are sent as indexes 0
        // and 2.
        for (int i = 0; i < reportBean.getVoiceList().size(); i++) {
            VoiceBean reportBeanVoice = reportBean.getVoiceList().get(i);
            int analysisResultType = reportBeanVoice.getAnalysisResultType();
            if (analysisResultType >= 0){
                HashMap<String, Object> voiceMap = new HashMap<>();
                voiceMap.put("analysisResultType",analysisResultType);
                voiceMap.put("voiceUrl",reportBeanVoice.getVoiceUrl());
                voiceMap.put("index",i);
                voiceMap.put("breathCycle",reportBeanVoice.getBreathCycle());
                voiceMap.put("voiceTimeDuration",reportBeanVoice.getVoiceTimeDuration());
                voiceMap.put("voiceMD5",reportBeanVoice.getVoiceMD5());
                voiceList.add(voiceMap);

                voiceResultCount++;
                if (analysisResultType == 2){
                    falseVoiceResultCount++;
                }
            }
        }
        map.put("voiceList",voiceList);
        // Asks for extra confirmation only when there is no symptom, there are 1 or 2 voice
        // results of type 2, and there are at least Constant.minScreenCount results. For example,
        // 3 results of type 2, or any symptom, post straight away.
        if (!haveSymptom && (falseVoiceResultCount > 0 && falseVoiceResultCount <= 2) && voiceResultCount >= Constant.minScreenCount){
            UiUtil.showConfirmationView(thisActivity,"",getString(R.string.sure_abnormal_symptoms),getString(R.string.confirm),new UiUtil.ConfirmationViewCallback(){
                @Override
                public void onConfirmBtn() {
                    actionToScreenReport(map);
                }

                @Override
                public void onCancelBtn() {
                    UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                }
            });
        }else {
            actionToScreenReport(map);
        }
    }

    private void actionToScreenReport(HashMap<String, Object> map) {
        UiUtil.loadShow(thisActivity,"正在评估中");
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenRecordEditV2(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                // The response is parsed on the UI thread because the result dialog is built from
                // it. A JSON error there is rethrown unchecked.
                thisActivity.runOnUiThread(() -> {
                    UiUtil.closeLoad();
                    try {
                        Gson gson = new Gson();
                        ScreenReportResultModel screenReportResultModel = gson.fromJson(jsonObject.getString("data"), ScreenReportResultModel.class);
                        actionAfterScreenReport(screenReportResultModel);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            @Override
            public void onFailure() {
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
                // On failure only the loading dialog is closed, and the edits stay in place for
                // another try.
                thisActivity.runOnUiThread(UiUtil::closeLoad);
            }
        });

    }

    private void actionAfterScreenReport(ScreenReportResultModel screenReportResultModel) {
        // The broadcast is limited to this app's package and carries the family id, so listeners
        // can refresh that user's records.
        Intent intent = new Intent("com.norlevo.childhealth.modify.record");//修改记录广播
        intent.setPackage(getPackageName());
        intent.putExtra("userId",reportBean.getFamilyId());
        sendBroadcast(intent);
        // The rows are cleared without notifying the adapter, since the result dialog now covers
        // the screen.
        pneumoniaItemList.clear();
        screenId = screenReportResultModel.getScreenId();
        showScreeningResultView(screenReportResultModel);
    }

    @Override
    public void onBackPressed() {
        // The exit needs confirmation. Removing message 1 stops a pending finish that a help
        // request queued, so finish does not run twice.
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity,"",getString(R.string.sure_exit_screen_report),getString(R.string.exit),() -> {
            setResult(RESULT_OK,getIntent());
            finish();
            backHandler.removeMessages(1);
        });
    }

    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view,thisActivity);
    }



    public void actionOnItemClick(String key,boolean isChecked) {
        // ScreenSymptomRulesUtil.changeByKey updates the rows for the clicked key. Afterwards the
        // breath row's note is set again from bCount or breathCycleAvg, depending on
        // deepBreathStatus, and the whole list is refreshed.
        ScreenSymptomRulesUtil.changeByKey(pneumoniaItemList, key,isChecked);
        for (PneumoniaItemBean pneumoniaItemBean : pneumoniaItemList) {
            if (pneumoniaItemBean.getKey().equals(getString(R.string.breath_count))){
                pneumoniaItemBean.setNote(deepBreathStatus?String.valueOf(bCount):String.valueOf(breathCycleAvg));
                break;
            }
        }
        pneumoniaItemAdapter.notifyDataSetChanged();
    }

    public void actionOnRadioClick(int position,int isSelect) {
        // isSelect is stored as an option index, which actionToCommit later uses to look up
        // fieldParams.
        pneumoniaItemList.get(position).setCheck(isSelect);
        pneumoniaItemAdapter.notifyItemChanged(position);
    }

    public void actionOnHintClick(int position,int type) {

        pneumoniaItemList.get(position).getTitle();

        // Type 1 shows the three-concave-sign video. It is cached under videoFolderPath, named by
        // the last path segment of its URL, and downloaded only when that file is missing.
        if (type == 1){
            String[] split = Constant.threeConcaveSignUrl.split("/");
            String fileName = split[split.length - 1];
            String filePath = FunctionMainActivity.videoFolderPath + fileName;
            File file = new File(filePath);
            if (file.exists()){
                actionPlayVideo(filePath);
            }else {
                actionDownloadVideo(filePath);
            }
        }else if (type == 0){
            // Type 0 opens a fresh 30-second breath count and clears the pre-check flag, so this
            // count is checked again. Other types do nothing.
            totalCountTime = 300;
            bBreathcountAbnormalCheck = false;
            showTimerConfirmationView();
        }

    }

    public void actionPlayVideo(String filePath) {
        Intent intent = new Intent(thisActivity, VideoActivity.class);
        intent.putExtra("url",filePath);
        startActivity(intent);
    }

    public void actionDownloadVideo(String filePath) {
        String url = Constant.threeConcaveSignUrl;
        // Playback starts on the UI thread once the download callback fires.
        HttpUtil.downFile(url, filePath, strings -> runOnUiThread(() -> actionPlayVideo(filePath)));
    }

    /**
     * Sets the badge background for voice result types 0, 1, 2 and 9, with white text. Other types
     * leave the view as it is.
     */
    public void setTextStyle(TextView textView,VoiceBean bean) {
        int analysisResultType = bean.getAnalysisResultType();
        if (analysisResultType == 0){
            textView.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_health14_bg));
            textView.setTextColor(getColor(R.color.white));
        }else if (analysisResultType == 1){
            textView.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_warning14_bg));
            textView.setTextColor(getColor(R.color.white));

        }else if (analysisResultType == 2){
            textView.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_danger14_bg));
            textView.setTextColor(getColor(R.color.white));
        }else if (analysisResultType == 9){
            textView.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_not14_bg));
            textView.setTextColor(getColor(R.color.white));
        }
    }


    /**
     * 弹出计时器弹框
     */
    @SuppressLint({"Range", "NewApi"})
    public void showTimerConfirmationView() {
        View view = View.inflate(thisActivity, R.layout.timer_out_layout, null);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        hasVibrator = vibrator.hasVibrator();

        // The dialog cannot be cancelled by back or outside touch. It closes only through the
        // close icon or the tap after the timer finishes.
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setView(view);
        alertDialog.show();

        // Every opening starts from a clean state based on the current totalCountTime. The
        // progress bar starts full and counts down.
        bEndTimer = false;
        breathCount = -1;
        countTime = totalCountTime;
        progressBar = view.findViewById(R.id.pop_progressbar);
        progressBar.setMax(totalCountTime);
        progressBar.setProgress(totalCountTime);
        popCloseImg = view.findViewById(R.id.pop_close_img);

        popCloseImg.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,popCloseImg);
            endTimer();
            alertDialog.dismiss();
        });

        countTv = view.findViewById(R.id.count_tv);
        resetTv = view.findViewById(R.id.reset_tv);
        endTimeTv = view.findViewById(R.id.end_time_tv);
        endTimeTv.setText(getSecondTimeStr(totalCountTime / 10));
        resetTv.setVisibility(View.GONE);

        countTv.setOnClickListener(v -> {
            // After time runs out, the next tap settles the count. The first pass sends it to the
            // pre-check, and a retry writes it straight into the breath row.
            if (bEndTimer) {
                vibrator.cancel();
                if (!bBreathcountAbnormalCheck) {
                    actionScreenReportPrefix(breathCount);
                } else {
                    actionReloadBreathView();
                }
                alertDialog.dismiss();
                return;
            }

            //开启计时器
            clickTime = System.currentTimeMillis();
            resetTv.setVisibility(View.VISIBLE);
            // The timer starts only on the first tap, when countTime still equals its full value.
            // Because breathCount becomes -1 and then the increment below runs, that tap shows 0.
            // For example, a start tap plus 14 breath taps gives 14.
            if (countTime == totalCountTime) {
                breathCount = -1;
                handler.post(runnable);//启动计数器
                countTv.setTextSize(30);
            }
            if (hasVibrator) {
                //开始震动，传入的参数为震动时间(从开始到结束，假如传入10000，则震动10s)，可根据需求进行修改
                vibrator.vibrate(50);
            }
            countTv.setText(String.valueOf(++breathCount));

        });
        resetTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,resetTv);
            actionResetTimer();
        });


        //设置半透明背景
        WindowManager.LayoutParams alpha = getWindow().getAttributes();
        alpha.alpha = 0.5f;
        getWindow().setAttributes(alpha);
        alertDialog.setOnDismissListener(dialog -> {
            WindowManager.LayoutParams alpha1 = getWindow().getAttributes();
            alpha1.alpha = 1f;
            getWindow().setAttributes(alpha1);
        });
    }

    /**
     * Runs on the main looper, so the pre-check result can open dialogs even if the network
     * callback runs on another thread.
     */
    Handler afterScreenReportPrefixHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // This "deepBreathStatus" is the server's abnormal-count flag from the pre-check. It
            // is a different value from the field of the same name.
            boolean breathCountAbnormal = msg.getData().getBoolean("deepBreathStatus");
            if (breathCountAbnormal){
                UiUtil.showConfirmationView(thisActivity,"",
                        "我们检测到您的呼吸次数可能存在异常，为了保证评估结果的准确性，我们建议您再次尝试计数","确定", new UiUtil.ConfirmationViewCallback() {
                            @Override
                            public void onConfirmBtn() {
                                // The retry counts for 60 seconds. The pre-check flag is already
                                // set, so finishing the retry skips a second check.
                                totalCountTime = 600;
                                showTimerConfirmationView();
                            }

                            @Override
                            public void onCancelBtn() {
                                UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                                // Declining the retry keeps the count already taken.
                                actionReloadBreathView();
                            }
                        });

            }else {
                actionReloadBreathView();
            }
        }
    };

    private void actionScreenReportPrefix(int breathCount) {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> symptomMap = new HashMap<>();
        // The symptom map carries the raw tap count as a string. The top-level breathCount is
        // scaled to one minute by 600 / totalCountTime. For example, 14 taps in 30 s is 14 × 2 =
        // 28, and 28 taps in 60 s stays 28.
        symptomMap.put("breathCount",String.valueOf(breathCount));
        map.put("symptom",symptomMap);
        map.put("customerFamilyId",reportBean.getFamilyId());
        map.put("voiceList",reportBean.getVoiceList());
        map.put("breathCount",breathCount * (600 / totalCountTime));
        HttpUtil.doAsynchronousPost(thisActivity,AllUrl.customerScreenReportPrefixV2(),map, jsonObject -> {
            Log.e(TAG,jsonObject.toString());
            boolean deepBreathStatus = jsonObject.getJSONObject("data").getJSONObject("breath").getBoolean("deepBreathStatus");
            Bundle bundle = new Bundle();
            bundle.putBoolean("deepBreathStatus",deepBreathStatus);
            Message message = new Message();
            message.setData(bundle);
            afterScreenReportPrefixHandler.sendMessage(message);
            // Set once the server answers, so the timer's completion tap no longer calls the
            // pre-check.
            bBreathcountAbnormalCheck = true;
        });
    }

    private void actionReloadBreathView() {
        for (int i = 0; i < pneumoniaItemList.size(); i++) {
            PneumoniaItemBean pneumoniaItemBean = pneumoniaItemList.get(i);
            if (pneumoniaItemBean.getKey().equals(getString(R.string.breath_count))) {
                // Converts to breaths per minute as in the pre-check. Both breathCycleAvg and
                // bCount get the result, so actionOnItemClick restores it whichever source
                // deepBreathStatus picks.
                int breathCount = this.breathCount * (600 / totalCountTime);
                breathCycleAvg = breathCount;
                bCount = breathCount;
                pneumoniaItemBean.setNote(String.valueOf(breathCount));
                // Marks the breath row as answered. Only that row is redrawn.
                pneumoniaItemBean.setCheck(1);
                pneumoniaItemAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Messages 0 and 1 do the same thing: pop the screening fragment back stack inclusively, then
     * finish with RESULT_OK. onBackPressed cancels message 1 only.
     */
    Handler backHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intent = getIntent();
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each 100 ms tick first checks for inactivity. More than 6 seconds since the last tap
            // resets the whole count with a hint.
            if (System.currentTimeMillis() - clickTime > 6000L) {
                UiUtil.hintShow(thisActivity, getString(R.string.time_over_recount), Toast.LENGTH_LONG);
                actionResetTimer();
                return;
            }

            countTime = countTime - 1;
            progressBar.setProgress(countTime);
            // The label shows whole seconds left. For example, countTime 295 gives 29, shown as
            // "00:29".
            endTimeTv.setText(getSecondTimeStr(countTime / 10));
            // At zero the timer marks itself ended, so the next tap is read as the final count.
            if (countTime == 0) {
                bEndTimer = true;
                vibrator.vibrate(250);
                endTimer();
                return;
            }
            // The runnable posts itself again. It stops only through the zero, timeout, close or
            // reset paths that remove it from handler.
            handler.postDelayed(runnable, 100);
        }
    };

    private void endTimer() {
        // breathCount is left as it is, so the completion tap can still read it. Only the
        // countdown and the labels are reset.
        countTime = totalCountTime;
        handler.removeCallbacks(runnable);
        progressBar.setProgress(countTime);
        countTv.setText(R.string.complete);
        countTv.setTextSize(18);
    }

    private void actionResetTimer() {
        handler.removeCallbacks(runnable);
        countTime = totalCountTime;
        resetTv.setVisibility(View.GONE);
        // Back to the idle state. The next tap restarts the timer, because countTime equals
        // totalCountTime again.
        breathCount = -1;
        bEndTimer = false;
        progressBar.setProgress(countTime);
        countTv.setText(R.string.start);
        endTimeTv.setText(getSecondTimeStr(totalCountTime / 10));
        countTv.setTextSize(18);
    }

    Handler handler = new Handler(Looper.getMainLooper());


    /**
     * 秒：分钟
     */
    private String getSecondTimeStr(int second) {
        // Formats seconds as mm:ss with zero padding. For example, 30 gives "00:30" and 60 gives
        // "01:00". Minutes of 10 or more are not padded.
        int minute = second / 60;
        int countSecond = second % 60;
        String secondStr = countSecond < 10 ? "0" + countSecond : String.valueOf(countSecond);
        return minute < 10?"0" +minute + ":" + secondStr:minute + ":" + secondStr;
    }


    public void showScreeningResultView(ScreenReportResultModel model) {
        View view = View.inflate(thisActivity, R.layout.screening_result_layout, null);
        ImageView resultTagImage = view.findViewById(R.id.result_tag_image);
        TextView resultTagTxt = view.findViewById(R.id.result_tag_txt);
        TextView resultInfo = view.findViewById(R.id.result_info);
        TextView alreadyKnowTxt = view.findViewById(R.id.already_know_txt);
        TextView seekHelpFamilyDoctor = view.findViewById(R.id.seek_help_family_doctor_txt);
        TextView hospitalAppointment = view.findViewById(R.id.hospital_appointment_txt);
        MaxHeightScrollView scrollView  = view.findViewById(R.id.scrollView);

        // The appointment option is always hidden here, although its click handler is still set
        // below.
        hospitalAppointment.setVisibility(View.GONE);

        // The help option appears only when the global seekHelp setting is not 0.
        if (Constant.seekHelp == 0) {
            seekHelpFamilyDoctor.setVisibility(View.GONE);
        } else {
            seekHelpFamilyDoctor.setVisibility(View.VISIBLE);
        }

        int screenResultType = model.getScreenResultType();
        // Title and wording come from the shared screen-result table, looked up with the server's
        // result type.
        ScreenResultBean screenResult = Constant.getScreenResult(thisActivity, 0, screenResultType);
        String title = screenResult.getTitle();
        PublicView.actionShowScreenResult(thisActivity, resultTagImage, resultTagTxt, screenResultType);

        SpannableStringBuilder resultText = PublicView.getSpannableResultText(thisActivity, screenResult, model.getVoiceResultText(), model.getVoiceResultType(), model.getDeepBreathResultType());

        resultTagTxt.setText(title);
        resultInfo.setText(resultText);
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setView(view);
        alertDialog.show();



        WindowManager.LayoutParams alpha = getWindow().getAttributes();
        alpha.alpha = 0.5f;
        getWindow().setAttributes(alpha);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The result text scrolls inside a view capped at half the screen height, so long results
        // do not push the buttons off-screen.
        int maxHeight = outMetrics.heightPixels / 2;
        scrollView.setMaxHeight(maxHeight);

        alertDialog.setOnDismissListener(dialog -> {
            WindowManager.LayoutParams alpha1 = getWindow().getAttributes();
            alpha1.alpha = 1f;
            getWindow().setAttributes(alpha1);
        });

        seekHelpFamilyDoctor.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,seekHelpFamilyDoctor);
            alertDialog.dismiss();
            actionSeekHelp();
        });

        alreadyKnowTxt.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,alreadyKnowTxt);
            alertDialog.dismiss();
            // Acknowledging the result finishes the screen with RESULT_OK through backHandler.
            backHandler.sendEmptyMessage(0);
        });

        hospitalAppointment.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,hospitalAppointment);
            alertDialog.dismiss();
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intent = getIntent();
            intent.putExtra("fragment",0);
            // Result code 11, with fragment 0, lets the caller tell this path apart from a normal
            // RESULT_OK finish.
            setResult(11,intent);
            finish();
        });
    }


    private void actionSeekHelp() {
        // A list that is already loaded is reused. An empty response leaves doctorList empty, so
        // the next attempt fetches again.
        if (!doctorList.isEmpty()){
            showPopDoctorList();
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("pageNum",0);
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerFamilyDoctorListPassed(), map, jsonObject -> {
            JSONObject dataObject = jsonObject.getJSONObject("data");
            Gson gson = new Gson();
            // The doctors are read from data.dataList and appended. Showing them is moved to the
            // UI thread.
            List<DoctorBean> doctors = gson.fromJson(dataObject.getString("dataList"), new TypeToken<List<DoctorBean>>() {}.getType());
            doctorList.addAll(doctors);
            runOnUiThread(this::showPopDoctorList);
        });
    }

    private void showPopDoctorList() {
        // With no doctors, the prompt to add one leads back out of the screen through backHandler,
        // whichever button is pressed.
        if (doctorList.isEmpty()){
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity,"",getString(R.string.please_add_doctor),"",new UiUtil.ConfirmationViewCallback(){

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
            return;
        }
        UiUtil.showDoctorList(thisActivity, doctorList, new UiUtil.DoctorListCallback() {
            @Override
            public void onSelectItem(DoctorBean doctorBean) {
                Log.i(TAG,doctorBean.getNickname());
                actionSeekHelpRequest(doctorBean);
            }

            @Override
            public void onCloseClick() {

                // Closing the doctor list without a choice also leaves the screen.
                backHandler.sendEmptyMessage(0);
                UiUtil.DoctorListCallback.super.onCloseClick();
            }
        });
    }

    private void actionSeekHelpRequest(DoctorBean doctorBean) {
        HashMap<String, Object> map = new HashMap<>();
        // screenId comes from the edit response, so help is requested for the record that was just
        // saved.
        map.put("screenId",screenId);
        map.put("userId",doctorBean.getUserId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenRecordAskHelp(), map, jsonObject -> {
            UiUtil.hintShow(thisActivity,getString(R.string.seek_success_wait),Toast.LENGTH_SHORT);
            // Finishing uses message 1, which onBackPressed can cancel if the user exits first.
            backHandler.sendEmptyMessageDelayed(1,0);
        });
    }

}
