/*
 * On creation shows its layout and at once hands a fixed web address to whatever app handles
 * ACTION_VIEW, leaving this activity open underneath it.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.Util;

public class TestActivity extends BaseActivity {
    protected String TAG = TestActivity.class.getSimpleName();

    private Button commitText;

    protected Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置状态栏颜色
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));

        //设置显示的内容
        setContentView(R.layout.activity_test);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.baidu.com"));
        // FLAG_ACTIVITY_NEW_TASK asks for the viewing app to be started in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    private void setupView() {
    }

}
