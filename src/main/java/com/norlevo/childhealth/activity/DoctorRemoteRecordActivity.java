/*
 * Shows a doctor's remote screening record. onCreate reads the summary report and the origin from
 * the intent, starts fetching the full report, draws the views from the summary and then calls
 * super.onCreate. When the fetch succeeds, reportBean is replaced and reloadViewAfterGetData
 * redraws on the main thread. Deletion goes to a doctor endpoint, the bottom buttons are hidden,
 * and network monitoring is registered in onStart and released in onDestroy.
 */
package com.norlevo.childhealth.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.PublicView;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorRemoteRecordActivity extends ScreeningRecordActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // reportBean must be present, because its id drives both the fetch and the delete.
        reportBean = getIntent().getParcelableExtra("reportInfo");
        fromView = getIntent().getIntExtra("from", 0);
        setContentView(R.layout.activity_screening_record);

        // The request starts before initView, so the first draw uses the summary from the intent
        // and the second one uses the fetched data.
        actionGetReportData();

        initView();

        super.onCreate(savedInstanceState);
    }

    private void actionGetReportData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("remoteId", reportBean.getId());
        // The id is sent in both the URL and the form body.
        HttpUtil.doAsynchronousPostFormUrlencodedContext(thisActivity, AllUrl.doctorRemoteDetail(reportBean.getId()), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject successObject) throws JSONException {
                reportBean = gson.fromJson(successObject.getString("data"), ReportBean.class);
                // The callback thread is not assumed to be the UI thread, so the redraw goes
                // through a handler bound to the main looper.
                reloadViewAfterGetData.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void actionDeleteRecord() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", reportBean.getId());
        // actionAfterDeleteSuccess runs only from the success callback.
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.doctorRemoteDel(), params, result -> {
            actionAfterDeleteSuccess();
        });
    }

    Handler reloadViewAfterGetData = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initView();
        }
    };

    @Override
    public void initView() {
        super.initView();
        View bottomButtons = findViewById(R.id.bottom_buttons);
        TextView nameTv = findViewById(R.id.name_tv);
        nameTv.setText(String.format(getString(R.string.appellation_value), reportBean.getName()));
        // The buttons are hidden after super.initView has drawn the shared layout, so each redraw
        // hides them again.
        bottomButtons.setVisibility(View.GONE);
    }

    @Override
    public void actionShowScreenResult(boolean haveSymptom) {
        super.actionShowScreenResult(haveSymptom);
        // The type comes from reportBean, and the voice text is passed as empty, so the result
        // text is built from the stored result types only.
        int screenResultType = reportBean.getScreenResultType();

        ScreenResultBean screenResultBean = Constant.getScreenResult(thisActivity, 1, screenResultType);
        SpannableStringBuilder resultText = PublicView.getSpannableResultText(thisActivity, screenResultBean, "", reportBean.getVoiceResultType(), reportBean.getDeepBreathResultType());
        analysisTypeTv.setText("(" + screenResultBean.getTitle() + ")");
        PublicView.actionShowScreenRecordResult(thisActivity, analysisTypeTv, screenResultType);
        analysisResultTv.setText(resultText);
    }

    @Override
    protected void onDestroy() {
        // The receiver may not be registered, and the resulting IllegalArgumentException is only
        // logged, so the teardown goes on to the network monitor and the pending messages.
        FunctionMainActivity.stethoscope.Stop();
        try {
            unregisterReceiver(connectStateBr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * No network posts message 0 after one second; any other state posts message 1 at once.
     */
    public void onNetWorkStateChange(NetWorkState event) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + event.name());
        if (event == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

}
