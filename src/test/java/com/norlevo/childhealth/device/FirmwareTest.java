/*
 * Checks firmware updating from two sides. The About screen keeps its firmware row hidden. The
 * update screen, started directly with the extras it reads, still starts the DFU service and
 * reflects its progress. The test connects a remembered device, reads its MAC and disconnects it.
 * It then writes a small file as the firmware package and starts UpdateDeviceActivity with the
 * path, MAC, log and version. After the update screen has idled, it finds DfuService among the
 * started services. The test then plays the library's progress broadcasts through the progress
 * helper, and expects the device to reconnect once the update is complete.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.AboutSoftActivity;
import com.norlevo.childhealth.activity.DfuService;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.UpdateDeviceActivity;
import com.norlevo.childhealth.core.HanhongDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.device.StandInStethoscope;
import standin.server.Store;

public class FirmwareTest extends DeviceTestBase {

    @Test
    public void theFirmwareRowStaysHiddenAndTheUpdateScreenStillRunsTheDfu() throws Exception {
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        pairedBefore(MAC);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000306");
        waitFor("the reconnection", stethoscope::connected);
        clickText(main, "我的");
        clickItem(main, "关于我们");
        AboutSoftActivity about = awaitScreen(main, AboutSoftActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.ware_update_layout).getVisibility());
        screenshot(about, "device-about.png");

        // What AboutSoftActivity's unused firmware path would do after the download.
        String mac = FunctionMainActivity.stethoscope.GetStandardMac();
        FunctionMainActivity.stethoscope.Disconnect();
        File zip = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "V10012.1.4.zip");
        Files.write(zip.toPath(), new byte[]{0x50, 0x4B, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Intent start = new Intent(about, UpdateDeviceActivity.class).putExtra("path", zip.getPath())
                .putExtra("mac", mac).putExtra("log", "提升蓝牙连接稳定性").putExtra("version", "V10012.1.4");
        UpdateDeviceActivity update = Robolectric.buildActivity(UpdateDeviceActivity.class, start).setup().get();
        TextView hint = update.findViewById(R.id.hint_tv);
        // The release log given in the extras is shown at the end of the hint.
        assertTrue(hint.getText().toString().endsWith("提升蓝牙连接稳定性"));
        // Back stays disabled while an update is in progress.
        assertFalse(update.findViewById(R.id.navigation_back_im).isEnabled());

        // The DFU start is delayed, so the test idles before reading the started services.
        idle(3000);
        Intent dfu = shadowOf(app()).getNextStartedService();
        // Services are read in start order, so unrelated ones are skipped until DfuService
        // appears.
        while (dfu != null && (dfu.getComponent() == null
                || !DfuService.class.getName().equals(dfu.getComponent().getClassName()))) {
            dfu = shadowOf(app()).getNextStartedService();      // other services the app started
        }
        assertNotNull(dfu);
        assertEquals(MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // The service reports as the Nordic DFU library does.
        progress(mac, 42);
        assertEquals("升级进度：42%", hint.getText().toString());
        screenshot(update, "device-firmware.png");
        progress(mac, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("升级完成", hint.getText().toString());
        // Completion enables back again and lets the app reconnect to the device.
        assertTrue(update.findViewById(R.id.navigation_back_im).isEnabled());
        waitFor("the reconnection", () -> stethoscope.connected()
                && FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED);
    }

    private static void progress(String mac, int value) {
        // Sends the local broadcast with the device address, the percent value and part 1 of 1,
        // then idles 100 ms so the receiver has updated the hint before the caller checks it.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac).putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        idle(100);
    }
}
