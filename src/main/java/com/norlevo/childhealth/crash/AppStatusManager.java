package com.norlevo.childhealth.crash;

/**
 * Remembers the process start state; App sets 1 when it starts normally.
 */
public class AppStatusManager {
    private static AppStatusManager instance;

    private int appStatus;

    public static synchronized AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager();
        }
        return instance;
    }

    private AppStatusManager() {
    }

    public void setAppStatus(int status) {
        appStatus = status;
    }
}
