/*
 * Gives every test an app run by Robolectric against the local server TestApp starts, plus helpers
 * that act as a user would and as the server's other clients do. UI helpers drive the main looper:
 * click and waitFor move Robolectric's clock, and waitFor also sleeps in real time so answers on
 * network threads can post back. Started activities sit in a queue that next consumes and
 * awaitNext only peeks at. HTTP helpers call the same server with a Store.User's session headers,
 * and the media helpers build WAV, NV21 and PNG data for recording, scanning and picking. The
 * @Before methods clear library statics, and the server stops after each test.
 */
package com.norlevo.childhealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.utils.DoubleUtils;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.LoginActivity;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.server.Store;

/** Runs the app under Robolectric against the stand-in server that {@link TestApp} starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * The one password of every account account() creates; logInElsewhere always sends it, so it
     * only works for such accounts.
     */
    protected static final String PASSWORD = "abc12345";

    /** The app's voice prompts are raw clips, which Robolectric's MediaPlayer plays once told their length. */
    @Before
    public void playablePrompts() {
        // Every source, whatever it is, gets the same info: 500 ms long and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * PictureSelector ignores a tap that comes soon after its last one, kept in a static field;
     * Robolectric starts each test's clock anew, so the field starts anew too.
     */
    @Before
    public void pictureSelectorClockAnew() {
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
    }

    /** The push service's stand-in keeps the device's aliases in the process, which a new process starts without. */
    @Before
    public void noPushAliases() {
        ReflectionHelpers.setStaticField(PushAgent.class, "instance", null);
    }

    /**
     * Each test's application starts its own server in TestApp.onCreate, so stopping it here frees
     * it before the next test's application starts another.
     */
    @After
    public void stopServer() {
        TestApp.server.stop();
    }

    protected static StandInServer server() {
        return TestApp.server;
    }

    /** Lets the main looper run (network answers arrive on OkHttp threads and post to it) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not Robolectric's: each round advances the looper by 50
        // ms of virtual time and then really sleeps 20 ms, so OkHttp threads get time to answer
        // and post their callbacks.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idle(long millis) {
        // Runs everything posted to the main looper that falls due within the next millis of
        // Robolectric's clock, moving the clock forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken once and a second call sees the following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started; the component's class name must match exactly,
        // so a subclass does not count.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // setup() takes the activity through create, start, resume and visible, as the system
        // would before the user sees it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits until the activity asks for another one, then starts that one. */
    protected static <T extends Activity> T awaitNext(Activity from, Class<T> expected) {
        // Only peeks, so the intent stays queued for next, which then checks its class; if the
        // first activity started is another class, next fails.
        waitFor(expected.getSimpleName() + " to be started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** Taps the view as a user would; the app's double-tap guard re-enables views after a moment. */
    protected static void click(View view) {
        // Moving the clock 600 ms first lets an earlier tap's guard lapse, so two clicks in a row
        // both count.
        idle(600);
        // A tap on a hidden or disabled view would do nothing in the app, so it fails the test
        // here with both states in the message.
        if (!view.isEnabled() || !view.isShown()) {
            throw new AssertionError("cannot tap " + view + ": enabled " + view.isEnabled() + ", shown " + view.isShown());
        }
        view.performClick();
        idle(100);
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Types into the EditText with the id inside the given view (or the view itself). */
    protected static void type(View within, int id, String text) {
        // The view itself is used only when it has the id and is an EditText; otherwise its
        // descendants are searched, and a missing field ends in a NullPointerException.
        EditText edit = within.getId() == id && within instanceof EditText ? (EditText) within : within.findViewById(id);
        // Focus comes first, in the order a user's tap and typing would bring.
        edit.requestFocus();
        edit.setText(text);
    }

    /** The shown view (in the activity's window, popups included) whose text is exactly this. */
    protected static TextView findText(Activity activity, String text) {
        TextView found = findText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" shown in " + activity.getClass().getSimpleName());
        }
        return found;
    }

    protected static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search of shown views only: isShown is false under an invisible parent, so the
     * whole branch is skipped.
     */
    private static TextView findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // The match is on the whole text, so "同意" does not match a longer label that contains it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, so among overlapping matches the one drawn on
            // top, such as a popup, wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void clickText(Activity activity, String text) {
        click(findText(activity, text));
    }

    protected static String latestToast() {
        // Runs the looper briefly so a toast posted by the last step has been shown; the result is
        // null when no toast has appeared.
        idle(100);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the app from its launcher and follows the splash to the login screen. */
    protected static LoginActivity openLogin() {
        // Asks the package manager for the launcher intent, so the test follows whatever activity
        // the manifest names as the launcher.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash;
        try {
            splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The splash finishes itself when it moves on; waiting for that avoids asking for its next
        // activity before it has been started.
        waitFor("the splash to move on", splash::isFinishing);
        return next(splash, LoginActivity.class);
    }

    /** Waits until the code view shows a captcha image other than the given one, and returns it. */
    protected static Drawable awaitCaptcha(View vercodeView, Drawable shown) {
        ImageView image = vercodeView.findViewById(R.id.identification_img);
        // Compares by identity: a new Drawable object counts as a new captcha even if it draws the
        // same picture; with null, any image ends the wait.
        waitFor("a new captcha image", () -> image.getDrawable() != null && image.getDrawable() != shown);
        return image.getDrawable();
    }

    /** Types the captcha issued last, asks for the SMS code as a user would and types the code received. */
    protected static String sendSmsCode(View vercodeView, String countryCode, String phone) {
        // The server's store keeps the captcha it issued last, so the test types the right answer
        // without reading the image.
        type(vercodeView, R.id.identification_edittext, server().store.lastCaptcha());
        click(vercodeView.findViewById(R.id.send_vercode_btn));
        // Waits until the store holds a code for this country code and phone, which it has only
        // once the send request has arrived.
        waitFor("the SMS code", () -> server().store.smsCode(countryCode, phone) != null);
        String code = server().store.smsCode(countryCode, phone);
        type(vercodeView, R.id.vercode_edittext, code);
        return code;
    }

    /** Agrees, opens the SMS tab of the login screen and types the phone; returns the tab's code view, its captcha shown. */
    protected static View smsLoginForm(LoginActivity login, String phone) {
        // The first captcha loads on the default tab; switching tabs requests another, so the
        // second wait needs an image other than the first before the phone is typed.
        clickText(login, "同意");
        View codeView = login.findViewById(R.id.vercode_input_layout);
        Drawable first = awaitCaptcha(codeView, null);
        click(login, R.id.button_phone_login);
        awaitCaptcha(codeView, first);
        type(login.findViewById(R.id.phone_code_input_layout), R.id.input_text, phone);
        return codeView;
    }

    /** An account the server knows, with {@link #PASSWORD}. */
    protected static Store.User account(int userType, String phone) {
        return server().store.addUser(userType, "86", phone, PASSWORD);
    }

    /** Logs the account in through the login form, as far as the main screen. */
    protected static FunctionMainActivity logIn(LoginActivity login, Store.User user, String password) {
        // The agreement prompt is tapped only if shown, so the same helper serves a login screen
        // already agreed to.
        if (shows(login, "同意")) {
            clickText(login, "同意");
        }
        type(login.findViewById(R.id.phone_password_input_layout), R.id.input_text, user.phone);
        type(login.findViewById(R.id.password_input_layout), R.id.input_message, password);
        click(login, R.id.check_agreement);
        click(login, R.id.btn_login);
        // The login answer comes from the network, so the main screen is awaited rather than taken
        // at once.
        return awaitNext(login, FunctionMainActivity.class);
    }

    /** From the app's start to the main screen of a new account of the given type. */
    protected static FunctionMainActivity startLoggedIn(int userType, String phone) {
        return logIn(openLogin(), account(userType, phone), PASSWORD);
    }

    /** Logs the account in over HTTP, as its own app would, and keeps the token on the user. */
    protected static void logInElsewhere(Store.User user) {
        // No user is passed, so no session headers are sent; a refused login fails the test
        // through post.
        post(null, "/login/password", Map.of("countryCode", user.countryCode, "phone", user.phone, "password", PASSWORD));
    }

    /** A POST with the user's session headers, as the user's app sends it; returns data, failing on a non-zero code. */
    protected static JsonObject post(Store.User user, String path, Object body) {
        JsonObject reply = call(user, path, body);
        // Any non-zero code is a failure, and the message holds the path with the whole envelope.
        if (reply.get("code").getAsInt() != 0) {
            throw new AssertionError(path + ": " + reply);
        }
        return reply.getAsJsonObject("data");
    }

    /** A POST with the user's session headers; returns the whole envelope. */
    protected static JsonObject call(Store.User user, String path, Object body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Headers go only with a user who has a token; a user without one posts like a
            // stranger.
            if (user != null && user.accessToken != null) {
                http.setRequestProperty("x-access-id", String.valueOf(user.userId));
                http.setRequestProperty("x-access-token", user.accessToken);
            }
            try (OutputStream out = http.getOutputStream()) {
                // Gson writes the body, usually a Map, as a JSON object; Map.of values keep their
                // Java types, so numbers go as numbers.
                out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an HTTP error status, which surfaces as an
            // IllegalStateException instead of an envelope.
            try (InputStream in = http.getInputStream()) {
                return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on the storage refuses uploads: the credentials the server hands out name a bucket it does not keep. */
    protected static void storageRefusesUploads() {
        // The handler stays on the server for the rest of the test; the endpoint points uploads
        // back at this server, under the bucket name "closed".
        server().on("/config/oss/sts", true, call -> Map.of("endpoint", server().baseUrl(), "bucket", "closed",
                "accessKeyId", "STS.0", "accessKeySecret", "0", "securityToken", "0"));
    }

    /** PUT of an object as the OSS upload sends it. */
    protected static void upload(String key, byte[] bytes) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server().objectUrl(key)).openConnection();
            http.setRequestMethod("PUT");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(bytes);
            }
            // Only status 200 counts as stored; any other fails the test with the status.
            if (http.getResponseCode() != 200) {
                throw new AssertionError("upload " + key + ": " + http.getResponseCode());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the app has bound the user's id as its push alias (PushHelper binds it on a thread of its own). */
    protected static void awaitPushAlias(Store.User user) {
        // Reads the push agent's private alias set by reflection and waits for "private:" plus the
        // user's id, e.g. "private:42" for user 42.
        waitFor("the push alias", () -> ReflectionHelpers.<java.util.Set<String>>getField(PushAgent.getInstance(app()), "aliases")
                .contains("private:" + user.userId));
    }

    /** Waits for the toast with this text (answers arrive from the network). */
    protected static void awaitToast(String text) {
        // Only the latest toast is checked, so one replaced by another toast between checks is
        // missed.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The shown view with exactly this text in the dialog on top, or null. */
    protected static TextView inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; a dismissed dialog gives null too, since findText
        // skips views that are not shown.
        return dialog == null ? null : findText(dialog.getWindow().getDecorView(), text);
    }

    /** A WAV of the samples (-1..1) as the stethoscope records: 16-bit mono PCM at 11025 Hz. */
    public static byte[] wav(double[] samples) {
        // 44 header bytes plus two per sample; e.g. 27562 samples give 55168 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8; the 16-byte fmt chunk holds PCM format 1, one
        // channel, 11025 samples and 22050 bytes a second, 2-byte frames of 16 bits; then the data
        // chunk's length.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(11025).putInt(2 * 11025)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        for (double v : samples) {
            // Samples are clamped to -1..1 before scaling, so 1.5 becomes 32767 and -1 becomes
            // -32767; 0.5 rounds to 16384.
            wav.putShort((short) Math.round(32767 * Math.max(-1, Math.min(1, v))));
        }
        return wav.array();
    }

    /** 2.5 s of breath noise at 40 breaths a minute, 16-bit mono 11025 Hz, as the stethoscope records it. */
    protected static byte[] breathing(long seed) {
        // 11025 * 5 / 2 is 27562 samples in integer arithmetic, about 2.5 s.
        double[] samples = new double[11025 * 5 / 2];
        Random random = new Random(seed);
        for (int i = 0; i < samples.length; i++) {
            // The squared sine repeats every 11025 * 1.5 samples, i.e. every 1.5 s, which is 40
            // breaths a minute; each breath swells the noise's scale from 0.02 to 0.17.
            double breath = Math.sin(Math.PI * i / (11025 * 1.5));
            // The same seed gives the same samples, so a recording can be rebuilt and compared.
            samples[i] = (0.02 + 0.15 * breath * breath) * random.nextGaussian();
        }
        return wav(samples);
    }

    protected static String md5(byte[] bytes) {
        try {
            // Sign 1 reads the digest as positive and %032x pads with zeros, so a digest starting
            // with zero bytes still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The eight positions recorded, uploaded and analysed as the user's screening does it; the voiceList of a report. */
    protected static List<Map<String, Object>> recordings(Store.User user, Map<String, byte[]> wavs) {
        List<Map<String, Object>> voices = new ArrayList<>();
        for (int index = 0; index < 8; index++) {
            // The seed mixes user and position, e.g. user 7 at position 3 gives seed 73, so each
            // recording differs yet repeats from run to run.
            byte[] wav = breathing(user.userId * 10L + index);
            String key = "pulmonary/" + user.userId + "/" + (20261201100000L + index) + ".wav";
            upload(key, wav);
            // The caller's map gets each key with its bytes, so a test can later compare what the
            // server holds.
            wavs.put(key, wav);
            JsonObject voice = post(user, "/screen/analysis", Map.of("voiceUrl", key, "index", index, "voiceMD5", md5(wav)));
            // The entry keeps the voiceUrl and result type the analysis answered, not the key that
            // was sent.
            voices.add(Map.of("index", index, "voiceUrl", voice.get("voiceUrl").getAsString(), "voiceMD5", md5(wav),
                    "analysisResultType", voice.get("analysisResultType").getAsInt()));
        }
        return voices;
    }

    /** A quick screening of six positions for the member, sent to the doctor for help, as the family's app does it. */
    protected static void askHelp(Store.User family, int memberId, Store.User doctor) {
        // Only the first six of the eight recordings, positions 0 to 5, go into the report.
        Map<String, Object> report = new HashMap<>(Map.of("customerFamilyId", memberId, "screenType", 2,
                "symptom", Map.of(), "deviceNo", "HH0001", "voiceList", recordings(family, new HashMap<>()).subList(0, 6)));
        // The report's answer carries the screenId that the help request then names.
        int screenId = post(family, "/v2/customer/screen/report", report).get("screenId").getAsInt();
        post(family, "/customer/screen/record/askHelp", Map.of("screenId", screenId, "userId", doctor.userId));
    }

    /** Writes the dialog on top to a PNG under target/. */
    protected static File screenshotDialog(String name) throws IOException {
        return screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    /** Writes what the activity shows to a PNG under target/. */
    protected static File screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Writes what the view (a window's root, say) shows to a PNG under target/. */
    protected static File screenshot(View root, String name) throws IOException {
        // Draws at the view's current size, so the view must be laid out; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected static TestApp app() {
        return (TestApp) RuntimeEnvironment.getApplication();
    }

    /** An NV21 camera frame with the QR code of the text (UTF-8) in the middle. */
    protected static byte[] frameShowing(String text, int width, int height) throws Exception {
        // The code takes three quarters of the shorter side, e.g. 360 for a 640x480 frame.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the size,
        // so 640x480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 leaves the chroma neutral, so the frame is grey scale; the loop below overwrites
        // only the luma plane.
        Arrays.fill(frame, (byte) 128);
        // Centred using the matrix's own size, which can differ from the side asked for; with
        // 640x480 and a 360 matrix, left is 140 and top 60.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left, cy = y - top;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Dark modules get luma 20 and everything else, margin included, 235.
                frame[y * width + x] = (byte) (dark ? 20 : 235);
            }
        }
        return frame;
    }

    /** A PNG of one colour in the activity's cache, as a gallery or camera would hand it over. */
    protected static File picture(Activity activity, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A child the family adds from its phone; answers the member's id. */
    protected static int member(Store.User family, String name, String birthday) {
        // The new member's id comes from the data of the answer.
        return post(family, "/customer/familyMember/add", Map.of("id", 0, "name", name, "birthday", birthday,
                "sexType", 2, "remark", "", "allowLoginStatus", 0)).get("id").getAsInt();
    }

    /** The family's request to the doctor, accepted by the doctor when passed, as their two apps send it. */
    protected static void link(Store.User family, Store.User doctor, boolean passed) {
        post(family, "/customer/familyDoctor/add", Map.of("userId", doctor.userId));
        // Without passed, the request is sent and the doctor never answers it.
        if (passed) {
            post(doctor, "/doctor/fans/pass", Map.of("userId", family.userId));
        }
    }
}
