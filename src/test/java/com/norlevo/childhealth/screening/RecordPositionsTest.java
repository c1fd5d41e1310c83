/*
 * Records all eight positions for a family, front then back. Along the way it checks the voice
 * prompts, the body image and turn message, the countdown, the noise toast and each position's
 * verdict marker. It then compares each upload's key, size and local copy with the object the
 * server stores. Last, it checks that a position judged to be no lung sound must be recorded again
 * before a report. The sound constants give the verdicts in the table below: HEALTHY 0, WARNING 1,
 * ABNORMAL 2, SILENCE 9.
 */
package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.VoiceBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.server.Store;

/** Job 22: the eight positions recorded, uploaded and analysed, with the prompts, the turn, the countdown and the noise check. */
public class RecordPositionsTest extends ScreeningTestBase {

    @Test
    public void eightPositionsAreRecordedAndEachShowsTheVerdictOnItsSound() throws Exception {
        Store.User family = family("13800000601", "小宝", 6);
        startScreening(family);
        waitFor("the voice prompts", () -> played(R.raw.connected) && played(R.raw.next_position));
        ImageView body = main.findViewById(R.id.body_imageView);
        assertEquals(R.mipmap.body_front, imageOf(body));
        assertFalse(reportReady());
        screenshot(main, "screening-ready.png");

        // Position 1 in a noisy room: the family's seconds count down, the microphone hears the noise.
        roomNoise = 7000;
        // press returns the index of the position whose recording started, here 0.
        assertEquals(0, press(HEALTHY));
        TextView countdown = main.findViewById(R.id.record_time);
        // One second in, the countdown shows FAMILY_SECONDS - 1 with a leading zero.
        waitFor("the countdown", () -> countdown.isShown() && countdown.getText().toString().equals("0" + (FAMILY_SECONDS - 1)));
        String noisy = main.getString(R.string.environmental_noise);
        waitFor("the noise warning", () -> ShadowToast.showedToast(noisy));
        screenshot(main, "screening-recording.png");
        analysed(0);
        roomNoise = 60;
        // Clearing the toast record lets the later showedToast check prove that no warning came
        // after the room went quiet.
        ShadowToast.reset();

        // Positions 2-4 on the front, then the child is turned for 5-8.
        record(WARNING, ABNORMAL, HEALTHY);
        // After four front positions the next index is 4, the first on the back. That is why the
        // body image switches and the turn message appears.
        assertEquals(4, waitForButton());
        assertEquals(R.mipmap.body_back, imageOf(body));
        assertEquals(main.getString(R.string.turn_front), ((TextView) main.findViewById(R.id.turn_message_textview)).getText().toString());
        assertTrue(position(4).isShown() && !position(0).isShown());
        record(HEALTHY, HEALTHY, SILENCE, HEALTHY);
        waitFor("the all-done prompt", () -> played(R.raw.all_complete));
        assertFalse("no noise warning in a quiet room", ShadowToast.showedToast(noisy));
        screenshot(main, "screening-recorded.png");

        // Each recording went to the stand-in OSS and was judged by the server from its sound.
        int[] verdicts = {0, 1, 2, 0, 0, 0, 9, 0};
        for (int i = 0; i < 8; i++) {
            VoiceBean voice = screen.voiceBeanArrayList.get(i);
            String key = objectKey(voice.getVoiceUrl());
            // Keys are pulmonary/, then the user id, then a 17-digit name ending in .wav.
            assertTrue(key, key.matches("pulmonary/" + family.userId + "/\\d{17}\\.wav"));
            // The size is the 44-byte WAV header plus 22050 bytes for each of the FAMILY_SECONDS.
            assertEquals(44 + FAMILY_SECONDS * 22050, server().object(key).length);
            // Kept on the phone too, but for the recording that was no lung sound.
            File saved = new File(voice.getSoundFilePath());
            assertEquals(saved.getPath(), verdicts[i] != 9, saved.exists());
            if (saved.exists()) {
                // The kept file must match the uploaded bytes exactly.
                assertArrayEquals(server().object(key), Files.readAllBytes(saved.toPath()));
            }
            assertEquals("position " + (i + 1), verdicts[i], (int) voice.getAnalysisResultType());
            // Only verdict 9 gets the not-lung marker; verdicts 0, 1 and 2 all share the healthy
            // one.
            assertEquals("position " + (i + 1), verdicts[i] == 9 ? R.drawable.position_number_not_bg : R.drawable.position_number_health_bg, stateOf(i));
        }
        // The report still counts as ready with a 9 in the list; the report click is what asks for
        // that position again.
        assertTrue(reportReady());

        // The not-lung position is recorded again before a report.
        click(reportButton());
        // Confirming drops the not-lung recording, so no report can be made until position 7 is
        // recorded again.
        clickText(main, main.getString(R.string.confirm));
        assertFalse(reportReady());
        // The next press records index 6, the dropped position, not a new one.
        assertEquals(6, press(HEALTHY));
        analysed(6);
        assertEquals(R.drawable.position_number_health_bg, stateOf(6));
        assertEquals(0, (int) screen.voiceBeanArrayList.get(6).getAnalysisResultType());
        assertTrue(reportReady());
    }
}
