/*
 * Walks the search path for pairing. The search button first meets Bluetooth off, then location
 * off, and each time a prompt's open button starts the matching system screen. Only with both on
 * does the search ask for permissions and list the stethoscope in range. Tapping the listed MAC
 * connects; the test then checks the link state, the name on screen, the saved preferences, and
 * that reopening the manager from the Me tab shows the same device.
 */
package com.norlevo.childhealth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;

import org.junit.Test;

import standin.device.StandInStethoscope;
import standin.server.Store;

public class PairBySearchTest extends DeviceTestBase {

    @Test
    public void searchFindsTheStethoscopeAndATapPairsIt() throws Exception {
        StandInStethoscope.inRange(MAC, toneWav(1, 300), false);
        // Bluetooth starts off so that the first search stops at its prompt.
        bluetooth(false);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000301");

        DeviceManagerActivity manager = openDeviceManager(main);
        click(manager, R.id.device_search);
        clickText(manager, "去打开");
        // The open button must start the system's enable request for a result; the test switches
        // Bluetooth on itself instead of answering it.
        Intent enable = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        bluetooth(true);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Bluetooth is now on but location is off, so the next search must stop at the location
        // prompt instead.
        shadowOf(location).setLocationEnabled(false);
        click(manager, R.id.device_search);
        clickText(manager, "去打开");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(manager).getNextStartedActivityForResult().intent.getAction());
        shadowOf(location).setLocationEnabled(true);

        click(manager, R.id.device_search);
        // Only with both on does the search reach the permission request, which must carry code
        // 102 and is granted.
        assertEquals(102, allowRequestedPermissions(manager).requestCode);
        waitFor("the stethoscope to be listed", () -> shows(manager, MAC));
        assertTrue(shows(manager, "Xinfeian"));
        screenshot(manager, "device-search.png");
        // Clicking the list row that shows MAC starts the connection.
        clickItem(manager, MAC);

        waitFor("the connection", () -> manager.findViewById(R.id.device_message).isShown());
        assertEquals(HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED, FunctionMainActivity.stethoscope.ConnectState());
        // The name is read from the device_manager_info text inside the device_name row.
        assertEquals("Xinfeian", ((TextView) manager.findViewById(R.id.device_name).findViewById(R.id.device_manager_info)).getText().toString());
        SharedPreferences prefs = app().getSharedPreferences("userInfo", 0);
        assertEquals(MAC, prefs.getString("deviceMac", ""));
        assertEquals("Xinfeian", prefs.getString("deviceName", ""));
        screenshot(manager, "device-paired.png");

        // The Me tab's entry opens the same screen, now with the paired stethoscope.
        clickText(main, "我的");
        clickItem(main, "设备管理");
        // awaitScreen returns the manager this tap started, a new instance, so its views show
        // state reloaded from what was saved.
        DeviceManagerActivity again = awaitScreen(main, DeviceManagerActivity.class);
        assertEquals(MAC, ((TextView) again.findViewById(R.id.btDevice_mac_tv)).getText().toString());
        assertTrue(again.findViewById(R.id.device_message).isShown());
    }
}
