/*
 * Lets a doctor change the symptom answers of an existing pneumonia screening report and submit
 * them again. initData turns the symptom rules into a list of PneumoniaItemBean, keeping only
 * rules whose field appears in the report's symptom map. initView binds that list to a
 * PneumoniaItemAdapter, whose click callbacks edit the same beans in place. On commit,
 * actionShowCommitHintView checks that every item has an answer, and actionToCommit maps the
 * answers back to server values, rejects an unchanged set and adds the report's voice results.
 * actionToScreenReport then posts the request and shows the returned result in a dialog whose
 * remaining button finishes the activity.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.PneumoniaItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.fragment.FamilyScreeningFragment;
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

/**
 * Holds the report being edited and the item list that the adapter shows; every user edit lands in
 * that list and is read back only at commit time.
 */
public class DoctorEditPneumoniaScreeningActivity extends AppCompatActivity {
    protected Activity thisActivity = DoctorEditPneumoniaScreeningActivity.this;
    private String TAG = "DoctorEditPneumoniaScreeningActivity";
    /**
     * Shared by reference with the adapter, so each change made here is followed by a notify call;
     * it is cleared once the server accepts the edit.
     */
    private final ArrayList<PneumoniaItemBean> pneumoniaItemList = new ArrayList<>();
    private PneumoniaItemAdapter pneumoniaItemAdapter;
    /**
     * Recomputed on each commit: any type 3 item sets it, and so does any toggle item whose check
     * is 1; it decides whether the abnormal-voice confirmation appears.
     */
    private boolean haveSymptom = false; //是否有症状
    /**
     * Taken from the server's reply after a successful resubmit.
     */
    private int screenId;
    public ReportBean reportBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setStutusBarColor(this.getWindow(),getColor(R.color.main_color));
        setContentView(R.layout.pneumonia_screening_activity);

