/*
 * Checks that each of the three links under the login form opens a WebViewActivity with the right
 * title and a page the test server really serves. The login screen is opened, its agreement is
 * accepted and the config load is awaited once, then checkPage runs link by link. Each call must
 * end by closing its page, because the next link is tapped on the same login activity and the next
 * started activity is read from it.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.WebViewActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Job 6: the legal and help pages under the login form open in WebViewActivity with their title. */
public class WebPagesTest extends AccountTestBase {

    @Test
    public void agreementLinksOpenTheirPages() throws Exception {
        // Accepting the agreement comes first, and awaitConfig lets the app finish loading its
        // config before any link is tapped.
        LoginActivity login = openLogin();
        clickText(login, "同意");
        awaitConfig();

        checkPage(login, R.id.service_agreement_tv, "服务协议", "terms.html");
        checkPage(login, R.id.operating_instructions_tv, "规范说明", "guide.html");
        checkPage(login, R.id.privacy_policy_tv, "隐私政策", "privacy.html");
    }

    /**
     * Taps the link, takes the WebViewActivity it started, and checks three things: the title bar,
     * the exact URL the WebView loaded, and that the URL serves an HTML page containing an h2
     * heading.
     */
    private void checkPage(LoginActivity login, int linkId, String title, String page) throws Exception {
        click(login, linkId);
        WebViewActivity web = next(login, WebViewActivity.class);
        assertEquals(title, ((TextView) web.findViewById(R.id.navigation_title_tv)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server().baseUrl() + "/pages/" + page, url);
        // Fetches the URL over the network, so a page that is missing on the server fails here
        // even though the WebView never renders it.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>"));
        }
        // The screenshot name is derived from the page, e.g. "terms.html" becomes "web-terms.png".
        screenshot(web, "web-" + page.replace(".html", ".png"));
        click(web, R.id.navigation_back_im);
        // The back arrow must finish the web page so the login activity is left ready for the next
        // checkPage call.
        assertTrue(web.isFinishing());
    }
}
