package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.util.AudioPlayerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

    /** A prompt asked for in the pause between two others waits its turn; each finished player is let go. */
    @Test
    public void aPromptAskedForBetweenTwoOthersWaitsItsTurn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));   // as the clips in res/raw
        AudioPlayerManager prompts = AudioPlayerManager.getInstance();
        prompts.playAudio(app(), R.raw.connected, true);
        prompts.playAudio(app(), R.raw.next_position, true);
        idle(250);      // the first has ended; the second waits out the 500 ms pause, and ends within it once started
        prompts.playAudio(app(), R.raw.device_no_connect, true);
        idle(5000);

        players.removeIf(player -> player.getSourceResId() == 0);
        assertEquals(Arrays.asList(R.raw.connected, R.raw.next_position, R.raw.device_no_connect),
                players.stream().map(ShadowMediaPlayer::getSourceResId).collect(Collectors.toList()));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
