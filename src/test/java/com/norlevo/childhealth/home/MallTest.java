/*
 * Opens the mall from the Me tab and checks its web view. The loaded URL must be the server's mall
 * page with accessToken and accessId query parameters, under a fixed user agent with JavaScript
 * on. The test then reads the served page to check that it calls the bridge, and calls the
 * "control" bridge itself to see the app toast the message and answer through showDemo.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.ShoppingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.Store;

/** Job 55: the mall page with the user's token, and its "control" bridge back to the app. */
public class MallTest extends HomeTestBase {

    @Test
    public void mallOpensThePageWithTheTokenAndAnswersItsBridge() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000051");
        FunctionMainActivity main = home(user);
        click(main, R.id.btn_user);
        tap(main, "商城");
        ShoppingActivity mall = next(main, ShoppingActivity.class);

        WebView web = mall.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        Uri loaded = Uri.parse(shadow.getLastLoadedUrl());
        // The query is stripped so the base URL compares exactly; the two parameters are checked
        // separately below.
        assertEquals(server().baseUrl() + "/pages/mall.html", loaded.buildUpon().clearQuery().build().toString());
        assertEquals(user.accessToken, loaded.getQueryParameter("accessToken"));
        assertEquals(String.valueOf(user.userId), loaded.getQueryParameter("accessId"));
        assertEquals("healall-app", web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The page the server serves buys through control.postMessage and takes the answer in showDemo.
        String page;
        // The served page is fetched directly over HTTP, so the checks read its script text.
        try (InputStream in = new URL(shadow.getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("control.postMessage('已加入订单：' + name)"));
        assertTrue(page.contains("function showDemo(text)"));

        // The bridge is the object the activity registered under the name "control".
        ShoppingActivity.JsInterface bridge = (ShoppingActivity.JsInterface) shadow.getJavascriptInterface("control");
        bridge.postMessage("已加入订单：儿童电子听诊器");
        assertEquals("已加入订单：儿童电子听诊器", latestToast());
        // The answer must come back as a javascript: URL that calls showDemo with a result text
        // ending in 0.
        assertEquals("javascript:showDemo('调用结果：0')", shadow.getLastEvaluatedJavascript());
    }
}
