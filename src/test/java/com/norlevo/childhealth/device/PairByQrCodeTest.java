/*
 * Drives pairing through the device manager's scan button. A test taps scan, grants the camera
 * permission, runs the scan activity that was started, feeds its camera one preview frame carrying
 * the code, and hands that activity's result back to the manager. The first test pairs starting
 * from no device; the second starts with one stethoscope remembered and connected, and checks that
 * scanning another's code moves the link across. Both read the link state from
 * FunctionMainActivity's static stethoscope and the saved device from the "userInfo" preferences.
 * A back camera is registered before each test so the scan activity has one to open.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.huawei.hms.ml.scan.HmsScan;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.hmsscan.ScanDeviceMacActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import standin.device.StandInStethoscope;
import standin.server.Store;

public class PairByQrCodeTest extends DeviceTestBase {

    @Before
    public void backCamera() {
        // Registers camera 0 as back-facing with orientation 90, giving the scan activity a camera
        // to open and preview.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void theCodeOnTheStethoscopePairsIt() throws Exception {
        StandInStethoscope.inRange(MAC, toneWav(1, 300), false);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000302");
        DeviceManagerActivity manager = openDeviceManager(main);

        // The code is "ST" followed by MAC with its colons dropped, so the app must turn it back
        // into MAC itself and store that.
        scan(manager, "STA4C1385E207B");
        // Waits until the manager shows its device message, then checks both the live link and
        // what was saved.
        waitFor("the connection", () -> manager.findViewById(R.id.device_message).isShown());
        assertEquals(HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED, FunctionMainActivity.stethoscope.ConnectState());
        assertEquals(MAC, app().getSharedPreferences("userInfo", 0).getString("deviceMac", ""));
        assertEquals("Xinfeian", app().getSharedPreferences("userInfo", 0).getString("deviceName", ""));
    }

    @Test
    public void theCodeOfAnotherStethoscopeSwitchesToIt() throws Exception {
        StandInStethoscope first = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        // Only the first stethoscope is remembered through pairedBefore; the second is merely in
        // range, with false as its third argument like the first test's.
        StandInStethoscope second = StandInStethoscope.inRange("A4:C1:38:5E:20:7C", toneWav(1, 300), false);
        pairedBefore(MAC);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000304");
        waitFor("the remembered stethoscope", first::connected);
        DeviceManagerActivity manager = openDeviceManager(main);

        // With "ST" removed, "A4C1385E207C" regrouped in pairs with colons gives
        // A4:C1:38:5E:20:7C, the second stethoscope's address.
        scan(manager, "STA4C1385E207C");
        // All three conditions must hold together: the new link up, the old one dropped and the
        // app's state connected, so a half-finished switch does not pass.
        waitFor("the switch", () -> second.connected() && !first.connected()
                && FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED);
        assertEquals("A4:C1:38:5E:20:7C", app().getSharedPreferences("userInfo", 0).getString("deviceMac", ""));
    }

    /** Taps scan, allows the camera, shows the back camera the code and hands the scanner's result back. */
    private static void scan(DeviceManagerActivity manager, String code) throws Exception {
        click(manager, R.id.device_scan);
        // The scan button asks for permissions before anything else; that request must carry code
        // 103 and is granted here before the scanner starts.
        assertEquals(103, allowRequestedPermissions(manager).requestCode);
        ShadowActivity.IntentForResult started = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(ScanDeviceMacActivity.class.getName(), started.intent.getComponent().getClassName());
        // The extra is read with 0 as default, so a missing scanType fails instead of matching the
        // QR type.
        assertEquals(HmsScan.QRCODE_SCAN_TYPE, started.intent.getIntExtra("scanType", 0));
        // The activity is built from the very intent the manager started, so its extras reach the
        // scanner.
        ScanDeviceMacActivity scan = Robolectric.buildActivity(ScanDeviceMacActivity.class, started.intent).setup().get();
        screenshot(scan, "device-scan.png");

        // The back camera sees the code printed on the stethoscope: "ST" and its MAC.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // The frame is sized to the preview size the camera reports, so its dimensions match what
        // the activity set up.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A single frame must be enough: the activity has to finish at once with RESULT_OK and the
        // code in "codedContent".
        shadowOf(camera).invokePreviewCallback(frameShowing(code, size.width, size.height));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(code, result.getStringExtra("codedContent"));
        // receiveResult delivers the result to the manager keyed by the started intent, as the
        // system would.
        shadowOf(manager).receiveResult(started.intent, Activity.RESULT_OK, result);
    }
}
