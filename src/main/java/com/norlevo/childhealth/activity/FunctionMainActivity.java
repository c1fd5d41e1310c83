/*
 * Runs the signed-in main screen, which drives a stethoscope device through the device helper and
 * keeps most session state in public static fields that other classes read. Startup follows a
 * fixed chain: stored preferences and per-user folders, push SDK and unread-message database, the
 * helper and receivers, then a module-config request. Its reply, on success or failure, builds the
 * role fragment and starts the update check. Update handling passes from Handler to Handler:
 * check, prompt, download, retry and install. Device events, push messages, location fixes and
 * Bluetooth and network changes become reconnects, prompts, badges, sounds or package-local
 * broadcasts.
 */
package com.norlevo.childhealth.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.umcrash.UMCrash;
import com.norlevo.childhealth.App;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDeviceHelper;
import com.norlevo.childhealth.core.PushHelper;
import com.norlevo.childhealth.db.UmUnReadDB;
import com.norlevo.childhealth.fragment.CommonUserFragment;
import com.norlevo.childhealth.fragment.DoctorCommonUserFragment;
import com.norlevo.childhealth.model.AddressBean;
import com.norlevo.childhealth.model.DeviceEvent;
import com.norlevo.childhealth.model.UserBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.AudioPlayerManager;
import com.norlevo.childhealth.util.PermissionUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that the results forwarded from
 * onRequestPermissionsResult come back here. Most handlers and callbacks reach the screen through
 * the static thisActivity rather than the enclosing instance.
 */
public class FunctionMainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {


    private static final String TAG = "FunctionMainActivity";

    public static final String FRAGMENT_BOARDCAST = "com.norlevo.childhealth.fragment";
    public static final int PERMISSION_REQUEST_CODE = 0;

    private String address = "";
    /**
     * Set once per onCreate from Util.getScreenWidth, and stays 0 until the first onCreate
     * completes.
     */
    public static int screenWidth; // 屏幕宽度（像素）

    /**
     * initView fills only one of the two fragment fields, chosen by user type, and the other stays
     * null, which is why callers null-check the one they use.
     */
    public CommonUserFragment commonUserFragment;
    DoctorCommonUserFragment doctorCommonUserFragment;
    public FragmentManager fragmentManager;
    public FragmentTransaction ft;

    /**
     * Mirrors the "isFirstHint" preference: false means the first-run hint audio has not yet
     * played. actionPlayAudio rereads it rather than trusting this copy.
     */
    private boolean isFirstHint;

    public static Boolean voicePlay = true;
    /**
     * An empty string means no remembered device, and connectHandler then returns without
     * connecting.
     */
    public static String deviceMac = "";
    public static String deviceName = "";

    /**
     * Created in onCreate or onRestoreInstanceState and stays null before that. It is static, so
     * other classes share the same helper and connection.
     */
    public static HanhongDeviceHelper stethoscope = null;
    public static FunctionMainActivity thisActivity;
    /**
     * Opened by openDB and read by getUmDataSuccessHandler to compute the app icon badge count.
     */
    public static UmUnReadDB unUnreadDB;
    /**
     * Parsed from the "bean" preference, so it is null when that preference is empty (Gson returns
     * null for empty input). Methods that call getUserType on it without a check require a stored
     * bean.
     */
    public static UserBean userBean;
    /**
     * Written in the checkUpdate callback and read by checkUpdateSuccessHandler. The callback
     * assigns it before sending the message, so the handler always sees the response that
     * triggered it.
     */
    private JSONObject upgradeResponse;
    /**
     * These folder paths are empty until createUserFolder fills them for the current user id.
     */
    public static String dataFolderPath = "";
    public static String userSoundFolderPath = "";
    public static String userImageFolderPath = "";
    public static String userDbFolderPath = "";
    public static String videoFolderPath = "";
    public static String folderPath = "";

    /**
     * Compared with userBean.getUserType to choose the module URL, the fragment and the badge
     * counters. Any other value takes the doctor fragment branch in initView.
     */
    public final static int FAMILY_TYPE = 1;
    public final static int DOCTOR_TYPE = 2;

    /**
     * Both stay 0.0 until the first successful location fix, and are sent with location uploads
     * and the activation payload.
     */
    private double latitude;//纬度
    private double longitude; //经度
    /**
     * Comes from the last upgrade response. It picks one-button dialogs that cannot be cancelled,
     * and after a store redirect it becomes bShouldUpdate so the check runs again on resume.
     */
    private boolean forceUpdate;

