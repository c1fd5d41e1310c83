package com.norlevo.childhealth.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.norlevo.childhealth.util.NetWorkHandler;

/**
 * Common base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Shows (what 0) and hides the no-network dialog; a subclass creates it in onCreate.
     */
    protected NetWorkHandler netWorkHandler;
}
