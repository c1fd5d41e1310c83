/*
 * Shows on/off switches for the app's optional modules and saves each change to the server. Each
 * switch's state lives in a shared Constant field. A toggle first writes the new value there, then
 * actionEditModule posts all module values read from Constant; if the post fails, an undo restores
 * both the field and the switch. userType decides whether the first switch edits appointment or
 * remoteListening, which URL is used, and which rows are hidden. onBackPressed returns RESULT_OK
 * with a changeData extra that is true once any post has succeeded.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class FunctionManagerActivity extends BaseActivity {
    protected Activity thisActivity = this;

    /**
     * Set true by any successful post and never reset here, then handed back by onBackPressed.
     */
    private boolean changeData = false;
    /**
     * Only types 1 and 2 are handled. With any other value, the first switch's listener returns
     * without sending a request.
     */
    private int userType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        setContentView(R.layout.activity_function_manager);

        // Read straight from the static userBean, so FunctionMainActivity must have set it before
        // this screen opens.
        userType = FunctionMainActivity.userBean.getUserType();

        initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
    }


    private void initView() {
        (findViewById(R.id.navigation_back_im)).setOnClickListener(v -> {
            finishHandler.removeMessages(0);
            onBackPressed();
        });

        ((TextView) findViewById(R.id.navigation_title_tv)).setText(R.string.function_manager);

        View appointmentLayout = findViewById(R.id.appointment_layout);
        TextView appointmentTitle = appointmentLayout.findViewById(R.id.title_tv);
        SwitchCompat appointmentSwich = appointmentLayout.findViewById(R.id.switch_btn);
        // This listener is attached before the setChecked calls at the end of initView. Those
        // calls fire it, but the equality check returns early because the value already matches
        // Constant, so no request is sent.
        appointmentSwich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.delayEnabled(thisActivity, appointmentSwich);
                // The undo uses this captured value. For example, if turning the switch on fails,
                // 0 goes back into the field and setChecked(false) fires this listener again. That
                // call returns early because the field already matches.
                boolean check = isChecked;

                if (userType == 1) {
                    if ((check ? 1 : 0) == Constant.appointment) {
                        return;
                    }
                    // The shared Constant value is changed before the request, since
                    // actionEditModule reads the values to send from Constant; a failed post sets
                    // it and the switch back.
                    Constant.appointment = check ? 1 : 0;

                } else if (userType == 2) {
                    if ((check ? 1 : 0) == Constant.remoteListening) {
                        return;
                    }
                    Constant.remoteListening = check ? 1 : 0;
                } else {
                    return;
                }
                actionEditModule(() -> {
                    if (userType == 1) {
                        Constant.appointment = check ? 0 : 1;
                    } else {
                        Constant.remoteListening = check ? 0 : 1;
                    }
                    appointmentSwich.setChecked(!check);
                });
            }
        });

        View healthScienceLayout = findViewById(R.id.healthScience_layout);
        TextView healthScienceTitle = healthScienceLayout.findViewById(R.id.title_tv);
        SwitchCompat healthScienceSwitch = healthScienceLayout.findViewById(R.id.switch_btn);
        healthScienceTitle.setText(R.string.science);
        healthScienceSwitch.setChecked(Constant.healthScience == 1);
        // This switch gets its starting state before its listener is attached, so the setChecked
        // above sends no request.
        healthScienceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Util.delayEnabled(thisActivity, healthScienceSwitch);
            boolean check = isChecked;
            if ((check ? 1 : 0) == Constant.healthScience) {
                return;
            }
            Constant.healthScience = check ? 1 : 0;
            actionEditModule(() -> {
                Constant.healthScience = check ? 0 : 1;
                healthScienceSwitch.setChecked(!check);
            });
        });

        View seekHelpLayout = findViewById(R.id.seekHelp_layout);
        TextView seekHelpTitle = seekHelpLayout.findViewById(R.id.title_tv);
        SwitchCompat seekHelpSwitch = seekHelpLayout.findViewById(R.id.switch_btn);
        // The starting state of this switch is set later, in the userType 1 branch, after this
        // listener is attached; the early return stops that call from posting.
        seekHelpSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Util.delayEnabled(thisActivity, seekHelpSwitch);
            boolean check = isChecked;

            if ((check ? 1 : 0) == Constant.seekHelp) {
                return;
            }
            Constant.seekHelp = check ? 1 : 0;
            actionEditModule(() -> {
                Constant.seekHelp = check ? 0 : 1;
                seekHelpSwitch.setChecked(!check);
            });

        });

        View screenReportLayout = findViewById(R.id.screenReport_layout);
        TextView screenReportTitle = screenReportLayout.findViewById(R.id.title_tv);
        SwitchCompat screenReportSwitch = screenReportLayout.findViewById(R.id.switch_btn);
        screenReportTitle.setText(R.string.risk_assessment);
        // As with health science, the starting state is set before the listener is attached.
        screenReportSwitch.setChecked(Constant.screenReport == 1);
        screenReportSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Util.delayEnabled(thisActivity, screenReportSwitch);
            boolean check = isChecked;
            if ((check ? 1 : 0) == Constant.screenReport) {
                return;
            }
            Constant.screenReport = check ? 1 : 0;
            actionEditModule(() -> {
                Constant.screenReport = check ? 0 : 1;
                screenReportSwitch.setChecked(!check);
            });
        });

        if (userType == 1) {
            appointmentTitle.setText(R.string.reservation);
            appointmentSwich.setChecked(Constant.appointment == 1);

            // 隐藏 预约
            appointmentLayout.setVisibility(View.GONE);

            seekHelpTitle.setText(R.string.seek_help_family_doctor);
            seekHelpSwitch.setChecked(Constant.seekHelp == 1);
        } else if (userType == 2) {
            appointmentTitle.setText(R.string.telauscultation);
            appointmentSwich.setChecked(Constant.remoteListening == 1);

            // For userType 2 the seek-help row is hidden and its switch is never given a starting
            // state.
            seekHelpLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The finishHandler message is removed first so a pending one cannot run onBackPressed
        // again. The launching intent is reused to carry changeData, and the result is RESULT_OK
        // whether or not anything changed.
        finishHandler.removeMessages(0);
        Intent intent = getIntent();
        intent.putExtra("changeData", changeData);
        setResult(RESULT_OK, intent);
        finish();
    }

    Handler editModuleSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Handling any message calls onBackPressed. Both the back icon and onBackPressed remove
     * message 0 before leaving.
     */
    Handler finishHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onBackPressed();
        }
    };

    /**
     * undo sets back the value that was changed for this post, and its switch, once the post
     * fails.
     */
    private void actionEditModule(Runnable undo) {
        // Every post sends the full set: the field for the user type plus healthScience, seekHelp
        // under the key "screenRecord", and screenReport. One toggle therefore resends the current
        // values of the others; e.g. for userType 2, turning remoteListening on posts
        // remoteListening 1 with the other three as they stand in Constant.
        HashMap<String, Object> data = new HashMap<>();
        String url = "";
        if (userType == 1) {
            data.put("appointment", Constant.appointment);
            url = AllUrl.customerModuleEdit();
        } else if (userType == 2) {
            data.put("remoteListening", Constant.remoteListening);
            url = AllUrl.doctorModuleEdit();
        }

        data.put("healthScience", Constant.healthScience);
        data.put("screenRecord", Constant.seekHelp);
        data.put("screenReport", Constant.screenReport);

        HttpUtil.doAsynchronousPost(thisActivity, url, data, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject resopnse) {
                // Success marks changeData so onBackPressed reports it; the handler receiving this
                // message only calls super.handleMessage.
                editModuleSuccessHandler.sendEmptyMessage(0);

                changeData = true;
            }

            @Override
            public void onFailure() {
                // The undo changes a switch, so it is posted to the UI thread rather than run on
                // the callback's thread.
                runOnUiThread(undo);
            }
        });
    }

    private NetWorkHandler netWorkHandler;

    @Override
    protected void onDestroy() {
        NetWorkMonitorManager.getInstance().unregister(this);
        // Drops a pending delayed no-network message so it is not handled after the activity is
        // destroyed.
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * NONE posts message 0 after one second and any other state posts message 1 at once, the same
     * as on the find-password screen.
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

}
