/*
 * Gives the device tests their shared setup and helpers. It controls Bluetooth, records which
 * voice prompts the app plays, and sets up a device as remembered and permitted. It answers
 * permission requests, waits past permission intents to the next screen, and reads which image a
 * view shows. Before each test it arranges that every MediaPlayer the app creates is recorded with
 * a known length. After each test it disconnects the app's static device link and removes every
 * StandInStethoscope. That cleanup matters because FunctionMainActivity.stethoscope is static and
 * would otherwise carry a connection into the next test. toneWav builds the audio that devices are
 * given to record.
 */
package com.norlevo.childhealth.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.norlevo.childhealth.AppTestBase;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.util.AudioPlayerManager;
import com.norlevo.childhealth.util.PermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.device.StandInStethoscope;

/**
 * Device jobs: the phone's Bluetooth and a stand-in stethoscope (standin.device) next to it. A test
 * puts one in range with {@code StandInStethoscope.inRange(MAC, toneWav(...), bonded)}.
 */
public abstract class DeviceTestBase extends AppTestBase {
    /**
     * The device MAC, in the upper-case colon form that the app shows and that the DFU intent
     * carries.
     */
    protected static final String MAC = "A4:C1:38:5E:20:7B";

    /**
     * Written from whichever thread creates a player while played() iterates; the copy-on-write
     * list lets both happen without a ConcurrentModificationException.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * The app's voice prompts (R.raw clips) play: Robolectric's MediaPlayer needs to be told their
     * length. The prompt player is a process-wide singleton, new in each test as in a new process.
     */
    @Before
    public void promptsPlay() {
        // Every source is reported as 1000 ms long, so a prompt finishes after a second of idle
        // time instead of failing to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Clearing the singleton makes the app create a new player in this test, so the create
        // listener sees it and played() can find its clips.
        ReflectionHelpers.setStaticField(AudioPlayerManager.class, "instance", null);
    }

    /** Whether the app played the R.raw clip. */
    protected boolean played(int rawId) {
        for (ShadowMediaPlayer player : players) {
            // Only the resource id the player was created from is compared; one record per created
            // player is enough.
            if (player.getSourceResId() == rawId) {
                return true;
            }
        }
        return false;
    }

    @After
    public void switchOffStethoscopes() {
        // The field is static, so a connection from this test would otherwise survive into the
        // next one.
        if (FunctionMainActivity.stethoscope != null) {
            FunctionMainActivity.stethoscope.Disconnect();
        }
        StandInStethoscope.removeAll();
    }

    /** Switches the phone's Bluetooth, which the system announces. */
    protected static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Setting the adapter changes only what a query returns; the broadcast is what tells the
        // app's receivers that the state changed.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** The phone was paired with the stethoscope before: the app remembers it, the permissions are granted. */
    protected static void pairedBefore(String mac) {
        // commit writes synchronously, so an activity started right after reads the remembered MAC
        // and name.
        app().getSharedPreferences("userInfo", 0).edit()
                .putString("deviceMac", mac).putString("deviceName", StandInStethoscope.NAME).commit();
        // With the search permissions already granted, the reconnect at startup needs no
        // permission dialog.
        shadowOf(app()).grantPermissions(PermissionUtil.getBluetoothSearchPermission());
    }

    /** Answers the activity's last permission request as a user who allows it. */
    protected static ShadowActivity.PermissionsRequest allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission was requested");
        }
        // Granting at the application level first means that permission checks made inside the
        // callback also report granted.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    /**
     * Like awaitNext, passing over the system's permission dialogs that the activity started on
     * the way (e.g. the microphone request when the stethoscope connects).
     */
    protected static <T extends Activity> T awaitScreen(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            // Intents with no component stand for the permission dialogs. They are taken off the
            // front of the queue, and the wait succeeds only once an intent naming a screen is at
            // its head.
            while (intent != null && intent.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                intent = shadowOf(from).peekNextStartedActivity();
            }
            return intent != null;
        });
        // By now the queue starts with the expected screen's intent, which awaitNext then
        // consumes.
        return awaitNext(from, expected);
    }

    /** Taps the Bluetooth icon on the Screening tab, which opens the device manager. */
    protected static DeviceManagerActivity openDeviceManager(FunctionMainActivity main) {
        waitFor("the Screening tab", () -> main.findViewById(R.id.connect_device) != null);
        click(main, R.id.connect_device);
        return awaitScreen(main, DeviceManagerActivity.class);
    }

    /** Taps the list or grid item that shows the text. */
    protected static void clickItem(Activity activity, String text) {
        View view = findText(activity, text);
        // The text view itself often has no listener, so the search climbs to the nearest ancestor
        // with one, such as the list row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** The resource an ImageView shows. */
    protected static int imageOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns 0 when no drawable is set, a value that matches no R.mipmap id compared in the
        // tests.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** A WAV of a tone, 16-bit mono 11025 Hz PCM, as the stethoscope records. */
    protected static byte[] toneWav(double seconds, double hz) {
        // One sample per 1/11025 s, e.g. 1 second gives 11025 samples, and 1 second of 300 Hz
        // gives 300 full cycles.
        double[] samples = new double[(int) (seconds * 11025)];
        for (int i = 0; i < samples.length; i++) {
            // The peak of 6000 out of 32767 keeps the tone at about 18% of full scale, well clear
            // of clipping when converted to 16-bit.
            samples[i] = 6000 / 32767.0 * Math.sin(2 * Math.PI * hz * i / 11025);
        }
        return wav(samples);
    }
}
