package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;

import org.junit.Test;

import standin.device.StandInStethoscope;
import standin.server.Store;

/** Job 27: the voice prompts switched off and on again, kept in the settings as voicePlay. */
public class VoicePromptsTest extends ScreeningTestBase {

    @Test
    public void promptsSwitchedOffStaySilentAndTheChoiceIsKept() throws Exception {
        pairedBeforeWithGuideSeen();
        bluetooth(true);
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000627");
        waitFor("the Screening tab", () -> main.findViewById(R.id.voice_state_view) != null);
        ImageView icon = main.findViewById(R.id.voice_state_view).findViewById(R.id.button_image);
        assertEquals(R.mipmap.voice_open, imageOf(icon));

        click(main, R.id.voice_state_view);
        assertEquals(R.mipmap.voice_close, imageOf(icon));
        assertFalse(app().getSharedPreferences("userInfo", 0).getBoolean("voicePlay", true));
        screenshot(main, "screening-voice-off.png");

        // The stethoscope, back in range when the user returns to the app, connects without a word.
        StandInStethoscope stethoscope = StandInStethoscope.inRange(MAC, HEALTHY, true);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        waitFor("the connection", () -> stethoscope.connected() && stethoscope.mode().equals("RECORD"));
        idle(2000);
        assertFalse(played(R.raw.connected) || played(R.raw.next_position));

        click(main, R.id.voice_state_view);
        assertEquals(R.mipmap.voice_open, imageOf(icon));
        assertTrue(app().getSharedPreferences("userInfo", 0).getBoolean("voicePlay", false));
    }
}
