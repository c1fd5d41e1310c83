/*
 * Runs the sign-up screen: it collects a phone number with its area code, a password typed twice,
 * a verification code and a user type, checks them locally, and posts them to the register
 * endpoint. onCreate binds the widgets through initView, wires the click handlers, and registers a
 * receiver that reloads the area-code list when the config broadcast arrives. The agreement box
 * can only be ticked after the agreement popup has been confirmed, and hintHandler holds that
 * popup's confirm button behind a 30-second countdown. actionToRegister refuses to send anything
 * until checkAgreement is true. On success, the entered phone, area code and password go back to
 * the caller with RESULT_OK.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.CountyPhoneView;
import com.norlevo.childhealth.view.ItemPasswordView;
import com.norlevo.childhealth.view.VercodeInfoView;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    /**--------------常量------------------ */
    protected static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * User type values sent as the "userType" request parameter; userType starts as TYPE_FAMILY,
     * so a user who never taps a type registers as family.
     */
    protected static final int TYPE_FAMILY = 1;
    protected static final int TYPE_DOCTOR = 2;
    /**
     * Kept as a named reference so lambdas and anonymous classes below can use the activity
     * without qualifying this.
     */
    protected Activity thisActivity = this;

    /**--------------变量------------------ */
    private int userType = TYPE_FAMILY;//用户类型：1,家庭；2,医生/机构
    private CountyPhoneView phoneInputLayout;//手机号码
    private ItemPasswordView itemPasswordView;//设置的密码
    private ItemPasswordView confirmItemPasswordView;//再次确认的密码
    private VercodeInfoView vercodeInputView;//验证码
    private TextView registerTextView;//注册
    private ImageView backImageView;//返回按钮
    private ImageView checkImg;
    private TextView typeFamilyTv;//用户类型：1,家庭
    private TextView typeDoctorTv;//用户类型；2,医生/机构
    private TextView serviceAgreementTv;
    private TextView operatingInstructionsTv;
    private TextView privacyPolicyTv;
    private View agreementView;
    /**
     * Whether the agreement box is ticked; actionToRegister stops at the first check while this is
     * false.
     */
    private Boolean checkAgreement = false;
    /**
     * Set only by the popup's confirm button; until then, tapping the box opens the agreement
     * popup instead of toggling it.
     */
    private Boolean bReadAgreement = false;
    private TextView commitBtn;
    private NetWorkHandler netWorkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is set before super.onCreate and setContentView.
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // The handler is created after initView, and onDestroy clears its message 0, so it must
        // exist before any network state change is delivered.
        netWorkHandler = new NetWorkHandler(thisActivity);

        backImageView.setOnClickListener(v -> finish());
        registerTextView.setOnClickListener((v)-> {
            Util.delayEnabled(thisActivity, registerTextView);
            actionToRegister();
        });
        checkImg.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, checkImg);
            actionCheck();
        });
        typeFamilyTv.setOnClickListener(v -> {
            userType = TYPE_FAMILY;
            actionChangeUserType();
        });
        typeDoctorTv.setOnClickListener(v -> {
            userType = TYPE_DOCTOR;
            actionChangeUserType();
        });
        vercodeInputView.setmSendVercodeListener(() -> {
            actionGetVerifyCode();
        });
        // Registered last, once phoneInputLayout is bound, because the receiver calls
        // reloadAreaList on it.
        registerBoradcastReceiver();
    }

    public void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.norlevo.childhealth.config");
        // The overload with receiver flags is used from API 26; RECEIVER_NOT_EXPORTED lets only
        // the app's own broadcasts reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(configReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(configReceiver, myIntentFilter);
        }
    }

    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the config action is in the filter, so other actions never reach here; the
            // check keeps the reload tied to that action.
            if (action.equals("com.norlevo.childhealth.config")) {
                phoneInputLayout.reloadAreaList();
            }
        }
    };

    /**
     * Two-state toggle guarded by the read flag. Example: the first tap with bReadAgreement false
     * opens the popup. Confirming it sets the flag and calls back here, so checkAgreement flips
     * from false to true and the tick image is shown. The next tap flips it back and shows the
     * untick image.
     */
    private void actionCheck(){
        if(bReadAgreement){
            if(checkAgreement){
                checkImg.setImageResource(R.mipmap.select_false);
            }else{
                checkImg.setImageResource(R.mipmap.select_true);
            }
            checkAgreement = !checkAgreement;
        }else{
            showUserAgreement();
        }
    }
    /**
     * 修改 用户类别 最终会发送的数值
     */
    private void actionChangeUserType(){
        // Gives the chosen type the selected background with white text and resets the other to
        // the normal background with black text; userType has already been set by the click
        // handler.
        if(userType == TYPE_DOCTOR) {
            typeFamilyTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.register_user_normal_type));
            typeFamilyTv.setTextColor(getColor(R.color.black));
            typeDoctorTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.register_user_select_type));
            typeDoctorTv.setTextColor(getColor(R.color.white));
        }else{
            typeDoctorTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.register_user_normal_type));
            typeDoctorTv.setTextColor(getColor(R.color.black));
            typeFamilyTv.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.register_user_select_type));
            typeFamilyTv.setTextColor(getColor(R.color.white));
        }
    }

    /**
     * 执行 注册 动作
     */
    private void actionToRegister(){
        String phone = phoneInputLayout.getTextString();
        String country = phoneInputLayout.areaNumber;
        String password = String.valueOf(itemPasswordView.getEditText());
        String confirmPassword= String.valueOf(confirmItemPasswordView.getEditText());
        String verifyCode= vercodeInputView.getVerifyCode();

        // Checks run in a fixed order and stop at the first failure: agreement, phone format, each
        // password's format, equality, an empty confirmation, then the verification code.
        if (!checkAgreement) {
            PublicView.actionShowAttachPopupView(thisActivity, findViewById(R.id.check_agreement), -10, getString(R.string.read_agreement));
            return;
        }
        // The phone format is only checked for area codes 86 and 852; any other area code skips
        // phone validation entirely.
        if(country.equals("86") && !Util.isPhone(phone)){
            Toast.makeText(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }else if(country.equals("852") && !Util.isHKPhone(phone)) {
            Toast.makeText(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!Util.isPassowrd(password)) {
            Toast.makeText(thisActivity, R.string.password_hint1, Toast.LENGTH_SHORT).show();
            itemPasswordView.shakeHintView();
            return;
        }
        if(!Util.isPassowrd(confirmPassword)) {
            Toast.makeText(thisActivity, R.string.password_hint1, Toast.LENGTH_SHORT).show();
            confirmItemPasswordView.shakeHintView();
            return;
        }
        if (!confirmPassword.equals(password)) {
            Toast.makeText(thisActivity, R.string.input_password_different, Toast.LENGTH_SHORT).show();
            return;
        }
        if(Util.isStringEmpty(confirmPassword)){
            Toast.makeText(thisActivity, R.string.input_password_again, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Util.isStringEmpty(verifyCode)) {
            Toast.makeText(thisActivity, R.string.code_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // The request body carries both passwords and the area code under "countryCode", alongside
        // the phone, the type and the code.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("confirmPassword", confirmPassword);
        params.put("userType", userType);
        params.put("verifyCode", verifyCode);
        params.put("countryCode", country);

        // The loading dialog opened here is closed by whichever callback runs: onFailure through
        // runOnUiThread, or actionAfterRegisterSuccess.
        UiUtil.loadShow(thisActivity, getString(R.string.registering));
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.register(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onFailure() {
                // On failure, a new code image is requested from the verification view before the
                // loading dialog is closed.
                vercodeInputView.actionGetCodeImage();
                runOnUiThread(() -> UiUtil.closeLoad());
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                // The response body is not inspected; any onSuccess callback is treated as a
                // completed registration.
                runOnUiThread(() -> actionAfterRegisterSuccess());
            }
        });
    }

    private void actionAfterRegisterSuccess() {
        UiUtil.closeLoad();
        UiUtil.hintShow(thisActivity, R.string.register_success, Toast.LENGTH_SHORT);
        // A zero delay on the main-looper handler still defers the runnable until after the
        // current message, so the success hint is posted before the activity finishes.
        afterRegisterHandle.postDelayed(afterRegisterRunnable, 0);//as soon
    }

    /**
     * Reads the values again from the widgets at run time, not from the request parameters, so
     * they are the ones still on screen when it runs.
     */
    Runnable afterRegisterRunnable = new Runnable(){
        @Override
        public void run() {
            // Return the entered account data to the caller.
            Intent intent = getIntent();
            intent.putExtra("phone", phoneInputLayout.getTextString());
            intent.putExtra("countryCode", phoneInputLayout.areaNumber);
            intent.putExtra("password", itemPasswordView.getEditText().toString());
            // The launching intent is reused as the result, so any extras it already carried are
            // returned along with these three.
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    Handler afterRegisterHandle = new Handler(Looper.getMainLooper());


    /**
     * 获取验证码
     */
    private void actionGetVerifyCode(){
        String phone = phoneInputLayout.getTextString();
        String country = phoneInputLayout.areaNumber;
        // Uses the same area-code-specific phone checks as registration before asking the
        // verification view to send a code for this phone and area code.
        if(country.equals("86") && !Util.isPhone(phone)){
            Toast.makeText(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }else if(country.equals("852") && !Util.isHKPhone(phone)) {
            Toast.makeText(thisActivity, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        vercodeInputView.getVerifyCode(phone, country);
    }

    /**
     * widget init
     */
    public void initView() {
        phoneInputLayout = findViewById(R.id.phone_input_layout);
        itemPasswordView = findViewById(R.id.password_input_layout);
        confirmItemPasswordView = findViewById(R.id.confirm_password_input_layout);
        vercodeInputView = findViewById(R.id.vercode_input_layout);
        // The verification view needs the activity reference before actionGetCodeImage is called
        // on the next line.
        vercodeInputView.mActivity = thisActivity;
        vercodeInputView.actionGetCodeImage();
        registerTextView = findViewById(R.id.btn_register);
        backImageView = findViewById(R.id.back_button);
        checkImg = findViewById(R.id.check_agreement);
        typeFamilyTv = findViewById(R.id.type_family_tv);
        typeDoctorTv = findViewById(R.id.type_doctor_tv);
        TextView tvVersion = findViewById(R.id.version_tv);
        // Fills the version label by formatting the version_value string with the app's version
        // name from Util.getVerName.
        tvVersion.setText(String.format(getString(R.string.version_value), Util.getVerName(thisActivity)));
        serviceAgreementTv = findViewById(R.id.service_agreement_tv);
        operatingInstructionsTv = findViewById(R.id.operating_instructions_tv);
        privacyPolicyTv = findViewById(R.id.privacy_policy_tv);
        agreementView = findViewById(R.id.agreement_view);
        //服务协议
        serviceAgreementTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, serviceAgreementTv);
            openWebView(getString(R.string.service_agreement1), Constant.serviceTermsUrl);
        });
        //规范说明
        operatingInstructionsTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, operatingInstructionsTv);
            openWebView(getString(R.string.operating_instructions1), Constant.screenOperateGuideUrl);
        });
        //隐私政策
        privacyPolicyTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, privacyPolicyTv);
            openWebView(getString(R.string.privacy_policy1), Constant.privacyPolicyUrl);
        });
    }

    /**
     * WebViewActivity receives the page through the "title" and "url" extras.
     */
    private void openWebView(String title, String url) {
        Intent intent = new Intent(thisActivity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Shows the agreement in a centred popup and dims the activity window to half opacity until
     * the popup is dismissed. The popup takes no focus and ignores outside touches, so it closes
     * only through the confirm button. Confirming marks the agreement as read and ticks the box
     * through actionCheck. It also starts the countdown that relabels the confirm button.
     */
    public void showUserAgreement(){
        View view = View.inflate(thisActivity, R.layout.specification_layout, null);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置window组件属性
        window.setFocusable(false);//不获取焦点
        window.setOutsideTouchable(false);//点击屏幕其它地方不消失
        window.setBackgroundDrawable(new BitmapDrawable());//设置背景透明
        window.showAtLocation(view, Gravity.CENTER, 0, 0);//设置显示的位置
        //设置加载的界面
        WebView webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        // The popup loads the operating-guide URL, the same page the operating-instructions link
        // opens.
        webView.loadUrl(Constant.screenOperateGuideUrl);
        WindowManager.LayoutParams lp = thisActivity.getWindow().getAttributes();
        lp.alpha = 0.5f;//设置透明度
        thisActivity.getWindow().setAttributes(lp);

        commitBtn = view.findViewById(R.id.commit_btn);
        commitBtn.setOnClickListener(v -> {
            window.dismiss();
            bReadAgreement = true;
            actionCheck();
        });

        // Restores full window opacity, undoing the 0.5 alpha applied when the popup opened.
        window.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp1 = thisActivity.getWindow().getAttributes();
            lp1.alpha = 1f;//设置透明度
            thisActivity.getWindow().setAttributes(lp1);
        });
        // The first tick arrives after one second; hintHandler then schedules the next tick
        // itself.
        hintHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Counts down once per second from 30. The first tick shows 29 and each later tick shows one
     * less. When the value reaches 0, after 30 seconds, the button is relabelled as confirm,
     * restyled and enabled, and no further tick is scheduled.
     */
    private int secondsLeft = 30; // s
    Handler hintHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            secondsLeft = secondsLeft - 1;
            commitBtn.setText(String.format(getString(R.string.commit_time_value), secondsLeft));
            if (secondsLeft==0) {
                commitBtn.setText(R.string.confirm);
                commitBtn.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select4_bg));
                commitBtn.setTextColor(getColor(R.color.white));
                commitBtn.setEnabled(true);
            } else {
                hintHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Mirrors the register call in onStart.
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        // Removes any pending delayed message 0 queued by onNetWorkStateChange when the network
        // was lost.
        netWorkHandler.removeMessages(0);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is only logged so that super.onDestroy still runs.
        try {
            unregisterReceiver(this.configReceiver);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, exception.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * A loss of network queues message 0 after one second, and any other state sends message 1 at
     * once; NetWorkHandler decides what each message does.
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if (netWorkState.equals(NetWorkState.NONE)) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Hides the soft keyboard using the tapped view.
     */
    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view, thisActivity);
    }
}
