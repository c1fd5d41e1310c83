/*
 * Checks that a stethoscope remembered from an earlier pairing reconnects by itself in three
 * cases: at app start, after Bluetooth goes off and on again, and after the device leaves range
 * and the activity restarts. A receiver registered before start collects every DeviceEvent the app
 * broadcasts on its device action, so the order of events can be asserted. Along the way the test
 * reads the Screening tab's connect icon, the low-battery sound, the device's advStart and the
 * audio permission request.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.core.HanhongDeviceHelper.DEVICE_HELPER_EVENT;
import com.norlevo.childhealth.model.DeviceEvent;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.device.StandInStethoscope;
import standin.server.Store;

public class ReconnectTest extends DeviceTestBase {

    @Test
    public void theRememberedStethoscopeReconnectsAndReportsItsState() throws Exception {
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        // Battery 12 is set so that the battery_low prompt asserted below has a reason to play.
        stethoscope.battery = 12;
        pairedBefore(MAC);
        bluetooth(true);
        // A CopyOnWriteArrayList lets the waits below read the list while the receiver keeps
        // appending.
        List<DEVICE_HELPER_EVENT> events = new CopyOnWriteArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the event field of the parcelled DeviceEvent is kept, in arrival order.
                events.add(((DeviceEvent) intent.getExtras().getParcelable("device_event")).event);
            }
        }, new IntentFilter("com.norlevo.childhealth.hanhongdevice"), Context.RECEIVER_NOT_EXPORTED);

        // At the start.
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000303");
        // The icon belongs to the Screening tab, which exists only once the tab is built, so the
        // test waits before holding a reference.
        waitFor("the Screening tab", () -> main.findViewById(R.id.connect_device) != null);
        ImageView icon = main.findViewById(R.id.connect_device);
        waitFor("the reconnection", () -> stethoscope.connected() && imageOf(icon) == R.mipmap.device_connected);
        waitFor("the rebroadcast events", () -> events.size() >= 2);
        // The first two events must be connecting and then connected, in that order.
        assertEquals(Arrays.asList(DEVICE_HELPER_EVENT.DeviceConnecting, DEVICE_HELPER_EVENT.DeviceConnected), events.subList(0, 2));
        waitFor("the low battery prompt", () -> played(R.raw.battery_low));
        // Waits for the device's advStart to become true, then checks that the app also asked for
        // RECORD_AUDIO.
        waitFor("the button to start recording", stethoscope::advStart);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        screenshot(main, "device-reconnected.png");

        // When Bluetooth comes back on.
        bluetooth(false);
        // Turning Bluetooth off must flip the icon to not-connected and show the Bluetooth prompt;
        // turning it on again must reconnect and clear the prompt.
        waitFor("the link to break", () -> imageOf(icon) == R.mipmap.device_no_connected);
        assertTrue(shows(main, "需要打开蓝牙"));
        bluetooth(true);
        waitFor("the reconnection", () -> stethoscope.connected() && imageOf(icon) == R.mipmap.device_connected);
        assertFalse(shows(main, "需要打开蓝牙"));

        // On coming back to the app.
        stethoscope.outOfRange();
        waitFor("the link to break", () -> FunctionMainActivity.stethoscope.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_NOT_CONNECT);
        StandInStethoscope back = StandInStethoscope.inRange(MAC, toneWav(1, 300), true);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        // The last event must be DeviceConnected, so the reconnection after the restart was
        // broadcast as well.
        waitFor("the reconnection", () -> back.connected() && imageOf(icon) == R.mipmap.device_connected
                && events.get(events.size() - 1) == DEVICE_HELPER_EVENT.DeviceConnected);
    }
}
