/*
 * Shows a web page whose address comes from the launching intent's url extra, routing the page's
 * JavaScript alerts and confirms to the app's own dialogs. Page scripts can call a control object,
 * and its postMessage shows a toast and answers back through androidCallJs. The back key walks the
 * WebView history before leaving the activity. While registered with NetWorkMonitorManager,
 * network state changes become messages for netWorkHandler.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.network.NetWorkMonitorManager;
import com.norlevo.childhealth.network.NetWorkState;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;

public class ShoppingActivity extends AppCompatActivity {
    private Activity thisActivity = this;
    private WebView webView;
    private String url;
    /**
     * Number of replies sent to the page; each reply sends count times three before count is
     * incremented.
     */
    private int count = 0;

    private NetWorkHandler netWorkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);

        url = getIntent().getStringExtra("url");
        initView();
        netWorkHandler = new NetWorkHandler(thisActivity);
    }

    private void initView() {
        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // Returning true tells the WebView that the app shows the alert itself, and the
                // page's script waits until the dialog button calls result.confirm.
                UiUtil.showConfirmationOneButtonView(thisActivity, "", message, "", () -> result.confirm());

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The confirm and cancel buttons map onto result.confirm and result.cancel, so the
                // page's confirm() returns true or false to match.
                UiUtil.showConfirmationView(thisActivity, "", message, "", new UiUtil.ConfirmationViewCallback() {
                    @Override
                    public void onConfirmBtn() {
                        result.confirm();
                    }

                    @Override
                    public void onCancelBtn() {
                        result.cancel();
                        // After cancelling the page's result, the interface's default cancel
                        // behaviour still runs.
                        UiUtil.ConfirmationViewCallback.super.onCancelBtn();
                    }
                });
                return true;
            }
        });
        // Page scripts reach JsInterface as the global object control, which works only because
        // JavaScript is enabled below.
        webView.addJavascriptInterface(new JsInterface(), "control");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置网页文字大小
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //独立的 数据库缓存
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Replaces the whole user agent with this fixed string.
        webSettings.setUserAgentString("healall-app");

        // This second call overrides LOAD_DEFAULT above, so cached copies are used whenever
        // present, even when expired.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first and leaves the activity only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        NetWorkMonitorManager.getInstance().unregister(thisActivity);
        // Pending message 0, which is posted with a one-second delay, is removed so it cannot
        // arrive after the activity is destroyed.
        netWorkHandler.removeMessages(0);
        webView.destroy();
        super.onDestroy();
    }
    public class JsInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
            androidCallJs();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetWorkMonitorManager.getInstance().register(this);
    }

    public void onNetWorkStateChange(NetWorkState state) {
        Log.i("TAG", "onNetWorkStateChange >>> :" + state.name());
        // No network posts message 0 after one second; any other state posts message 1 at once.
        if (state == NetWorkState.NONE){
            netWorkHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            netWorkHandler.sendEmptyMessage(1);
        }
    }

    private void androidCallJs(){
        // count++ * 3 uses the value before the increment, so successive calls send 0, 3, 6 and so
        // on to the page's showDemo function.
        final String jsMethodStr = "javascript:showDemo('调用结果：" + count++ * 3 + "')";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's return value is only logged.
                webView.evaluateJavascript(jsMethodStr, value -> {
                    Log.e("ShoppingActivity", value);
                });
            }
        });
    }
}
