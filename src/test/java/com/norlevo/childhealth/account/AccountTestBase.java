/*
 * Adds what the account screens need: a reset of the app's static session state before each test,
 * and helpers to reach the Me tab, tap list items, answer the input popup, pass activity results
 * back and log in from outside the app. Robolectric gives each test a new application but static
 * fields carry over, so freshProcess clears the ones the app relies on before anything opens.
 */
package com.norlevo.childhealth.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.JsonParser;
import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.util.UiUtil;

import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The account screens: a fresh process for each test, and the captcha + SMS code step of their forms. */
public abstract class AccountTestBase extends AppTestBase {

    /** The app keeps its session and popups in static fields, which a new process starts without. */
    @Before
    public void freshProcess() throws Exception {
        FunctionMainActivity.bLogin = false;
        FunctionMainActivity.userBean = null;
        Constant.agreementPrivacy = false;
        UiUtil.loadingPopup = null;
        // oldHintStr is private, so it is reset to an empty string by reflection.
        Field lastHint = UiUtil.class.getDeclaredField("oldHintStr");
        lastHint.setAccessible(true);
        lastHint.set(null, "");
    }

    protected static SharedPreferences userInfo() {
        return app().getSharedPreferences("userInfo", 0);
    }

    /** Waits for the app's settings from this test's server (the help page links among them). */
    protected static void awaitConfig() {
        // The check is against this server's base URL, so a URL still held from an earlier test's
        // server at another address does not end the wait.
        waitFor("the config", () -> Constant.privacyPolicyUrl.startsWith(server().baseUrl()));
    }

    /**
     * Waits until the activity starts one of the given class, then starts that one. Unlike awaitNext it
     * passes over the permission request the main screen makes when it opens.
     */
    protected static <T extends Activity> T awaitStart(Activity from, Class<T> expected) {
        // The wait ends only when the queued intent names the expected class; an intent with no
        // component, or for another class, keeps it waiting.
        waitFor(expected.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null
                    && expected.getName().equals(intent.getComponent().getClassName());
        });
        return next(from, expected);
    }

    /** Opens the Me tab of the main screen once the server's module switches have built it. */
    protected static void openMe(FunctionMainActivity main) {
        // btn_user is null until the tabs exist, and click would fail on it.
        waitFor("the main screen's tabs", () -> main.findViewById(R.id.btn_user) != null);
        click(main, R.id.btn_user);
    }

    /** Taps the row or grid item that shows this text (its nearest parent that takes taps). */
    protected static void tapItem(Activity activity, String text) {
        View view = findText(activity, text);
        // Climbs from the text view to the first ancestor with a click listener; there has to be
        // one, as the loop has no other stop.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** Types the text into the app's one-line input popup and confirms it. */
    protected static void answerInputPopup(String text) {
        // Takes the latest popup window Robolectric recorded for the application.
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        type(popup, R.id.content_et, text);
        click(popup.findViewById(R.id.confirm_btn));
    }

    /** Hands the finished activity's result back to the one that started it, as the system would. */
    protected static void returnResult(Activity to, Activity finished) {
        // The finished activity's own intent is passed as the request, with the result code and
        // data it set.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * The code of the server's answer to a password login with these values, as from another device
     * (a good one gives the account a new token, which ends the app's session).
     */
    protected static int serverLogin(String phone, String password) throws IOException {
        // Posts the login body without session headers; phone and password go into the JSON as
        // written.
        HttpURLConnection http = (HttpURLConnection) new URL(server().baseUrl() + "/login/password").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"countryCode\":\"86\",\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            // Only the envelope's code is returned, e.g. 0 for a good login.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("code").getAsInt();
        }
    }
}
