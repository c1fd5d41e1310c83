/*
 * Drives sign-in either by account password or by phone verification code, switching between the
 * two forms through the loginType field. The login button validates the active form, requires the
 * agreement checkbox and posts the fields through HttpUtil. A successful response is parsed into
 * FunctionMainActivity.userBean, saved to the "userInfo" preferences, and followed by a jump to
 * FunctionMainActivity. The same "userInfo" preferences hold the privacy-policy flag that decides
 * at creation whether the blocking policy dialog appears. A successful result from
 * RegisterActivity fills the account form and logs in straight away.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.UserBean;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    protected final static String TAG = LoginActivity.class.getSimpleName();
    protected Activity thisActivity = this;

    /**
     * Mode values compared against loginType: 0 selects the account-and-password form and 1 the
     * phone-and-code form.
     */
    public static int loginTypeAccount = 0, loginTypePhone = 1;
    /**
     * Current mode, read by actionToLogin, reloadLoginView and onActivityResult. It is changed
     * only by the two tab listeners and by a successful registration result.
     */
    private int loginType = loginTypeAccount;

    private TextView accountLoginTextView, phoneLoginTextView, loginButton, forgetPasswordTextView;
    private Button buttonTest;
    private View accountLoginView, phoneLoginView;
    private CountyPhoneView accountInputLayout, phoneInputLayout;
    private ItemPasswordView itemPasswordView;

    private VercodeInfoView vercodeInputView;

    private NetWorkHandler netWorkHandler;

    private ImageView checkImg;
    private TextView  serviceAgreementTv, operatingInstructionsTv, privacyPolicyTv;
    /**
     * Mirrors the agreement checkbox, and both login paths stop at this check with a hint popup
     * until it is true. It starts false on each creation and is set by actionCheck or by a
     * successful registration result.
     */
    private Boolean checkAgreement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_login);
        initView();

        // The receiver registered here is unregistered in onDestroy.
        registerBoradcastReceiver();
        netWorkHandler = new NetWorkHandler(thisActivity);
        // The policy dialog shows on each launch until its agree button has stored "isAgreePolicy"
        // as true in these preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        boolean bAgree = sharedPreferences.getBoolean("isAgreePolicy", false);
        if (!bAgree) actionShowpolicyView();
    }

    public void registerBoradcastReceiver() {
        IntentFilter filter = new IntentFilter("com.norlevo.childhealth.config");
        // From Android O on, registration passes RECEIVER_NOT_EXPORTED; older versions use the
        // two-argument form.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerReceiver(configReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else{
            registerReceiver(configReceiver, filter);
        }
    }

    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the config action triggers a reload, and both the account and the phone inputs
            // refresh so their area pickers stay in step.
            if (action.equals("com.norlevo.childhealth.config")){
                accountInputLayout.reloadAreaList();
                phoneInputLayout.reloadAreaList();
            }

        }
    };

    public void actionToLogin() {
        if (loginType == loginTypeAccount) actionAccountLogin();
        else actionPhoneLogin();
    }

    /**
     * Checks run in the order phone empty, password format, agreement, and each returns after its
     * own toast or popup, so only the first failed check is reported. For example, an empty phone
     * with a bad password shows only the phone hint.
     */
    private void actionAccountLogin() {
        String phone = accountInputLayout.getTextString();
        String areaNumber = accountInputLayout.areaNumber;
        String password = String.valueOf(itemPasswordView.getEditText());
        if (Util.isStringEmpty(phone)) {
            Toast.makeText(thisActivity, R.string.phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Util.isPassowrd(password)) {
            Toast.makeText(thisActivity, R.string.password_hint1, Toast.LENGTH_SHORT).show();
            itemPasswordView.shakeHintView();
            return;
        }
        if (!checkAgreement) {
            actionShowReadAgreement();
            return;
        }
        HashMap<String,Object> params = new HashMap<>();
        params.put("phone",phone);
        params.put("password",password);
        // areaNumber is the account input's selected area and is sent as countryCode.
        params.put("countryCode",areaNumber);
        // The loader opened here is closed on the UI thread, either in onFailure or in
        // actionAfterGetLoginData.
        UiUtil.loadShow(thisActivity,"正在登录中");
        HttpUtil.doAsynchronousPost(thisActivity,AllUrl.loginPassword(),params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                actionAfterGetLoginData(response);
            }

            @Override
            public void onFailure() {
                // A failed login requests a fresh code image before closing the loader, then
                // defers to the interface's default onFailure.
                vercodeInputView.actionGetCodeImage();
                runOnUiThread(()->{
                    UiUtil.closeLoad();
                });
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
            }
        });
    }

    private void actionShowReadAgreement() {
        PublicView.actionShowAttachPopupView(thisActivity, findViewById(R.id.check_agreement), -30,
                getString(R.string.read_agreement));
    }

    /**
     * Format checks apply only for area "86" (Util.isPhone) and "852" (Util.isHKPhone); any other
     * area number goes straight to the view's getVerifyCode with no check. Runs when the code
     * view's send listener, set in initView, fires.
     */
    private void actionGetVerifyCode( ) {
        String phone = phoneInputLayout.getTextString();
        String areaNumber = phoneInputLayout.areaNumber;
        if (areaNumber.equals("86") && !Util.isPhone(phone)) {
            Toast.makeText(LoginActivity.this, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        if (areaNumber.equals("852") && !Util.isHKPhone(phone)) {
            Toast.makeText(LoginActivity.this, R.string.input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        vercodeInputView.getVerifyCode(phone,areaNumber);
    }

    /**
     * Same order of checks as the account path, with the phone format checked per area as in
     * actionGetVerifyCode and an empty code rejected before the agreement check.
     */
    public void actionPhoneLogin() {
        String phone = phoneInputLayout.getTextString();
        String areaNumber = phoneInputLayout.areaNumber;
        String vercode = vercodeInputView.getVerifyCode();
        if (areaNumber.equals("86") && !Util.isPhone(phone)) {
            Toast.makeText(thisActivity, R.string.phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (areaNumber.equals("852") && !Util.isHKPhone(phone)) {
            Toast.makeText(thisActivity, R.string.phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (Util.isStringEmpty(vercode)) {
            Toast.makeText(thisActivity, R.string.code_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkAgreement) {
            actionShowReadAgreement();
            return;
        }
        HashMap<String,Object> params = new HashMap<>();
        params.put("phone",phone);
        params.put("verifyCode",vercode);
        params.put("countryCode",areaNumber);
        UiUtil.loadShow(thisActivity,"正在登录中");
        HttpUtil.doAsynchronousPost(thisActivity,AllUrl.loginVerifyCode(),params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                response.put("phone",phone);
                actionAfterGetLoginData(response);
            }

            @Override
            public void onFailure() {
                vercodeInputView.actionGetCodeImage();
                // Besides refreshing the code image, failure stops the code view's timer on the UI
                // thread.
                runOnUiThread(()->{
                    vercodeInputView.endTimer();
                    UiUtil.closeLoad();
                });
                HttpUtil.HttpUtilRequestCallback.super.onFailure();
            }
        });
    }

    /**
     * Expects the user object under "data"; if it is absent, getJSONObject throws JSONException
     * out of onSuccess. The raw "data" JSON is both parsed into the static
     * FunctionMainActivity.userBean and stored unparsed under "bean" with "isLogin" true, the same
     * keys LogoutActivity clears.
     */
    private void actionAfterGetLoginData(JSONObject response) throws JSONException {
        JSONObject jsonObject = response.getJSONObject("data");
        Gson gson = new Gson();
        String userJson = jsonObject.toString();
        FunctionMainActivity.userBean = gson.fromJson(userJson, UserBean.class);
        // 保存用户信息到本地
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", LoginActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bean", userJson);
        editor.putBoolean("isLogin", true);
        // apply() writes asynchronously, so the screen switch below does not wait on storage.
        editor.apply();
        // View work and the static login flag are posted to the UI thread because this runs inside
        // the HTTP callback.
        runOnUiThread(()->{
            UiUtil.closeLoad();
            FunctionMainActivity.bLogin = true;
            actionToMainView();
        });
    }

    private void actionToMainView(){
        Intent intent = new Intent(thisActivity, FunctionMainActivity.class);
        startActivity(intent);
        // finish() removes the login screen from the back stack once the main screen is started.
        finish();
    }

    public void initView() {
        Button btnRegis = findViewById(R.id.button_register);
        accountLoginTextView = findViewById(R.id.button_account_login);
        phoneLoginTextView = findViewById(R.id.button_phone_login);
        accountLoginView =  findViewById(R.id.account_login_layout);
        phoneLoginView =  findViewById(R.id.phone_login_layout);
        loginButton = findViewById(R.id.btn_login);
        accountInputLayout = findViewById(R.id.phone_password_input_layout);
        itemPasswordView = findViewById(R.id.password_input_layout);
        phoneInputLayout = findViewById(R.id.phone_code_input_layout);
        forgetPasswordTextView = findViewById(R.id.forget_password_textview);
        vercodeInputView = findViewById(R.id.vercode_input_layout);
        // The activity reference is handed to the code view before its first actionGetCodeImage
        // call.
        vercodeInputView.mActivity = thisActivity;
        vercodeInputView.actionGetCodeImage();

        TextView versionTv = findViewById(R.id.version_tv);
        versionTv.setText(String.format(getString(R.string.version_value), Util.getVerName(thisActivity)));

        btnRegis.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, btnRegis);
            Intent intent = new Intent(thisActivity, RegisterActivity.class);
            // Request code 22 marks registration results in onActivityResult.
            startActivityForResult(intent, 22);
        });

        accountLoginTextView.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, accountLoginTextView);
            loginType = loginTypeAccount;
            reloadLoginView();
        });

        phoneLoginTextView.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, phoneLoginTextView);
            loginType = loginTypePhone;
            // Each switch to the phone tab fetches a new code image before the form is shown.
            vercodeInputView.actionGetCodeImage();
            reloadLoginView();
        });

        loginButton.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, loginButton);
            actionToLogin();
        });

        forgetPasswordTextView.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, forgetPasswordTextView);
            Intent intent = new Intent(thisActivity, FindPasswordActivity.class);
            // Request code 29 marks returns from FindPasswordActivity; onActivityResult only
            // refreshes the code image for these.
            startActivityForResult(intent, 29);
        });

        buttonTest = findViewById(R.id.button_test);
        buttonTest.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, buttonTest);
            Intent intent = new Intent(thisActivity, TestActivity.class);
            startActivity(intent);
        });
        buttonTest.setVisibility(View.GONE);

        checkImg = findViewById(R.id.check_agreement);
        serviceAgreementTv = findViewById(R.id.service_agreement_tv);
        operatingInstructionsTv = findViewById(R.id.operating_instructions_tv);
        privacyPolicyTv = findViewById(R.id.privacy_policy_tv);

        serviceAgreementTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, serviceAgreementTv);
            openWebView(getString(R.string.service_agreement1), Constant.serviceTermsUrl);
        });
        operatingInstructionsTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, operatingInstructionsTv);
            openWebView(getString(R.string.operating_instructions1), Constant.screenOperateGuideUrl);
        });
        privacyPolicyTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, privacyPolicyTv);
            openWebView(getString(R.string.privacy_policy1), Constant.privacyPolicyUrl);
        });

        checkImg.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, checkImg);
            actionCheck();
        });

        // The code view calls back here when a code is requested, so the area-based phone
        // validation lives in this activity rather than in the view.
        vercodeInputView.setmSendVercodeListener(()-> {
            actionGetVerifyCode();
        });
    }

    private void openWebView(String title, String url) {
        Intent intent = new Intent(thisActivity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Flips the checkbox image and checkAgreement together, and copies the new state into the
     * static Constant.agreementPrivacy.
     */
    private void actionCheck() {
        if (checkAgreement) {
            checkImg.setImageResource(R.mipmap.select_false);
            Constant.agreementPrivacy = false;
        } else {
            checkImg.setImageResource(R.mipmap.select_true);
            Constant.agreementPrivacy = true;
        }
        checkAgreement = !checkAgreement ;
    }

    /**
     * Exactly one of the two form layouts is visible. The selected tab gets white text on the
     * selected background and the other tab black text on the normal one. Any loginType other than
     * phone mode falls through to the account layout.
     */
    public void reloadLoginView() {
        if (loginType == loginTypePhone) {
            accountLoginView.setVisibility(View.GONE);
            phoneLoginView.setVisibility(View.VISIBLE);

            accountLoginTextView.setTextColor(getColor(R.color.black));
            accountLoginTextView.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal_bg));

            phoneLoginTextView.setTextColor(getColor(R.color.white));
            phoneLoginTextView.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select_bg));

            return;
        }

        accountLoginView.setVisibility(View.VISIBLE);
        phoneLoginView.setVisibility(View.GONE);

        accountLoginTextView.setTextColor(getColor(R.color.white));
        accountLoginTextView.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_select_bg));

        phoneLoginTextView.setTextColor(getColor(R.color.black));
        phoneLoginTextView.setBackground(AppCompatResources.getDrawable(thisActivity, R.drawable.button_normal_bg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration return refreshes the code image when the phone form is open, whatever the
        // result code.
        if (requestCode == 22) {
            if (loginType == loginTypePhone) vercodeInputView.actionGetCodeImage();
            // The checkbox is set before the automatic login below; otherwise actionAccountLogin
            // would stop at the agreement check.
            if (resultCode == RESULT_OK && data != null) {
                checkAgreement = true;
                checkImg.setImageResource(R.mipmap.select_true);
                Constant.agreementPrivacy = true;

                String phone = data.getStringExtra("phone");
                String password = data.getStringExtra("password");
                String areaNumber = data.getStringExtra("countryCode");
                // Forcing account mode makes actionToLogin take the password path with the
                // returned phone and password, which still pass through the same empty and format
                // checks.
                loginType = loginTypeAccount;
                reloadLoginView();

                // The area is selected by the result's "countryCode".
                accountInputLayout.setArea(areaNumber);
                accountInputLayout.setTextString(phone);
                itemPasswordView.setText(password);
                actionToLogin();
            }
        } else if (requestCode == 29) {
            if (loginType == loginTypePhone) vercodeInputView.actionGetCodeImage();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the register call in onStart. Any pending delayed message 0 from
        // onNetWorkStateChange is removed from the handler's queue.
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is logged and destruction continues.
            this.unregisterReceiver(configReceiver);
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
     * Losing the network posts message 0 to netWorkHandler after one second, while any other state
     * posts message 1 at once.
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" +  netWorkState.name());
        if (netWorkState == NetWorkState.NONE){
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    private long oldCurrentTimeMillis = 0;
    @Override
    public void onBackPressed(){
        long curTime = System.currentTimeMillis();

        // Two presses less than 1000 ms apart close the screen. For example, a press at 5000 ms
        // stores 5000 and shows the hint; a press at 5600 ms (600 ms later) finishes. A press at
        // 6200 ms instead (1200 ms later) shows the hint again and stores 6200. Because the stored
        // time starts at 0, the first press shows the hint.
        if (curTime - oldCurrentTimeMillis < 1000) {
            finish();
        } else {
            UiUtil.hintShow(thisActivity, R.string.press_exit_again,Toast.LENGTH_SHORT);
            oldCurrentTimeMillis = curTime;
        }
    }

    /**
     * 隐私政策弹框
     */
    private void actionShowpolicyView(){
        String content = getString(R.string.privacy_policy_content);

        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(content);


        // The bracketed title is nine characters including both brackets, so end = start + 9
        // covers exactly the title. The span calls below rely on the resource text containing it.
        int start = content.indexOf("《隐私政策说明书》");
        int end = start + 9;

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(thisActivity, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.privacy_policy1));
                intent.putExtra("url", Constant.privacyPolicyUrl);
                startActivity(intent);
            }
        };

        LineHeightSpan lineHeightSpan = new LineHeightSpan() {
            @Override
            public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
                // Fixes each line's bottom at 30 px and shifts the descent by the same amount. For
                // example, bottom 10 and descent 8 become bottom 30 and descent 28, which adds 20
                // px below the line.
                int sumHeight = 30;
                fm.descent = fm.descent + sumHeight - fm.bottom;
                //文本的增距
                fm.bottom = sumHeight;
            }
        };

        // 设置行间距
        sp.setSpan(lineHeightSpan, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 放大标题文字的大小
        sp.setSpan(new RelativeSizeSpan(1.15f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the title opens the privacy policy in WebViewActivity, the same target as the
        // privacy link on the form.
        sp.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getColor(R.color.main_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置文本左对齐
        sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        sp.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Touching outside does not dismiss the dialog. In XPopup's asConfirm, the first listener
        // belongs to the confirm button "同意" and stores "isAgreePolicy", so later launches skip
        // the dialog. The second listener belongs to the cancel button "不同意" and ends the process
        // with System.exit(0).
        new XPopup.Builder(thisActivity)
                .isDestroyOnDismiss(false)
                .isCenterHorizontal(false) //是否与目标居中对齐
                .isTouchThrough(false)
                .dismissOnTouchOutside(false)
                .asConfirm("用户隐私政策",
                        sp, "不同意", "同意",
                        () -> {
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", LoginActivity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("isAgreePolicy", true);
                            editor.apply();
                        }, () -> {
                            System.exit(0);
                        }, false)
                .show();
    }

    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view, thisActivity);
    }
}
