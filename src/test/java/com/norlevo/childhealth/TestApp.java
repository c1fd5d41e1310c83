package com.norlevo.childhealth;

import com.norlevo.childhealth.core.Constant;

import java.io.IOException;

import standin.server.StandInServer;

/** The app as tests and the start command run it: against a fresh stand-in server on this machine. */
public class TestApp extends App {
    public static StandInServer server;

    @Override
    public void onCreate() {
        try {
            server = StandInServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Constant.requesturl = server.baseUrl();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        server.stop();
        super.onTerminate();
    }
}
