package com.norlevo.childhealth.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * Umeng push set-up in two steps: preInit may run before the privacy agreement, init only after it.
 * The app key, channel and message secret are read from the manifest meta-data UMENG_APPKEY,
 * UMENG_CHANNEL and UMENG_MESSAGE_SECRET; without an app key UMConfigure is left out, while the
 * device still registers for push and binds the user's alias.
 */
public class PushHelper {
    private static final String TAG = "PushHelper";
    /**
     * Alias type under which the user id is bound; LogoutActivity deletes the same alias.
     */
    private static final String ALIAS_TYPE = "private";

    public static void preInit(Context context) {
        String appKey = getMetaData(context, "UMENG_APPKEY");
        if (appKey.isEmpty()) {
            Log.w(TAG, "UMENG_APPKEY not set, UMConfigure left out");
            return;
        }
        UMConfigure.preInit(context, appKey, getMetaData(context, "UMENG_CHANNEL"));
    }

    /**
     * Initialises the SDK and registers the device; once registered, a logged-in user's id is
     * added as alias so the server can push to that user.
     */
    public static void init(Context context) {
        String appKey = getMetaData(context, "UMENG_APPKEY");
        if (appKey.isEmpty()) {
            Log.w(TAG, "UMENG_APPKEY not set, UMConfigure left out");
        } else {
            UMConfigure.init(context, appKey, getMetaData(context, "UMENG_CHANNEL"),
                    UMConfigure.DEVICE_TYPE_PHONE, getMetaData(context, "UMENG_MESSAGE_SECRET"));
        }
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i(TAG, "register success " + deviceToken);
                if (FunctionMainActivity.bLogin && FunctionMainActivity.userBean != null) {
                    pushAgent.addAlias(FunctionMainActivity.userBean.getStringUserId(), ALIAS_TYPE,
                            (isSuccess, message) -> Log.i(TAG, "addAlias " + isSuccess + " " + message));
                }
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.e(TAG, "register failure " + errCode + " " + errDesc);
            }
        });
    }

    /**
     * A manifest meta-data value as text, "" when absent.
     */
    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
