/*
 * Shows one family screening record by loading its detail from the server and then filling the
 * inherited record screen with the child's name, the result text and two extra actions. onCreate
 * reads the passed ReportBean only for its screen id and starts the detail request. The response
 * replaces reportBean and, through a main-looper Handler, reruns initView and reloadModifyButton.
 * An edit button stays visible only until the record's edit time limit; a delayed message hides
 * it, and a broadcast receiver reloads the detail when the record is changed elsewhere. A
 * seek-help button fetches the family doctor list once, caches it, and sends the chosen doctor a
 * help request for this screen.
 */
package com.norlevo.childhealth.activity;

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
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.hutool.core.date.DateUtil;

import com.google.gson.reflect.TypeToken;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.ScreenResultBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyScreeningRecordActivity extends ScreeningRecordActivity {
    /**
     * Looked up again on every initView; editHandler and reloadModifyButton use it, so initView
     * must have run first.
     */
    private TextView edit2Tv;
    /**
     * Filled by the first doctor list request; once it is non-empty it is reused and never fetched
     * again while this activity lives.
     */
    private final List<DoctorBean> doctorList = new ArrayList<>();
    private BroadcastReceiverListener receiverListener;
    /**
     * Fires when the delay set in reloadModifyButton, the time left until the edit limit, runs
     * out.
     */
    Handler editHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            edit2Tv.setVisibility(View.GONE);
        }
    };
    /**
     * Brings the work after a detail response onto the main thread; initView comes first because
     * it binds edit2Tv, which reloadModifyButton uses.
     */
    Handler reloadViewAfterGetData = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            initView();
            reloadModifyButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent's bean supplies the screen id for the detail request and is replaced by the
        // server copy once that request succeeds.
        reportBean = getIntent().getParcelableExtra("reportInfo");
        fromView = getIntent().getIntExtra("from", 0);
        setContentView(R.layout.activity_screening_record);
        actionGetReportData();
        super.onCreate(savedInstanceState);
    }

    private void reloadModifyButton() {
        // A record with no limit from the server can't be edited, so the button is hidden.
        if (TextUtils.isEmpty(reportBean.getCanEditLastTimeLimit())) {
            this.edit2Tv.setVisibility(View.GONE);
            return;
        }

        Date limitDate = DateUtil.parse(reportBean.getCanEditLastTimeLimit());
        Date now = new Date();
        // The button is offered only while the limit lies in the future and screenType is 1; in
        // any other case its visibility is left as it was.
        if (DateUtil.compare(limitDate, now) > 0 && reportBean.getScreenType() == 1) {
            // Milliseconds left until the limit: with a limit ten minutes ahead this is 600000,
            // and editHandler hides the button after that long.
            long time = limitDate.getTime() - new Date().getTime();
            this.edit2Tv.setVisibility(View.VISIBLE);
            this.edit2Tv.setOnClickListener(v -> {
                Util.delayEnabled(thisActivity, this.edit2Tv);
                Intent intent = new Intent(thisActivity, FamilyEditPneumoniaScreeningActivity.class);
                intent.putExtra("reportInfo", reportBean);
                startActivityForResult(intent, 32);
            });
            editHandler.sendEmptyMessageDelayed(0, time);
            // Listens for the modify broadcast so that an edit saved elsewhere triggers a fresh
            // detail request.
            actionRegisterBroadcast();
        }
    }

    private void actionRegisterBroadcast() {
        // A single receiver instance is kept so that onDestroy unregisters the same object.
        if (receiverListener == null) {
            receiverListener = new BroadcastReceiverListener();
        }
        IntentFilter intentFilter = new IntentFilter("com.norlevo.childhealth.modify.record");
        // On Android 8.0 and later the receiver is registered as not exported, for the app's own
        // broadcasts only. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android 8.0
            thisActivity.registerReceiver(receiverListener, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            thisActivity.registerReceiver(receiverListener, intentFilter);
        }
    }

    @Override
    public void actionDeleteRecord() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", reportBean.getScreenId());
        // actionAfterDeleteSuccess runs only from the success callback.
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenRecordDel(), map, object -> actionAfterDeleteSuccess());
    }

    private void actionGetReportData() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("screenId", reportBean.getScreenId());
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.customerScreenRecordDetailV2(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                String data = object.getString("data");
                // The whole bean is replaced, so every view filled later reads the server's
                // values.
                reportBean = gson.fromJson(data, ReportBean.class);
                reloadViewAfterGetData.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        TextView seek_doctor_tv = findViewById(R.id.seek_doctor_tv);
        TextView nameTv = findViewById(R.id.name_tv);
        edit2Tv = findViewById(R.id.edit_tv);

        nameTv.setText(String.format(getString(R.string.appellation_value), reportBean.getName()));

        // A seekHelp value of 0 hides the seek-help entry, and any other value shows it.
        if (Constant.seekHelp == 0) {
            seek_doctor_tv.setVisibility(View.GONE);
        } else {
            seek_doctor_tv.setVisibility(View.VISIBLE);
        }

        seek_doctor_tv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, seek_doctor_tv);
            actionSeekHelp();
        });
    }

    @Override
    public void actionShowScreenResult(boolean haveSymptom) {
        super.actionShowScreenResult(haveSymptom);
        int screenResultType = reportBean.getScreenResultType();
        // The result chosen by screenResultType supplies the title, shown in parentheses, and the
        // base of the spannable text, which also folds in the voice and deep-breath results.
        ScreenResultBean screenResultBean = Constant.getScreenResult(thisActivity, 0, screenResultType);
        SpannableStringBuilder resultText = PublicView.getSpannableResultText(thisActivity, screenResultBean, reportBean.getVoiceResultText(), reportBean.getVoiceResultType(), reportBean.getDeepBreathResultType());
        analysisTypeTv.setText("(" + screenResultBean.getTitle() + ")");
        PublicView.actionShowScreenRecordResult(thisActivity, analysisTypeTv, screenResultType);
        analysisResultTv.setText(resultText);
    }

    private void actionSeekHelp() {
        // A cached list opens the picker at once. An empty cache starts a fetch, which opens the
        // picker when it returns.
        if (doctorList.size() != 0) {
            showPopDoctorList();
        } else {
            getDoctorData();
        }
    }

    private void getDoctorData() {
        HashMap<String, Object> map = new HashMap<>();
        // Only page 0 is requested, so the cache holds just that page.
        map.put("pageNum", 0);
        HttpUtil.doAsynchronousPost(this, AllUrl.customerFamilyDoctorListPassed(), map, jsObj -> {
            JSONObject data = jsObj.getJSONObject("data");
            List<DoctorBean> list = gson.fromJson(data.getString("dataList"), new TypeToken<List<DoctorBean>>() {
            }.getType());
            doctorList.addAll(list);
            runOnUiThread(this::showPopDoctorList);
        });
    }

    private void showPopDoctorList() {
        // An empty list, even right after a fetch, offers a shortcut to FamilyDoctorActivity; the
        // cache stays empty, so the next tap fetches again.
        if (doctorList.size() == 0) {
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.no_family_doctor_add), "", () -> {
                Intent intent = new Intent(thisActivity, FamilyDoctorActivity.class);
                startActivity(intent);
            });
            return;
        }

        UiUtil.showDoctorList(thisActivity, doctorList, bean -> {
            Log.i(TAG, bean.getNickname());
            actionSeekHelpRequest(bean);
        });
    }

    private void actionSeekHelpRequest(DoctorBean bean) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("screenId", reportBean.getScreenId());
        // The request pairs this screen with the chosen doctor's user id; on success it only shows
        // a hint to wait for the doctor's response.
        map.put("userId", bean.getUserId());
        HttpUtil.doAsynchronousPost(this, AllUrl.customerScreenRecordAskHelp(), map, object -> runOnUiThread(() -> UiUtil.hintShow(thisActivity, R.string.seek_help_success_wait_respond, Toast.LENGTH_LONG)));
    }

    @Override
    protected void onDestroy() {
        FunctionMainActivity.stethoscope.Stop();

        //注销广播监听
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, so that case is logged and teardown goes on.
            unregisterReceiver(connectStateBr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }

        // receiverListener exists only if reloadModifyButton found an editable record and
        // registered it.
        if (receiverListener != null) {
            unregisterReceiver(receiverListener);
        }
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        // Drops a pending hide so it can't touch the view after the activity is gone.
        editHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart is matched by the unregister in onDestroy.
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        // A loss is sent to netWorkHandler after 1000 ms as what 0, and any other state is sent at
        // once as what 1; onDestroy removes only pending what 0 messages.
        if (state == NetWorkState.NONE) {
            // 参数是延迟时间
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    private class BroadcastReceiverListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the modify action reloads; the reload reruns initView and reloadModifyButton
            // through reloadViewAfterGetData.
            if (action.equals("com.norlevo.childhealth.modify.record")) {
                actionGetReportData();
            }
        }
    }
}
