/*
 * Samples the microphone on a background thread and turns each buffer into a decibel level. It
 * reports each level to an optional listener and shows a noise toast when loud readings arrive
 * close together. getNoiseLevel starts the loop only if RECORD_AUDIO is granted. onDestroy clears
 * isGetVoiceRun; the thread then leaves the loop, stops the recorder and releases it. isNoisy
 * keeps a timed window of recent above-threshold readings.
 */
package com.norlevo.childhealth.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.EnvironmentalSoundVolumeBean;

import java.util.ArrayList;

public class EnvironmentalSoundUtil {
    public AudioRecord mAudioRecord;
    /**
     * Volatile so the recording thread sees the false written by onDestroy.
     */
    public volatile boolean isGetVoiceRun = false;
    public final ArrayList<EnvironmentalSoundVolumeBean> soundVolumeList = new ArrayList<>();
    public Activity activity;
    public Toast toast;
    private OnGetVolumeListener mGetVolumeListener;

    public EnvironmentalSoundUtil(Activity activity) {
         this.activity = activity;
    }

    public interface OnGetVolumeListener {
        void onGetVolumeSucceess(double volume);
    }

    public void setmGetVolumeListener(OnGetVolumeListener mGetVolumeListener) {
        this.mGetVolumeListener = mGetVolumeListener;
    }

    public void getNoiseLevel() {
        // Returns without recording unless RECORD_AUDIO is granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 44100赫兹是目前唯一可以在所有设备上都能使用的采样率
        int sampleRate = 44100;
        // 缓冲区大小
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        isGetVoiceRun = true;
        new Thread(() -> {
            mAudioRecord.startRecording();
            // The byte count from getMinBufferSize is used as the number of 16-bit samples per
            // read.
            short[] buffer = new short[bufferSize];
            while (isGetVoiceRun) {
                if (mAudioRecord == null) return;
                int bufferReadResult = mAudioRecord.read(buffer, 0, bufferSize);
                long squareSum = 0;
                for (int i = 0; i < bufferSize; i++) {
                    squareSum += buffer[i] * buffer[i];
                }
                // Mean square amplitude; 10 * log10 of it gives decibels relative to an amplitude
                // of 1. Samples of plus or minus 100 give a mean of 10000 and a volume of 40. Each
                // square is at most 32767 squared, which still fits in an int.
                double mean = (double) squareSum / bufferReadResult;
                // Silence would need log10(0), so it is skipped. A negative read result,
                // AudioRecord's error code, makes the mean negative, so that reading is skipped as
                // well.
                if (mean <= 0) continue;
                double volume = 10 * Math.log10(mean);
                if (mGetVolumeListener != null) {
                    mGetVolumeListener.onGetVolumeSucceess(volume);
                }
                // Short-circuit evaluation means isNoisy sees only readings above the threshold,
                // so its window holds loud readings only.
                if (volume > Constant.maxEnvironmentalVolume && isNoisy(volume)) {
                    showEnvironmentalSoundVolume();
                }
            }
            if (mAudioRecord != null) {
                mAudioRecord.stop();
            }
            if (mAudioRecord != null) {
                mAudioRecord.release();
            }
            mAudioRecord = null;
        }).start();
    }

    /**
     * The window holds at most environmentalCount + 1 readings. Once it holds at least
     * environmentalCount, the result is true when the oldest kept reading is less than
     * environmentalDuration milliseconds older than the newest.
     */
    public boolean isNoisy(double volume) {
        if (soundVolumeList.size() == Constant.environmentalCount + 1) {
            soundVolumeList.remove(0);
        }
        long time = System.currentTimeMillis();
        soundVolumeList.add(new EnvironmentalSoundVolumeBean(volume, time));
        EnvironmentalSoundVolumeBean bean = soundVolumeList.get(0);
        if (soundVolumeList.size() < Constant.environmentalCount) return false;
        return time - bean.getTime() < Constant.environmentalDuration;
    }

    Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (toast == null) toast = Toast.makeText(activity, R.string.environmental_noise, Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    public void showEnvironmentalSoundVolume() {
        toastHandler.sendEmptyMessage(0);
    }

    public void onDestroy() {
        toast = null;
        isGetVoiceRun = false;
        soundVolumeList.clear();
    }
}