    /**
     * Set true in onCreate and onRestoreInstanceState and false in actionLogout.
     * actionLocationUpdate uploads only while it is true.
     */
    public static boolean bLogin = false;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Set true once both receivers are registered.
     */
    private boolean register = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Rebuilds the static session state that onCreate would set: login flag, preferences, user
        // folders, database and a new device helper.
        super.onRestoreInstanceState(savedInstanceState);
        bLogin = true;
        initDefaultData();
        createUserFolder(thisActivity, userBean.getStringUserId());
        openDB();
        stethoscope = new HanhongDeviceHelper(thisActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the screen is being recreated. Instead of rebuilding, it
        // restarts MainActivity in a cleared task and finishes, so none of the setup below or the
        // receiver registration happens on this path.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        bLogin = true;
        setContentView(R.layout.activity_function_main);
        // Must be set before initDefaultData and the helpers below, because they and every Handler
        // use the static reference.
        thisActivity = this;
        //获取默认数据
        initDefaultData();
        // With no stored bean userBean is null, so user folders are skipped and the static folder
        // paths stay empty.
        if (userBean != null) {
            createUserFolder(thisActivity, userBean.getStringUserId());
        }
        initUmengSDK();
        // The database has to exist before push messages arrive, because getUmDataSuccessHandler
        // reads counts from it.
        openDB();  //数据库创建
        /*--------------DeviceHelper 初始化-----------------*/
        stethoscope = new HanhongDeviceHelper(thisActivity);
        // Registers the logout and Bluetooth receivers, which onDestroy later unregisters.
        registerBoradcastReceiver();
        // Starts the asynchronous config request. The fragment and the update check are built only
        // when its reply reaches getConfigSuccessHandler.
        initGetModuleData();
        // Starts a location fix if location permission is already held, and requests the listed
        // permissions in one batch if any is missing.
        checkSelfPermission();
        // 获取屏幕宽度（像素）
        screenWidth = Util.getScreenWidth(thisActivity);
    }


    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view, thisActivity);
    }

    /**
     * 获取默认信息
     */
    @SuppressLint("CommitPrefEdits")
    private void initDefaultData() {
        // All session values come from the private "userInfo" preferences, with defaults of false,
        // true and empty strings when a key is missing.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        isFirstHint = sharedPreferences.getBoolean("isFirstHint", false);
        voicePlay = sharedPreferences.getBoolean("voicePlay", true);
        String beanJson = sharedPreferences.getString("bean", "");
        Gson gson = new Gson();
        userBean = gson.fromJson(beanJson, UserBean.class);

        deviceMac = sharedPreferences.getString("deviceMac", "");
        deviceName = sharedPreferences.getString("deviceName", "");
    }

    /**
     * 获取配置数据
     */
    public void initGetModuleData() {
        // Sends an empty parameter map; only the role decides which config URL is used.
        Map<String, Object> map = new HashMap<>();
        String url = AllUrl.customerModuleGet();
        if (Objects.requireNonNull(userBean.getUserType()) == DOCTOR_TYPE) {
            url = AllUrl.doctorModuleGet();
        }
        HttpUtil.doAsynchronousPost(thisActivity, url, map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                // On success the module switches in "data" are copied into static Constant fields.
                // appointment is read only for family users and remoteListening only for doctors,
                // and a missing key throws JSONException out of this callback.
                JSONObject moduleData = jsonObject.getJSONObject("data");
                if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
                    Constant.appointment = moduleData.getInt("appointment");
                } else if (Objects.requireNonNull(userBean.getUserType()) == DOCTOR_TYPE) {
                    Constant.remoteListening = moduleData.getInt("remoteListening");
                }
                Constant.healthScience = moduleData.getInt("healthScience");
                // The "screenRecord" value is stored in Constant.seekHelp.
                Constant.seekHelp = moduleData.getInt("screenRecord");
                Constant.screenReport = moduleData.getInt("screenReport");
                // Both success and failure send the same message, so the UI is always built. After
                // a failure the Constant fields keep whatever values they already had.
                getConfigSuccessHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure() {
                getConfigSuccessHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Runs on the main looper because the callback thread of HttpUtil is not shown. It builds the
     * screen, starts the update check, and if the network is down queues network popup code 3
     * after 500 ms.
     */
    Handler getConfigSuccessHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
            initView();
            checkUpdate();
            if (!Util.isNetworkConnected(thisActivity)) {
                netWorkHandler.sendEmptyMessageDelayed(3, 500);
            }
        }
    };

    /**
     * Time of the last back press that showed the exit hint; 0 until the first press.
     */
    private long oldCurrentTimeMillis = 0;

    @Override
    public void onBackPressed() {
        long currentTimeMillis = System.currentTimeMillis();
        // Two presses within 1000 ms exit. Example: a press at 5000 ms stores 5000 and a press at
        // 5600 ms gives 600, so the device is disconnected and stopped and the screen finishes. A
        // press at 6200 ms instead gives 1200, shows the hint again and stores 6200.
        if (currentTimeMillis - oldCurrentTimeMillis < 1000) {
            stethoscope.Disconnect();
            stethoscope.Stop();
            finish();
        } else {
            UiUtil.hintShow(thisActivity, "再按一次退出", Toast.LENGTH_SHORT);
            oldCurrentTimeMillis = currentTimeMillis;
        }
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        Map<String, Object> map = new HashMap<>();
        // Sends the local version name and updateModel 1; the server answers with an empty "data"
        // when there is nothing to offer.
        map.put("currentVersion", Util.getVerName(thisActivity));
        map.put("updateModel", 1);
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.appUpgrade(), map, (jsonObject) -> {
            upgradeResponse = jsonObject;
            if (!upgradeResponse.isNull("data")) {
                checkUpdateSuccessHandler.sendEmptyMessage(0);
            } else {
                // With no update on offer the recheck on resume is cleared, and the first-hint and
                // no-connect audio play after 1 s.
                bShouldUpdate = false;
                playAudioHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });
    }

    /**
     * Parses the stored upgrade response on the main looper. A JSONException from a missing field
     * is swallowed, so no dialog appears and the audio is not played.
     */
    Handler checkUpdateSuccessHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject upgradeData = upgradeResponse.getJSONObject("data");
                forceUpdate = upgradeData.getBoolean("forceUpdate");
                urlPath = upgradeData.getString("downloadUrl");
                String versionName = upgradeData.getString("versionName");
                // The download file name is built from the server version name, as
                // "tinfeifei_<versionName>.apk".
                apkFileName = "tinfeifei_" + versionName + ".apk";
                //channel读取等于空判断是否应用市场更新
                boolean bDownload = TextUtils.isEmpty(upgradeData.getString("channel"));
                // An empty channel means a direct APK download with the to_download label; any
                // other value sends the user to a store with the to_upgrade label.
                String toUpdate = getString(R.string.to_download);
                if (!bDownload) {
                    toUpdate = getString(R.string.to_upgrade);
                }
                if (forceUpdate) {
                    // A forced update shows a single button and no cancel, so the only way out is
                    // the download or store action.
                    UiUtil.showConfirmationOneButtonView(thisActivity, upgradeData.getString("title"), upgradeData.getString("updateLog"), toUpdate, () -> actionDownloadApk(bDownload));
                } else {
                    String localVersion = Util.getVerName(thisActivity);
                    // An optional update never triggers a recheck on resume.
                    bShouldUpdate = false;
                    SharedPreferences sPreferences = getSharedPreferences("updateInfo", MODE_PRIVATE);
                    // The "updateInfo" preferences hold one boolean per offered version name. Once
                    // a version has been shown, its optional prompt is not shown again.
                    boolean isForce = sPreferences.getBoolean(versionName, false);
                    // The prompt appears only when Util.checkUpdateSoft accepts the local and
                    // offered versions and this version was not shown before. The flag is written
                    // right after the dialog is shown, whether or not the user accepts.
                    if (Util.checkUpdateSoft(localVersion, versionName) && !isForce) {
                        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, upgradeData.getString("title"), upgradeData.getString("updateLog"), toUpdate, new UiUtil.ConfirmationViewCallback() {
                            @Override
                            public void onConfirmBtn() {
                                actionDownloadApk(bDownload);

                            }

                            @Override
                            public void onCancelBtn() {
                                // Declining the optional update falls through to the same delayed
                                // audio as the no-update path.
                                playAudioHandler.sendEmptyMessageDelayed(0, 1000);
                                UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                            }
                        });
                        SharedPreferences.Editor editor = sPreferences.edit();
                        editor.putBoolean(versionName, true);
                        editor.apply();
                    } else {
                        playAudioHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    };

    /**
     * Bound to the looper of the thread that builds the activity, which for an Activity is the
     * main thread.
     */
    Handler playAudioHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            actionPlayAudio();
        }
    };
    private String urlPath = "";
    private String apkFileName = "";

    private void actionDownloadApk(boolean bDownload) {
        // Direct download: the file name travels in the message bundle to downAppHandler after 200
        // ms, and no recheck is scheduled.
        if (bDownload) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("fileName", apkFileName);
            msg.setData(bundle);
            downAppHandler.sendMessageDelayed(msg, 200);
            bShouldUpdate = false;
        } else {
            // The store URI depends on the packaging channel: one named channel uses the appmarket
            // scheme and every other channel the generic market scheme, both keyed by the package
            // name.
            String channel = ChannelReaderUtil.getChannel(getApplicationContext());
            Uri uri;
            if ("huawei".equalsIgnoreCase(channel)) {
                uri = Uri.parse("appmarket://details?id=" + getPackageName());
            } else {
                uri = Uri.parse("market://details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // For a forced update, returning from the store makes onResume call checkUpdate again,
            // which shows the forced dialog until the installed version satisfies the server.
            bShouldUpdate = forceUpdate;
        }
    }

    /**
     * Plays the first-run hint once and records that in preferences, then asks the active role
     * fragment to play its no-connect audio. It runs after the update decision so that audio does
     * not overlap the update dialog.
     */
    private void actionPlayAudio() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        isFirstHint = sharedPreferences.getBoolean("isFirstHint", false);
        if (!isFirstHint) {
            AudioPlayerManager.getInstance().playAudio(thisActivity, R.raw.first_hint, true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isFirstHint", true);
            editor.apply();
        }
        if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
            if (commonUserFragment != null) {
                commonUserFragment.playNoConnectAudio();
            }
        } else {
            if (doctorCommonUserFragment != null) {
                doctorCommonUserFragment.playNoConnectAudio();
            }
        }
    }

    /**
     * Shows the download-failed dialog, cancellable only when the update is optional. Confirming
     * sends a fresh message to downAppHandler after 200 ms.
     */
    Handler retryDownAppHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UiUtil.closeLoad();
            // A new message is obtained because the one being handled is recycled by the Looper
            // after handleMessage returns and cannot be sent again.
            Message retryMsg = retryDownAppHandler.obtainMessage();
            if (forceUpdate) {
                UiUtil.showConfirmationOneButtonView(thisActivity, "", getString(R.string.app_download_failure), getString(R.string.redownload), () -> downAppHandler.sendMessageDelayed(retryMsg, 200));
            } else {
                UiUtil.showConfirmationView(thisActivity, "", getString(R.string.app_download_failure), getString(R.string.redownload), () -> downAppHandler.sendMessageDelayed(retryMsg, 200));
            }
        }
    };
    /**
     * Set by downAppHandler and read by actionToInStall, so install must follow a download in the
     * same screen instance.
     */
    private String downAppPath = "";
    /**
     * When true, onResume calls checkUpdate again; only the store redirect of a forced update sets
     * it.
     */
    private boolean bShouldUpdate = false;

    /**
     * Shows the loading indicator and downloads urlPath into the app-specific external Downloads
     * directory under the bundle file name. Success goes to installAppHandler and failure to
     * retryDownAppHandler, each after 500 ms.
     */
    Handler downAppHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UiUtil.loadShow(thisActivity, getString(R.string.downloading));
            Bundle bundle = msg.getData();
            String fileName = bundle.getString("fileName");
            downAppPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + fileName;
            Message nextMsg = new Message();
            // The bundle is copied into a new Message because the received one is recycled once
            // this method returns, while the download finishes later.
            nextMsg.setData(bundle);

            HttpUtil.downFile(urlPath, downAppPath, new HttpUtil.FileCallback() {
                @Override
                public void onFileSuccess(String filePath) {
                    installAppHandler.sendMessageDelayed(nextMsg, 500);
                }

                @Override
                public void onFileFail() {
                    retryDownAppHandler.sendMessageDelayed(nextMsg, 500);
                    HttpUtil.FileCallback.super.onFileFail();
                }
            });
        }
    };

    /**
     * Closes the loading indicator and offers installation, with a single non-cancellable button
     * when the update is forced.
     */
    Handler installAppHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UiUtil.closeLoad();
            if (forceUpdate) {
                UiUtil.showConfirmationOneButtonView(thisActivity, "", getString(R.string.installaction_package_download_success), getString(R.string.install), () -> actionToInStall());
            } else {
                UiUtil.showConfirmationView(thisActivity, "", getString(R.string.installaction_package_download_success), getString(R.string.install), () -> actionToInStall());
            }
        }
    };

    private void actionToInStall() {
        File file = new File(downAppPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider authority is the package name plus ".fileprovider". It must match a
        // provider the app declares, or getUriForFile throws. Read permission is granted so the
        // installer can open the content URI.
        Uri apkUri = FileProvider.getUriForFile(thisActivity, thisActivity.getPackageName() + ".fileprovider", file);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Handles the app-internal logout action. The "bClear" extra defaults to true, so a sender
     * that omits it also wipes the stored user.
     */
    private final BroadcastReceiver logoutBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.norlevo.childhealth.logout")) {
                boolean bClear = intent.getBooleanExtra("bClear", true);
                actionLogout(bClear);
            }
        }
    };

    /**
     * 注册广播接收器
     */
    public void registerBoradcastReceiver() {
        // Where the SDK branch allows, the logout receiver is registered as not exported, so only
        // broadcasts that may target this app reach it. The Bluetooth receiver listens for the
        // system adapter state broadcast.
        IntentFilter logoutFilter = new IntentFilter("com.norlevo.childhealth.logout");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(logoutBr, logoutFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(logoutBr, logoutFilter);
        }
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, mFilter);
        register = true;
    }

    private void actionLogout(boolean bClear) {
        // Clearing removes the stored user bean and login flag and resets the icon badge. With
        // bClear false the stored bean is kept, and the next onCreate reads it back.
        if (bClear) {
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("bean", "");
            editor.putBoolean("isLogin", false);
            editor.apply();
            //setBadgeNum(0)是清空角标。
            PushAgent.getInstance(thisActivity).setBadgeNum(0);
        }
        bLogin = false;
        ((App) FunctionMainActivity.this.getApplicationContext()).clearActivity(null);
        // After the activity stack is cleared, the login screen is started, web storage for
        // WebViews is wiped, and the shared device helper is stopped and disconnected.
        startActivity(new Intent(thisActivity, LoginActivity.class));
        WebStorage.getInstance().deleteAllData();
        stethoscope.Stop();
        stethoscope.Disconnect();
    }

    /**
     * Codes 0 (network lost) and 3 (offline at startup) show the network popup, whose button opens
     * Wi-Fi settings. Any other code, sent as 1 when the network returns, closes it.
     */
    Handler netWorkHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Log.e("doSometing", "what = " + msg.what);
            if (msg.what == 0 || msg.what == 3) {
                UiUtil.showNetConfirmationView(thisActivity, getString(R.string.network_connection_failed), () -> {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                });
            } else {
                UiUtil.closeNetPopup();
            }
        }
    };

    /**
     * Connects to the remembered device only when there is a MAC and a helper. Location services
     * must be on first, because location is needed to find and connect the device; then Bluetooth
     * must be on, otherwise the Bluetooth prompt appears.
     */
    Handler connectHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (Util.isStringEmpty(deviceMac) || stethoscope == null) {
                return;
            }
            if (!Util.isLocationEnable(thisActivity)) {
                actionToOpenLocationSetting();
                return;
            }
            if (Util.isBluetoothEnabled()) {
                stethoscope.Connect(deviceMac);
            } else {
                actionToShowConnectBluetooth();
            }
        }
    };

    @Override
    protected void onRestart() {
        // Every return to this screen triggers a reconnect attempt to the remembered device.
        connectHandler.sendEmptyMessage(0);
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // When onCreate took the early restart path, the receivers were never registered, so
        // unregisterReceiver throws IllegalArgumentException, which is only logged. The helper and
        // audio are still shut down.
        try {
            unregisterReceiver(logoutBr);
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // A screen recreated after the process died finishes in onCreate, before it has one.
            if (stethoscope != null) {
                stethoscope.Disconnect();
                stethoscope.Stop();
            }
            AudioPlayerManager.getInstance().stopAudio();
            super.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the active role fragment that the page is being left, and stops network
        // monitoring. A pending delayed code 0 is removed so the network popup does not appear
        // over another screen.
        if (userBean != null && Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
            if (commonUserFragment != null) {
                commonUserFragment.screeningFragmentPage(true);
            }
        } else {
            if (doctorCommonUserFragment != null) {
                doctorCommonUserFragment.screeningFragmentPage(true);
            }
        }
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("isInCurrentPage", "onResume");
        // Mirrors onPause: marks the fragment page active, reruns the update check when a forced
        // store update is pending, and re-registers for network state changes.
        if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
            if (commonUserFragment != null) {
                commonUserFragment.screeningFragmentPage(false);
            }
        } else {
            if (doctorCommonUserFragment != null) {
                doctorCommonUserFragment.screeningFragmentPage(false);
            }
        }
        if (bShouldUpdate) {
            checkUpdate();
        }
        NetWorkMonitorManager.getInstance().register(this);
    }

    /**
     * NONE shows the network popup after a 1 s delay, which onPause can still cancel. Any other
     * state closes the popup immediately and tells the role fragment and Constant to reload their
     * network data.
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
            // The tabs exist only once the module switches have been answered.
            if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
                if (commonUserFragment != null) {
                    commonUserFragment.loadOnNet();
                }
            } else {
                if (doctorCommonUserFragment != null) {
                    doctorCommonUserFragment.loadOnNet();
                }
            }
            // The callback passed to Constant.loadOnNet is empty, so this screen does nothing when
            // that reload ends.
            Constant.getInstance().loadOnNet(this, () -> {
            });
        }
    }

    public void initView() {
        //初始化Fragment
        fragmentManager = getSupportFragmentManager();
        ft = fragmentManager.beginTransaction();
        //角色
        if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
            commonUserFragment = new CommonUserFragment();
            ft.add(R.id.role_fragment_container, commonUserFragment);
            ft.show(commonUserFragment);
        } else {
            doctorCommonUserFragment = new DoctorCommonUserFragment();
            ft.add(R.id.role_fragment_container, doctorCommonUserFragment);
            ft.show(doctorCommonUserFragment);

        }
        // State loss is allowed because this runs from an asynchronous reply that can arrive after
        // the activity has saved its state.
        ft.commitAllowingStateLoss();
        // The device callback is registered only here, so device events before the config reply
        // are not rebroadcast. The first connect attempt follows 1 s later.
        stethoscope.RegisterEventCallback(new StethoscopeCallback());
        initUM();
        connectHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void actionToOpenBluetoothSetting(int requestCode) {
        UiUtil.showConfirmationView(thisActivity, getString(R.string.need_open_bluetooth_permission), getString(R.string.used_connect_stethoscope), getString(R.string.to_open), () -> Util.requestBluetoothSetting(thisActivity, requestCode));
    }

    /**
     * Opens the location settings with REQUEST_FOR_LOCATION, so onActivityResult fetches a
     * location fix when the user comes back.
     */
    private void actionToOpenLocationSetting() {
        UiUtil.showConfirmationView(thisActivity, getString(R.string.need_open_location_permission), getString(R.string.used_find_and_connect_stethoscope), getString(R.string.to_open), () -> Util.requestLocationSettings(thisActivity, REQUEST_FOR_LOCATION));
    }

    /**
     * Reacts to a few device events and then rebroadcasts every event, handled or not, to this
     * package.
     */
    class StethoscopeCallback implements HanhongDeviceHelper.HelperEventCallback {

        @Override
        public void on_device_helper_event(HanhongDeviceHelper.DEVICE_HELPER_EVENT event, Object... args) {
            DeviceEvent deviceEvent = new DeviceEvent(event, args);

            if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceConnected) {
                // On connect, the battery is checked after 1 s, advertising start state is
                // enabled, and the record permission is requested if it is missing.
                actionGetBatteryState();
                stethoscope.SetAdvStartState(true);
                if (!PermissionUtil.hasRecordPermission(thisActivity)) {
                    PermissionUtil.requestRecordPermission(thisActivity);
                }
            } else if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceDisconnected) {
                Log.e(TAG, "DeviceDisconnected");
            } else if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceUserLoginError) {
                // The login-error dialog is posted through runOnUiThread because the helper's
                // callback thread is not guaranteed to be the main thread.
                runOnUiThread(() -> UiUtil.showConfirmationOneButtonView(thisActivity, "", getString(R.string.password_wrong_update), getString(R.string.confirm), () -> {
                }));

            }
            // Every event is wrapped in a Parcelable DeviceEvent under "device_event" and
            // broadcast with setPackage, so only components of this app receive it.
            Bundle bd = new Bundle();
            bd.putParcelable("device_event", deviceEvent);
            Intent intent = new Intent("com.norlevo.childhealth.hanhongdevice");
            intent.setPackage(getPackageName());
            intent.putExtras(bd);
            sendBroadcast(intent);
        }
    }

    /**
     * Pre-initialization always runs. Full push initialization runs on a worker thread, and only
     * after Constant.agreementPrivacy shows the privacy agreement was accepted.
     */
    public void initUmengSDK() {
        UMConfigure.setLogEnabled(true); // 设置Log模式为调试模式
        PushHelper.preInit(FunctionMainActivity.this);
        if (!Constant.agreementPrivacy) {
            return;
        }
        new Thread(() -> {
            //友盟初始化，建议在用户同意app的用户隐私协议后，再去初始化。
            PushHelper.init(getApplicationContext());
        }).start();
    }

    /**
     * Installs the push click and message handlers. The notification-tap and notification-arrival
     * paths both pass the message's custom payload and id to getUmDataSuccessHandler, which parses
     * them on the main looper.
     */
    private void initUM() {
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                super.dealWithCustomAction(context, msg);
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
                // getCustom can be any string; if it is not JSON with positionType and dataId, the
                // handler logs the JSONException and sets no badge.
                String custom = msg.getCustom();
                Message msg1 = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("custom", custom);
                bundle.putString("msgid", msg.getMsgId());
                msg1.setData(bundle);
                getUmDataSuccessHandler.sendMessage(msg1);
            }

            @Override
            public void dismissNotification(Context context, UMessage msg) {
                super.dismissNotification(context, msg);
            }
        };
        PushAgent.getInstance(thisActivity).setNotificationClickHandler(notificationClickHandler);
        UMCrash.generateCustomLog("", "UmengException");
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                String custom = msg.getCustom();
                Message msg1 = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("custom", custom);
                bundle.putString("msgid", msg.getMsgId());
                msg1.setData(bundle);
                getUmDataSuccessHandler.sendMessage(msg1);
            }

            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                super.dealWithCustomMessage(context, msg);
                try {
                    // Custom messages carry their payload under extra.custom in the raw JSON. It
                    // is parsed here, and the fragment update and sound are posted to the UI
                    // thread.
                    JSONObject jsonObject = msg.getRaw().getJSONObject("extra");
                    JSONObject customJson = jsonObject.getJSONObject("custom");
                    int positionType = customJson.getInt("positionType");
                    int dataId = customJson.getInt("dataId");
                    runOnUiThread(() -> {
                        if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
                            // This path dereferences the role fragment without a null check, so it
                            // requires initView to have run.
                            commonUserFragment.setBadge(positionType, dataId, msg.getMsgId());
                        } else {
                            doctorCommonUserFragment.setBadge(positionType, dataId, msg.getMsgId());
                        }
                        AudioPlayerManager.getInstance().playAudio(thisActivity, R.raw.bi, true);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Notification sound is set to 0 after each custom message; whether the JSON parse
                // succeeded does not matter.
                PushAgent.getInstance(thisActivity).setNotificationPlaySound(0);
            }

        };
        PushAgent.getInstance(thisActivity).setMessageHandler(messageHandler);

    }

    /**
     * Sets the badge on the active fragment, plays the alert sound, then recomputes the app icon
     * badge from the unread database.
     */
    Handler getUmDataSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try {
                Bundle bundle = msg.getData();
                String custom = bundle.getString("custom");
                String msgId = bundle.getString("msgid");
                JSONObject customJson = new JSONObject(custom);
                int positionType = customJson.getInt("positionType");
                int dataId = customJson.getInt("dataId");
                if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
                    commonUserFragment.setBadge(positionType, dataId, msgId);
                } else {
                    doctorCommonUserFragment.setBadge(positionType, dataId, msgId);
                }
                AudioPlayerManager.getInstance().playAudio(thisActivity, R.raw.bi, true);
                // A family user counts 1 if any custom-add success rows exist. A doctor counts 1
                // for any pending fans plus every telauscultation row; for example 3 pending fans
                // and 2 telauscultation rows give 1 + 2 = 3.
                int count = 0;
                if (Objects.requireNonNull(userBean.getUserType()) == FAMILY_TYPE) {
                    if (unUnreadDB.getCustomAddSuccessDataCount() > 0) {
                        count += 1;
                    }
                } else if (userBean.getUserType() == DOCTOR_TYPE) {
                    if (unUnreadDB.getDoctorFansWaitDataCount() > 0) {
                        count += 1;
                    }
                    count += unUnreadDB.getTelauscultationDataCount();
                }
                PushAgent.getInstance(thisActivity).setBadgeNum(count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The battery check runs once, 1 s after each connect, on the main looper.
     */
    Handler batteryHandler = new Handler(Looper.getMainLooper());
    Runnable batteryRunnable = new Runnable() {
        public void run() {
            // Compares the helper's reported battery state with 15.0 and plays the low-battery
            // audio below it.
            if (stethoscope.GetBatteryState() < 15.0) {
                AudioPlayerManager.getInstance().playAudio(thisActivity, R.raw.battery_low, true);
            }
        }
    };

    private void actionGetBatteryState() {
        batteryHandler.postDelayed(batteryRunnable, 1000);
    }

    /**
     * REQUEST_FOR_LOCATION makes onActivityResult fetch a location fix. REQUEST_FOR_UPDATE is used
     * for the Bluetooth settings request and has no matching result branch.
     */
    static final int REQUEST_FOR_LOCATION = 16;                        //请求打开GPS
    static final int REQUEST_FOR_UPDATE = 31;

    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //广播监听蓝牙变化
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra falls back to ERROR, which matches neither case and is
                // ignored.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    //蓝牙关闭,提示开启
                    case BluetoothAdapter.STATE_OFF:
                        actionToShowConnectBluetooth();
                        break;
                    //蓝牙开启,重新连接
                    case BluetoothAdapter.STATE_ON:
                        // When Bluetooth turns on, the device is reconnected and any open
                        // confirmation dialog, such as the Bluetooth prompt, is closed.
                        connectHandler.sendEmptyMessage(0);
                        UiUtil.closeConfirmationButton();
                        break;
                }
            }
        }
    }

    private void actionToShowConnectBluetooth() {
        // The prompt's button opens Bluetooth settings with request code 31, whose result
        // onActivityResult does not handle.
        UiUtil.showConfirmationView(thisActivity, getString(R.string.need_open_bluetooth_permission), getString(R.string.used_connect_stethoscope), getString(R.string.to_open), new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                Util.requestBluetoothSetting(thisActivity, REQUEST_FOR_UPDATE);
            }
        });
    }

    private void getAreaList() {
        Map<String, Object> map = new HashMap<>();
        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.configCityarea(), map, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws JSONException {
                JSONObject data = jsonObject.getJSONObject("data");
                // "dataList" is read as a string and reparsed with Gson's JsonParser, so it must
                // hold JSON array text; each element maps to an AddressBean.
                JsonArray arr = JsonParser.parseString(data.getString("dataList")).getAsJsonArray();

                Gson gson = new Gson();
                List<AddressBean> list = new ArrayList<>();
                for (int i = 0; i < arr.size(); i++) {
                    AddressBean bean = gson.fromJson(arr.get(i), AddressBean.class);
                    list.add(bean);
                }
                Log.i(TAG, "getAreaList");
            }
        });
    }

    /**
     * Builds the per-user directory layout and stores the paths in the static fields. Database and
     * user folders are internal storage, while images, recordings and video are app-specific
     * external storage.
     */
    protected static void createUserFolder(@NonNull Context context, String userId) {
        String path = context.getFilesDir().getPath() + "/user/" + userId;
        File userFolder = new File(path);

        // mkdirs returns false when the folder already exists, so "success" is logged only on
        // first creation and existing data is left untouched.
        if (userFolder.mkdirs()) {
            Log.e(TAG, "success");
        }
        dataFolderPath = context.getFilesDir().getPath() + "/data/";
        File dataFolder = new File(dataFolderPath);

        if (dataFolder.mkdirs()) {
            Log.e(TAG, "success");
        }
        // getExternalFilesDir can return null when external storage is unavailable, which would
        // throw here.
        userImageFolderPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/image/" + userId + "/";
        File imageFolder = new File(userImageFolderPath);

        if (imageFolder.mkdirs()) {
            Log.e(TAG, "success");
        }
        userSoundFolderPath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/user/" + userId + "/record/";
        File soundFolder = new File(userSoundFolderPath);
        if (soundFolder.mkdirs()) {
            Log.e(TAG, "success");
        }
        userDbFolderPath = path + "/db/";
        Log.e("DBDebug", "userDbFolderPath " + userDbFolderPath);
        File dbFolder = new File(userDbFolderPath);
        if (dbFolder.mkdirs()) {
            Log.e(TAG, "success");
        }

        // The video folder has no user id in its path, so every account on the device shares it.
        videoFolderPath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/video/";
        File videoFolder = new File(videoFolderPath);
        if (videoFolder.mkdirs()) {
            Log.e(TAG, "success");
        }
    }

    /**
     * 检查设备是否被激活
     */
    private void actionToCheckProductActivate() {
        Map<String, Object> map = new HashMap<>();
        // Sends the access token and the device's unique id and serial number; only an
        // activate_state of 0 leads to activation.
        map.put("token", userBean.getAccessToken());
        map.put("unique_id", stethoscope.GetUniqueId());
        map.put("serial_number", stethoscope.GetSerialNumber());
        HttpUtil.doAsynchronousNoHeaderPost(thisActivity, AllUrl.get_product_activate_state(), map, (response) ->
        {
            JSONObject jsonObject2 = response.getJSONObject("data");
            int activate_state = jsonObject2.getInt("activate_state");
            if (activate_state == 0) {
                Log.e(TAG, "设备未激活");
                actionProductActivate();
            } else {
                Log.e(TAG, "设备已激活");
            }
            Log.e(TAG, "onSuccess");
        });
    }

    /**
     * Sends the activation request. The stored user bean JSON, with "roleType" removed and
     * location and device identity added, goes as the string "activate_code". Latitude and
     * longitude are 0.0 if no fix arrived yet, and address is empty.
     */
    private void actionProductActivate() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", 0);
            String beanJson = sharedPreferences.getString("bean", "");
            JSONObject jsonObject = new JSONObject(beanJson);
            jsonObject.remove("roleType");
            jsonObject.put("address", address);
            jsonObject.put("gps_lng", longitude);
            jsonObject.put("gps_lat", latitude);
            jsonObject.put("org_code", "norlevo");
            jsonObject.put("model", stethoscope.GetModelName());
            jsonObject.put("unique_id", stethoscope.GetUniqueId());
            jsonObject.put("serial_number", stethoscope.GetSerialNumber());
            jsonObject.put("production_date", stethoscope.GetProductionDate());
            jsonObject.put("mac", stethoscope.GetMac());
            Map<String, Object> map = new HashMap<>();
            map.put("token", userBean.getAccessToken());
            map.put("unique_id", stethoscope.GetUniqueId());
            map.put("serial_number", stethoscope.GetSerialNumber());
            map.put("activate_code", jsonObject.toString());
            HttpUtil.doAsynchronousNoHeaderPost(thisActivity, AllUrl.get_product_activate(), map, (response) -> Log.e(TAG, response.toString()));
        } catch (JSONException e) {
            // An unreadable stored bean throws JSONException before anything is sent, so no
            // request is made.
            e.printStackTrace();
        }


        Map<String, Object> map = new HashMap<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 11 with data switches the family fragment to the tab given by the "fragment"
        // extra, only when it is non-negative, and recolors the status bar. Any other result with
        // the location request code fetches a location fix.
        if (resultCode == 11 && data != null) {
            int type = data.getIntExtra("fragment", 0);
            if (type >= 0) {
                commonUserFragment.changeToItem(type);
            }
            showStuView(type, thisActivity);
        } else if (requestCode == REQUEST_FOR_LOCATION) {
            actionToGetLocationData();
        }
    }

    /**
     * Tab type 2 uses the scan background color for the status bar, and every other type uses the
     * main color.
     */
    public static void showStuView(int type, Activity activity) {
        if (type == 2) {
            Util.setStutusBarColor(activity.getWindow(), activity.getColor(R.color.scan_bg_color));
        } else {
            Util.setStutusBarColor(activity.getWindow(), activity.getColor(R.color.main_color));
        }
    }


    /**
     * A new client is created for each fix request; the listener below is shared by all of them.
     */
    public AMapLocationClient mLocationClient = null;

    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // Error code 0 means success. The fix is stored, broadcast within the package as
                // "com.norlevo.childhealth.location" with latitude and longitude, and uploaded.
                if (aMapLocation.getErrorCode() == 0) {
                    longitude = aMapLocation.getLongitude();//经度
                    latitude = aMapLocation.getLatitude();//纬度
                    address = aMapLocation.getAddress();
                    Intent intent = new Intent("com.norlevo.childhealth.location");
                    intent.setPackage(getPackageName());
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    sendBroadcast(intent);
                    actionLocationUpdate();
                } else {
                    //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息，详见错误码表。
                    Log.e("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };

    private void actionToGetLocationData() {
        if (Util.isLocationEnable(this)) {
            try {
                // Runs only when location services are on. The client is set for a single
                // high-accuracy fix that waits for the most recent result, and any SDK exception
                // is only printed.
                mLocationClient = new AMapLocationClient(thisActivity);
                //初始化定位参数
                AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                //设置定位场景为签到
                mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
                //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                //单次定位，并获取最近精度最高的一次定位结果
                mLocationOption.setOnceLocation(true);
                mLocationOption.setOnceLocationLatest(true);
                //设置定位参数
                mLocationClient.setLocationOption(mLocationOption);
                // 设置定位监听
                mLocationClient.setLocationListener(mLocationListener);
                // The client is stopped before it starts, so a fresh single request begins.
                mLocationClient.stopLocation();
                mLocationClient.startLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void actionLocationUpdate() {
        // Positions are uploaded only while logged in, so fixes arriving after logout are kept
        // locally but not sent.
        if (bLogin) {
            Map<String, Object> map = new HashMap<>();
            map.put("latitude", latitude);
            map.put("longitude", longitude);
            HttpUtil.doAsynchronousPost(thisActivity, AllUrl.appLocationUpdate(), map, (response) -> Log.i(TAG, response.toString()));
        }
    }

    /**
     * 创建data可写表
     */
    protected void openDB() {
        // Connects the unread-message database and ensures its table exists; both must happen
        // before any count query.
        unUnreadDB = new UmUnReadDB(this);
        unUnreadDB.connectDB();
        unUnreadDB.createTable();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied. Only request code 105 also gets handling here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, thisActivity);
        switch (requestCode) {
            // 定位权限
            case 105:
                // A location fix is fetched only if location permission is now held; denial does
                // nothing.
                if (PermissionUtil.hasLocationPermission(thisActivity)) {
                    actionToGetLocationData();
                }
                break;
        }
    }

    /**
     * 申请成功
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * 申请失败
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // 104: 麦克风权限, 106: 相机权限
        if (requestCode == 104) {
            // A dialog appears only for permanent denial, because the system no longer shows its
            // own dialog then. Its button opens the app's info screen through
            // openApplicationInfoHandler.
            String title = this.getString(R.string.need_permissions);
            String message = this.getString(R.string.microphone_permission_hint);
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, title, message, "确定", () -> openApplicationInfoHandler.sendEmptyMessage(0));
            }
        } else if (requestCode == 106) {
            String title = this.getString(R.string.need_permissions);
            String message = this.getString(R.string.camera_permission_hint);
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, title, message, "确定", () -> openApplicationInfoHandler.sendEmptyMessage(0));
            }
        }
    }

    /**
     * Opening app info is posted through a Handler so it runs after the dialog callback returns.
     */
    private final Handler openApplicationInfoHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Util.OpenApplicationInfo(thisActivity);
        }
    };

    /**
     * 授权申请通过
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    /**
     * 授权申请拒绝
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
    }

    //检查权限
    private void checkSelfPermission() {
        // Location is fetched at once only when both coarse and fine location are already granted.
        // If any permission in the second list is missing, the whole list in requestPermission is
        // requested again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            actionToGetLocationData();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_CONFIGURATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.SET_ALWAYS_FINISH) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.PERSISTENT_ACTIVITY) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.REQUEST_COMPANION_USE_DATA_IN_BACKGROUND) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermission();
        }
        // Util.isBtScan runs after the permission checks, whatever their result.
        Util.isBtScan(this);
    }

    private void requestPermission() {
        // All permissions go in one request with code 0, which onRequestPermissionsResult passes
        // only to EasyPermissions.
        requestPermissions(
                new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                        Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        Manifest.permission.CHANGE_CONFIGURATION,
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                        Manifest.permission.SET_ALWAYS_FINISH,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.PERSISTENT_ACTIVITY,
                        Manifest.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND,
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Manifest.permission.REQUEST_COMPANION_USE_DATA_IN_BACKGROUND
                },
                PERMISSION_REQUEST_CODE);
    }

}
