/*
 * Plays a single video from the "url" intent extra in an ExoPlayer laid out behind the system
 * bars. The player is prepared in onCreate and only starts once its listener sees STATE_READY, at
 * which point audio from AudioPlayerManager is stopped. A button flips between forced landscape
 * and unspecified orientation, and onDestroy releases the player.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.AudioPlayerManager;
import com.norlevo.childhealth.util.Util;

public class VideoActivity extends AppCompatActivity {

    protected Activity thisActivity = this;
    /**
     * Records which orientation the toggle button last requested, not the actual screen
     * orientation; it starts as true.
     */
    private boolean portrait = true;
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(), getColor(R.color.black));
        //内容延伸到状态栏和导航栏下方
        View decorView = getWindow().getDecorView();
        // Lets the layout draw under the status and navigation bars without hiding them.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        setContentView(R.layout.activity_video);
        PlayerView playerView = findViewById(R.id.playerView);
        player = new SimpleExoPlayer.Builder(thisActivity).build();
        playerView.setPlayer(player);
        playerView.hideController();
        // The extra is parsed as given; loading happens asynchronously after prepare.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(getIntent().getStringExtra("url")));
        player.setMediaItem(mediaItem);
        player.prepare();
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                // STATE_READY can be reached again after buffering or seeking, so play and
                // stopAudio run on each such transition.
                if (playbackState == Player.STATE_READY)
                {
                    // 视频加载完成
                    player.play();
                    AudioPlayerManager.getInstance().stopAudio();
                }
                else if (playbackState == Player.STATE_ENDED){
                    // 视频播放完成: the player stays for a replay from its controls; onDestroy
                    // releases it.
                }
            }
        };
        player.addListener(listener);
        ImageView image = findViewById(R.id.image_back);
        image.setOnClickListener(v -> {
            Util.delayEnabled(thisActivity, image);
            finish();
        });
        findViewById(R.id.screen_conversion).setOnClickListener(v -> {
            //点击切换横竖屏
            if (portrait) thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
            else thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);//不指定方向
            // The flag flips after every tap, so taps alternate between landscape and unspecified.
            portrait = !portrait;
        });
    }

    @Override
    protected void onDestroy() {
        // Setting player to null after release keeps a repeated onDestroy from releasing it twice.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
