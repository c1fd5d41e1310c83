/*
 * Wraps a HanhongDevice so callers get recording and playback as simple commands plus one stream
 * of helper events. StartRecord and StartPlay stop the device, store the request in config fields
 * and post a command on a Handler. That command retries every 100 ms until the device accepts,
 * then copies the config fields into the active fields under cmd_lock. Device events then drive a
 * stop/recording/pause state, gather PCM packets into record_buffer, and refill the device from
 * play_buffer when playback begins or runs dry. Once recording ends, GetRecordData and
 * GetRecordFile cut the buffer to whole seconds according to the mode. Connection, search and
 * settings calls pass straight through to the device.
 */
package com.norlevo.childhealth.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns one HanhongDevice for its whole life, and every event from it is handled by
 * on_device_event.
 */
public class HanhongDeviceHelper {
    private HanhongDevice hanhongDevice;

    /**
     * Field initializers run before this body, so on_device_event and the buffers already exist
     * when the device callback is registered.
     */
    public HanhongDeviceHelper(Context context) {
        hanhongDevice = new HanhongDevice(context);
        hanhongDevice.RegisterDeviceEventCallback(on_device_event);
    }

    //region 录音控制

    static final int audiosample_per_second = 11025;                       //采样率
    /**
     * Two bytes per sample gives 22050 bytes of PCM per second; every seconds-to-bytes conversion
     * in this class uses this value.
     */
    static final int audiosize_per_second = audiosample_per_second * 2;    //一秒音频大小
    /**
     * SetRecordDuration accepts durations from 3 to 3600 seconds, and GetRecordData returns
     * nothing for captures shorter than 3 seconds.
     */
    public static final int record_time_minimum = 3;                        //录制时间下限
    public static final int record_time_maximum = 60 * 60;                  //录制时间上限
    /**
     * Number of sync packets dropped after a button-started recording begins: 27 packets of 400
     * bytes is 10800 bytes, about 0.49 s at 22050 bytes per second.
     */
    private static int recordDelay = 27;

    /**
     * Each mode maps to two flags: IsStopByButtonRecordOff decides whether a button-off stops the
     * device, and IsRecordingWithRecordDuration decides whether recordDuration caps the buffer.
     */
    public enum RECORD_MODE {
        RecordingUntilRecordDuration,           //录制到指定时长，录音过程中按钮不能中断录音,录制时长有限制
        RecordingWithRecordDurationMaximum,     //录制指定时长的最大录音文件，按钮可以中断录音，录音文件长度有限制
        RecordingNoLimited1,                    //按钮可以中断录音，录音文件没有时长限制
        RecordingNoLimited2,                    //按钮不会中断录音，录音文件没有时长限制
    }

    /**
     * Starts at RecordStop and changes only inside device event handling, never in the start
     * methods themselves.
     */
    private enum RECORD_STATE{
        RecordStop,
        RecordIng,
        RecordPause,
    }

    /**
     * Guards the handoff between caller threads, the posted command and device callbacks: the
     * config/active field pairs, the buffers and realtime_cmd_enabled.
     */
    private Object cmd_lock = new Object();
    /**
     * Holds one entry per accepted sync packet, in arrival order, and is cleared on each
     * record-begin event. GetRecordData assumes every entry is 400 bytes long.
     */
    private ArrayList<byte[]> record_buffer = new ArrayList<byte[]>();

    /**
     * Config fields are written by callers and copied into their active partners only when the
     * posted command runs, so a pending request never changes the capture already in progress.
     */
    private RECORD_MODE configRecordMode;
    private RECORD_MODE recordMode;

    private HanhongDevice.RECORD_TYPE configRecordType;
    private HanhongDevice.RECORD_TYPE recordType;

    /**
     * Set from configRecordDuration at each record-begin event, so a later SetRecordDuration call
     * affects only the next recording.
     */
    private int recordDuration;
    /**
     * Last whole-second count reported to the listener. GetRecordData also requires this to be
     * above zero.
     */
    private int recordSecond;

