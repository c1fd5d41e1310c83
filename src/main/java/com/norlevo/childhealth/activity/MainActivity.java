/*
 * Splash screen that reads the saved login flag and, after a short delay, opens either the main
 * screen or the login screen. onCreate first marks a cold start and leaves at once when this
 * activity is not the task root, unless the home-action extra is set. The flag is read on a
 * background thread, which then posts a message to the main-thread handler with a one-second
 * delay. The handler calls actionToNextView, and each branch starts its screen and finishes the
 * splash.
 */
package com.norlevo.childhealth.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.norlevo.childhealth.App;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;

/**
 * 启动页
 */
public class MainActivity extends BaseActivity {
    /**
     * Written by the background thread before the navigation message is posted, so the handler
     * sees the value read from preferences.
     */
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setColdStart(true);// 冷启动
        boolean action_home = getIntent().getBooleanExtra("APP_KEY_HOME_ACTION", false);
        // A launch into an existing task lands on top of the running app, so the splash closes
        // instead of showing again; the home-action extra lets such a launch continue.
        if (!isTaskRoot() && !action_home) {
            finish();
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // With scaledDensity equal to density, sp sizes render the same as dp.
        dm.scaledDensity = dm.density;// 字体不随系统字体大小缩放
        setupWindowProperties();
        setContentView(R.layout.activity_main);
        new Thread(() -> {
            isLogin = getSharedPreferences("userInfo", MODE_PRIVATE)
                    .getBoolean("isLogin", false);
            // The delay is counted from when the flag has been read, so the splash shows for at
            // least that long.
            runOnUiThread(() -> nextViewHandler.sendEmptyMessageDelayed(0, 1000));
        }).start();
    }

    /**
     * 设置状态栏
     */
    private void setupWindowProperties() {
        Window window = getWindow();
        // The layout flags let content draw under the status bar, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 进入主界面
     */
    private void actionToMainView() {
        Intent mainView = new Intent(this, FunctionMainActivity.class);
        // The static flag is set before startActivity, so it is already true when the new screen
        // is created.
        FunctionMainActivity.bLogin = true;
        startActivity(mainView);
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    /**
     * 进入登录界面
     */
    private void actionToLoginView() {
        Intent loginView = new Intent(this, LoginActivity.class);
        startActivity(loginView);
        finish();
    }

    @SuppressLint("HandlerLeak")
    Handler nextViewHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // msg.what is ignored, so any message on this handler triggers navigation, unless the
            // user has left the splash (back) during its delay.
            if (isFinishing()) {
                return;
            }
            actionToNextView();
        }
    };

    /**
     * 根据登录状态进入下一个界面
     */
    private void actionToNextView() {
        if (isLogin) {
            Constant.agreementPrivacy = true;// 已登录视为已同意隐私协议
            actionToMainView();
        } else {
            actionToLoginView();
        }
    }
}
