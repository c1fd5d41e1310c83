/*
 * Lets a user reset a forgotten password using a phone number, a verification code and a new
 * password typed twice. actionCommit checks the inputs in order and stops at the first failure
 * with a toast. When all pass, it posts them while a loading dialog shows, and on success waits
 * one second through changePSSuccess before opening SuccessActivity and finishing. The
 * verification view calls back into actionGetVerifyCode, which runs the same phone check before
 * asking the view to send a code. A broadcast reloads the phone view's area list, and network
 * state changes go to a NetWorkHandler while the activity is registered with
 * NetWorkMonitorManager.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.CountyPhoneView;
import com.norlevo.childhealth.view.ItemPasswordView;
import com.norlevo.childhealth.view.VercodeInfoView;

import java.util.HashMap;

import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity {
    protected static final String TAG = FindPasswordActivity.class.getSimpleName();

    private CountyPhoneView phoneInputLayout;
    private VercodeInfoView vercodeInputView;
    private ItemPasswordView passwordInputLayout;
    private ItemPasswordView confirmPasswordInputLayout;

    protected Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_find_password);

        initView();

        // On each tap the button is passed to Util.delayEnabled before actionCommit runs.
        commitButton.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, commitButton);
            actionCommit();
        });
        backImageView.setOnClickListener(v -> {
            thisActivity.finish();
        });

        // Created here because onDestroy and onNetWorkStateChange use it without a null check. The
        // receiver registered next is paired with the unregisterReceiver call in onDestroy.
        netWorkHandler = new NetWorkHandler(thisActivity);
        registerBoradcastReceiver();
    }

    private ImageView backImageView;
    private TextView commitButton;

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.norlevo.childhealth.config");
        // The overload with flags exists from API 26; RECEIVER_NOT_EXPORTED lets only the app's
        // own broadcasts reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(configReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(configReceiver, myIntentFilter);
        }
    }

    /**
     * Each time the config action arrives, the phone view reloads its area list, so the country
     * codes it offers are rebuilt without recreating the screen.
     */
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.norlevo.childhealth.config")) {
                phoneInputLayout.reloadAreaList();
            }
        }
    };

    /**
     * Phone format is checked only for the 86 and 852 codes; any other code goes straight on, e.g.
     * areaNumber "44" with "123" reaches the verification-code check. Each later failure shows a
     * toast and returns, and a password field that fails isPassowrd also shakes its hint.
     */
    private void actionCommit() {
        String phone = phoneInputLayout.getTextString();
        String countryCode = phoneInputLayout.areaNumber;
        if (countryCode.equals("86")) {
            if (Util.isPhone(phone) == false) {
                UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
                return;
            }
        } else if (countryCode.equals("852")) {
            if (Util.isHKPhone(phone) == false) {
                UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
                return;
            }
        }

        String verifyCode = vercodeInputView.getVerifyCode();
        if (Util.isStringEmpty(verifyCode)) {
            UiUtil.hintShow(thisActivity, R.string.code_hint, Toast.LENGTH_SHORT);
            return;
        }

        String password = passwordInputLayout.getEditText();
        if (!Util.isPassowrd(password)) {
            UiUtil.hintShow(thisActivity, R.string.password_hint1, Toast.LENGTH_SHORT);
            passwordInputLayout.shakeHintView();
            return;
        }

        String confirmPassword = confirmPasswordInputLayout.getEditText();
        if (!Util.isPassowrd(confirmPassword)) {
            UiUtil.hintShow(thisActivity, R.string.password_hint1, Toast.LENGTH_SHORT);
            confirmPasswordInputLayout.shakeHintView();
            return;
        }
        // Both entries have already passed isPassowrd, so only equality decides here; "abc123"
        // against "abc124" stops with the two-passwords-different hint.
        if (!password.equals(confirmPassword)) {
            UiUtil.hintShow(thisActivity, R.string.two_passwords_different, Toast.LENGTH_SHORT);
            return;
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("phone", phone);
        hashMap.put("verifyCode", verifyCode);
        hashMap.put("password", password);
        hashMap.put("confirmPassword", confirmPassword);
        UiUtil.loadShow(thisActivity, getString(R.string.changing_password));
        hashMap.put("countryCode", countryCode);
        // Both callback paths reach the UI thread before touching the dialog: success goes through
        // the main-looper Handler and failure through runOnUiThread, so the loading dialog is
        // closed in either case.
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.accountFindPassword(), hashMap, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject resJson) {
                // The loading dialog stays up for 1 * 1000 ms after the server accepts the change,
                // and only then does the success screen open.
                changePSSuccess.sendEmptyMessageDelayed(0, 1 * 1000);
            }

            @Override
            public void onFailure() {
                runOnUiThread(UiUtil::closeLoad);
            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent the
     * message. It closes the dialog, passes the success text to SuccessActivity under the "msg"
     * extra and finishes this form, so Back does not lead to it.
     */
    Handler changePSSuccess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UiUtil.closeLoad();
            Intent intent = new Intent(thisActivity, SuccessActivity.class);
            intent.putExtra("msg", getString(R.string.password_changed_successfully));
            startActivity(intent);
            finish();
        }
    };

    /**
     * Called by the send listener set in initView. It repeats actionCommit's phone checks, so no
     * code is requested for a malformed 86 or 852 number, then passes phone and country code to
     * the view.
     */
    private void actionGetVerifyCode() {
        /**校验手机号格式*/
        String phone = phoneInputLayout.getTextString();
        String countryCode = phoneInputLayout.areaNumber;
        if (countryCode.equals("86")) {
            if (Util.isPhone(phone) == false) {
                UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
                return;
            }
        } else if (countryCode.equals("852")) {
            if (Util.isHKPhone(phone) == false) {
                UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
                return;
            }
        }
        vercodeInputView.getVerifyCode(phone, countryCode);
    }


    private NetWorkHandler netWorkHandler;


    private void initView() {
        phoneInputLayout = findViewById(R.id.phone_input_layout);

        backImageView = findViewById(R.id.back_button);
        commitButton = findViewById(R.id.btn_commit);
        vercodeInputView = findViewById(R.id.vercode_input_layout);
        // The view is given this activity before actionGetCodeImage is called on it.
        vercodeInputView.mActivity = thisActivity;
        vercodeInputView.actionGetCodeImage();
        vercodeInputView.setmSendVercodeListener(() -> FindPasswordActivity.this.actionGetVerifyCode());

        passwordInputLayout = findViewById(R.id.password_input_layout);
        confirmPasswordInputLayout = findViewById(R.id.confirm_password_input_layout);
    }

    @Override
    protected void onDestroy() {
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is caught and logged so super.onDestroy still runs.
        try {
            unregisterReceiver(configReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * NONE posts message 0 after one second; any other state posts message 1 at once. onDestroy
     * removes a pending message 0, so a delayed one is not handled after the screen is gone.
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Hides the soft keyboard through Util for the view that was tapped.
     */
    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view, thisActivity);
    }

}