    /**
     * Play range in seconds. SetPlayData and SetPlayFile reset it to the whole clip, and the play
     * command copies it into playStartTime and playEndTime.
     */
    private float configPlayStartTime;
    private float configPlayEndTime;
    private boolean configPlayRepeat;
    private float playStartTime;
    private float playEndTime;

    private boolean playRepeat;
    /**
     * Position in seconds reported in DeviceHelperPlayingTime events; set at play begin or repeat
     * and advanced by buffer sync events.
     */
    private float playTime;

    private PLAY_MODE configPlayMode;
    private PLAY_MODE playMode;

    /**
     * Slice of play_data cut into chunks of at most 400 bytes when a play command succeeds, then
     * written to the device again on play begin and on each repeat.
     */
    private ArrayList<byte[]> play_buffer = new ArrayList<byte[]>();

    /**
     * Raw PCM to play, without any WAV header; null until SetPlayData or SetPlayFile gives it
     * data.
     */
    private byte[] play_data = null;

    /**
     * Sync packets still to drop before capture counts data; zero means packets are kept.
     */
    private int recordDelayCnt = 0;
    private int configRecordDuration = 15;      //15 second as default

    private RECORD_STATE recordState = RECORD_STATE.RecordStop;


    /**
     * Returns false and keeps the previous value when the duration is out of range; for example 2
     * is rejected and 3600 is accepted.
     */
    public boolean SetRecordDuration(int duration)
    {
        if((duration >= record_time_minimum)&&(duration <= record_time_maximum))
        {
            configRecordDuration = duration;
            return true;
        }
        return false;
    }

    /**
     * Returns the duration latched at the last record begin, not the value just passed to
     * SetRecordDuration; it is 0 before any recording.
     */
    public int GetRecordDuration()
    {
        return recordDuration;
    }

    /**
     * The posted command checks this flag under cmd_lock and does nothing when it is false.
     */
    private boolean realtime_cmd_enabled;
    Runnable realtime_cmd = null;
    /**
     * A Handler built without arguments binds to the Looper of the thread that constructs the
     * helper, so that thread must have one and the posted commands run on it.
     */
    Handler handler = new Handler();
    /**
     * Used both for the first attempt and for each retry, so a busy device is retried every 100 ms
     * until it accepts or the command is cancelled or replaced.
     */
    private void DelayExcuteRealtimeCmd() {
        if(realtime_cmd != null) {
            handler.postDelayed(realtime_cmd, 100);
        }
    }

    /**
     * Nulling the reference also stops retries: a command already running that calls
     * DelayExcuteRealtimeCmd afterwards posts nothing.
     */
    public void CancelRealtimeCmd() {
        if(realtime_cmd != null) {
            handler.removeCallbacks(realtime_cmd);
            realtime_cmd = null;
        }
    }

    /**
     * Does not start capture itself. It queues a command, and capture state changes only when the
     * device reports RealtimeRecordBeginEvent.
     */
    public void StartRecord(final HanhongDevice.RECORD_TYPE type, final RECORD_MODE mode) {
        synchronized (cmd_lock) {

            // An earlier pending play or record command is disabled and removed first, so it
            // cannot fire after this request.
            realtime_cmd_enabled = false;
            CancelRealtimeCmd();

            hanhongDevice.RealtimeStop();

            configRecordMode = mode;
            configRecordType = type;
            realtime_cmd = new Runnable() {
                @Override
                public void run() {
                    synchronized (cmd_lock) {
                        if(realtime_cmd_enabled) {
                            // Both values are copied together under the lock, so event handling
                            // never sees a type from one request and a mode from another.
                            recordType = configRecordType;
                            recordMode = configRecordMode;
                            if(!hanhongDevice.RealtimeStartRecord(recordType)) {
                                DelayExcuteRealtimeCmd();
                            } else {
                                Log.e("HanhongDeviceHelper", "RealtimeStartRecod success");
                            }
                        }
                    }
                }
            };
            // Enabled only after the new command is in place, then posted for its first try after
            // 100 ms.
            realtime_cmd_enabled = true;
            DelayExcuteRealtimeCmd();
        }
    }

    /**
     * Also false while paused or while waiting for the button to start recording.
     */
    public boolean IsRecording() {
        return recordState == RECORD_STATE.RecordIng;
    }

