/*
 * Shows a static Bluetooth connection guide page with the main status bar colour, titled from the
 * bluetooth_guide string.
 */
package com.norlevo.childhealth.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.Util;

public class ConnectGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_connect_guide);
        ImageView backView = findViewById(R.id.navigation_back_im);
        backView.setOnClickListener(v -> {
            // The back icon closes the page without setting a result.
            finish();
        });
        TextView titleTv = findViewById(R.id.navigation_title_tv);
        titleTv.setText(R.string.bluetooth_guide);
    }
}
