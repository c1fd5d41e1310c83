/*
 * Checks the location report from the home screen. With both location permissions granted, login
 * leaves mLocationClient started, and a fix handed to mLocationListener reaches the server under
 * the user's id and also goes out as an app broadcast. Without the permissions the client stays
 * null, and a fix with an error code sends nothing.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import standin.server.Store;

/**
 * The location report. With the permission the app starts AMap's client for one fix; that client
 * gives no answer under Robolectric (no API key, no AMap service), so its answer is handed to the
 * app's own listener as the SDK would.
 */
public class LocationTest extends HomeTestBase {

    @Test
    public void aFixIsSentToTheServer() throws Exception {
        // The permissions are granted before login, so the home screen has them when it decides
        // whether to create the client.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Store.User user = account(Store.FAMILY, "13800000071");
        FunctionMainActivity main = home(user);
        assertTrue(main.mLocationClient.isStarted());

        // Error code 0 marks a successful fix; only the coordinates and provider are filled in.
        main.mLocationListener.onLocationChanged(fix(0, 22.5431, 114.0579));
        // The server keeps locations per user id and returns null until a report arrives.
        waitFor("the report", () -> server().app.location(user.userId) != null);
        assertArrayEquals(new double[]{22.5431, 114.0579}, server().app.location(user.userId), 1e-9);
        // The first broadcast with the app's location action must carry the same latitude.
        Intent broadcast = shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> "com.norlevo.childhealth.location".equals(intent.getAction())).findFirst().get();
        assertEquals(22.5431, broadcast.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void noPermissionNoClientAndAFailedFixSendsNothing() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000072");
        FunctionMainActivity main = home(user);
        assertNull(main.mLocationClient);

        // Error code 12 with no client: after a second of idling, the server must still hold no
        // location for the user.
        main.mLocationListener.onLocationChanged(fix(12, 22.5, 114.0));
        idle(1000);
        assertNull(server().app.location(user.userId));
    }

    private static AMapLocation fix(int errorCode, double latitude, double longitude) {
        // Provider "gps"; only the error code and the coordinates are set, which is all the
        // listener is given in these tests.
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(errorCode);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }
}