    //返回 Object[]，[0]是音频时长（秒，Integer），[1]是pcm数据（byte[]）
    //每个录音数据包400字节
    public Object[] GetRecordData() {
        // Returns data only after the record-end event, and only when at least one whole second
        // was counted.
        if(recordState == RECORD_STATE.RecordStop &&
                recordSecond > 0)
        {
            // Buffered bytes floored to whole seconds; for example 200 packets are 80000 bytes,
            // which gives 3 s.
            int real_second = (record_buffer.size() * 400) / audiosize_per_second;
            if(real_second < record_time_minimum) {
                return null;
            }
            // In the until-duration mode a short capture gives null and a longer one is cut to
            // exactly recordDuration. The maximum mode only trims, and the unlimited modes keep
            // the floored length.
            if(recordMode == RECORD_MODE.RecordingUntilRecordDuration) {
                if(real_second < recordDuration) {
                    return null;
                } else {
                    real_second = recordDuration;
                }
            } else if (recordMode == RECORD_MODE.RecordingWithRecordDurationMaximum) {
                if(real_second > recordDuration) {
                    real_second = recordDuration;
                }
            }
            // Only whole seconds are returned, so any trailing partial second is dropped; 15 s
            // gives 330750 bytes.
            int buffer_size = real_second * audiosize_per_second;
            Log.e("HanhongDeviceHelper", "seconds " + real_second
                    + ", record size " + record_buffer.size() + ", buffer size " + buffer_size);
            byte[] pcm_data = new byte[buffer_size];
            // Packets to copy, rounded up: 330750 bytes is 826 full packets plus 350 bytes, so
            // 827. The loop copies 826 whole packets and the last copy takes 350 bytes.
            int iterator_end = buffer_size / 400;
            int iterator_end_left = buffer_size % 400;
            if(iterator_end_left > 0)
                iterator_end ++;
            if (buffer_size > 0) {
                for (int i = 0; i < iterator_end - 1; i++) {
                    System.arraycopy(record_buffer.get(i), 0, pcm_data, i * 400, 400);
                }
                System.arraycopy(record_buffer.get(iterator_end - 1), 0, pcm_data, (iterator_end - 1) * 400, buffer_size - (iterator_end - 1) * 400);
            }
            Object[] record_data = new Object[2];
            record_data[0] = real_second;
            record_data[1] = pcm_data;
            return record_data;
        }
        return null;
    }

    /**
     * Returns null in the same cases as GetRecordData. Otherwise it puts the PCM after 44 bytes
     * left free for the header that GenerateWavFileHeader writes from the PCM length, and returns
     * [seconds, WAV bytes].
     */
    public Object[] GetRecordFile() {
        Object[] data = GetRecordData();
        if(data == null) {
            return null;
        }
        Object[] file = new Object[2];
        int real_second = (int)data[0];
        byte[] pcm_data = (byte[])data[1];
        byte[] wav_data = new byte[pcm_data.length + 44];
        System.arraycopy(pcm_data, 0, wav_data, 44, pcm_data.length);
        hanhongDevice.GenerateWavFileHeader(pcm_data.length, wav_data);
        file[0] = real_second;
        file[1] = wav_data;
        return file;
    }

    //endregion

    //region 播放控制
    //播放控制
    public void SetPlayData(byte[] pcm) {
        // Cloning keeps later caller edits out of playback. A null argument is ignored and keeps
        // the old data; the play range resets to the whole clip, while the repeat flag is left as
        // it was.
        synchronized (cmd_lock) {
            if (pcm != null) {
                play_data = pcm.clone();
                configPlayStartTime = 0;
                configPlayEndTime = (float) play_data.length / audiosize_per_second;
            }
        }
    }

    /**
     * Takes the first 44 bytes as a header without reading them; input shorter than that is
     * ignored.
     */
    public void SetPlayFile(byte[] wav) {
        synchronized (cmd_lock) {
            if(wav.length < 44)
                return;
            play_data = new byte[wav.length - 44];
            System.arraycopy(wav, 44, play_data, 0, wav.length - 44);
            configPlayStartTime = 0;
            configPlayEndTime = (float) play_data.length / audiosize_per_second;
        }
    }

