/*
 * Shows a confirmation screen whose text is the launching intent's msg extra and closes when its
 * button is tapped.
 */
package com.norlevo.childhealth.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.Util;

public class SuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置状态栏颜色
        Util.setStutusBarColor(getWindow(), getColor(R.color.white));

        setContentView(R.layout.success_activity);
        TextView messageText = findViewById(R.id.success_message);
        // Without a msg extra the text is null, which a TextView shows as empty.
        messageText.setText(getIntent().getStringExtra("msg"));

        TextView confirmButton = findViewById(R.id.btn_success);

        confirmButton.setOnClickListener(v -> finish());
    }
}
