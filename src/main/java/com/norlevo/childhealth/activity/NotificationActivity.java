/*
 * Finishes itself as soon as it is created, so it never shows content of its own.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
