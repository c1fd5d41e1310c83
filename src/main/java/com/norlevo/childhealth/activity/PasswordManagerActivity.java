/*
 * Runs a two-tab screen: one tab resets the password with phone, new password and verification
 * code, and the other moves the account to a new phone number. Each confirm action checks its
 * fields in a fixed order, stops at the first failure with a hint, then builds a parameter map and
 * posts it through HttpUtil.doAsynchronousPost. A successful post ends the activity with RESULT_OK
 * and a boolean "changePhone" extra. The two VercodeInfoView instances share one image code:
 * whichever one loads an image passes it to the other. The activity registers with
 * NetWorkMonitorManager in onStart and unregisters in onDestroy, and onNetWorkStateChange turns
 * each state into a NetWorkHandler message.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

/**
 * 找回密码 / 修改手机号
 */
public class PasswordManagerActivity extends BaseActivity {

    /**
     * Kept as a Context for anonymous classes and callbacks, where a bare `this` would refer to
     * the inner object instead of the activity.
     */
    protected Activity thisActivity = this;

    private CountyPhoneView phoneInputLayout;
    private VercodeInfoView vercodeInputView;
    private VercodeInfoView phoneVercodeInputView;
    private ItemPasswordView passwordInputLayout;
    private ItemPasswordView confirmPasswordInputLayout;
    private TextView confirmText;

    private View findPasswordView;
    private View changPhoneBottomView;
    private TextView titleFindPSTv;
    private TextView lineFindPSTv;
    private TextView titleChangeRegisterPhoneTv;
    private TextView lineChangePhoneTv;
    private CountyPhoneView oldPhoneView;
    private ItemPasswordView phonePasswordView;
    private CountyPhoneView newPhoneView;
    private TextView phoneCommitBtn;
    private NetWorkHandler netWorkHandler;

