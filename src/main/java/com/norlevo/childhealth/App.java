/*
 * Application subclass that sets up process-wide state once at startup. It swaps the serif
 * typeface, registers notification channels on Android 8.0 and later, sets the map location
 * privacy flags and app status, starts network monitoring and loads configuration. A lifecycle
 * callback keeps a list of admitted activities and a started-minus-stopped activity count. While
 * FunctionMainActivity.bLogin and coldStart are both false, any newly created activity other than
 * MainActivity or LoginActivity is finished at once. clearActivity finishes every listed activity
 * except one, and getForegroundActCount reads the count.
 */
package com.norlevo.childhealth;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import com.amap.api.location.AMapLocationClient;
import com.lxj.xpopup.XPopup;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.MainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.crash.AppStatusManager;
import com.norlevo.childhealth.network.NetWorkMonitorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class App extends Application {

    public static final String CONNECTED_DEVICE_CHANNEL = "connected_device_channel";
    public static final String FILE_SAVED_CHANNEL = "file_saved_channel";
    public static final String PROXIMITY_WARNINGS_CHANNEL = "proximity_warnings_channel";
    /**
     * Holds only activities admitted in onActivityCreated, and each is removed again in
     * onActivityDestroyed.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Static so getForegroundActCount works without an instance. For example, A starts (1), B
     * starts (2), then A stops (1).
     */
    private static int foregroundActCount;
    /**
     * While true, every created activity is admitted to the list regardless of login state.
     */
    private static boolean coldStart;

    @Override
    public void onCreate () {
        super.onCreate();
        //设置字体
        setTypeface();
        //注册生命周期检测
        registerActivityLifeCycle();
        XPopup.setPrimaryColor(getResources().getColor(R.color.main_color));
        // 8.0之后通知渠道原则
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
            final NotificationChannel channelConnectedDevices = new NotificationChannel(CONNECTED_DEVICE_CHANNEL, getString(R.string.channel_connected_devices_title), NotificationManager.IMPORTANCE_LOW);
            channelConnectedDevices.setDescription(getString(R.string.channel_connected_devices_description));
            channelConnectedDevices.setShowBadge(false);
            channelConnectedDevices.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            final NotificationChannel channelFiles = new NotificationChannel(FILE_SAVED_CHANNEL, getString(R.string.channel_files_title), NotificationManager.IMPORTANCE_LOW);
            channelFiles.setDescription(getString(R.string.channel_files_description));
            channelFiles.setShowBadge(false);
            channelFiles.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            final NotificationChannel channelProximity = new NotificationChannel(PROXIMITY_WARNINGS_CHANNEL, getString(R.string.channel_proximity_warnings_title), NotificationManager.IMPORTANCE_LOW);
            channelProximity.setDescription(getString(R.string.channel_proximity_warnings_description));
            channelProximity.setShowBadge(false);
            channelProximity.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The channel ids are the public constants above, which callers pass when building
            // notifications for these channels.
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channelConnectedDevices);
            nm.createNotificationChannel(channelFiles);
            nm.createNotificationChannel(channelProximity);
        }

        // Both flags tell the location library that the privacy notice was shown and accepted.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        AppStatusManager.getInstance().setAppStatus(1);

        /* 网络监测处理 */
        NetWorkMonitorManager.getInstance().init(this);

        /* 初始化配置项 */
        Constant.getInstance().initConfiguration(getApplicationContext(), () -> {});

    }

    public void setTypeface() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HarmonyOS_Sans_SC_Regular.ttf");
        try {
            // Reflection overwrites the static Typeface.SERIF so views asking for serif get the
            // bundled font. If the field lookup or write throws, the trace is printed and the
            // default stays.
            Field field = Typeface.class.getDeclaredField("SERIF");
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerActivityLifeCycle() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // An activity is admitted when logged in, on cold start, or when it is one of the
                // two entry screens. Otherwise it is finished right after creation.
                if (FunctionMainActivity.bLogin || activity instanceof MainActivity || activity instanceof  LoginActivity || coldStart){
                    activities.add(activity);
                }else{
                    activity.finish();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                foregroundActCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                foregroundActCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A destroyed activity that was never admitted has nothing to remove.
                if(activities.isEmpty()){
                    return;
                }
                activities.remove(activity);
            }
        });
    }

    /**
     * 除参数Activity外，其余都关闭
     *
     */
    public void clearActivity(Activity keep){
        // finish() only schedules destruction, so removal in onActivityDestroyed runs later and
        // the index loop does not skip entries.
        for (int i=0;i<activities.size();i++){
            if (activities.get(i)!=null&&activities.get(i)!=keep){
                activities.get(i).finish();
            }
        }
    }

    public static void setColdStart(boolean coldStart) {
        App.coldStart = coldStart;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Resets the static count so a later read starts from zero.
        foregroundActCount = 0;
    }

    public static int getForegroundActCount()
    {
        return foregroundActCount;
    }
}