    /**
     * Rejects negative, empty or reversed ranges. A start past the end of the clip falls back to 0
     * and an end past it is clamped; for a 10 s clip, (12, 20) becomes 0 to 10. The range takes
     * effect when the next play command runs.
     */
    public void SetPlayTimeRange(float start, float end) {
        if(play_data == null)
            return;
        if(start < 0 || end < 0 || start >= end) {
            return;
        }
        synchronized (cmd_lock) {
            float total = (float)play_data.length / audiosize_per_second;
            if(start > total)
                configPlayStartTime = 0;
            else
                configPlayStartTime = start;
            if(end > total)
                configPlayEndTime = total;
            else
                configPlayEndTime = end;
        }
    }

    /**
     * Also read again at every buffer-empty event, so a change during playback applies when the
     * current pass ends.
     */
    public void SetPlayRepeat(boolean repeat) {
        synchronized (cmd_lock) {
            configPlayRepeat = repeat;
        }
    }

    public enum PLAY_MODE {
        PlayingWithSettingData, //播放创建的音频数据
        PlayingWithRealtimeData,//播放实时音频数据
    }

    /**
     * Playing set data with none loaded returns before touching the device, so whatever is running
     * keeps going. Otherwise it follows the same cancel, stop, queue and retry order as
     * StartRecord.
     */
    public void StartPlay(final PLAY_MODE play_mode) {
        if((play_mode == PLAY_MODE.PlayingWithSettingData) && (play_data == null)) {
            return;
        }

        synchronized (cmd_lock) {
            realtime_cmd_enabled = false;
            CancelRealtimeCmd();

            hanhongDevice.RealtimeStop();
            configPlayMode = play_mode;
            realtime_cmd = new Runnable() {
                @Override
                public void run() {
                    synchronized (cmd_lock) {
                        if(realtime_cmd_enabled) {
                            playMode = configPlayMode;
                            // Passes true only for realtime playback, where callers feed data
                            // through WritePlayBuffer.
                            if (!hanhongDevice.RealtimeStartPlay(playMode != PLAY_MODE.PlayingWithSettingData))
                            {
                                DelayExcuteRealtimeCmd();
                                Log.e("HanhongDeviceHelper", "RealtimeStartPlay failed, busy delay retry");
                            } else {
                                if(playMode == PLAY_MODE.PlayingWithSettingData) {
                                    playStartTime = configPlayStartTime;
                                    playEndTime = configPlayEndTime;
                                    playRepeat = configPlayRepeat;
                                    // Byte offsets are rounded down to even so no two-byte sample
                                    // is split; a start of 1.5 s gives 33075, which becomes 33074.
                                    int play_start = (int)(playStartTime * audiosize_per_second) & ~0x01;
                                    int play_size = (int)((playEndTime - playStartTime) * audiosize_per_second) & ~0x01;
                                    // Keeps the slice inside play_data in case float rounding
                                    // overshoots the end.
                                    if(play_start + play_size > play_data.length) {
                                        play_size = play_data.length - play_start;
                                    }
                                    play_buffer.clear();
                                    byte[] pcm;
                                    //按每包400字节切分播放数据
                                    int iterator_end = (play_size + 400 - 1) / 400;
                                    for(int i = 0; i < iterator_end; i ++) {
                                        int start = i*400 + play_start;
                                        int end;
                                        if(play_start + play_size - start >= 400)
                                            end = 400;
                                        else
                                            end = play_start + play_size - start;
                                        pcm = new byte[end];
                                        System.arraycopy(play_data, start, pcm, 0, end);
                                        play_buffer.add(pcm);
                                    }
                                } else {
                                    // Realtime playback has no set range, so its position counts
                                    // from zero.
                                    playStartTime = 0;
                                }
                                Log.e("HanhongDeviceHelper", "RealtimeStartPlay success");
                            }
                        }
                    }
                }
            };
            realtime_cmd_enabled = true;
            DelayExcuteRealtimeCmd();
        }
    }

