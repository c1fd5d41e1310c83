/*
 * Opens the About screen from the Me tab and checks three things: its hotline starts a dial intent
 * for the shown number, each of the three page rows opens a WebViewActivity titled with the row's
 * name and loading the server's page under /pages/, and the recording cache shows the size of the
 * files in userSoundFolderPath and deletes them when cleared.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Formatter;
import android.webkit.WebView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.AboutSoftActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.WebViewActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.server.Store;

/** Job 54: About's hotline, its pages and the record cache. */
public class AboutTest extends HomeTestBase {

    @Test
    public void hotlineDialsAndThePagesOpen() throws Exception {
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000041"));
        click(main, R.id.btn_user);
        tap(main, "关于我们");
        AboutSoftActivity about = next(main, AboutSoftActivity.class);
        screenshot(about, "about.png");

        // Tapping the number must start ACTION_DIAL with a tel: URI, which leaves the actual call
        // to the dialer.
        clickText(about, "400-820-1234");
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-820-1234", dial.getDataString());

        // Each pair holds a row's title and the file the web view must load from the server.
        String[][] pages = {{"规范说明", "guide.html"}, {"服务协议", "terms.html"}, {"隐私政策", "privacy.html"}};
        for (String[] page : pages) {
            tap(about, page[0]);
            // next is taken once per row, so each WebViewActivity checked is the one the latest
            // tap started.
            WebViewActivity web = next(about, WebViewActivity.class);
            assertTrue(shows(web, page[0]));
            WebView view = web.findViewById(R.id.webview);
            assertEquals(server().baseUrl() + "/pages/" + page[1], shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void recordCacheShowsItsSizeAndIsCleared() throws Exception {
        Store.User user = account(Store.DOCTOR, "13800000042");
        FunctionMainActivity main = home(user);
        File recording = new File(FunctionMainActivity.userSoundFolderPath, "1700000000000.wav");
        // A 4096-byte file is written before About opens, so the row must show Formatter's text
        // for 4096 in the device's format.
        Files.write(recording.toPath(), new byte[4096]);
        click(main, R.id.btn_user);
        tap(main, "关于我们");
        AboutSoftActivity about = next(main, AboutSoftActivity.class);

        assertTrue(shows(about, Formatter.formatFileSize(about, 4096)));
        tap(about, "录音缓存");
        // Clearing needs the confirm button after the row tap; afterwards the file is gone and the
        // size shown is the text for 0.
        clickText(about, "清除");
        assertFalse(recording.exists());
        assertTrue(shows(about, Formatter.formatFileSize(about, 0)));
    }
}
