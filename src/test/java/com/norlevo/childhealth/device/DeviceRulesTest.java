/*
 * Tests the rules that the device tests build on. A scanned code is accepted only if it is ST
 * followed by twelve hex digits. A failed reconnect can be retried by tapping the device card. A
 * 15% battery is not yet low. A device that rejects the login leads to a firmware hint. Each test
 * switches Bluetooth on and logs in with its own phone number, and reads the connection state from
 * the static FunctionMainActivity.stethoscope. The scanned helper feeds a code back to the manager
 * as the result of the scan activity it started.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

import standin.device.StandInStethoscope;
import standin.server.Store;

/** The rules the device jobs rest on. */
public class DeviceRulesTest extends DeviceTestBase {

    @Test
    public void onlyAStethoscopeCodeWithATwelveDigitHexMacIsTaken() throws Exception {
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), false);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000311");
        DeviceManagerActivity manager = openDeviceManager(main);
        click(manager, R.id.device_scan);
        allowRequestedPermissions(manager);
        // Only one scan activity is started, and its intent is reused for every code fed back
        // below.
        ShadowActivity.IntentForResult scan = shadowOf(manager).getNextStartedActivityForResult();

        // Each code breaks exactly one rule: 11 hex digits, 13 hex digits, a wrong prefix, a
        // letter O where a hex digit belongs, and a URL with no prefix at all.
        for (String code : new String[]{"STA4C1385E207", "STA4C1385E207B0", "XXA4C1385E207B", "STA4C1385E2O7B", "https://norlevo.com"}) {
            scanned(manager, scan, code);
            assertEquals(code, "无效的二维码，请扫描听诊器上的二维码", latestToast());
            assertEquals(code, HanhongDevice.CONNECT_STATE.DEVICE_NOT_CONNECT, FunctionMainActivity.stethoscope.ConnectState());
            idle(3100);     // the same hint again only after it has gone
        }
        // No rejected code may be remembered as the device MAC in the stored preferences.
        assertEquals("", app().getSharedPreferences("userInfo", 0).getString("deviceMac", ""));

        // Lower-case hex digits are a MAC too.
        scanned(manager, scan, "STa4c1385e207b");
        waitFor("the connection", stethoscope::connected);
        // The digits are split into pairs with colons and their case is kept, so "a4c1385e207b"
        // becomes "a4:c1:38:5e:20:7b".
        assertEquals("a4:c1:38:5e:20:7b", ((TextView) manager.findViewById(R.id.btDevice_mac_tv)).getText().toString());
    }

    @Test
    public void aStethoscopeOutOfRangeFailsToConnectAndATapOnItsCardRetries() throws Exception {
        StandInStethoscope.inRange(MAC, null, true).outOfRange();     // paired before, now switched off
        pairedBefore(MAC);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000312");
        waitFor("the Screening tab", () -> main.findViewById(R.id.connect_device) != null);
        ImageView icon = main.findViewById(R.id.connect_device);
        waitFor("the connect attempt", () -> FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTING);
        Set<Integer> shown = new HashSet<>();
        // Because && binds tighter than |, this reads add(...) | (true && state check). The
        // non-short-circuit | records the icon on every poll, and only the state check decides
        // when the wait ends.
        waitFor("the attempt to fail", () -> shown.add(imageOf(icon)) | true
                && FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_NOT_CONNECT);
        // Seeing both icons during the attempt proves the icon alternated while connecting.
        assertTrue("blinks while connecting", shown.contains(R.mipmap.device_connected) && shown.contains(R.mipmap.device_no_connected));
        waitFor("the icon to show it off", () -> imageOf(icon) == R.mipmap.device_no_connected);

        DeviceManagerActivity manager = openDeviceManager(main);
        assertEquals(MAC, ((TextView) manager.findViewById(R.id.btDevice_mac_tv)).getText().toString());
        assertFalse(manager.findViewById(R.id.device_message).isShown());
        // A device with the same MAC comes back into range, unbonded, before the card is tapped,
        // so the retry has something to reach.
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), false);
        click(manager, R.id.device_view);
        waitFor("the connection", () -> stethoscope.connected() && manager.findViewById(R.id.device_message).isShown()
                && imageOf(manager.findViewById(R.id.bt_icon)) == R.mipmap.bluetooth_connect);
    }

    @Test
    public void fifteenPercentIsNotYetLowBattery() throws Exception {
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        // 15 is at the edge being tested, so it must not trigger the low-battery prompt.
        stethoscope.battery = 15;
        pairedBefore(MAC);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000313");
        waitFor("the battery gauge", () -> main.findViewById(R.id.battery_capacity_rl) != null
                && main.findViewById(R.id.battery_capacity_rl).isShown());
        // Leaves time for the prompt to play if the app decided to play it.
        idle(1500);
        assertFalse(played(R.raw.battery_low));
        float density = main.getResources().getDisplayMetrics().density;
        // The gauge width is battery percent of 18 dp, truncated, e.g. density 1.0 gives (int) (15
        // × 18 / 100) = (int) 2.7 = 2 pixels.
        assertEquals((int) (15 * 18.0 * density / 100.0), main.findViewById(R.id.battery_capacity_view).getLayoutParams().width);
    }

    @Test
    public void aStethoscopeThatRefusesTheLoginAsksForAFirmwareUpdate() throws Exception {
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        // The device rejects the app's login step, and the app must show the firmware hint and end
        // up not connected.
        stethoscope.refuseLogin = true;
        pairedBefore(MAC);
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000314");
        waitFor("the login error", () -> shows(main, "听诊器登录密码错误，请升级听诊器固件"));
        assertEquals(HanhongDevice.CONNECT_STATE.DEVICE_NOT_CONNECT, FunctionMainActivity.stethoscope.ConnectState());
        screenshot(main, "device-login-error.png");
        clickText(main, "确认");

        DeviceManagerActivity manager = openDeviceManager(main);
        click(manager, R.id.device_view);
        // Retrying from the device manager's card shows the manager's own variant of the firmware
        // hint.
        waitFor("the login error", () -> shows(manager, "听诊器验证失败，请先升级听诊器固件"));
        assertFalse(manager.findViewById(R.id.device_message).isShown());
    }

    /**
     * Delivers the code under the "codedContent" extra as a successful result of the scan intent,
     * then idles 100 ms so the app can react before the test checks it.
     */
    private static void scanned(Activity manager, ShadowActivity.IntentForResult scan, String code) {
        shadowOf(manager).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", code));
        idle(100);
    }
}
