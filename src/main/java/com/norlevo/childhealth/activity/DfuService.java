/*
 * Gives the inherited Nordic DFU service the activity that its progress notification opens.
 * Everything else about the firmware transfer comes from the base service.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that updates the stethoscope firmware (started by UpdateDeviceActivity).
 */
public class DfuService extends DfuBaseService {

    /**
     * A tap on the progress notification opens NotificationActivity, which shows nothing.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
