/*
 * Checks the privacy popup on the login screen. Its link must open the policy page. Agreeing must
 * store isAgreePolicy and keep the popup away on the next start, and refusing must exit the
 * process without storing anything. The link test finds the popup's text view with a depth-first
 * search of the view tree, then calls the ClickableSpan found at the link text's first character.
 */
package com.norlevo.childhealth.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.LoginActivity;
import com.norlevo.childhealth.activity.WebViewActivity;

import org.junit.Test;

import java.security.Permission;

/** Job 1: the privacy popup of the first run. */
public class PrivacyTest extends AccountTestBase {

    @Test
    public void agreeingIsStoredAndTheLinkOpensThePolicy() throws Exception {
        LoginActivity login = openLogin();
        awaitConfig();
        screenshot(login, "privacy-popup.png");

        // The tap on the link in the popup's text reaches its ClickableSpan.
        TextView content = policyText(login);
        Spanned text = (Spanned) content.getText();
        int link = text.toString().indexOf("《隐私政策说明书》");
        // Querying one character at the link's start returns the span covering it; index 0 throws
        // if no span lies there.
        text.getSpans(link, link + 1, ClickableSpan.class)[0].onClick(content);
        WebViewActivity page = next(login, WebViewActivity.class);
        assertEquals(login.getString(R.string.privacy_policy1),
                ((TextView) page.findViewById(R.id.navigation_title_tv)).getText().toString());
        assertEquals(server().baseUrl() + "/pages/privacy.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        clickText(login, "同意");
        assertFalse(shows(login, "用户隐私政策"));
        assertTrue(userInfo().getBoolean("isAgreePolicy", false));
        // A second login screen opened after agreeing must not show the popup, proving the stored
        // flag is read on start.
        assertFalse(shows(openLogin(), "用户隐私政策"));
    }

    /** "不同意" ends the process; a security manager turns that exit into an exception for this one tap. */
    @Test
    public void refusingLeavesTheApp() {
        LoginActivity login = openLogin();
        // The previous manager is kept and put back in finally, so it is restored even when the
        // assertion fails.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            clickText(login, "不同意");
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        assertFalse(userInfo().getBoolean("isAgreePolicy", false));
    }

    private static TextView policyText(LoginActivity login) {
        return findContaining(login.getWindow().getDecorView(), "《隐私政策说明书》");
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text contains part,
     * or null when no view in the tree matches.
     */
    private static TextView findContaining(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findContaining(group.getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
