/*
 * Starts a server on each application create, points the app's request URL at it and gives the
 * device an id, all before App's own start-up runs; the server stops on terminate.
 */
package com.norlevo.childhealth;

import android.provider.Settings;

import com.norlevo.childhealth.core.Constant;

import java.io.IOException;

import standin.server.StandInServer;

/** The app as tests and the start command run it: against a fresh stand-in server on this machine. */
public class TestApp extends App {
    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            // Port 0 lets the system pick a free port.
            server = StandInServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Constant.requesturl = server.baseUrl();
        // A real device has an id; Robolectric's has none until it is given one.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e8f16062ea3cd2c");
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        server.stop();
        super.onTerminate();
    }
}
