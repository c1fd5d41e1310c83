/*
 * Shows one screening record to a doctor, on top of ScreeningRecordActivity. onCreate reads the
 * "from" mode and the passed report, then fires two asynchronous posts: the full record detail and
 * its evaluation. Their callbacks post to main-looper handlers, which fill the views. While a
 * record can still be edited, an edit button stays visible until its deadline, and a modify-record
 * broadcast triggers a refetch. onDestroy stops the stethoscope, unregisters receivers and the
 * network monitor, and drops pending handler messages.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.hutool.core.date.DateUtil;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorScreeningRecordActivity extends ScreeningRecordActivity {

    private TextView evaluateTv;//评价按钮
    private TextView edit2Tv;//重新编辑按钮
    private String evaluateString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fromView picks the mode and defaults to 0. Mode 2 deletes by screen id. Mode 3 shows the
        // family name instead of the patient's details.
        fromView = getIntent().getIntExtra("from", 0);
        reportBean = getIntent().getParcelableExtra("reportInfo");
        setContentView(R.layout.activity_doctor_screening_record);
        // Both requests read the screen id from the intent's report, so the "reportInfo" extra
        // must be present. Views are only touched later, in the handlers.
        actionGetReportData();
        initEvaluateData();
        super.onCreate(savedInstanceState);
        registerBoradcastReceiver();
    }

    /**
     * Also called by the broadcast receiver. Each success replaces reportBean with the server's
     * copy and rebuilds the views.
     */
    private void actionGetReportData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("screenId", reportBean.getScreenId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorDetailScreenRecordV2(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                reportBean = gson.fromJson(data.getString("data"), ReportBean.class);
                reloadViewAfterGetData.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Runs on the main looper, so view work happens on the UI thread. Every fetch reruns initView
     * and then reloadModifyButton.
     */
    Handler reloadViewAfterGetData = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initView();
            reloadModifyButton();
        }
    };

    /**
     * The edit button shows only when the deadline is non-empty, lies in the future and the screen
     * type is 1. For a non-empty deadline that fails those checks, visibility is not changed here.
     */
    private void reloadModifyButton() {
        if (TextUtils.isEmpty(reportBean.getCanEditLastTimeLimit())) {
            edit2Tv.setVisibility(View.GONE);
        } else {
            Date date = DateUtil.parse(reportBean.getCanEditLastTimeLimit());
            if (DateUtil.compare(date, new Date()) > 0 && reportBean.getScreenType() == 1) {
                // Milliseconds until the deadline. For example, a deadline ten minutes ahead gives
                // 600000, so editHandler hides the button after ten minutes.
                long time = date.getTime() - new Date().getTime();
                edit2Tv.setVisibility(View.VISIBLE);
                edit2Tv.setOnClickListener(v -> {
                    Util.delayEnabled(thisActivity, edit2Tv);
                    Intent intent = new Intent(thisActivity, DoctorEditPneumoniaScreeningActivity.class);
                    intent.putExtra("reportInfo", reportBean);
                    // Request code 32 is not handled in onActivityResult; refreshes after an edit
                    // arrive through the modify-record broadcast.
                    startActivityForResult(intent, 32);
                });
                editHandler.sendEmptyMessageDelayed(0, time);
                actionRegisterBroadcast();
            }
        }

    }

    private BroadcastReceiverListener receiverListener;
    /**
     * One receiver instance is created lazily and reused on later calls.
     */
    private void actionRegisterBroadcast() {
        if(receiverListener==null){
            receiverListener = new BroadcastReceiverListener();
        }
        IntentFilter intentFilter=new IntentFilter("com.norlevo.childhealth.modify.record");
        // The overload taking an export flag exists from API 26; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from outside the app away from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            thisActivity.registerReceiver(receiverListener, intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            thisActivity.registerReceiver(receiverListener, intentFilter);
        }
    }

    private class BroadcastReceiverListener extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A matching action refetches the detail, which re-evaluates the edit button.
            if (intent.getAction().equals("com.norlevo.childhealth.modify.record")) {
                actionGetReportData();
            }
        }
    }

    /**
     * The response's "data" string is the existing evaluation; an empty value means the record has
     * not been rated yet.
     */
    private void initEvaluateData() {
        Map<String, Object> params = new HashMap<>();
        params.put("screenId", reportBean.getScreenId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorScreenRecordEvaluateGet(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                evaluateString = data.getString("data");
                getScreenRecordEvaluateDataSuccess.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void actionDeleteRecord() {
        String url;
        HashMap<String, Object> params = new HashMap<>();
        // Mode 2 deletes by screen id at the screen-record endpoint. Every other mode deletes by
        // record id at the remote endpoint.
        if (fromView == 2) {
            params.put("id", reportBean.getScreenId());
            url = AllUrl.doctorScreenRecordDel();
        } else {
            params.put("id", reportBean.getId());
            url = AllUrl.doctorRemoteDel();
        }
        HttpUtil.doAsynchronousPost(thisActivity, url, params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                actionAfterDeleteSuccess();
            }
        });
    }

    Handler getScreenRecordEvaluateDataSuccess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Labels the button "evaluate" for an empty evaluation and "rated" otherwise, then
            // reveals it.
            if (Util.isStringEmpty(evaluateString)) {
                evaluateTv.setText(R.string.evaluate);
            } else {
                evaluateTv.setText(R.string.rated);
            }
            evaluateTv.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Fires when the edit deadline passes and hides the edit button.
     */
    Handler editHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            edit2Tv.setVisibility(View.GONE);
        }
    };

    /**
     * Runs again after every detail fetch, so the view lookups and the click listener are
     * refreshed each time.
     */
    @Override
    public void initView() {
        super.initView();
        evaluateTv = findViewById(R.id.evaluate_tv);
        edit2Tv = findViewById(R.id.edit_tv);
        TextView nameTv = findViewById(R.id.name_tv);
        TextView ageTv = findViewById(R.id.age_tv);
        TextView sexTv = findViewById(R.id.sex_tv);

        if (fromView == 3) {
            nameTv.setText(String.format(getString(R.string.appellation_value), reportBean.getFamilyName()));
        } else {
            nameTv.setText(String.format(getString(R.string.appellation_value), reportBean.getPatientName()));
            // Sex type 1 shows man and any other positive value shows woman. Zero or below leaves
            // the text as it is.
            if (reportBean.getPatientSexType() > 0)
                sexTv.setText(getString(reportBean.getPatientSexType() == 1 ? R.string.man : R.string.woman));
            if (!Util.isStringEmpty(reportBean.getPatientAge())) {
                // The age must be three comma-separated parts. For example, "3,2,15" fills the
                // age_value format with 3, 2 and 15.
                String[] ageParts = reportBean.getPatientAge().split(",");
                ageTv.setText(String.format(getString(R.string.age_value), ageParts[0], ageParts[1], ageParts[2]));
            }
        }
        evaluateTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, evaluateTv);
            Intent intent = new Intent(thisActivity, EvaluateActivity.class);
            intent.putExtra("screenId", reportBean.getScreenId());
            intent.putExtra("evaluate", evaluateString);
            // Request code 28 is matched in onActivityResult to reload the evaluation.
            startActivityForResult(intent, 28);
        });
    }

    @Override
    public void actionShowScreenResult(boolean haveSymptom) {
        super.actionShowScreenResult(haveSymptom);
        int resultType = reportBean.getScreenResultType();
        // Category 1 and the record's result type select the ScreenResultBean. Its title appears
        // in brackets, and the spannable text carries the voice and deep-breath results.
        ScreenResultBean screenResultBean = Constant.getScreenResult(thisActivity, 1, resultType);
        SpannableStringBuilder resultSpan = PublicView.getSpannableResultText(thisActivity, screenResultBean, "", reportBean.getVoiceResultType(), reportBean.getDeepBreathResultType());
        analysisTypeTv.setText("(" + screenResultBean.getTitle() + ")");
        PublicView.actionShowScreenRecordResult(thisActivity, analysisTypeTv, resultType);
        analysisResultTv.setText(resultSpan);
    }

    @Override
    protected void onDestroy() {
        // Stops the stethoscope held statically by FunctionMainActivity.
        FunctionMainActivity.stethoscope.Stop();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught and logged so destruction continues.
            unregisterReceiver(connectStateBr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
        // receiverListener is non-null only once actionRegisterBroadcast has run.
        if(receiverListener!=null){
            unregisterReceiver(receiverListener);
        }
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        // Drops pending messages so no handler touches views after destruction.
        editHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onDestroy.
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        // Losing the network queues message 0 after one second. Any other state sends message 1 at
        // once. onDestroy removes only message 0.
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 28) {
            // Reloads the evaluation only when the evaluation screen returns RESULT_OK, so the
            // button label can switch to "rated".
            if (resultCode == Activity.RESULT_OK) {
                initEvaluateData();
            }
        }
    }
}
