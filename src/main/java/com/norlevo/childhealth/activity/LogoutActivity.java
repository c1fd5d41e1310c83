/*
 * Runs account deletion behind a reading delay: the checkbox and the logout button become usable
 * only after a countdown, the checkbox must then be ticked, and a confirmation dialog comes before
 * the request. The request posts empty parameters to AllUrl.accountLogout. Its success callback
 * hands off through two main-looper handlers: the first shows a toast, and the second does the
 * cleanup. The cleanup removes the push alias, clears the stored login, deletes web storage and
 * opens LoginActivity. It then finishes this screen together with FunctionMainActivity and
 * AboutSoftActivity through their static references.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.umeng.message.PushAgent;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.util.HashMap;

public class LogoutActivity extends AppCompatActivity {
    protected Activity thisActivity = this;

    private ImageView checkAgreementImg;
    private TextView readTv, logoutTv;
    private boolean checkAgreement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_logout);
        initView();
    }

    private void initView() {
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(getString(R.string.logout_account));
        ImageView navigationBackIv = findViewById(R.id.navigation_back_im);
        navigationBackIv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, navigationBackIv);
            this.finish();
        });

        TextView logout3HintTv = findViewById(R.id.ee);
        // User type 1 gets the first hint text; every other type gets the second.
        if (FunctionMainActivity.userBean.getUserType() == 1)
            logout3HintTv.setText(R.string.logout3_hint1);
        else logout3HintTv.setText(R.string.logout3_hint2);

        checkAgreementImg = findViewById(R.id.check_agreement);
        // The checkbox stays disabled until hintHandler's countdown reaches zero.
        checkAgreementImg.setEnabled(false);
        readTv = findViewById(R.id.read_tv);
        logoutTv = findViewById(R.id.logout_account);

        // Starts the countdown; onDestroy removes any message still pending.
        hintHandler.sendEmptyMessageDelayed(0, 1000);

        checkAgreementImg.setOnClickListener(v -> {
            if (checkAgreement) {
                checkAgreementImg.setImageResource(R.mipmap.select_false);
            } else {
                checkAgreementImg.setImageResource(R.mipmap.select_true);
            }
            checkAgreement = !checkAgreement;
        });

        logoutTv.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, logoutTv);
            if (!checkAgreement) {
                UiUtil.hintShow(thisActivity, R.string.please_sure_to_read_page_content, Toast.LENGTH_SHORT);
                return;
            }
            // Confirming the dialog runs actionToLogoutAccount; without a ticked checkbox, only
            // the reading hint toast appears.
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.sure_to_close_current_accoun), getString(R.string.logout), this::actionToLogoutAccount);
        });
    }

    private void actionToLogoutAccount( ) {
        HashMap<String,Object> params = new HashMap<>();
        // Only success is handled here. The callback posts to a main-looper handler, so the toast
        // and the view work run on the main thread.
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.accountLogout(),params,object -> {
            actionLogoutAccountSuccessHandler.sendEmptyMessage(0);
        });
    }

    Handler actionLogoutAccountSuccessHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UiUtil.hintShow(thisActivity, R.string.logout_success, Toast.LENGTH_SHORT);
            // The cleanup runs as a separate message, posted 1 ms after the toast is shown.
            actionToLogoutAccountHandler.sendEmptyMessageDelayed(0,1);
        }
    };

    Handler actionToLogoutAccountHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PushAgent mPushAgent = PushAgent.getInstance(thisActivity);
            mPushAgent.deleteAlias(FunctionMainActivity.userBean.getStringUserId(), "private", (isSuccess, message) -> {
                Log.e("deleteAlias", "onMessage");
            });
            // 删除用户信息
            SharedPreferences sharedPreferences = thisActivity.getSharedPreferences("userInfo", LoginActivity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clears the same "bean" and "isLogin" keys that LoginActivity sets on login;
            // "isAgreePolicy" is left as it is.
            editor.putString("bean", "");
            editor.putBoolean("isLogin", false);
            editor.apply();
            FunctionMainActivity.bLogin = false;

            // 清除网页缓存数据
            WebStorage.getInstance().deleteAllData();

            // LoginActivity is started before the disconnect and the finish calls on the current
            // screens.
            Intent intent = new Intent(thisActivity, LoginActivity.class);
            startActivity(intent);
            FunctionMainActivity.stethoscope.Disconnect();
            FunctionMainActivity.thisActivity.finish();
            AboutSoftActivity.thisActivity.finish();
            thisActivity.finish();
        }
    };

    /**
     * Counts down once per second from 10. The first message, 1 s after initView, shows 10 and
     * reschedules, and the tenth shows 1. The eleventh, about 11 s in, finds 0, enables the
     * checkbox and the button, and stops rescheduling, which leaves totalTime at -1.
     */
    private int totalTime = 10;
    Handler hintHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (totalTime == 0) {
                readTv.setText(R.string.sure_to_read_page_content);
                readTv.setTextColor(getColor(R.color.main_color));
                checkAgreementImg.setEnabled(true);
                logoutTv.setEnabled(true);
                logoutTv.setBackgroundColor(getColor(R.color.main_color));
                logoutTv.setTextColor(getColor(R.color.white));
            } else {
                readTv.setText(String.format(getString(R.string.read_contents_page_time), totalTime));
                hintHandler.sendEmptyMessageDelayed(0, 1000);
            }
            totalTime --;
        }
    };

    @Override
    protected void onDestroy() {
        // A countdown still running stops here, so it does not go on updating this screen's views.
        hintHandler.removeMessages(0);
        super.onDestroy();
    }
}