    /**
     * Bound to the main looper so that a message sent from the HTTP success callback runs on the
     * UI thread. It closes the loading dialog opened in actionConfirm, opens SuccessActivity,
     * returns RESULT_OK with "changePhone" false and finishes. The same Intent is passed to
     * startActivity first and then returned as the result.
     */
    Handler changePSSuccess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UiUtil.closeLoad();
            Intent intent = new Intent(thisActivity, SuccessActivity.class);
            intent.putExtra("msg",getString(R.string.password_changed_successfully));
            startActivity(intent);
            intent.putExtra("changePhone", false);
            // The "changePhone" extra tells the caller which flow finished.
            setResult(RESULT_OK,intent);
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to run before initView, because initView looks up every view with
        // findViewById.
        Util.setStutusBarColor(getWindow(),getColor(R.color.main_color));
        setContentView(R.layout.activity_password_manager);
        this.initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    /**
     * 修改手机号
     */
    private void actionConfirmChangPhone() {
        // The checks run in this order: old phone, password, new phone, verification code. Phone
        // format is checked only for area numbers "86" (Util.isPhone) and "852" (Util.isHKPhone).
        // Any other area number skips the format check entirely. For example, area "852" with
        // "12345678" is judged by isHKPhone alone.
        String oldPhone = oldPhoneView.getTextString();
        String oldAreaNumber = oldPhoneView.areaNumber;
        if (oldAreaNumber.equals("86") && !Util.isPhone(oldPhone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_old_phone, Toast.LENGTH_SHORT);
            return;
        } else if (oldAreaNumber.equals("852") && !Util.isHKPhone(oldPhone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_old_phone, Toast.LENGTH_SHORT);
            return;
        }

        String password = phonePasswordView.getEditText();
        if (!Util.isPassowrd(password)) {
            UiUtil.hintShow(thisActivity, R.string.password_hint1, Toast.LENGTH_SHORT);
            // Only a password failure shakes its field; a failed phone or code check just shows
            // the toast.
            phonePasswordView.shakeHintView();
            return;
        }

        String newPhone = newPhoneView.getTextString();
        String newAreaNumber = newPhoneView.areaNumber;
        if (newAreaNumber.equals("86") && !Util.isPhone(newPhone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_new_phone, Toast.LENGTH_SHORT);
            return;
        } else if (newAreaNumber.equals("852") && !Util.isHKPhone(newPhone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_new_phone, Toast.LENGTH_SHORT);
            return;
        }

        String verifyCode = phoneVercodeInputView.getVerifyCode();
        if (Util.isStringEmpty(verifyCode)) {
            UiUtil.hintShow(thisActivity, R.string.code_hint, Toast.LENGTH_SHORT);
            return;
        }
        // The keys and the country-code pairing are what the change-phone endpoint receives. Both
        // phones are sent with their own area numbers.
        HashMap<String, Object> params = new HashMap<>();
        params.put("oldPhone", oldPhone);
        params.put("newPhone", newPhone);
        params.put("password", password);
        params.put("verifyCode", verifyCode);
        params.put("oldCountryCode", oldAreaNumber);
        params.put("newCountryCode", newAreaNumber);

        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.accoutChangePhone(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // The success callback may arrive off the UI thread, so finishing the activity is
                // posted with runOnUiThread.
                runOnUiThread(() -> actionChangePhoneSuccess());
            }

            @Override
            public void onFailure() {
                // On failure the image code is requested again and the send-code countdown is
                // stopped on the UI thread. The interface's default onFailure then runs as well.
                phoneVercodeInputView.actionGetCodeImage();
                runOnUiThread(() -> {
                    phoneVercodeInputView.endTimer();
                });
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
            }
        });
    }

    /**
     * 修改手机号成功
     */
    private void actionChangePhoneSuccess() {
        // Reuses the launching Intent as the result, so the caller receives its own extras back
        // with "changePhone" set to true.
        Intent intent = getIntent();
        intent.putExtra("changePhone", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 确认
     */
    private void actionConfirm() {
        // The checks run in this order: phone, password, confirm password, match, code. Each
        // password must pass Util.isPassowrd by itself before the two are compared. For example,
        // "abc123" against "abc124" passes both format checks and then fails at the match with
        // two_passwords_different.
        String phone = phoneInputLayout.getTextString();
        String areaNumber = phoneInputLayout.areaNumber;
        if (areaNumber.equals("86") && !Util.isPhone(phone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
            return;
        } else if (areaNumber.equals("852") && !Util.isHKPhone(phone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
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

        /*两次密码不同*/
        if (!password.equals(confirmPassword)) {
            UiUtil.hintShow(thisActivity, R.string.two_passwords_different, Toast.LENGTH_SHORT);
            return;
        }

        String verifyCode = vercodeInputView.getVerifyCode();
        if (Util.isStringEmpty(verifyCode)) {
            UiUtil.hintShow(thisActivity, R.string.code_hint, Toast.LENGTH_SHORT);
            return;
        }

        // Both password fields are sent, even though they are already known to be equal.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("verifyCode", verifyCode);
        params.put("password", password);
        params.put("confirmPassword", confirmPassword);
        params.put("countryCode", areaNumber);
        // Once the loading dialog is shown, it is closed either by the changePSSuccess handler or
        // by onFailure below.
        UiUtil.loadShow(thisActivity, getString(R.string.changing_password));
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.accountFindPassword(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // Success is delivered through the handler one second later, so the loading text
                // stays up briefly before the activity leaves.
                changePSSuccess.sendEmptyMessageDelayed(0,1000);
            }

            @Override
            public void onFailure() {
                // Failure fetches a fresh image code and, on the UI thread, stops the countdown
                // and closes the loading dialog opened above.
                vercodeInputView.actionGetCodeImage();
                runOnUiThread(() -> {
                    vercodeInputView.endTimer();
                    UiUtil.closeLoad();
                });
            }
        });
    }

    /**
     * 获取验证码
     */
    private void actionGetVerCode(int type) {
        // Type 0 reads the find-password phone field; any other value reads the new-phone field of
        // the change-phone tab. initView passes only 0 and 1.
        String phone;
        String areaNumber;
        if (type == 0) {
            phone = phoneInputLayout.getTextString();
            areaNumber = phoneInputLayout.areaNumber;
        } else {
            phone = newPhoneView.getTextString();
            areaNumber = newPhoneView.areaNumber;
        }
        // Uses the same area-specific format rules as the confirm actions, so for numbers outside
        // "86" and "852" the code request is made without any format check.
        if (areaNumber.equals("86") && !Util.isPhone(phone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
            return;
        } else if (areaNumber.equals("852") && !Util.isHKPhone(phone)) {
            UiUtil.hintShow(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT);
            return;
        }

        if (type == 1) {
            // The VercodeInfoView that asked for the code is the one that sends it, so its own
            // countdown and state are used.
            phoneVercodeInputView.getVerifyCode(phone, areaNumber);
        } else {
            vercodeInputView.getVerifyCode(phone, areaNumber);
        }
    }

    private void initView() {
        //设置标题栏显示内容
        TextView tvTitle = findViewById(R.id.navigation_title_tv);
        tvTitle.setText(getString(R.string.password_manager));
        //返回按钮
        ImageView backImageView = findViewById(R.id.navigation_back_im);
        backImageView.setOnClickListener(view -> onBackPressed());

        findPasswordView = findViewById(R.id.find_password_layout);

        View findPSLayout = findViewById(R.id.find_ps_layout);
        lineFindPSTv = findPSLayout.findViewById(R.id.line_find_ps_tv);
        titleFindPSTv = findPSLayout.findViewById(R.id.title_find_ps_tv);
        View changePhoneLayout = findViewById(R.id.change_phone_layout);
        titleChangeRegisterPhoneTv = changePhoneLayout.findViewById(R.id.title_change_register_phone_tv);
        lineChangePhoneTv = changePhoneLayout.findViewById(R.id.line_change_phone_tv);
        // A view's width is 0 until layout runs, so the underline is sized in a global-layout
        // callback to the title's width plus 10 px. The listener removes itself so the sizing
        // happens only once. For example, a 200 px title gives a 210 px underline.
        titleFindPSTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int length = titleFindPSTv.getWidth();
                ViewGroup.LayoutParams lineLayoutParams = lineFindPSTv.getLayoutParams();
                lineLayoutParams.width = length + 10;
                lineFindPSTv.setLayoutParams(lineLayoutParams);
                titleFindPSTv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        titleChangeRegisterPhoneTv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int length = titleChangeRegisterPhoneTv.getWidth();
                ViewGroup.LayoutParams lineLayoutParams = lineChangePhoneTv.getLayoutParams();
                lineLayoutParams.width = length + 10;
                lineChangePhoneTv.setLayoutParams(lineLayoutParams);
                titleChangeRegisterPhoneTv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        phoneInputLayout = findPasswordView.findViewById(R.id.phone_input_layout);
        vercodeInputView = findViewById(R.id.vercode_input_layout);
        phoneVercodeInputView = findViewById(R.id.phone_vercode_input_layout);
        vercodeInputView.mActivity = thisActivity;
        phoneVercodeInputView.mActivity = thisActivity;
        // Whenever either code view loads an image, it hands the url and bitmap to the other view,
        // so both tabs show the same image code. Each callback then calls the interface's default
        // handler.
        vercodeInputView.setmSendVercodeListener(new VercodeInfoView.VercodeInfoViewCallback() {
            @Override
            public void onSendVercodeClick() {
                actionGetVerCode(0);
            }
            @Override
            public void onGetIdentificationImageSuccess(String url, Bitmap bitmap) {
                phoneVercodeInputView.setIdentificationImageSuccess(url, bitmap);
                VercodeInfoView.VercodeInfoViewCallback.super.onGetIdentificationImageSuccess(url, bitmap);
            }
        });

        phoneVercodeInputView.setmSendVercodeListener(new VercodeInfoView.VercodeInfoViewCallback() {
            @Override
            public void onSendVercodeClick() {
                actionGetVerCode(1);
            }
            @Override
            public void onGetIdentificationImageSuccess(String url, Bitmap bitmap) {
                vercodeInputView.setIdentificationImageSuccess(url, bitmap);
                VercodeInfoView.VercodeInfoViewCallback.super.onGetIdentificationImageSuccess(url, bitmap);
            }
        });
        // Only the first view fetches the initial image; the callback above copies it to the
        // change-phone view.
        vercodeInputView.actionGetCodeImage();
        passwordInputLayout = findViewById(R.id.password_input_layout);
        confirmPasswordInputLayout = findViewById(R.id.confirm_password_input_layout);
        // Both commit buttons use the id btn_commit, so this lookup returns whichever match the
        // activity's view hierarchy finds.
        confirmText = findViewById(R.id.btn_commit);


        changPhoneBottomView = findViewById(R.id.change_phone_b_layout);
        oldPhoneView = findViewById(R.id.old_phone_input_layout);
        phonePasswordView = findViewById(R.id.phone_password_input_layout);
        newPhoneView = findViewById(R.id.new_phone_input_layout);
        // Looked up inside changPhoneBottomView, so it resolves to the button in the change-phone
        // panel rather than the first btn_commit in the window.
        phoneCommitBtn = changPhoneBottomView.findViewById(R.id.btn_commit);

        // Switching tabs swaps the underline with INVISIBLE, which keeps its space in the header,
        // and swaps the panels with GONE, which removes the hidden panel from layout.
        findPSLayout.setOnClickListener(view -> {
            lineFindPSTv.setVisibility(View.VISIBLE);
            lineChangePhoneTv.setVisibility(View.INVISIBLE);
            findPasswordView.setVisibility(View.VISIBLE);
            changPhoneBottomView.setVisibility(View.GONE);
        });
        changePhoneLayout.setOnClickListener(view -> {
            lineFindPSTv.setVisibility(View.INVISIBLE);
            lineChangePhoneTv.setVisibility(View.VISIBLE);
            findPasswordView.setVisibility(View.GONE);
            changPhoneBottomView.setVisibility(View.VISIBLE);
        });

        // Util.delayEnabled is applied to the button before validation, so it runs even when a
        // check fails and returns early.
        confirmText.setOnClickListener(v -> {
           Util.delayEnabled(thisActivity,confirmText);
            actionConfirm();
        });

        phoneCommitBtn.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity,phoneCommitBtn);
            actionConfirmChangPhone();
        });
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK, with "changePhone" false, so the caller gets a result on
        // every exit path.
        Intent intent = getIntent();
        intent.putExtra("changePhone", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    //注意一定要取消注册监听事件
    @Override
    protected void onDestroy() {
        // Pairs with the register call in onStart. Removing message 0 drops any no-network message
        // still waiting out its one-second delay.
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    //注册网络监听广播
    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    //接收到网络状态监听后，判断有没有网
    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        // A NONE state posts message 0 after a 1000 ms delay, while any other state posts message
        // 1 immediately. A quick NONE followed by a reconnect therefore queues message 1 before
        // the delayed 0 fires.
        if (state == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }
    /**
     * Public with a single View parameter, so it can be bound as a layout onClick handler for
     * blank areas.
     */
    public void onClickBlank(View view){
        Util.actionHiddenKeyboard(view,thisActivity);
    }
}
