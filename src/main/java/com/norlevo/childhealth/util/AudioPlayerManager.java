/*
 * Plays raw audio resources one at a time through a single MediaPlayer owned by a lazily created
 * singleton. playAudio with isAdd true appends an id to a shared queue and starts the queue head
 * only if isPlaying is false. When a clip ends, the completion listener removes it and, if ids
 * remain, posts the new head to a main-looper handler after 500 ms; that handler calls playAudio
 * with isAdd false. Nothing starts while FunctionMainActivity.voicePlay is false.
 */
package com.norlevo.childhealth.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.norlevo.childhealth.activity.FunctionMainActivity;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayerManager {
    private static AudioPlayerManager instance;
    private MediaPlayer mediaPlayer;
    private List<Integer> audioResourceIdList = new ArrayList<>();
    private Boolean isPlaying = false;
    /**
     * Context from the most recent playAudio call, reused by the handler to create the next clip's
     * player.
     */
    private Context mContxt;

    private AudioPlayerManager() {
        mediaPlayer = new MediaPlayer();
    }

    public static synchronized AudioPlayerManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    public void playAudio(Context context, int audioResourceId,boolean isAdd) {
        try {
            if (!FunctionMainActivity.voicePlay) return;
            this.mContxt = context;
            if(isAdd){
                audioResourceIdList.add(audioResourceId);
            }
            
            // A clip starts only when nothing is playing. Otherwise the added id waits in the
            // queue until a completion dequeues it; one added in the pause between clips waits
            // behind the queue head, which plays first, and the pause's message is dropped, as
            // the head's completion posts the next one.
            if (!isPlaying && audioResourceIdList.size() != 0) {
                handler.removeMessages(0);
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(context, isAdd ? audioResourceIdList.get(0) : audioResourceId);
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                mediaPlayer.prepare();
                mediaPlayer.start();
                isPlaying = true;
                // Trace for queue [A, B]: A ends, removing A leaves [B], isPlaying turns false and
                // B is posted. 500 ms later the handler plays B, and B's completion empties the
                // queue and posts nothing.
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (audioResourceIdList.size() > 0) {
                        audioResourceIdList.remove(0);
                    }
                    isPlaying = false;
                    // play the next queued clip after a short pause
                    if (audioResourceIdList.size() > 0) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        int id = audioResourceIdList.get(0);
                        bundle.putInt("resouceId", id);
                        message.setData(bundle);
                        handler.sendMessageDelayed(message,500);
                    }
                });
            }
        }catch (Exception e){
            // Any failure is printed and swallowed. If it happens before start, isPlaying stays
            // false, so the next call tries the queue head again.
            e.printStackTrace();
        }
    }

    /**
     * Clears the queue first, so a message already posted for the next clip finds it empty and
     * plays nothing. isPlaying is reset only if the player was actually playing.
     */
    public void stopAudio() {
        audioResourceIdList.clear();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            isPlaying = false;
        }
    }

    public void clearList(){
        audioResourceIdList.clear();
    }

    public void releaseMediaPlayer() {
        mediaPlayer.release();
    }

    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int resourceId = msg.getData().getInt("resouceId");
            playAudio(mContxt,resourceId,false);
        }
    };
}
