/*
 * Exercises the app's update flow against the server's app settings. latestVersion, forceUpdate
 * and channel on server().app decide what /app/upgrade answers, or a handler given to server().on
 * replaces that answer. The tests check the offer dialog and the download into the app's external
 * Downloads folder. They also check the install intent, the market intent for a forced update and
 * the upgrade history list. Each test waits for dialog text before clicking, because the check
 * runs after the screen has started.
 */
package com.norlevo.childhealth.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.AboutSoftActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.UpgradeHistoryActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.server.Store;

/** Job 53: the update check at start and from About, the forced update, the APK download and the history. */
public class UpdateTest extends HomeTestBase {

    @Test
    public void startOffersTheNewVersionAndInstallsTheDownloadedApk() throws Exception {
        // Set before home(), so the check made at start already sees a newer version.
        server().app.latestVersion = "V1.2.0";
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000031"));

        waitFor("the update offer", () -> shows(main, "发现新版本 V1.2.0"));
        assertTrue(shows(main, "取消"));
        screenshot(main, "update-offer.png");
        clickText(main, "去下载");
        // The download's loading shows on this screen, though the log-in screen showed one before.
        waitFor("the loading", () -> shows(main, "正在下载…"));
        waitFor("the download", () -> shows(main, "安装包下载完成，是否立即安装？"));
        File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tinfeifei_V1.2.0.apk");
        // The file is named tinfeifei_ plus the version plus .apk, and its bytes must equal the
        // object the server serves under app/.
        assertArrayEquals(server().object("app/tinfeifei_V1.2.0.apk"), Files.readAllBytes(apk.toPath()));

        clickText(main, "安装");
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the app's FileProvider authority, with the
        // package-archive type set on the intent.
        assertEquals("com.norlevo.childhealth.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void anApkTheServerCannotFindIsOfferedAgainNotInstalled() throws Exception {
        // Replaces the upgrade answer with one whose download URL names an object the server does
        // not hold, so the download must fail.
        server().on("/app/upgrade", false, call -> {
            JsonObject data = new JsonObject();
            data.addProperty("versionName", "V1.2.0");
            data.addProperty("downloadUrl", server().objectUrl("app/gone.apk"));
            data.addProperty("title", "发现新版本 V1.2.0");
            data.addProperty("updateLog", "");
            data.addProperty("channel", "");
            data.addProperty("forceUpdate", false);
            return data;
        });
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000034"));

        waitFor("the update offer", () -> shows(main, "发现新版本 V1.2.0"));
        clickText(main, "去下载");
        waitFor("the failure", () -> shows(main, "安装包下载失败"));
        // A failed download must never go on to the install question.
        assertFalse(shows(main, "安装包下载完成，是否立即安装？"));
    }

    @Test
    public void forcedUpdateHasOneButtonAndAsksAgainOnReturn() throws Exception {
        server().app.latestVersion = "V1.2.0";
        server().app.forceUpdate = true;
        // With forceUpdate on and the huawei channel, the single button opens the package's market
        // listing instead of downloading.
        server().app.channel = "huawei";
        FunctionMainActivity main = home(account(Store.DOCTOR, "13800000032"));

        waitFor("the forced update", () -> shows(main, "发现新版本 V1.2.0"));
        assertFalse(shows(main, "取消"));
        clickText(main, "去升级");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.norlevo.childhealth", store.getDataString());
        // The dialog closes when the app leaves for the store, and the pause and resume that
        // follow are what bring it back.
        assertFalse(shows(main, "发现新版本 V1.2.0"));

        // Back from the store: the check runs again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor("the forced update again", () -> shows(main, "发现新版本 V1.2.0"));
    }

    @Test
    public void aboutChecksTheVersionAndShowsTheHistory() throws Exception {
        FunctionMainActivity main = home(account(Store.FAMILY, "13800000033"));
        click(main, R.id.btn_user);
        tap(main, "关于我们");
        AboutSoftActivity about = next(main, AboutSoftActivity.class);

        tap(about, "软件版本号");
        // With no newer version on the server, the check answers with a toast instead of a dialog.
        waitFor("the answer", () -> "当前已是最新版本".equals(latestToast()));

        server().app.latestVersion = "V1.3.0";
        tap(about, "软件版本号");
        waitFor("the update offer", () -> shows(about, "发现新版本 V1.3.0"));
        clickText(about, "取消");

        tap(about, "历史更新");
        UpgradeHistoryActivity history = next(about, UpgradeHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        waitFor("the history", () -> list.getChildCount() == 1);
        // The single history row starts with the version, then a line break, then the log, and
        // shows the version set just before.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.info_tv)).getText().toString().startsWith("V1.3.0\n1. 优化"));
        screenshot(history, "update-history.png");
    }
}