        //获取报告详情对象
        reportBean = getIntent().getParcelableExtra("reportInfo");
        // initData reads reportBean, so it must run after the extra is read and before initView
        // hands the list to the adapter.
        initData();
        initView();

    }

    /**
     * Walks Constant.screenSymptomRulesList in order and scans the report's symptom keys for an
     * exact match, so items follow rule order and rules with no stored value are left out. Rule
     * type maps to item type: 1 stays 1 (stored value becomes the check), 2 becomes 3 (a
     * two-option choice whose check is the option index) and 3 becomes 2 (an entered value, with
     * no check set here).
     */
    private void initData() {
        //数据处理
        for (ScreenSymptomRulesBean screenSymptomRulesBean : Constant.screenSymptomRulesList) {
            //剔除家属端筛查项
            if (screenSymptomRulesBean.getUserType() == 1){
                continue;
            }
            String key = screenSymptomRulesBean.getField();
            HashMap<String, Integer> symptom = reportBean.getSymptom();
            for (String symptomKey : symptom.keySet()) {
                if (key.equals(symptomKey)){
                    Integer value = symptom.get(symptomKey);
                    PneumoniaItemBean pneumoniaItemBean = new PneumoniaItemBean();
                    pneumoniaItemBean.setTitle(screenSymptomRulesBean.getName());
                    pneumoniaItemBean.setTips(screenSymptomRulesBean.getTips());
                    pneumoniaItemBean.setKey(key);
                    if (screenSymptomRulesBean.getType() == 1){
                        // The stored integer is used as the check as it is; at commit a check of 1
                        // counts as a symptom.
                        pneumoniaItemBean.setCheck(value);
                        pneumoniaItemBean.setType(1);
                    }else if (screenSymptomRulesBean.getType() == 2){
                        List<ScreenSymptomRulesBean.FieldParams> fieldParams = screenSymptomRulesBean.getFieldParams();
                        // Only the first two field params supply the left and right labels, so a
                        // type 2 rule needs at least two of them.
                        pneumoniaItemBean.setLeftName(fieldParams.get(0).getLabel());
                        pneumoniaItemBean.setRightName(screenSymptomRulesBean.getFieldParams().get(1).getLabel());
                        pneumoniaItemBean.setType(3);
                        //判断原数据
                        for (int i = 0; i < screenSymptomRulesBean.getFieldParams().size(); i++) {
                            if (screenSymptomRulesBean.getFieldParams().get(i).getValue().equals(String.valueOf(value))){
                                pneumoniaItemBean.setCheck(i);
                            }
                        }
                    }else if (screenSymptomRulesBean.getType() == 3){
                        pneumoniaItemBean.setType(2);
                    }
                    pneumoniaItemList.add(pneumoniaItemBean);
                }
            }
        }
    }

    /**
     * Binds the title bar, the description link, the list and the commit button; the adapter is
     * built on pneumoniaItemList, so the handlers below edit the same beans that the commit reads.
     */
    private void initView() {
        //返回键
        ImageView navigationBackImg = findViewById(R.id.navigation_back_im);
        TextView navigationTitleTv = findViewById(R.id.navigation_title_tv);
        navigationBackImg.setOnClickListener( v -> finish());
        navigationTitleTv.setText(R.string.risk_assessment_pneumonia_children_eidt);
        //表述
        TextView navigationEditTv = findViewById(R.id.navigation_edit_tv);
        navigationEditTv.setText(R.string.evaluation_statement);
        navigationEditTv.setVisibility(View.VISIBLE);
        navigationEditTv.setOnClickListener(v->{
            Util.delayEnabled(thisActivity,navigationEditTv);
            Intent intent = new Intent(thisActivity, WebViewActivity.class);
            intent.putExtra("title",getString(R.string.description_pneumonia_risk_assessment));
            intent.putExtra("url",Constant.descriptionUrl);
            startActivity(intent);
        });
        //列表
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(thisActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With stackFromEnd the list is filled from the bottom, so a short list rests against the
        // bottom edge and the last item is visible on open.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        pneumoniaItemAdapter = new PneumoniaItemAdapter(thisActivity, pneumoniaItemList,false);
        recyclerView.setAdapter(pneumoniaItemAdapter);
        pneumoniaItemAdapter.setOnItemClickListener(new PneumoniaItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String key, int position, boolean on) {
                actionOnItemClick(key ,on);
            }

            @Override
            public void onRadioSelectClick(String key, int position, int index) {
                // The key is ignored here; the radio choice is stored by position.
                actionOnRadioClick(position ,index);
            }

            @Override
            public void onHintItemClick(int position,int index) {
                actionOnHintClick(position ,index);
            }
        });
        //提交
        TextView buttonCommit = findViewById(R.id.button_commit);
        buttonCommit.setText(R.string.modified_sure);
        buttonCommit.setOnClickListener( v -> {
            Util.delayEnabled(thisActivity,buttonCommit);
            actionShowCommitHintView();
        });
    }

    //提交用户确认弹窗
    private void actionShowCommitHintView() {
        //数据校验提醒
        for (PneumoniaItemBean pneumoniaItemBean : pneumoniaItemList) {
            // Stops at the first item in list order whose check is still -1 and names it in a
            // toast. Type 2 items get the enter wording, type 3 items the choose wording, and the
            // rest the choose-whether wording. The confirmation dialog opens only when no item is
            // at -1.
            if (pneumoniaItemBean.getCheck() == -1){
                String hint = getString(R.string.choose_whether) + pneumoniaItemBean.getTitle();
                if (pneumoniaItemBean.getType() == 2){
                    hint = getString(R.string.enter_whether) + pneumoniaItemBean.getTitle();
                }else if (pneumoniaItemBean.getType() == 3){
                    hint = getString(R.string.choose) + pneumoniaItemBean.getTitle();
                }
                UiUtil.hintShow(thisActivity,hint, Toast.LENGTH_SHORT);
                return;
            }
        }
        // Submitting happens only from the confirm button; cancel just runs the callback's
        // default.
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity,"", getString(R.string.pneumonia_screening_commit_hint), "", new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                //提交数据
                actionToCommit();
            }

            @Override
            public void onCancelBtn() {
                UiUtil.ConfirmationViewCallback.super.onCancelBtn();
            }
        });
    }

    /**
     * Rebuilds the request from the edited items plus the report's unchanged patient fields. Each
     * item goes back under its key as an integer: type 3 maps the option index to that option's
     * value, type 2 parses the typed note, and toggles send their check, with -1 sent as 0.
     */
    private void actionToCommit() {
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> symptomMap = new HashMap<>();
        // Reset first so a result from an earlier commit attempt cannot carry over.
        haveSymptom = false;

        for (int i = 0; i < pneumoniaItemList.size(); i++) {
            PneumoniaItemBean pneumoniaItemBean = pneumoniaItemList.get(i);
            // Any type 3 item counts as a symptom, whichever option was picked.
            if (pneumoniaItemBean.getType() == 3){
                haveSymptom = true;
                ScreenSymptomRulesBean screenSymptomRulesByKey = ScreenSymptomRulesUtil.getScreenSymptomRuleByKey(pneumoniaItemBean.getKey());
                // The check is used as an index into the rule's options, which the earlier -1
                // validation allows.
                ScreenSymptomRulesBean.FieldParams fieldParams = screenSymptomRulesByKey.getFieldParams().get(pneumoniaItemBean.getCheck());
                //进行映射
                symptomMap.put(pneumoniaItemBean.getKey(), Integer.valueOf(fieldParams.getValue()));
            }else if (pneumoniaItemBean.getType() == 2){
                symptomMap.put(pneumoniaItemBean.getKey(), Integer.parseInt(pneumoniaItemBean.getNote()));
            }else {

                // For example, a check of -1 is sent as 0, while a check of 1 is sent as 1 and
                // also marks a symptom.
                symptomMap.put(pneumoniaItemBean.getKey(), pneumoniaItemBean.getCheck() == -1 ? 0 : pneumoniaItemBean.getCheck());
                if (pneumoniaItemBean.getCheck() == 1) {
                    haveSymptom = true;
                }
            }
        }
        //判断是否修改内容与患者原有内容一致
        if (symptomMap.equals(reportBean.getSymptom())) {
            // Maps are equal only with the same keys and equal Integer values; when they are
            // equal, no request is sent and the doctor is asked to change something first.
            UiUtil.hintShow(thisActivity,getString(R.string.modify_content_first), Toast.LENGTH_SHORT);
            return;
        }
        params.put("patientName", reportBean.getPatientName());
        params.put("patientSexType", reportBean.getPatientSexType());
        params.put("patientAge", reportBean.getPatientAge());
        //传入修改筛查单id
        params.put("screenId", reportBean.getScreenId());
        params.put("symptom", symptomMap);
        // Reads the serial through a static field of FunctionMainActivity, so that field must
        // already be set when this runs.
        params.put("deviceNo", FunctionMainActivity.stethoscope.GetSerialNumber());
        params.put("screenType", "1");
        //组装声音分析结果
        ArrayList<HashMap<String,Object>> voiceListTemp = new ArrayList<>();
        int exceptionNum = 0;  //统计异常次数
        int dataDefectsNum = 0; //统计有效分析结果数
        // Sends only voices with a non-negative result type, and index keeps each voice's position
        // in the full list. Types [0, -1, 2] send indices 0 and 2, giving dataDefectsNum 2 and
        // exceptionNum 1.
        for (int i = 0; i < reportBean.getVoiceList().size(); i++) {
            VoiceBean voiceTemp = reportBean.getVoiceList().get(i);
            int resultType = voiceTemp.getAnalysisResultType();
            if (resultType >= 0){
                HashMap<String,Object> voiceMap = new HashMap<>();
                voiceMap.put("analysisResultType",resultType);
                voiceMap.put("voiceUrl",voiceTemp.getVoiceUrl());
                voiceMap.put("index",i);
                voiceMap.put("breathCycle",voiceTemp.getBreathCycle());
                voiceMap.put("voiceTimeDuration",voiceTemp.getVoiceTimeDuration());
                voiceMap.put("voiceMD5",voiceTemp.getVoiceMD5());
                voiceListTemp.add(voiceMap);
                dataDefectsNum = dataDefectsNum + 1;
                if (resultType == 2){
                    exceptionNum = exceptionNum + 1;
                }
            }
        }
        params.put("voiceList",voiceListTemp);
        // Asks for confirmation when no symptom was recorded, one or two voices have type 2, and
        // at least Constant.minScreenCount voices were analysed. For example, if minScreenCount
        // were 3, types [0, 2, 0] would need a confirm before posting; otherwise the request goes
        // out at once.
        if (!haveSymptom && (exceptionNum > 0 && exceptionNum <= 2) && dataDefectsNum >= Constant.minScreenCount){
            //弹出确认框
            UiUtil.showConfirmationView(thisActivity,"",getString(R.string.sure_abnormal_symptoms),getString(R.string.confirm),new UiUtil.ConfirmationViewCallback() {
                @Override
                public void onConfirmBtn() {
                    actionToScreenReport(params);
                }

                @Override
                public void onCancelBtn() {
                    UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                }
            });
        }else {
            actionToScreenReport(params);
        }

    }

    /**
     * Shows a loading view, posts to the edit endpoint and closes the loading view on both success
     * and failure. On success, the response's data object is parsed into ScreenReportResultModel
     * on the UI thread and handed to actionAfterScreenReport.
     */
    private void actionToScreenReport(HashMap<String, Object> params) {
        //添加修改后的接口
        //请求中loading
        UiUtil.loadShow(thisActivity, "\u6b63\u5728\u8bc4\u4f30\u4e2d");
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorScreenRecordEditV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject responseInfo) throws JSONException {
                thisActivity.runOnUiThread(() ->{
                    //关闭loading
                    UiUtil.closeLoad();
                    //正常解析返回数据
                    Gson gson = new Gson();
                    ScreenReportResultModel screenReportResultModel = null;
                    try {
                        screenReportResultModel = gson.fromJson(responseInfo.getJSONObject("data").toString(), ScreenReportResultModel.class);
                        actionAfterScreenReport(screenReportResultModel);
                    } catch (JSONException e) {
                        // A response without a data object is rethrown as an unchecked exception
                        // on the UI thread after loading has closed.
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void onFailure() {
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
                // Only the loading view is closed here; anything further is left to the callback's
                // default.
                thisActivity.runOnUiThread(UiUtil::closeLoad);
            }
        });
    }

    //提交后续
    private void actionAfterScreenReport(ScreenReportResultModel screenReportResultModel) {
        //发送广播记录拉取报告
        Intent intent = new Intent("com.norlevo.childhealth.modify.record");
        // setPackage limits delivery to this app's own receivers; the report's family id travels
        // under userId.
        intent.setPackage(getPackageName());
        intent.putExtra("userId",reportBean.getFamilyId());
        sendBroadcast(intent);
        screenReportResultModel.getScreenResultType();
        // Emptied once the edit is accepted, because the dialog that follows cannot be cancelled
        // and its buttons finish the activity.
        pneumoniaItemList.clear();
        screenId = screenReportResultModel.getScreenId();
        //筛查结果面板
        showScreeningResultView(screenReportResultModel);
    }

    /**
     * Builds the result dialog from the server's reply. The result type selects a ScreenResultBean
     * through Constant.getScreenResult, which gives the title; PublicView combines it with the
     * voice and deep-breath results into the body text and sets the tag icon.
     */
    public void showScreeningResultView(ScreenReportResultModel screenReportResultModel) {
        View itemView = View.inflate(thisActivity, R.layout.screening_result_layout, null);
        ImageView resultTagImage = itemView.findViewById(R.id.result_tag_image);
        TextView resultTagTxt = itemView.findViewById(R.id.result_tag_txt);
        TextView resultInfo = itemView.findViewById(R.id.result_info);

        TextView alreadyKnowTxt = itemView.findViewById(R.id.already_know_txt);
        TextView seekHelpFamilyDoctorTxt = itemView.findViewById(R.id.seek_help_family_doctor_txt);
        TextView hospitalAppointmentTxt = itemView.findViewById(R.id.hospital_appointment_txt);
        MaxHeightScrollView scrollView = itemView.findViewById(R.id.scrollView);

        int screenResultType = screenReportResultModel.getScreenResultType();
        ScreenResultBean screenResultBean = Constant.getScreenResult(thisActivity, 1, screenResultType);
        String title = screenResultBean.getTitle();
        //筛查结果内容组合
        SpannableStringBuilder spannableResultText = PublicView.getSpannableResultText(thisActivity,screenResultBean,screenReportResultModel.getVoiceResultText(),screenReportResultModel.getVoiceResultType(),screenReportResultModel.getDeepBreathResultType());

        //加载显示样式
        PublicView.actionShowScreenResult(thisActivity,resultTagImage,resultTagTxt,screenResultType);

        //页面绑定数据
        resultTagTxt.setText(title);
        resultInfo.setText(spannableResultText);

        //样式
        AlertDialog goHospitalDialog = new AlertDialog.Builder(thisActivity, com.bigkoo.pickerview.R.style.custom_dialog2).create();
        goHospitalDialog.setCanceledOnTouchOutside(false);
        goHospitalDialog.setCancelable(false);
        goHospitalDialog.setView(itemView);
        goHospitalDialog.show();

        // Restores full window opacity on dismiss; the 0.5 dim below is set after show and is
        // undone only through this listener.
        goHospitalDialog.setOnDismissListener(dialogInterface -> {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
        });
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        //设置最大高度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Caps the result text area at half the screen height, for example 1080 pixels on a
        // 2160-pixel-tall display.
        scrollView.setMaxHeight(dm.heightPixels/2);

        //处理部分页面显示
        seekHelpFamilyDoctorTxt.setVisibility(View.GONE);
        seekHelpFamilyDoctorTxt.setOnClickListener(v->{
            goHospitalDialog.dismiss();
        });
        hospitalAppointmentTxt.setVisibility(View.GONE);
        alreadyKnowTxt.setOnClickListener(v -> {
            goHospitalDialog.dismiss();
            // Pops back-stack entries up to and including FamilyScreeningFragment.TAG, then
            // finishes; if no entry has that name, nothing is popped.
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            finish();
        });
        hospitalAppointmentTxt.setOnClickListener(v->{
            goHospitalDialog.dismiss();
            getSupportFragmentManager().popBackStack(FamilyScreeningFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intentResult = new Intent();
            //标识跳转页卡名称
            intentResult.putExtra("fragment", 9);
            // Result code 11 with fragment 9 can only be sent through the appointment button,
            // which is hidden above.
            setResult(11, intentResult);
            finish();
        });
    }

    /**
     * changeByKey updates the items by key, and the whole list is redrawn rather than only the
     * clicked row.
     */
    public void actionOnItemClick(String key, boolean on) {
        ScreenSymptomRulesUtil.changeByKey(pneumoniaItemList, key , on);
        pneumoniaItemAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the chosen option index as the check; at commit it is turned into that option's
     * value.
     */
    public void actionOnRadioClick(int position, int index) {
        pneumoniaItemList.get(position).setCheck(index);
        pneumoniaItemAdapter.notifyItemChanged(position);
    }

    //三凹征点击事件
    public void actionOnHintClick(int position, int index) {
        // Acts only for index 1. The video's file name is the last path segment of
        // Constant.threeConcaveSignUrl, appended directly to FunctionMainActivity.videoFolderPath;
        // a URL ending in /a.mp4 gives the folder path plus "a.mp4", so the folder string must
        // carry its own trailing separator.
        PneumoniaItemBean screeningItemBean = pneumoniaItemList.get(position);
        if (index == 1){
            String[] split = Constant.threeConcaveSignUrl.split("/");
            String fileSuffix = split[split.length - 1];
            String videoPath = FunctionMainActivity.videoFolderPath + fileSuffix;
            File file = new File(videoPath);
            // 已下载则直接播放，否则先下载视频
            if (file.exists()){
                actionPlayVideo(videoPath);
            }else {
                actionDownloadVideo(videoPath);
            }
        }
    }


    //播放视频
    public void actionPlayVideo(String videoPath){
        // Hands the local file path to VideoActivity under the url extra.
        Intent intent = new Intent(thisActivity, VideoActivity.class);
        intent.putExtra("url",videoPath);
        startActivity(intent);
    }

    //下载视频
    public void actionDownloadVideo(String videoPath){
        // Downloads to the same path that the existence check uses, so a later tap plays the file
        // straight away; playback starts from the download callback on the UI thread.
        String fileUrl = Constant.threeConcaveSignUrl;
        HttpUtil.downFile(fileUrl, videoPath, s -> {
            runOnUiThread(() ->{
                actionPlayVideo(videoPath);
            });
        });

    }

    //结果预览
    public void setTextStyle(TextView textView, VoiceBean voiceBean) {
        // Colours a label by voice result type: 0, 1, 2 and 9 each choose a background with white
        // text, and any other type leaves the view as it was.
        int resultType = voiceBean.getAnalysisResultType();
        if (resultType == 0){
            textView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_health14_bg));
            textView.setTextColor(getColor(R.color.white));
        }else if (resultType == 1){
            textView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_warning14_bg));
            textView.setTextColor(getColor(R.color.white));
        }else if (resultType == 2){
            textView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_danger14_bg));
            textView.setTextColor(getColor(R.color.white));
        }else if (resultType == 9){
            //未进行测量
            textView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_not14_bg));
            textView.setTextColor(getColor(R.color.white));
        }

    }
    //空白处点击事件
    public void onClickBlank(View v) {
        // 关闭键盘
        Util.actionHiddenKeyboard(v, thisActivity);
    }

}
