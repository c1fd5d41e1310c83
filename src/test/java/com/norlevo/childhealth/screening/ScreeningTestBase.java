package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.PneumoniaScreeningActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.device.DeviceTestBase;
import com.norlevo.childhealth.fragment.ScreeningFragment;
import com.norlevo.childhealth.view.PositionView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.device.StandInStethoscope;
import standin.server.Store;

/**
 * Screening jobs: an account whose phone was paired with the stethoscope before, the stethoscope
 * in range (its WAVs made by LungSounds), the phone's microphone fed through ShadowAudioRecord,
 * and the positions recorded through the app in real time.
 */
public abstract class ScreeningTestBase extends DeviceTestBase {
    /** Seconds per position (the app takes 3 to 3600); the doctor's differ so that a mix-up shows. */
    static final int FAMILY_SECONDS = 3, DOCTOR_SECONDS = 4;
    static final byte[] HEALTHY = LungSounds.breathing(40, 0), WARNING = LungSounds.breathing(40, 1),
            ABNORMAL = LungSounds.breathing(40, 3), SILENCE = LungSounds.silence();

    /** Sample amplitude of the sound around the phone (about 36 dB by the app's measure at 60, 77 dB at 7000). */
    protected static volatile int roomNoise = 60;
    protected StandInStethoscope stethoscope;
    protected FunctionMainActivity main;
    protected ScreeningFragment screen;

