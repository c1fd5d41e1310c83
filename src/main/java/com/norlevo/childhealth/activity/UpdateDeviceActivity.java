/*
 * Runs a Bluetooth firmware update, using the Nordic DFU library, on the device whose MAC address,
 * firmware path and update log arrive as intent extras. onCreate shows the log, disables the back
 * button, registers dfuProgressListener and posts a message to updateHandler. Three seconds later
 * that handler calls onUploadClicked, which configures and starts the DFU service. The listener
 * then drives the screen: progress text while uploading, and on disconnect, completion, abort or
 * error it hides the spinner and re-enables back. onDestroy unregisters the listener registered in
 * onCreate.
 */
package com.norlevo.childhealth.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.wang.avi.AVLoadingIndicatorView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.Util;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class UpdateDeviceActivity extends BaseActivity {

    /**
     * log starts as an empty string but is replaced in onCreate by the "log" extra, which is null
     * when that extra is absent.
     */
    private String mac, path, log = "";
    private AVLoadingIndicatorView avi;
    /**
     * Selects between the zip branch and the bin/hex branch in onUploadClicked; onCreate sets it
     * to TYPE_AUTO.
     */
    private int fileType;
    private TextView hint_tv;
    private ImageView backImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_update_device);
        ((TextView) findViewById(R.id.navigation_title_tv)).setText(R.string.firmware_upgrade);
        backImageView = findViewById(R.id.navigation_back_im);
        backImageView.setOnClickListener(v -> finish());
        try {
            path = getIntent().getStringExtra("path");
            mac = getIntent().getStringExtra("mac");
            log = getIntent().getStringExtra("log");
            getIntent().getStringExtra("version");
            Log.e("测试", "路径为：" + path);
            Log.e("测试", "mac地址为：" + mac);
            // Back stays disabled from here until a listener callback re-enables it, and
            // onBackPressed checks the same flag.
            backImageView.setEnabled(false);
            avi = findViewById(R.id.avi);
            hint_tv = findViewById(R.id.hint_tv);
            hint_tv.setText(String.format(getString(R.string.firmware_upgrade_log), log));
            fileType = DfuBaseService.TYPE_AUTO;
            DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
            // The upload is not started directly: this empty message reaches updateHandler on the
            // main looper after 3000 ms.
            updateHandler.sendMessageDelayed(new Message(), 3000);
        } catch (Exception e) {
            // Any failure in the block above is only logged, so the screen keeps whatever was set
            // before the exception.
            Log.e("固件升级", "错误" + e.getMessage());
        }
    }

    /**
     * Builds a DfuServiceInitiator for the given address with bonding kept off, forced DFU off and
     * packet receipt notifications disabled, then starts the service; fileName is passed as the
     * device name, and updateHandler supplies an empty string for it.
     */
    public void onUploadClicked(String mac, String fileName, String filePath) {
        boolean keepBond = false;
        Log.e("测试值", "keepBond为：" + keepBond);
        boolean forceDfu = false;
        Log.e("测试值", "forceDfu为：" + forceDfu);
        boolean enablePRNs = false;
        Log.e("测试值", "enablePRNs为：" + enablePRNs);
        String value = "12";
        Log.e("测试值", "value为：" + value);
        // value "12" parses to 12, so the catch can only keep the same default of 12; with
        // enablePRNs false the count is set but notifications stay off.
        int numberOfPackets = 12;
        try {
            numberOfPackets = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDeviceName(fileName)
                .setKeepBond(keepBond)
                .setForceDfu(forceDfu)
                .setPacketsReceiptNotificationsEnabled(enablePRNs)
                .setPacketsReceiptNotificationsValue(numberOfPackets)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // With TYPE_AUTO the file at filePath is handed over as a zip package, given both as a
        // file Uri and as the path.
        if (fileType == DfuBaseService.TYPE_AUTO) {
            starter.setZip(Uri.fromFile(new File(filePath)), filePath);
            starter.setScope(2);
        } else {
            starter.setBinOrHex(fileType, filePath).setInitFile(filePath);
        }
        starter.start(this, DfuService.class);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key does nothing while the back image is disabled, that is, during the
        // update; once enabled it runs the same finish handler as the image.
        if (backImageView.isEnabled()) backImageView.callOnClick();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the library stops calling into this destroyed
        // activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        super.onDestroy();
    }

    /**
     * Ignores the message content: each delivered message starts one upload with the stored mac
     * and path.
     */
    Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            onUploadClicked(mac, "", path);
        }
    };

    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.e("测试值", "正在连接");
        }


        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.e("测试值", "断开连接");
            // A disconnect ends the waiting state even before a completion or error arrives, so
            // the user can leave.
            avi.setVisibility(View.INVISIBLE);
            backImageView.setEnabled(true);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Each progress update rewrites the hint, e.g. percent 42 gives the upgrade_progress
            // text followed by "42%", and keeps back disabled.
            hint_tv.setText(getString(R.string.upgrade_progress) + percent + "%");
            backImageView.setEnabled(false);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.e("测试值", "升级完成");
            avi.setVisibility(View.INVISIBLE);
            // Enlarges the hint for the final completion message.
            hint_tv.setTextSize(25);
            hint_tv.setText(R.string.upgrade_completed);
            backImageView.setEnabled(true);
            Handler handler = new Handler();
            // One second after completion, calls Connect on FunctionMainActivity's static
            // stethoscope with its stored deviceMac.
            handler.postDelayed(() -> FunctionMainActivity.stethoscope.Connect(FunctionMainActivity.deviceMac), 1000);
        }


        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.e("测试值", "升级失败");
            avi.setVisibility(View.INVISIBLE);
            hint_tv.setText(R.string.upgrade_failure);
            backImageView.setEnabled(true);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Errors end the same way as aborts, showing the failure text and letting the user go
            // back; only the log line differs.
            Log.e("测试值", "错误为：" + message);
            avi.setVisibility(View.INVISIBLE);
            hint_tv.setText(R.string.upgrade_failure);
            backImageView.setEnabled(true);
        }
    };

}
