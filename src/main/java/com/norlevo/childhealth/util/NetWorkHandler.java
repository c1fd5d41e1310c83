/*
 * Shows or hides a network-failure prompt according to the message. A what of 0 opens a
 * confirmation popup whose confirm button opens the Wi-Fi settings screen; any other what closes
 * the popup through UiUtil.closeNetPopup. It uses Handler's no-argument constructor, so it runs on
 * the looper of the thread that creates it, and that thread must have one.
 */
package com.norlevo.childhealth.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

/**
 * @description 显示连接网络提示框
 */
public class NetWorkHandler extends Handler {
    private Activity activity;

    public NetWorkHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            UiUtil.showNetConfirmationView(activity, "网络连接失败，请先连接网络", new UiUtil.ConfirmationViewCallback() {
                @Override
                public void onConfirmBtn() {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    activity.startActivity(intent);
                }
            });
        }else{
            UiUtil.closeNetPopup();
        }
    }
}