    /** The microphone hears the room, in real time (44.1 kHz). */
    @Before
    public void microphone() {
        roomNoise = 60;
        Random random = new Random(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (roomNoise * random.nextGaussian());
                }
                return size;
            }
        });
    }

    @After
    public void microphoneOff() {
        ShadowAudioRecord.clearSource();
    }

    /** A family user with one child born months ago. */
    protected static Store.User family(String phone, String child, int months) {
        Store.User family = account(Store.FAMILY, phone);
        post(family, "/login/password", Map.of("countryCode", family.countryCode, "phone", phone, "password", PASSWORD));
        addChild(family, child, months);
        return family;
    }

    /** Another child of the family, added from the family's phone. */
    protected static void addChild(Store.User family, String child, int months) {
        member(family, child, LocalDate.now().minusMonths(months).toString());
    }

    /**
     * From the app's start to its Screening tab: the stethoscope connects by itself, the user
     * allows the microphone, and the app waits for the stethoscope's button at position 1.
     */
    protected ScreeningFragment startScreening(Store.User user) {
        stethoscope = StandInStethoscope.inRange(MAC, HEALTHY, true);
        pairedBeforeWithGuideSeen();
        bluetooth(true);
        main = logIn(openLogin(), user, PASSWORD);
        waitFor("the configuration", () -> Constant.learnStudyUrl.startsWith(server().baseUrl()));
        Constant.customerRecordTime = FAMILY_SECONDS;
        Constant.doctorRecordTime = DOCTOR_SECONDS;
        waitFor("the Screening tab", () -> main.getSupportFragmentManager().findFragmentByTag(ScreeningFragment.TAG) != null
                && main.findViewById(R.id.connect_device) != null);
        screen = (ScreeningFragment) main.getSupportFragmentManager().findFragmentByTag(ScreeningFragment.TAG);
        // Once connected, the app asks for the microphone.
        waitFor("the stethoscope", () -> stethoscope.connected() && shadowOf(main).getLastRequestedPermission() != null
                && Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        allowRequestedPermissions(main);
        waitForButton();
        return screen;
    }

    /** The phone was paired with the stethoscope before, so the user has seen the connect guide too. */
    protected static void pairedBeforeWithGuideSeen() {
        pairedBefore(MAC);
        app().getSharedPreferences("userInfo", 0).edit().putBoolean("isMainConnectGuide", true).commit();
    }

    /** Waits until the app has the stethoscope wait for its button; the position it waits at. */
    protected int waitForButton() {
        for (int steady = 0; steady < 3; steady++) {
            waitFor("the stethoscope to wait for its button", () -> stethoscope.mode().equals("RECORD") && !stethoscope.streaming()
                    && !FunctionMainActivity.stethoscope.IsRecording() && screen.currentPosition >= 0);
            idle(100);
        }
        return screen.currentPosition;
    }

    /**
     * Puts the chest piece on the sound and presses its button when the app waits for it; when
     * the app starts the wait over instead of recording, presses again. The position recorded.
     */
    protected int press(byte[] sound) {
        stethoscope.listenTo(sound);
        for (int attempt = 1; ; attempt++) {
            int position = waitForButton();
            stethoscope.pressButton();
            for (int i = 0; i < 100 && !stethoscope.streaming(); i++) {
                idle(10);
                sleep(10);
            }
            if (stethoscope.streaming() || attempt == 3) {
                return position;
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void analysed(int position) {
        waitFor("position " + (position + 1) + " to be recorded and analysed",
                () -> screen.voiceBeanArrayList.get(position).getAnalysisResultType() >= 0);
        idle(100);      // the answer is shown on the main looper
    }

    /** Records the next positions through the app, the chest piece on each sound in turn; returns when each is analysed. */
    protected void record(byte[]... sounds) {
        for (byte[] sound : sounds) {
            analysed(press(sound));
        }
    }

    /** Picks the child in the Screening tab's spinner. */
    protected void chooseChild(String name) {
        TextView spinner = screen.requireView().findViewById(R.id.spinner);
        waitFor("the children", () -> spinner.isShown());
        click(spinner);
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                click(list.getChildAt(i));
                assertEquals(name, spinner.getText().toString());
                return;
            }
        }
        throw new AssertionError("no child " + name);
    }

    /** The question row of the risk questionnaire whose title holds the text, brought into view; null when not asked. */
    protected static View questionRow(PneumoniaScreeningActivity questions, String title) {
        RecyclerView list = questions.recyclerView;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (questions.pneumoniaItemList.get(i).getTitle().contains(title)) {
                list.scrollToPosition(i);
                idle(50);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    /** The questions asked, in order, as their rows show them. */
    protected static List<String> questionTitles(PneumoniaScreeningActivity questions) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = questions.recyclerView;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            String shown = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title_txt)).getText().toString();
            assertEquals((i + 1) + "、", shown.substring(0, shown.indexOf('、') + 1));
            titles.add(shown.substring(shown.indexOf('、') + 1));
        }
        return titles;
    }

    /** Taps 是 or 否 on the yes/no question. */
    protected static void answer(PneumoniaScreeningActivity questions, String title, boolean yes) {
        click(questionRow(questions, title).findViewById(yes ? R.id.yes_txt : R.id.no_txt));
    }

    /** Answers 否 to every yes/no question not answered yet. */
    protected static void answerAllNo(PneumoniaScreeningActivity questions) {
        for (int i = 0; i < questions.pneumoniaItemList.size(); i++) {
            if (questions.pneumoniaItemList.get(i).getCheck() == -1 && questions.pneumoniaItemList.get(i).getType() == 1) {
                answer(questions, questions.pneumoniaItemList.get(i).getTitle(), false);
                i = -1;     // the list may have changed
            }
        }
    }

    /** Taps the confirm button of the confirmation popup that shows the text. */
    protected static void confirmPopup(Activity activity, String text) {
        waitFor("the popup " + text, () -> shows(activity, text));
        // The popup's card: title, text, a line, then the buttons with confirm last.
        ViewGroup card = (ViewGroup) findText(activity, text).getParent();
        ViewGroup buttons = (ViewGroup) card.getChildAt(card.getChildCount() - 1);
        click(buttons.getChildAt(buttons.getChildCount() - 1));
    }

    /** The state a position shows: the background of its number. */
    protected int stateOf(int position) {
        View number = screen.positionListView.get(position).findViewById(R.id.position_number);
        Drawable background = number.getBackground();
        return background == null ? 0 : shadowOf(background).getCreatedFromResId();
    }

    protected PositionView position(int position) {
        return screen.positionListView.get(position);
    }

    /** The report button (风险预警 / 查看报告). */
    protected View reportButton() {
        return screen.requireView().findViewById(R.id.risk_early_warning_layout);
    }

    /** Whether the report button shows itself ready (its icon in colour, not grey). */
    protected boolean reportReady() {
        int icon = imageOf(screen.requireView().findViewById(R.id.risk_early_warning_img));
        assertTrue(icon == R.mipmap.risk_early_warning || icon == R.mipmap.risk_early_warning_gray);
        return icon == R.mipmap.risk_early_warning && reportButton().isEnabled();
    }

    protected static void clickInDialog(String text) {
        TextView view = inDialog(text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog on top");
        }
        click(view);
    }

    /** The object key of an uploaded file from the full URL the server answered. */
    protected static String objectKey(String url) {
        String prefix = server().objectUrl("x").substring(0, server().objectUrl("x").length() - 1);
        assertTrue(url + " is an object URL", url.startsWith(prefix));
        return url.substring(prefix.length());
    }
}
