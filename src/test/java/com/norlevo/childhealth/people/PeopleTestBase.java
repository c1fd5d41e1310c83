package com.norlevo.childhealth.people;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.yanzhenjie.recyclerview.SwipeMenuLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.server.Store;

/** What the people tests share: the Me grid, swipe menus, and calls made as another user's app would make them. */
abstract class PeopleTestBase extends AppTestBase {
    private static final Gson GSON = new Gson();

    /** A device plays the app's raw prompts; Robolectric's MediaPlayer needs to be told they exist. */
    @Before
    public void playablePrompts() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Lets the toasts' time run out (the app drops a repeated text until then), as it would between two uses. */
    @After
    public void letToastsExpire() {
        idle(4000);
    }

    /** Opens the Me tab and taps the grid item with this text. */
    static void openFromMe(FunctionMainActivity main, String item) {
        openMe(main);
        click(meItem(main, item));
    }

    /** Taps the Me tab once the main screen has built its tabs. */
    static void openMe(FunctionMainActivity main) {
        waitFor("the main tabs", () -> main.findViewById(R.id.btn_user) != null);
        click(main, R.id.btn_user);
    }

    /** The Me grid item with this text. */
    static View meItem(FunctionMainActivity main, String item) {
        View view = findText(main, item);
        while (view.getId() != R.id.view_item) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Swipes the row open and taps its first right-hand menu item (the delete). */
    static void swipeDelete(RecyclerView list, int position) {
        idle(600);
        SwipeMenuLayout swipe = (SwipeMenuLayout) list.getLayoutManager().findViewByPosition(position);
        swipe.smoothOpenRightMenu();
        idle(600);
        ViewGroup menu = swipe.findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right);
        click(menu.getChildAt(0));
    }

    static int rows(Activity activity, int containerId) {
        RecyclerView list = activity.findViewById(containerId).findViewById(R.id.swipe_target);
        return list.getAdapter().getItemCount();
    }

    /** The push service hands a custom message {positionType, dataId} to the app, as it does for the server's pushes. */
    static void push(int positionType, int dataId) throws JSONException {
        JSONObject custom = new JSONObject().put("positionType", positionType).put("dataId", dataId);
        JSONObject message = new JSONObject().put("msg_id", "push-" + positionType + "-" + dataId)
                .put("extra", new JSONObject().put("custom", custom));
        PushAgent.getInstance(app()).getMessageHandler().dealWithCustomMessage(app(), new UMessage(message));
        idle(100);
    }

    /** The family's request to the doctor, accepted by the doctor when passed, as their two apps send it. */
    static void link(Store.User family, Store.User doctor, boolean passed) {
        post(family, "/customer/familyDoctor/add", Map.of("userId", doctor.userId));
        if (passed) {
            post(doctor, "/doctor/fans/pass", Map.of("userId", family.userId));
        }
    }

    /** Logs the account in over HTTP, as its own app would, and keeps the token on the user. */
    static void logInElsewhere(Store.User user) {
        post(null, "/login/password", Map.of("countryCode", user.countryCode, "phone", user.phone, "password", PASSWORD));
    }

    /** A POST with the user's session headers; returns data, failing on a non-zero code. */
    static JsonObject post(Store.User user, String path, Object body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (user != null) {
                http.setRequestProperty("x-access-id", String.valueOf(user.userId));
                http.setRequestProperty("x-access-token", user.accessToken);
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                JsonObject reply = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                if (reply.get("code").getAsInt() != 0) {
                    throw new AssertionError(path + ": " + reply);
                }
                return reply.getAsJsonObject("data");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PUT of an object as the OSS upload sends it. */
    static void upload(String key, byte[] bytes) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server().objectUrl(key)).openConnection();
            http.setRequestMethod("PUT");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(bytes);
            }
            if (http.getResponseCode() != 200) {
                throw new AssertionError("upload " + key + ": " + http.getResponseCode());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view with exactly this text in the dialog on top, or null. */
    static TextView inDialog(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Writes the dialog on top to a PNG under target/. */
    static void screenshotDialog(String name) throws IOException {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the toast with this text (answers arrive from the network). */
    static void awaitToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Delivers the result the finished activity set to the one that started it. */
    static void returnTo(Activity parent, Activity child) {
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(100);
    }
}
