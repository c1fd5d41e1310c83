package com.norlevo.childhealth.screening;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.VideoActivity;
import com.norlevo.childhealth.core.Constant;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.server.Store;

/** Job 26: the teaching video, downloaded from the server once, then played from the phone. */
public class TeachingVideoTest extends ScreeningTestBase {

    @Test
    public void theTeachingVideoIsDownloadedOnceAndPlayed() throws Exception {
        FunctionMainActivity main = startLoggedIn(Store.FAMILY, "13800000626");
        waitFor("the configuration", () -> Constant.learnStudyUrl.startsWith(server().baseUrl()));
        waitFor("the Screening tab", () -> main.findViewById(R.id.teaching_video_view) != null);
        click(main, R.id.teaching_video_view);
        VideoActivity video = awaitScreen(main, VideoActivity.class);
        File file = new File(video.getIntent().getStringExtra("url"));
        assertArrayEquals(server().object("media/teaching.mp4"), Files.readAllBytes(file.toPath()));
        Player player = ((PlayerView) video.findViewById(R.id.playerView)).getPlayer();
        waitFor("the video to play", player::isPlaying);
        screenshot(video, "screening-teaching-video.png");
        click(video, R.id.image_back);
        assertTrue(video.isFinishing());

        // Next time the phone's copy plays, whatever the server offers now.
        byte[] first = server().object("media/teaching.mp4");
        server().putObject("media/teaching.mp4", new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        click(main, R.id.teaching_video_view);
        VideoActivity again = awaitScreen(main, VideoActivity.class);
        assertEquals(file.getPath(), again.getIntent().getStringExtra("url"));
        assertArrayEquals(first, Files.readAllBytes(file.toPath()));
        Player replay = ((PlayerView) again.findViewById(R.id.playerView)).getPlayer();
        waitFor("the video to play again", replay::isPlaying);
    }
}