    /**
     * Asks the device directly instead of any state kept here.
     */
    public boolean IsPlaying() {
        return hanhongDevice.RealtimePlayRunning();
    }

    //监听回调函数往play buffer里面写数据
    public void WritePlayBuffer(byte[] pcm) {
        if(playMode == PLAY_MODE.PlayingWithRealtimeData) {
            hanhongDevice.RealtimePlayBufferWrite(pcm);
        }
    }
    //endregion

    public void Stop() {
        synchronized (cmd_lock) {
            CancelRealtimeCmd();
            hanhongDevice.RealtimeStop();
        }
    }

    /**
     * Any record type other than the four immediate ones waits for the device button. Before the
     * first command recordType is null, which also counts as waiting.
     */
    private boolean IsRecordWithButton() {
        //立即录音类型不需要等待按键启动录音
        if(recordType != HanhongDevice.RECORD_TYPE.RECORD_IMMEDIATELY &&
                recordType != HanhongDevice.RECORD_TYPE.RECORD_FULL_IMMEDIATELY &&
                recordType != HanhongDevice.RECORD_TYPE.RECORD_HEART_IMMEDIATELY &&
                recordType != HanhongDevice.RECORD_TYPE.RECORD_LUNG_IMMEDIATELY)
        {
            return true;
        }
        return false;
    }

    /**
     * True for the maximum-duration mode and the first unlimited mode. The other two modes treat a
     * button-off as a pause.
     */
    private boolean IsStopByButtonRecordOff() {
        //按key可以中断的流程，Helper层因取接收端信号，停止本端录音，否则录音继续
        if(recordMode == RECORD_MODE.RecordingWithRecordDurationMaximum ||
                recordMode == RECORD_MODE.RecordingNoLimited1)
            return true;
        return false;
    }

    //返回是否是录音时长控制模式
    private boolean IsRecordingWithRecordDuration() {
        //指定录音时长的模式
        if(recordMode == RECORD_MODE.RecordingWithRecordDurationMaximum ||
                recordMode == RECORD_MODE.RecordingUntilRecordDuration)
            return true;
        return false;
    }


    /**
     * Payloads: SearchFound carries name and address, DeviceHelperRecordingTime Integer seconds,
     * DeviceHelperRecordingData the packet bytes, and DeviceHelperPlayingTime Float seconds. The
     * other events carry nothing.
     */
    public enum DEVICE_HELPER_EVENT {
        SearchStart,
        SearchFound,
        SearchEnd,
        DeviceConnecting,
        DeviceConnected,
        DeviceDisconnected,
        DeviceConnectFailed,
        DeviceHelperRecordReady,
        DeviceHelperRecordBegin,
        DeviceHelperRecordingTime,
        DeviceHelperRecordingData,
        DeviceHelperRecordPause,
        DeviceHelperRecordResume,
        DeviceHelperRecordEnd,
        DeviceRecordLostEvent,
        DeviceHelperPlayBegin,
        DeviceHelperPlayingTime,
        DeviceHelperPlayEnd,
        DeviceRecordPlayInstable,
        DeviceUserLoginError,
    }

    public interface HelperEventCallback {
        void on_device_helper_event(DEVICE_HELPER_EVENT event, Object... values);
    }

    /**
     * Only one listener is kept: registering replaces the previous one, and null silences events.
     */
    private HelperEventCallback helper_event_callback = null;

    public void RegisterEventCallback(HelperEventCallback callback) {
        helper_event_callback = callback;
    }

    /**
     * Runs the listener on whichever thread delivered the device event or search callback.
     */
    private void EventCallback(DEVICE_HELPER_EVENT event, Object... values) {
        if(helper_event_callback != null) {
            helper_event_callback.on_device_helper_event(event, values);
        }
    }

