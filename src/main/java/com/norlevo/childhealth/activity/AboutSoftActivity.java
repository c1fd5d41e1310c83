/*
 * Shows the app's about screen: rows for version, update history, service phone, guides,
 * agreements, cache size and logout, plus the app-update and stethoscope-firmware-update flows.
 * Each network call goes through an HttpUtil callback that stores its result in a field or message
 * and then signals a Handler bound to the main looper, which reads it and drives the dialogs. App
 * update runs actionGetUpdateInfo, getUpdateInfoSuccessHandler, actionUpdateOfficial, then
 * downAppHandler with installAppHandler or retryDownAppHandler, and finally actionInstallApp,
 * sharing apkFileName, urlPath and downAppPath. Firmware update runs actionGetWaveUpdateInfo,
 * getWareInfoSuccessHandler, actionDownloadWareFile, UpdateFirmware and updateDeviceHandler, which
 * opens UpdateDeviceActivity.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.CacheUtils;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 关于我们页面
public class AboutSoftActivity extends BaseActivity {

    /**
     * Receives what onNetWorkStateChange decides: message 0 after a one second delay when the
     * network is gone, message 1 at once otherwise; onDestroy drops any pending 0.
     */
    private NetWorkHandler netWorkHandler;

    /**
     * Static handle to the current instance, set in onCreate; the click listeners, HTTP callbacks
     * and handlers in this class reach the activity through it.
     */
    public static Activity thisActivity;

    private View softVersionView;

    /**
     * Filled by the HTTP success callbacks and read later by the matching handler on the main
     * thread, so each must be assigned before its handler message is sent.
     */
    private JSONObject appUpdateResponse, firmwareUpdateData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before initView, because the listeners built there and the NetWorkHandler
        // below capture thisActivity.
        thisActivity = this;

        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));

        setContentView(R.layout.about_soft_activity);

        initView();

        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    /**
     * Every row reuses one item layout, so each lookup of title_tv and info_et is scoped to that
     * row's view rather than to the whole activity.
     */
    private void initView() {
        TextView titleName = findViewById(R.id.navigation_title_tv);
        titleName.setText(getString(R.string.about_soft));

        ImageView backIm = findViewById(R.id.navigation_back_im);
        backIm.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, backIm);
            finish();
        });

        View softHintView = findViewById(R.id.soft_hint_layout);
        TextView title = softHintView.findViewById(R.id.title_tv);
        title.setText(getString(R.string.app_name));
        softHintView.setOnClickListener(e -> {
        });

        View servicePhoneView = findViewById(R.id.service_phone_layout);
        title = servicePhoneView.findViewById(R.id.title_tv);
        title.setText(R.string.platform_service_telephone);

        // Only with a non-empty Constant.phone does the number get shown, coloured and made
        // tappable; otherwise the row keeps its layout default and has no listener.
        if (!Util.isStringEmpty(Constant.phone)) {
            TextView phoneTv = servicePhoneView.findViewById(R.id.info_et);
            phoneTv.setText(Constant.phone);

            phoneTv.setTextColor(getColor(R.color.main_color));
            phoneTv.setOnClickListener(p -> {
                Util.delayEnabled(thisActivity, phoneTv);

                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // has to place the call and no call permission is used.
                Uri data = Uri.parse("tel:" + Constant.phone);
                Intent i = new Intent(Intent.ACTION_DIAL, data);
                startActivity(i);
            });
        }

        softVersionView = findViewById(R.id.soft_version_layout);
        title = softVersionView.findViewById(R.id.title_tv);
        title.setText(R.string.software_version_number);
        TextView textTv = softVersionView.findViewById(R.id.info_et);
        // The version shown here is the same value actionGetUpdateInfo sends as currentVersion, so
        // the row and the update check always agree.
        textTv.setText(Util.getVerName(this));

        View historyUpdateView = findViewById(R.id.history_update_layout);
        title = historyUpdateView.findViewById(R.id.title_tv);
        title.setText(R.string.historical_update);
        historyUpdateView.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, historyUpdateView);
            startActivity(new Intent(thisActivity, UpgradeHistoryActivity.class));
        });

        // Tapping the version row starts the app-update check, which ends either in a "latest
        // version" hint or in the update dialog from actionUpdateOfficial.
        softVersionView.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, softVersionView);

            actionGetUpdateInfo();
        });

        // When the channel read by ChannelReaderUtil matches this literal, both the version row
        // and the update history row are hidden, so the in-app update check cannot be started from
        // this screen.
        if ("huawei".equalsIgnoreCase(ChannelReaderUtil.getChannel(getApplicationContext()))) {
            softVersionView.setVisibility(View.GONE);
            historyUpdateView.setVisibility(View.GONE);
        }

        View logView = findViewById(R.id.log_layout);
        title = logView.findViewById(R.id.title_tv);
        title.setText(R.string.log);
        logView.setVisibility(View.GONE);
        logView.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, logView);
        });

        // 更新听诊器
        View wareUpdateView = findViewById(R.id.ware_update_layout);
        wareUpdateView.setVisibility(View.GONE);
        title = wareUpdateView.findViewById(R.id.title_tv);
        title.setText(R.string.firmware_upgrade);
        wareUpdateView.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, wareUpdateView);

            // The firmware row only tells the user to connect when the stethoscope is not in the
            // DEVICE_CONNECTED state, and otherwise only shows the latest-version hint; the row is
            // also hidden above.
            if (FunctionMainActivity.stethoscope.ConnectState() != HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED) {
                UiUtil.hintShow(thisActivity, R.string.please_connect_the_stethoscope_first, Toast.LENGTH_SHORT);
            } else {
                UiUtil.hintShow(thisActivity, getString(R.string.this_is_latest_version), Toast.LENGTH_SHORT);
            }

        });

        View guideLineView = findViewById(R.id.screen_operate_guide_layout);
        title = guideLineView.findViewById(R.id.title_tv);
        title.setText(R.string.operating_instructions1);
        guideLineView.setOnClickListener(g -> {
            Util.delayEnabled(thisActivity, guideLineView);

            Intent i = new Intent(thisActivity, WebViewActivity.class);
            i.putExtra("title", getString(R.string.operating_instructions1));
            i.putExtra("url", Constant.screenOperateGuideUrl);
            startActivity(i);
        });

        View serviceTermsView = findViewById(R.id.service_terms_layout);
        title = serviceTermsView.findViewById(R.id.title_tv);
        title.setText(R.string.service_agreement1);
        serviceTermsView.setOnClickListener(p -> {
            Util.delayEnabled(thisActivity, serviceTermsView);

            Intent i = new Intent(thisActivity, WebViewActivity.class);
            i.putExtra("title", getString(R.string.service_agreement1));
            i.putExtra("url", Constant.serviceTermsUrl);
            startActivity(i);
        });

        View privacyPolicyView = findViewById(R.id.privacy_policy_layout);
        title = privacyPolicyView.findViewById(R.id.title_tv);
        title.setText(R.string.privacy_policy1);
        privacyPolicyView.setOnClickListener(p -> {
            Util.delayEnabled(thisActivity, privacyPolicyView);

            Intent i = new Intent(thisActivity, WebViewActivity.class);
            i.putExtra("title", getString(R.string.privacy_policy1));
            i.putExtra("url", Constant.privacyPolicyUrl);
            startActivity(i);
        });

        View cacheView = findViewById(R.id.cache_layout);
        title = cacheView.findViewById(R.id.title_tv);
        title.setText(getString(R.string.record_cache));
        TextView cacheTv = cacheView.findViewById(R.id.info_et);
        // The size text is computed once here and recomputed only after a confirmed clear, so
        // files cached while the screen is open are not reflected until then.
        cacheTv.setText(CacheUtils.calculateCacheSize(thisActivity));
        cacheTv.setTextColor(getColor(R.color.color999999));
        cacheView.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, cacheView);

            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.clean_hint), getString(R.string.clean), new UiUtil.ConfirmationViewCallback() {
                @Override
                public void onConfirmBtn() {
                    // Clearing first and then recalculating makes the label show the size left
                    // after clearCache returns.
                    CacheUtils.clearCache(thisActivity);
                    cacheTv.setText(CacheUtils.calculateCacheSize(thisActivity));
                }

                @Override
                public void onCancelBtn() {
                    UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                }
            });
        });

        TextView logOutTv = findViewById(R.id.log_out);
        logOutTv.setOnClickListener(e -> {
            Util.delayEnabled(thisActivity, logOutTv);

            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.sure_to_close_current_accoun), getString(R.string.logout), new UiUtil.ConfirmationViewCallback() {
                @Override
                public void onConfirmBtn() {
                    // Logout itself is left to LogoutActivity; this screen stays open beneath it.
                    Intent i = new Intent(thisActivity, LogoutActivity.class);
                    startActivity(i);
                }
            });
        });
    }

    /**
     * Sends the stethoscope's current firmware version with updateModel 2 and shows a loader that
     * stays up until a later step closes it.
     */
    private void actionGetWaveUpdateInfo() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("currentVersion", FunctionMainActivity.stethoscope.GetFirmwareVersion());
        hashMap.put("updateModel", 2);

        UiUtil.loadShow(thisActivity, getString(R.string.checking_firmware_updat));

        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.appUpgradeDownload(), hashMap, new HttpUtil.HttpCallback() {
            @Override
            public void onHttpSuccess(@NonNull JSONObject jsonObject) throws JSONException {
                // A null data field means no newer firmware and sends what 0; otherwise the object
                // is stored in firmwareUpdateData before what 1 is sent, so the handler can read
                // it.
                if (jsonObject.isNull("data")) {
                    getWareInfoSuccessHandler.sendEmptyMessage(0);
                } else {
                    firmwareUpdateData = jsonObject.getJSONObject("data");

                    getWareInfoSuccessHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Takes the last path segment as the local file name, e.g. "x/y/fw.bin" splits into
     * ["x","y","fw.bin"] and gives "fw.bin"; a path ending in "/" drops the trailing empty string,
     * so "x/y/" gives "y".
     */
    private void actionDownloadWareFile(String path, String log, String mac, String version) {
        String[] split = path.split("/");
        String fileName = split[split.length - 1];

        String filePath = FunctionMainActivity.dataFolderPath + fileName;

        HttpUtil.downFile(path, filePath, new HttpUtil.FileCallback() {
            @Override
            public void onFileSuccess(String path) {
                // The next step is posted to a handler on the main looper with a two second delay,
                // so UpdateFirmware always runs on the main thread whatever thread calls
                // onFileSuccess.
                Handler h = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);

                        UpdateFirmware(filePath, fileName, log, mac, version);
                    }
                };
                h.sendMessageDelayed(new Message(), 2000);
            }

            @Override
            public void onFileFail() {
                HttpUtil.FileCallback.super.onFileFail();
            }
        });
    }

    /**
     * Copies the downloaded firmware from the data folder into the app's external Downloads
     * directory under the same name, then passes the new path and update details on to
     * updateDeviceHandler.
     */
    private void UpdateFirmware(String filePath, String fileName, String log, String mac, String version) {
        try {
            String newFilePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + fileName;

            // Try-with-resources closes both streams even when read or write fails; the 4096-byte
            // buffer is written only up to len so the last partial chunk is not padded.
            try (InputStream is = new FileInputStream(filePath); OutputStream os = new FileOutputStream(newFilePath)) {
                byte[] bytes = new byte[4096];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    os.write(bytes, 0, len);
                }
                os.flush();
            }

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("path", newFilePath);
            bundle.putString("mac", mac);
            bundle.putString("log", log);
            bundle.putString("version", version);
            message.setData(bundle);

            updateDeviceHandler.sendMessage(message);
        } catch (IOException e) {
            // On a copy failure the loader is closed and no message is sent, so
            // UpdateDeviceActivity is never started.
            UiUtil.closeLoad();
            e.printStackTrace();
        }
    }

    Handler getWareInfoSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                UiUtil.hintShow(AboutSoftActivity.thisActivity, getString(R.string.this_is_latest_version), Toast.LENGTH_SHORT);
                UiUtil.closeLoad();
            } else {
                // Keeps the text before the first dot, e.g. "V10012.5" gives "V10012"; a version
                // with no dot makes indexOf return -1 and substring throw.
                String currentVersion = FunctionMainActivity.stethoscope.GetFirmwareVersion();
                String mainVersion = currentVersion.substring(0, currentVersion.indexOf("."));
                if (mainVersion.equals("V10012")) {
                    try {
                        String netVersion = firmwareUpdateData.getString("versionName");
                        boolean isUpdate = Util.checkDeviceIsUpdate(currentVersion, netVersion);

                        // Checked through Util.checkDeviceIsUpdate against the server's
                        // versionName; the MAC is read before Disconnect so it can still be handed
                        // on to UpdateDeviceActivity.
                        if (isUpdate) {
                            String mac = FunctionMainActivity.stethoscope.GetStandardMac();
                            FunctionMainActivity.stethoscope.Disconnect();

                            String path = firmwareUpdateData.getString("downloadUrl");
                            String log = firmwareUpdateData.getString("updateLog");
                            actionDownloadWareFile(path, log, mac, netVersion);
                        } else {
                            UiUtil.hintShow(AboutSoftActivity.thisActivity, getString(R.string.stethoscope_firmware_the_version), Toast.LENGTH_SHORT);
                            UiUtil.closeLoad();
                        }
                    } catch (JSONException e) {
                        // The loader is closed before the JSON failure is rethrown as an unchecked
                        // exception.
                        UiUtil.closeLoad();
                        throw new RuntimeException(e);
                    }
                } else {
                    UiUtil.hintShow(AboutSoftActivity.thisActivity, "听诊器版本错误，请联系客服", Toast.LENGTH_SHORT);
                }

            }
        }
    };

    Handler updateDeviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Reads back the four keys that UpdateFirmware put in the bundle; the loader from
            // actionGetWaveUpdateInfo is closed here on the success path.
            String path = msg.getData().getString("path");
            String mac = msg.getData().getString("mac");
            String log = msg.getData().getString("log");
            String version = msg.getData().getString("version");

            UiUtil.closeLoad();

            Intent i = new Intent(thisActivity, UpdateDeviceActivity.class);
            i.putExtra("path", path);
            i.putExtra("mac", mac);
            i.putExtra("log", log);
            i.putExtra("version", version);
            // Request code 25 marks this launch for any result handling of UpdateDeviceActivity.
            startActivityForResult(i, 25);
        }
    };

    // ================= 以下是APP更新的方法 ========================

    private void actionGetUpdateInfo() {
        // updateModel 1 marks an app check, as opposed to 2 for firmware; the whole response is
        // stored and read later in getUpdateInfoSuccessHandler.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("currentVersion", Util.getVerName(this));
        hashMap.put("updateModel", 1);

        HttpUtil.doAsynchronousPost(thisActivity, AllUrl.appUpgrade(), hashMap, new HttpUtil.HttpCallback() {
            @Override
            public void onHttpSuccess(@NonNull JSONObject jsonObject) throws JSONException {
                appUpdateResponse = jsonObject;

                getUpdateInfoSuccessHandler.sendEmptyMessage(0);
            }
        });
    }

    Handler getUpdateInfoSuccessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try {
                // Both the missing-data case and a failed version comparison end in the same
                // "latest version" hint.
                if (appUpdateResponse.isNull("data")) {
                    UiUtil.hintShow(thisActivity, getString(R.string.this_is_latest_version), Toast.LENGTH_SHORT);
                } else {
                    JSONObject jsonObject = appUpdateResponse.getJSONObject("data");
                    String oldVersion = Util.getVerName(thisActivity);
                    String newVersion = jsonObject.getString("versionName");

                    boolean needUpdate = Util.checkUpdateSoft(oldVersion, newVersion);

                    if (needUpdate) {
                        String channel = jsonObject.getString("channel");
                        // urlPath must be set here before actionUpdateOfficial, since
                        // downAppHandler downloads from it later.
                        urlPath = jsonObject.getString("downloadUrl");

                        // An empty channel means a direct APK download named from the version,
                        // e.g. versionName "2.1.0" gives "tinfeifei_2.1.0.apk"; any other channel
                        // sends the user to an app store instead.
                        if (TextUtils.isEmpty(channel)) {
                            apkFileName = "tinfeifei_" + newVersion + ".apk";
                            actionUpdateOfficial(true, jsonObject);
                        } else {
                            actionUpdateOfficial(false, jsonObject);
                        }
                    } else {
                        UiUtil.hintShow(thisActivity, getString(R.string.this_is_latest_version), Toast.LENGTH_SHORT);
                    }
                }
            } catch (JSONException e) {
                // Any missing key in data is only logged, so the user sees no hint or dialog in
                // that case.
                Log.e("AboutSoftActivity", e.getMessage());
            }
        }
    };

    private void actionUpdateOfficial(boolean apkDown, JSONObject jsonObject) throws JSONException {
        String btnStr = getString(R.string.to_download);
        // The button reads as download for the direct-APK path and as upgrade for the store path.
        btnStr = apkDown ? btnStr : getString(R.string.to_upgrade);

        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, jsonObject.getString("title"), jsonObject.getString("updateLog"), btnStr, new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                if (apkDown) {
                    downAppPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + apkFileName;
                    File file = new File(downAppPath);
                    // A file already at that name is offered for install at once and is not
                    // downloaded again.
                    if (file.exists()) {
                        showApkFileExist();
                    } else {
                        // The download is posted after 200 ms rather than run inside the dialog
                        // callback; downAppHandler recomputes the same path.
                        downAppHandler.sendMessageDelayed(new Message(), 200);
                    }
                } else {
                    Uri uri;

                    if ("huawei".equalsIgnoreCase(ChannelReaderUtil.getChannel(getApplicationContext()))) {
                        uri = Uri.parse("appmarket://details?id=" + getPackageName());
                    } else {
                        uri = Uri.parse("market://details?id=" + getPackageName());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Shared by the download flow: apkFileName and urlPath are set in getUpdateInfoSuccessHandler,
     * downAppPath in actionUpdateOfficial and downAppHandler, and actionInstallApp reads
     * downAppPath.
     */
    private String apkFileName = "";
    private String urlPath = "";
    private String downAppPath = "";

    Handler downAppHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            UiUtil.loadShow(thisActivity, getString(R.string.downloading));

            // Recomputed on every run because the retry dialog reposts to this handler without
            // passing through actionUpdateOfficial.
            downAppPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + apkFileName;

            HttpUtil.downFile(urlPath, downAppPath, new HttpUtil.FileCallback() {
                @Override
                public void onFileSuccess(String path) {
                    // Success and failure are both handed to main-looper handlers after 500 ms, so
                    // the loader and dialogs are always touched on the main thread.
                    installAppHandler.sendMessageDelayed(new Message(), 500);
                }

                @Override
                public void onFileFail() {
                    retryDownAppHandler.sendMessageDelayed(new Message(), 500);
                    HttpUtil.FileCallback.super.onFileFail();
                }
            });
        }
    };

    Handler installAppHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            UiUtil.closeLoad();

            // The loader from downAppHandler is closed first, then the install happens only if the
            // user confirms.
            UiUtil.showConfirmationView(thisActivity, "", getString(R.string.installaction_package_download_success), getString(R.string.install), () -> actionInstallApp());
        }
    };

    private void showApkFileExist() {
        // Reached only when the APK already exists, so installation goes straight to
        // actionInstallApp with the existing downAppPath.
        UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity, "", getString(R.string.installation_package_already_exists), getString(R.string.install), new UiUtil.ConfirmationViewCallback() {
            @Override
            public void onConfirmBtn() {
                actionInstallApp();
            }

            @Override
            public void onCancelBtn() {
                UiUtil.ConfirmationViewCallback.super.onCancelBtn();
            }
        });
    }

    Handler retryDownAppHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Closes the download loader, and confirming the dialog reposts to downAppHandler
            // after 200 ms, so the user can retry as many times as downloads fail.
            UiUtil.closeLoad();

            // The handled message is recycled after dispatch, so a fresh one is sent
            UiUtil.showConfirmationView(thisActivity, "", getString(R.string.app_download_failure), getString(R.string.redownload), () -> {
                downAppHandler.sendMessageDelayed(new Message(), 200);
            });
        }
    };

    private void actionInstallApp() {
        File file = new File(downAppPath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider" and has to match the FileProvider
        // declared for this app, or getUriForFile throws; the read grant lets the installer open
        // the content URI.
        Uri uri = FileProvider.getUriForFile(thisActivity, thisActivity.getPackageName() + ".fileprovider", file);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onStart so the monitor stops calling
        // onNetWorkStateChange for this instance.
        NetWorkMonitorManager.getInstance().unregister(thisActivity);

        // Removing pending what 0 messages keeps the delayed no-network message from arriving
        // after the activity is destroyed.
        netWorkHandler.removeMessages(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());

        // Loss of network is reported after one second, while any connected state is reported at
        // once with message 1.
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

}
