/*
 * Displays the page from the "url" extra inside a WebView, with the "title" extra in the
 * navigation bar. Network changes are watched from onStart until onDestroy and forwarded to a
 * NetWorkHandler: message 0 after a second when offline, message 1 otherwise.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.Util;

public class WebViewActivity extends BaseActivity {

    private NetWorkHandler netWorkHandler;
    private WebView webView;
    private String title, url;
    private Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        setContentView(R.layout.activity_webview);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        // initView reads title and url, so both must be set before it runs.
        initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    private void initView() {
        ((TextView) findViewById(R.id.navigation_title_tv)).setText(title);
        findViewById(R.id.navigation_back_im).setOnClickListener(v->finish());
        webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        // Fixes text zoom at 100 percent so the system font size setting does not rescale the page
        // text.
        settings.setTextZoom(100);
        webView.loadUrl(url);
    }

    /**
     * 页面离开销毁等
     */
    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources are freed together with
        // the activity.
        webView.destroy();
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        netWorkHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * 页面显示
     */
    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(thisActivity);
    }

    /**
     * 网络状态监听
     *
     * @param netWorkState 网络状态
     */
    public void onNetWorkStateChange(NetWorkState netWorkState) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + netWorkState.name());
        if (netWorkState == NetWorkState.NONE) {
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

}