    /**
     * Turns device events into state changes here and into helper events for the listener;
     * branches are tested in order and unknown events are ignored.
     */
    HanhongDevice.EventCallback on_device_event = new HanhongDevice.EventCallback() {
        @Override
        public void on_event(HanhongDevice.DEVICE_EVENT event, Object... values) {
            // After reconnecting during a running recording, immediate types go straight back to
            // recording with no skipped packets and no begin event, while button types announce
            // that they are ready.
            if(event == HanhongDevice.DEVICE_EVENT.ReadyEvent){
                EventCallback(DEVICE_HELPER_EVENT.DeviceConnected);
                //当断开连接时,设备可能处于录音或播放状态,所以在连接好以后判断下
                if(hanhongDevice.RealtimeRecordRunning()) {
                    //当前正处于录音过程,判断当前录音启动模式，是否是通过adv启动,是 ,则立即开始录音 , 否 ,则还需等待按键.
                    if(!IsRecordWithButton()) {

                        recordState = RECORD_STATE.RecordIng;
                        recordDelayCnt = 0;
                    } else {
                        EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordReady);
                    }
                }
            } else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordBeginEvent) {
                // Starts each recording from an empty buffer and latches the duration under the
                // lock, so GetRecordData cannot read a half-reset buffer.
                synchronized (cmd_lock) {
                    recordDuration = configRecordDuration;
                    recordSecond = 0;
                    record_buffer.clear();
                }
                //判断下当前录音模式，是否等待按键再录音
                if(!IsRecordWithButton()) {
                    //直接开始录音
                    recordState = RECORD_STATE.RecordIng;
                    recordDelayCnt = 0;
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordBegin);
                } else {
                    //只能等待按键，告知上层是否需要处理
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordReady);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordOnEvent) {
                //如果在等待遥控按键启动录音模式，则此时需要启动录音
                if(recordState == RECORD_STATE.RecordStop) {
                    recordState = RECORD_STATE.RecordIng;
                    recordDelayCnt = recordDelay;   //延时，忽略开始的若干数据包
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordBegin);
                } else if(recordState == RECORD_STATE.RecordPause) {
                    recordState = RECORD_STATE.RecordIng;
                    recordDelayCnt = 0; //暂停恢复不延时了
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordResume);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordOffEvent) {
                //判断录音模式是否是按下遥控按钮需要停止录音的，如果是的话，就发送stop_command
                if(IsStopByButtonRecordOff()) {
                    // The stop command makes the device send its end event, and that event moves
                    // the state to stop.
                    hanhongDevice.RealtimeStop();
                } else {
                    //暂停录音
                    recordState = RECORD_STATE.RecordPause;
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordPause);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordSyncEvent) {
                // Packets count only while recording and after the skip count reaches zero;
                // otherwise they are dropped.
                byte[] data = (byte[])(values[0]);
                if(recordState == RECORD_STATE.RecordIng) {
                    if(recordDelayCnt == 0) {

                        //指定录音时长的模式，满足录音时长后停止录音
                        if(IsRecordingWithRecordDuration()) {
                            // Once the duration is reached, packets are no longer added. For 15 s,
                            // packet 827 brings the total to 330800 bytes, which is 15 whole
                            // seconds, so the device is stopped and 15 is reported.
                            int record_seconds = (record_buffer.size() * 400) / audiosize_per_second;
                            //如果录音到时长不足,仍可继续接收数据。
                            if(record_seconds < recordDuration) {
                                record_buffer.add(data);
                                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordingData, values[0]);
                                record_seconds = (record_buffer.size() * 400) / audiosize_per_second;
                                //如果录音时长,在当前缓冲区已经可以判断出来,则可以立即发送录音停止命令。完成整个录音流程。
                                //否则仍需等待录音数据的验证
                                if (record_seconds >= recordDuration) {
                                    //可以立即停，不用等待录音结束命令
                                    hanhongDevice.RealtimeStop();
                                    recordSecond = recordDuration;
                                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordingTime, recordSecond);
                                } else {
                                    // Reports on each new whole second and once on the very first
                                    // packet, which gives the listener an initial 0.
                                    if (record_seconds >= recordSecond + 1 || record_buffer.size() == 1) {
                                        recordSecond = record_seconds;
                                        EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordingTime, recordSecond);
                                    }
                                }
                            }
                        }
                        //不需要录音限制的
                        else {
                            record_buffer.add(data);
                            EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordingData, values[0]);
                            int record_seconds = (record_buffer.size() * 400) / audiosize_per_second;
                            if (record_seconds >= recordSecond + 1 || record_buffer.size() == 1) {
                                recordSecond = record_seconds;
                                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordingTime, recordSecond);
                            }
                        }
                    } else if(recordDelayCnt > 0) {
                        //忽略每次启动录音产生的废数据
                        recordDelayCnt --;
                    }
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordEndEvent) {
                // The check keeps the end event from firing twice when the device repeats it.
                if(recordState != RECORD_STATE.RecordStop) {
                    recordState = RECORD_STATE.RecordStop;
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordEnd);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimePlayBeginEvent) {
                // A local copy of the time lets the listener be called after the lock is released;
                // in set-data mode the whole slice is written to the device at once.
                float playTime;
                synchronized (cmd_lock) {
                    if(playMode == PLAY_MODE.PlayingWithSettingData) {
                        HanhongDeviceHelper.this.playTime = playStartTime;
                        for(byte[] pcm : play_buffer) {
                            hanhongDevice.RealtimePlayBufferWrite(pcm);
                        }
                    } else {
                        HanhongDeviceHelper.this.playTime = 0;
                    }
                    playTime = HanhongDeviceHelper.this.playTime;
                }
                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperPlayBegin);
                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperPlayingTime, playTime);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimePlayBufferEmptyEvent) {
                // Re-reads the repeat flag. With repeat on, the slice is written again and the
                // time is rewound; without it, set-data playback stops the device. Realtime
                // playback is left running.
                boolean repeat;
                synchronized (cmd_lock) {
                    playRepeat = configPlayRepeat;
                    repeat = (playMode == PLAY_MODE.PlayingWithSettingData && playRepeat);
                    if(repeat) {
                        for(byte[] pcm : play_buffer) {
                            hanhongDevice.RealtimePlayBufferWrite(pcm);
                        }
                        playTime = playStartTime;
                    }
                    else if(playMode == PLAY_MODE.PlayingWithSettingData) {
                        hanhongDevice.RealtimeStop();
                    }
                }
                if(repeat) {
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperPlayingTime, playTime);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimePlayBufferSyncEvent) {
                // values[0] is the count of samples played; 200 samples add about 0.018 s at 11025
                // samples per second.
                int samples = (int)(values[0]);
                playTime += (float)samples / audiosample_per_second;
                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperPlayingTime, playTime);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimePlayEndEvent) {
                // The final position reported is the end time latched by the last set-data play.
                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperPlayingTime, playEndTime);
                EventCallback(DEVICE_HELPER_EVENT.DeviceHelperPlayEnd);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.DisconnectedEvent) {
                //如果当前有录音，由于断开连接，暂停录音
                if(recordState == RECORD_STATE.RecordIng) {
                    recordState = RECORD_STATE.RecordPause;
                    EventCallback(DEVICE_HELPER_EVENT.DeviceHelperRecordPause);
                }
                //发送底层断开消息
                EventCallback(DEVICE_HELPER_EVENT.DeviceDisconnected);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.ConnectingEvent) {
                EventCallback(DEVICE_HELPER_EVENT.DeviceConnecting);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.ConnectFailEvent) {
                EventCallback(DEVICE_HELPER_EVENT.DeviceConnectFailed);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordLostEvent) {
                // Lost-packet and unstable-record warnings are forwarded only while recording; the
                // unstable-play warning below is always forwarded.
                if(recordState == RECORD_STATE.RecordIng) {
                    EventCallback(DEVICE_HELPER_EVENT.DeviceRecordLostEvent);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimeRecordInstableEvent) {
                if(recordState == RECORD_STATE.RecordIng) {
                    EventCallback(DEVICE_HELPER_EVENT.DeviceRecordPlayInstable);
                }
            }
            else if(event == HanhongDevice.DEVICE_EVENT.RealtimePlayInstableEvent) {
                EventCallback(DEVICE_HELPER_EVENT.DeviceRecordPlayInstable);
            }
            else if(event == HanhongDevice.DEVICE_EVENT.UserLoginErrorEvent) {
                EventCallback(DEVICE_HELPER_EVENT.DeviceUserLoginError);
            }
        }
    };


    /**
     * Returns what the device's Search returns, and turns each search callback into a helper
     * event.
     */
    public boolean Search(HanhongDevice.DEVICE_MODEL model) {
        return hanhongDevice.Search(model, new HanhongDevice.SearchCallback() {
            @Override
            public void on_search_find(BluetoothDevice dev) {
                EventCallback(DEVICE_HELPER_EVENT.SearchFound, dev.getName(), dev.getAddress());
            }

            @Override
            public void on_search_start() {
                EventCallback(DEVICE_HELPER_EVENT.SearchStart);
            }

            @Override
            public void on_search_finished() {
                EventCallback(DEVICE_HELPER_EVENT.SearchEnd);
            }
        });
    }

    /**
     * The following calls forward straight to the device with no state or checks of their own.
     */
    public void AbortSearch() {
        hanhongDevice.AbortSearch();
    }

    public void SetConnectRetryMax(int max) {
        hanhongDevice.SetConnectRetryMax(max);
    }

    public boolean Connect(String mac) {
       return hanhongDevice.Connect(mac);
    }

    public HanhongDevice.CONNECT_STATE ConnectState() {
        return hanhongDevice.ConnectState();
    }

    public void Disconnect() {
        hanhongDevice.Disconnect();
    }

    public String GetModelName(){return hanhongDevice.GetModelName();}

    public HanhongDevice.DEVICE_MODEL GetModel() { return hanhongDevice.GetModel(); }

    public HanhongDevice.DEVICE_TYPE GetType() { return hanhongDevice.GetType(); }

    public boolean GetAdvStartState() {
        return hanhongDevice.GetAdvStartState();
    }

    public void SetAdvStartState(boolean enable)
    {
        hanhongDevice.SetAdvStartState(enable);
    }

    public int GetAutoOffTime(){return hanhongDevice.GetAutoOffTime();}

    public void SetAutoOffTime(int autoOffTime){ hanhongDevice.SetAutoOffTime(autoOffTime); }

    public int GetModeSeq(){ return hanhongDevice.GetModeSeq(); }

    public void SetModeSeq(int modes){ hanhongDevice.SetModeSeq(modes); }

    public int GetDefaultVolume(){return hanhongDevice.GetDefaultVolume();}

    public void SetDefaultVolume(int defaultVolume){ hanhongDevice.SetDefaultVolume(defaultVolume); }

    public void SetBatteryType(boolean isLi){ hanhongDevice.SetBatteryType(isLi); }

    public double GetBatteryState(){ return hanhongDevice.GetBatteryState(); }

    public String GetUniqueId(){ return hanhongDevice.GetUniqueId(); }

    public String GetSerialNumber(){ return hanhongDevice.GetSerialNumber(); }

    public String GetProductionDate(){ return hanhongDevice.GetProductionDate(); }

    public String GetFirmwareVersion(){ return hanhongDevice.GetFirmwareVersion(); }

    public String GetBootloaderVersion(){ return hanhongDevice.GetBootloaderVersion(); }

    public String GetMac(){ return hanhongDevice.GetMac(); }

    public String GetStandardMac(){ return hanhongDevice.GetStandardMac(); }

    /**
     * Returns the device's own result unchanged.
     */
    public List<BluetoothDevice> GetPairedDevices(){ return hanhongDevice.GetPairedDevices(); }

    public void SetWirelessEarphoneAddress(String address) {
        hanhongDevice.SetWirelessEarphoneAddress(address);
    }

    public String GetWirelessEarphoneAddress() {
        return hanhongDevice.GetWirelessEarphoneAddress();
    }

    public void SetWirelessEarphoneEnable(boolean value) {
        hanhongDevice.SetWirelessEarphoneEnable(value);
    }

    public boolean GetWirelessEarphoneEnable() {
        return hanhongDevice.GetWirelessEarphoneEnable();
    }

    public void SetWirelessEarphoneAutoOffTime(int minute) {
        hanhongDevice.SetWirelessEarphoneAutoOffTime(minute);
    }
    public int GetWirelessEarphoneAutoOffTime() {
        return hanhongDevice.GetWirelessEarphoneAutoOffTime();
    }
}
