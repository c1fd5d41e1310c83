/*
 * Runs an eight-position lung auscultation screening on a body diagram, where positions 0–3 sit on
 * the front and 4–7 on the back. Broadcasts from the shared stethoscope helper move each recording
 * through its steps: begin, countdown, end, write to a WAV file, upload with temporary storage
 * credentials, then server analysis. The per-position result type in voiceBeanArrayList is the
 * shared state behind the next-position choice, the marker drawing, upload retries and the
 * early-warning button. When the early-warning button finds bad results, exceptionList and
 * abnormalType drive a redo round. thisView must be set and initView must have run before
 * onCreateView, which wires listeners onto the bound views.
 */
package com.norlevo.childhealth.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.jaydenxiao.guider.HighLightGuideView;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.DeviceManagerActivity;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.activity.VideoActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.core.HanhongDeviceHelper;
import com.norlevo.childhealth.model.AccessKeyBean;
import com.norlevo.childhealth.model.DeviceEvent;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ScreenReportResultModel;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.AllUrl;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.AudioPlayerManager;
import com.norlevo.childhealth.util.EnvironmentalSoundUtil;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.BluetoothBigIcon;
import com.norlevo.childhealth.view.PositionView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreeningFragment extends Fragment {
    public final static String TAG = "ScreeningFragment" ;

    /**
     * Taken from FunctionMainActivity's static field, so every instance of this fragment sees the
     * same connection and recording state.
     */
    public final HanhongDeviceHelper deviceHelper = FunctionMainActivity.stethoscope ;
    /**
     * Set true whenever recording is requested for a position. actionIsInCurentPage restarts
     * recording on return to the page only while it is true, and the record-end event clears it.
     */
    public boolean selectPostion = false ;

    public View thisView ;
    public View teachingVideoView ;                    // 教学视频
    public View voiceStateView ;
    public ImageView voiceStateImageView ;             // 声音开关
    public ImageView deviceConnectImageView ;          // 连接蓝牙
    public View batteryCapacityBgView ;                // 电池容量背景
    public View batteryCapacityView ;                  // 电池容量
    /**
     * Only positions 0–3 are visible while the front is shown, and only 4–7 while the back is
     * shown.
     */
    public int bodyType = BODY_TYPE_FRONT ;
    /**
     * The value 0 means unset. Any other value also chooses the doctor record duration over the
     * customer one when the device connects.
     */
    public int viewType = 0 ;                          // 本界面类型 1：用户  2：医生
    public TextView dbTv ;
    public ImageView bodyImageView ;                   // 人体图片
    public ImageView turnImageView ;                   // 转身图片
    public TextView turnMessageTextview ;              // 操作文字显示
    public View riseEarlyWarningView ;                 // 早期预警
    public ImageView riseEarlyWarningImageView ;       // 早期预警图标
    public TextView riseEarlyWarningTextView ;         // 早期预警文字
    /**
     * Holds eight slots indexed by position, parallel to voiceBeanArrayList. A slot gets bytes
     * only when a recording reaches the full duration.
     */
    public List<byte[]> wavBytes = new ArrayList<>() ;    // 录音文件
    public final List<PositionView> positionListView = new ArrayList<>() ;           // 听诊位置编号页面
    /**
     * Becomes -1 once no position is left to record. Every use as a list index is guarded against
     * that value.
     */
    public int currentPosition = 0 ;      // 当前位置
    /**
     * analysisResultType works as each position's state. getNextPosition looks for -10, -7 marks a
     * recording written locally and waiting for upload, -4 marks an upload in flight, 12 marks a
     * failed upload or analysis, and values of 0 or more are server results.
     */
    public ArrayList<VoiceBean> voiceBeanArrayList = new ArrayList<>() ;
    /**
     * Gates every startRecord triggered by device events or navigation, so the device does not
     * record while the page is hidden.
     */
    public boolean isInCurrentPage = true;
    public TextView recordTimeText ;
    /**
     * Passed to SetRecordDuration on connect. A finished recording is accepted only when its
     * reported duration equals this value exactly.
     */
    public int recordTotalTime ;
    /**
     * Ensures the next_position prompt is played only once, whether it is triggered by the connect
     * event or by page entry.
     */
    public boolean bPlayVoice = false ;

    public ArrayList<PneumoniaItemBean> pneumoniaItemList = new ArrayList<>() ;
    /**
     * Filled from the report result when a screening report succeeds.
     */
    public int screenId ;                              // 筛查Id
    public EnvironmentalSoundUtil soundUtil;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取视图数据类型（医生界面已先设为 2）
        if(viewType == 0){
            viewType = 1 ;
        }
        // Pre-fills eight placeholder entries so positions 0–7 can be read and replaced with get
        // and set. No later code adds entries.
        for(int index = 0 ;index<8;index++) {
            voiceBeanArrayList.add(new VoiceBean());
            wavBytes.add(new byte[]{});
        }
        // The device manager is refused while a recording is running.
        deviceConnectImageView.setOnClickListener(view -> {
            Util.delayEnabled(requireActivity(),deviceConnectImageView);
            if(deviceHelper.IsRecording()){
                UiUtil.hintShow(getActivity(),"正在录音中",Toast.LENGTH_SHORT);
            }else {
                Intent intent = new Intent(getActivity(), DeviceManagerActivity.class);
                startActivity(intent);
            }
        });
        turnImageView.setOnClickListener(view -> {
            Util.delayEnabled(requireActivity(),turnImageView);
            if(bodyType == BODY_TYPE_BACK){
                bodyType = BODY_TYPE_FRONT ;
                showBodyView();
            }else {
                bodyType = BODY_TYPE_BACK ;
                showBodyView();
            }
        });
        riseEarlyWarningView.setOnClickListener((view) -> {
            Util.delayEnabled(requireActivity(),riseEarlyWarningView);
            actionRiseEarlyClick();
        });

        // The receiver is registered here and again in onResume. The null check inside makes the
        // second call do nothing.
        registerBoradcastReceiver();
        // Type 0 only caches the credentials and starts no upload.
        getConfigOssSts(0,currentPosition);
        showConnectGuide();

        soundUtil = new EnvironmentalSoundUtil(requireActivity());
        soundUtil.setmGetVolumeListener(aFloat -> {

        });
        return thisView;
    }

    /**
     * Binds every view from thisView and installs the voice, position and video click handlers. It
     * must run before onCreateView, which sets listeners on fields assigned here.
     */
    public void initView(){
        deviceConnectImageView = thisView.findViewById(R.id.connect_device);
        new BluetoothBigIcon(deviceConnectImageView);

        batteryCapacityBgView = thisView.findViewById(R.id.battery_capacity_rl);
        batteryCapacityView = thisView.findViewById(R.id.battery_capacity_view);

        teachingVideoView = thisView.findViewById(R.id.teaching_video_view);
        ImageView videoBgImg = teachingVideoView.findViewById(R.id.button_image);
        videoBgImg.setImageResource(R.mipmap.video_bg);
        TextView videoTitle = teachingVideoView.findViewById(R.id.button_title);
        videoTitle.setText(R.string.teaching_video);

        voiceStateView = thisView.findViewById(R.id.voice_state_view);
        voiceStateImageView = voiceStateView.findViewById(R.id.button_image);
        TextView voiceTitle = voiceStateView.findViewById(R.id.button_title);
        voiceTitle.setText("语音");
        // The icon reflects the static voicePlay flag that the voice button toggles below.
        if(FunctionMainActivity.voicePlay){
            voiceStateImageView.setImageResource(R.mipmap.voice_open);
        }else {
            voiceStateImageView.setImageResource(R.mipmap.voice_close);
        }
        // The order in which views are added sets the position index: list index i is
        // position_number_(i+1), and index 4 is the first back position.
        positionListView.add(thisView.findViewById(R.id.position_number_1));
        positionListView.add(thisView.findViewById(R.id.position_number_2));
        positionListView.add(thisView.findViewById(R.id.position_number_3));
        positionListView.add(thisView.findViewById(R.id.position_number_4));
        positionListView.add(thisView.findViewById(R.id.position_number_5));
        positionListView.add(thisView.findViewById(R.id.position_number_6));
        positionListView.add(thisView.findViewById(R.id.position_number_7));
        positionListView.add(thisView.findViewById(R.id.position_number_8));

        // Must run after all eight views are added, because it reads indices 0 to 7.
        setPositionNumberPosition();

        dbTv = thisView.findViewById(R.id.db_txt) ;
        bodyImageView = thisView.findViewById(R.id.body_imageView);
        turnImageView = thisView.findViewById(R.id.turn_imageview);
        turnMessageTextview = thisView.findViewById(R.id.turn_message_textview);

        riseEarlyWarningView = thisView.findViewById(R.id.risk_early_warning_layout);
        riseEarlyWarningImageView = thisView.findViewById(R.id.risk_early_warning_img);
        riseEarlyWarningTextView = thisView.findViewById(R.id.risk_early_warning_txt);
        // Stays hidden until connectSuccessHandle shows it after a connection, and is hidden again
        // on disconnect.
        batteryCapacityBgView.setVisibility(View.INVISIBLE);
        recordTimeText = thisView.findViewById(R.id.record_time);
        recordTimeText.setVisibility(View.INVISIBLE);
        // Stays disabled until resetRiseEarlyWarningView(true) runs, either when bScreenOver
        // reports completion or when all positions are done.
        riseEarlyWarningView.setEnabled(false);

        TextView recordMessageTextView = thisView.findViewById(R.id.record_message);
        if(!Util.isStringEmpty(Constant.slogan)){
            recordMessageTextView.setText(Constant.slogan);
        }

        voiceStateView.setOnClickListener(view -> {
            Util.delayEnabled(requireActivity(),voiceStateView);
            // Flips the shared static flag. Turning it off also stops any prompt that is playing,
            // so the change takes effect at once.
            FunctionMainActivity.voicePlay = !FunctionMainActivity.voicePlay;
            if(FunctionMainActivity.voicePlay){
                voiceStateImageView.setImageResource(R.mipmap.voice_open);
            }else {
                voiceStateImageView.setImageResource(R.mipmap.voice_close);
                AudioPlayerManager.getInstance().stopAudio();
            }
            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =  sharedPreferences.edit();
            editor.putBoolean("voicePlay",FunctionMainActivity.voicePlay);
            editor.apply();
        });

        for(int index = 0 ;index < positionListView.size() ;index++){
            // Copied into an effectively final local so each lambda captures its own index instead
            // of the loop variable.
            int positionIndex = index;
            PositionView positionView = positionListView.get(index) ;
            positionView.setOnClickListener((view) -> {
                Util.delayEnabled(requireActivity(),positionView);
                // Checks run in order: the device must be connected, idle, and not in a redo
                // round.
                if(deviceHelper.ConnectState() != HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED){
                    UiUtil.hintShow(getActivity(),R.string.please_connect_the_stethoscope_first, Toast.LENGTH_SHORT);
                    return;
                }
                if(deviceHelper.IsRecording()){
                    UiUtil.hintShow(getActivity(),"正在采集中，请等待当前位置采集完",Toast.LENGTH_SHORT);
                    return;
                }
                // In a redo round the order comes from exceptionList, so taps on positions are
                // ignored.
                if(abnormalType > 0){
                    return;
                }
                Log.e(TAG,"!-- 101");
                // The old position's blinking must stop and its marker must be redrawn before
                // currentPosition is reassigned, because both calls read currentPosition.
                recordingAniHandle.removeMessages(currentPosition);
                actionResetSelectPosition(currentPosition);
                // Recording starts before currentPosition changes. The new index is used only when
                // the record-end event arrives later.
                if(isInCurrentPage){
                    startRecord();
                    selectPostion = true ;
                }
                currentPosition = positionIndex ;
                showAniCurrentPostion();
            });
        }
        teachingVideoView.setOnClickListener(view -> {
            Util.delayEnabled(requireActivity(),teachingVideoView);
            if(deviceHelper.IsRecording()){
                UiUtil.hintShow(getActivity(),"正在录音中",Toast.LENGTH_SHORT);
            }else {
                // The cached file name is the last segment of the URL path, for example a URL
                // ending in /intro.mp4 gives videoFolderPath + intro.mp4. A second tap then plays
                // the local copy without downloading again.
                String[] urlSplitArray = Constant.learnStudyUrl.split("/");
                String videoName = urlSplitArray[urlSplitArray.length - 1];
                String filePath = FunctionMainActivity.videoFolderPath + videoName;
                File videoFile = new File(filePath);
                if (videoFile.exists()) {
                    actionPlayVideo(filePath);
                } else {
                    actionDownloadVideo(filePath);
                }
            }
        });
    }

    /**
     * Shows a loading dialog and downloads to filePath. Both callbacks move UI work onto the UI
     * thread with runOnUiThread, and success plays filePath rather than savedPath.
     */
    public void actionDownloadVideo(String filePath){
        String downloadUrl = Constant.learnStudyUrl;
        UiUtil.loadShow(getActivity(),getString(R.string.loading_video));
        HttpUtil.downFile(downloadUrl, filePath, new HttpUtil.FileCallback() {
            @Override
            public void onFileSuccess(String savedPath) {
                requireActivity().runOnUiThread(() -> {
                    actionPlayVideo(filePath);
                    UiUtil.closeLoad();
                });
            }
            @Override
            public void onFileFail() {
                // Runs the interface's default failure handling first, then only closes the
                // loader, so nothing is played.
                HttpUtil.FileCallback.super.onFileFail();
                requireActivity().runOnUiThread(UiUtil::closeLoad);
            }
        });
    }
    public void actionPlayVideo(String filePath){
        Intent intent = new Intent(requireActivity(), VideoActivity.class);
        intent.putExtra("url",filePath);
        startActivity(intent);
    }
    /**
     * Places the eight markers by horizontal offsets in dp from the screen centre, converted with
     * the display density. For example, with a width of 1080 px and a density of 3, the centre is
     * 540 and position 0 lands at 540 − 38×3 = 426 px.
     */
    public void setPositionNumberPosition(){
        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenCenter = dm.widthPixels / 2 ;
        float density = dm.density ;

        // Indices form left/right pairs: (0,1) and (2,3) on the front, (4,5) and (6,7) on the
        // back.
        setAuscultationAreaView(positionListView.get(0) , screenCenter - 38 * density);
        setAuscultationAreaView(positionListView.get(1) , screenCenter + 11 * density);
        setAuscultationAreaView(positionListView.get(2) , screenCenter - 55 * density);
        setAuscultationAreaView(positionListView.get(3) , screenCenter + 32 * density);
        setAuscultationAreaView(positionListView.get(4) , screenCenter - 24 * density);
        setAuscultationAreaView(positionListView.get(5) , screenCenter + 4 * density);
        setAuscultationAreaView(positionListView.get(6) , screenCenter - 29 * density);
        setAuscultationAreaView(positionListView.get(7) , screenCenter + 10 * density);

    }

    /**
     * Sets X directly, then writes the view's current window Y back as its Y, so the vertical
     * placement comes from the layout as it stands when this is called.
     */
    public void setAuscultationAreaView(View view , float xPostion){
        view.setX(xPostion);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        view.setY(location[1]);
    }

    /**
     * 注册广播接受者
     */
    public BroadcastReceiverListener receiverListener;
    /**
     * Registers at most one receiver per fragment. On Android O and later the not-exported flag
     * keeps delivery to broadcasts from within the app.
     */
    public void registerBoradcastReceiver() {
        if(receiverListener != null){
            return;
        }
        receiverListener = new BroadcastReceiverListener();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.norlevo.childhealth.hanhongdevice");
        //注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().registerReceiver(receiverListener, myIntentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiverListener, myIntentFilter);
        }
    }
    /**
     * Declared as an inner class so it can read and change the fragment's state directly. Each
     * branch handles one DeviceEvent kind.
     */
    public class BroadcastReceiverListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(deviceHelper == null){
                return;
            }
            if (action.equals("com.norlevo.childhealth.hanhongdevice")) {
                // Every broadcast on this action is expected to carry a DeviceEvent under
                // "device_event".
                DeviceEvent deviceEvent = intent.getExtras().getParcelable("device_event");
                // On connect it plays the connected prompt and starts recording the current
                // position if the page is visible. It then sets the duration for the view type,
                // marks and blinks the position, and shows the battery 500 ms later.
                if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceConnected) {
                    AudioPlayerManager.getInstance().playAudio(getActivity(), R.raw.connected,true);
                    if(isInCurrentPage){
                        bPlayVoice = true ;
                        AudioPlayerManager.getInstance().playAudio(getActivity(), R.raw.next_position, true);
                        startRecord();
                    }
                    // viewType 1 uses the customer duration. Any other value, including the doctor
                    // value 2, uses the doctor duration.
                    recordTotalTime = viewType == 1 ? Constant.customerRecordTime : Constant.doctorRecordTime;
                    deviceHelper.SetRecordDuration(recordTotalTime);
                    resetPositionView(currentPosition,-7);
                    showAniCurrentPostion();

                    connectSuccessHandle.sendEmptyMessageDelayed(CONNECT_SUCCESS_HANDLE_WHAT,500);
                } else if(deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceHelperRecordReady) {
                    // Turns back to the front only when the current position is a front position
                    // (0–3) and the back is showing. The opposite direction is handled by
                    // frontToBackHandler.
                    if(currentPosition < 4 && bodyType == BODY_TYPE_BACK){
                        bodyType = BODY_TYPE_FRONT ;
                        showBodyView();
                    }
                } else if(deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceHelperRecordBegin){
                    // If a redo prompt from actionRiseEarlyClick is still open (bPopShow), the new
                    // recording is stopped at once and the pending redo runs as if the user had
                    // confirmed. abnormalType chooses between the not-lung path (1) and the
                    // re-analyse path (2).
                    closePopView();

                    if(abnormalType == 1 && bPopShow) {
                        start = false ;
                        deviceHelper.Stop();
                        actionScreenBackException();
                        bPopShow = false ;
                        return;
                    }
                    if(abnormalType == 2 && bPopShow) {
                        start = false ;
                        deviceHelper.Stop();
                        actionReAnalyzeAbnormal();
                        bPopShow = false ;
                        return;
                    }
                    // Marks that a real recording is now running. The record-end branch only stops
                    // the blinking when this is true.
                    start = true;
                    AudioPlayerManager.getInstance().stopAudio();

                    if(isInCurrentPage) {
                        dbTv.setVisibility(View.VISIBLE);
                        soundUtil.getNoiseLevel();
                    }
                    recordTimeText.setVisibility(View.VISIBLE);
                }else if(deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceHelperRecordingTime){
                    // Shows the remaining time, padded with a zero below 10. For example, a total
                    // of 15 with 8 elapsed gives "07", and a total of 30 with 5 elapsed gives
                    // "25".
                    int recordedTime = (int) deviceEvent.args[0] ;
                    if(recordTotalTime - recordedTime < 10 ){
                        recordTimeText.setText("0"+(recordTotalTime - recordedTime));
                    }else {
                        recordTimeText.setText(""+(recordTotalTime - recordedTime));
                    }
                } else if(deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceHelperRecordEnd){
                    // The result is read as element 0 for the duration and element 1 for the
                    // bytes.
                    Object[] recordObj = deviceHelper.GetRecordFile();
                    selectPostion = false ;
                    soundUtil.onDestroy();
                    dbTv.setVisibility(View.GONE);
                    if (start) {
                        Log.e(TAG,"!-- 102");
                        recordingAniHandle.removeMessages(currentPosition);
                    }


                    recordTimeText.setVisibility(View.INVISIBLE);
                    recordTimeText.setText("");

                    if(recordObj != null) {
                        byte[] voiceByteArray = (byte[])recordObj[1] ;
                        int timeDuration = (int)recordObj[0] ;
                        // A recording that ends after every position is done is discarded.
                        if(currentPosition == -1){
                            return;
                        }
                        // Only a full-length recording is stored and uploaded. A shorter one, or
                        // no file at all, falls to actionPlayCurrentPositon, which records the
                        // same position again.
                        if(timeDuration == recordTotalTime){
                            VoiceBean voiceBean = voiceBeanArrayList.get(currentPosition);
                            voiceBean.setVoiceTimeDuration(timeDuration);
                            wavBytes.set(currentPosition,voiceByteArray);
                            voiceBean.setVoiceId(currentPosition);

                            uploadRecordFile(currentPosition);
                        }else {
                            actionPlayCurrentPositon();
                        }
                    }else {
                        actionPlayCurrentPositon();
                    }

                } else if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceDisconnected) {
                    // Stops the blinking, redraws the current marker with its stored result, and
                    // hides the battery and timer until the next connect.
                    Log.e(TAG,"!-- 103");
                    recordingAniHandle.removeMessages(currentPosition);
                    actionResetSelectPosition(currentPosition);
                    batteryCapacityBgView.setVisibility(View.INVISIBLE);
                    recordTimeText.setVisibility(View.INVISIBLE);
                    soundUtil.onDestroy();
                } else if(deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceRecordLostEvent){
                    Toast.makeText(requireActivity(),"无线信号弱，请将听诊器靠近手机",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Redraws a marker with its stored result type, so a blinking marker returns to its last
     * state. A negative index, as when currentPosition is -1, is ignored.
     */
    public void actionResetSelectPosition(int position){
        if(position < 0){
            return;
        }
        int resultType = voiceBeanArrayList.get(position).getAnalysisResultType();
        resetPositionView(currentPosition,resultType);
    }

    /**
     * 未连接听诊器时播放提示语音
     */
    public void actionPlayNoConnectAudio(){
        // Plays only while an activity is attached and the helper is missing or not connected.
        if(getActivity() != null && (deviceHelper == null || deviceHelper.ConnectState() != HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED)){
            AudioPlayerManager.getInstance().playAudio(getActivity(), R.raw.device_no_connect, true);
        }
    }

    /**
     * Records the current position again after a rejected recording: it restarts recording if the
     * page is visible, marks the position with -7 and restarts the blinking.
     */
    public void actionPlayCurrentPositon(){
        if(isInCurrentPage){
            selectPostion = true ;
            startRecord();
        }
        resetPositionView(currentPosition,-7);
        showAniCurrentPostion();
    }

    /**
     * Writes the position's bytes to a timestamp-named WAV file and stores the key, path and MD5
     * in the bean, then marks the position -7. It shows the loader, moves on to the next position
     * if the device is idle, and posts the upload to a new background thread.
     */
    public void uploadRecordFile(int position){
        try {
            String wavDateTime = Util.getTimeStr_wavName();
            String filePath = FunctionMainActivity.userSoundFolderPath + wavDateTime + ".wav" ;
            String fileKey = wavDateTime + ".wav";
            Log.e("音乐文件路径","为：" + filePath);
            File wavFile = new File(filePath);
            wavFile.createNewFile() ;
            VoiceBean voiceBean = voiceBeanArrayList.get(position);
            voiceBean.setFileKey(fileKey);
            voiceBean.setSoundFilePath(filePath);
            FileOutputStream out = new FileOutputStream(wavFile);
            out.write(wavBytes.get(position));
            out.close();
            // The MD5 is taken after the stream is closed, so it covers the whole written file.
            voiceBean.setVoiceMD5(Util.getFileMD5(filePath));
            // -7 is the state that getUnInputPosition and reUpdateFile search for when they resume
            // uploads.
            voiceBean.setAnalysisResultType(-7);

            actionShowLoadingView(position,true);
            // Moving on is skipped while a recording is running, so currentPosition does not
            // change under an active recording.
            if(!deviceHelper.IsRecording()){
                actionShowNextPosition(position);
            }

            // Each call starts a fresh HandlerThread. The field keeps only the latest one, and
            // that is the one onDestroyView quits. The message's what carries the position.
            handlerThread = new HandlerThread(Util.getTimeStr_wavName());
            handlerThread.start();
            new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    // With cached credentials the upload goes straight out as type 1, which allows
                    // one retry. Without them, credentials are fetched first and the upload that
                    // follows uses type 0.
                    if(accessKeyBean != null){
                        actionInputFile(1,msg.what);
                    }else {
                        getConfigOssSts(1,msg.what);
                    }
                }
            }.sendEmptyMessage(position);

        } catch (IOException e) {
            // If writing fails, the result type is never set to -7, so no upload retry picks this
            // position up.
            Log.e("录音","录音写入失败" + e.getMessage());
        }
    }

    /**
     * In a redo round it clears the finished position's flag in exceptionList and picks the next
     * flagged position. Otherwise it picks the next position whose type is -10. Clearing the flag
     * first keeps the same position from being chosen again.
     */
    public void actionShowNextPosition(int position){
        // 显示下一个位置
        if(abnormalType > 0){
            exceptionList.set(position,0);
            currentPosition = getExceptionCurrentPostion();
        }else {
            currentPosition = getNextPosition();
        }
        // Nothing is left to record, so no turn, recording or blinking is started.
        if(currentPosition == -1){
            return;
        }
        // A result of 1 turns to the front at once and also falls into the else branch below. A
        // result of 2 turns to the back after 1.5 s and leaves the recording start to
        // frontToBackHandler.
        int imageTurn = getImageTurn();
        if(imageTurn == 1){
            frontToBackHandler.sendEmptyMessage(BODY_TYPE_FRONT);
        }
        if(imageTurn == 2){
            Log.i("Play","前面录音完成开始录音后面");
            frontToBackHandler.sendEmptyMessageDelayed(BODY_TYPE_BACK ,1500);
        }else {
            Log.i("Play","录制下一个位置");
            // Redraws the just-finished position, not the new current one, with -7 while its
            // upload is pending.
            resetPositionView(position,-7);
            if(isInCurrentPage){
                startRecord();
                selectPostion = true ;
            }
        }
        showAniCurrentPostion();
    }

    /**
     * 获取听诊位置是否需要转身
     * @return 0 不需要转身  1 需要转身至正面  2 需要转身至背面
     */
    public int getImageTurn(){
        // A position belongs to the back when its index is 4 or more. For example, position 5 with
        // the front showing gives 2, position 2 with the back showing gives 1, and a position on
        // the side already shown gives 0.
        int isBack = currentPosition < 4 ? 0 : 1 ;
        int imageTurn = 0 ;
        if(bodyType == BODY_TYPE_FRONT){
            imageTurn = isBack == 1 ? 2 : 0 ;
        }else {
            imageTurn = isBack == 0 ? 1 : 0 ;
        }
        return imageTurn;
    }

    public HandlerThread handlerThread ;

    /**
     * 获取下一个位置
     */
    public int getNextPosition(){

        // Searches in a circle, starting at currentPosition and wrapping to 0. For example, from 6
        // with only positions 1 and 7 at -10 it returns 7, and with only position 1 it returns 1.
        // The finished position was already set to -7, so it is not returned.
        for(int index = currentPosition ;index < voiceBeanArrayList.size() ;index++){
            if(voiceBeanArrayList.get(index).getAnalysisResultType() == -10)
                return index ;
        }

        for(int index = 0 ;index < currentPosition;index++){
            if(voiceBeanArrayList.get(index).getAnalysisResultType() == -10)
                return index;
        }

        return -1 ;
    }

    /**
     * Uses the same circular scan as getNextPosition, but over the redo flags, where 1 means the
     * position still has to be recorded again.
     */
    public int getExceptionCurrentPostion(){

        for(int index = currentPosition ;index < exceptionList.size() ;index++){
            if(exceptionList.get(index) == 1)
                return index ;
        }

        for(int index = 0 ;index < currentPosition;index++){
            if(exceptionList.get(index) == 1)
                return index;
        }

        return -1 ;
    }

    /**
     * Null until the first credential response. After that it is reused for every upload without
     * being fetched again.
     */
    public AccessKeyBean accessKeyBean ;

    /**
     * 阿里云登录信息
     */
    public void getConfigOssSts(int type , int position){
        HashMap<String, Object> params = new HashMap<>();
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.getConfigOssSts(), params, (object) -> {
            String dataObj = object.getString("data");
            accessKeyBean = new Gson().fromJson(dataObj,AccessKeyBean.class);
            Log.i(TAG,dataObj);

            if(type == 1){
                actionInputFile(0,position);
            }
        });
    }

    public void actionInputFile(int type,int position){
        // Callbacks can arrive after the fragment is detached, so every entry point returns early
        // in that case.
        if(!isAdded()) return;
        VoiceBean voiceBean = voiceBeanArrayList.get(position);
        // 上传录音文件数据
        String url = "pulmonary/" + FunctionMainActivity.userBean.getUserId() + "/" + voiceBean.getFileKey();

        // -4 marks an upload in flight. reUpdateFile turns it back into -7 before resuming.
        voiceBean.setAnalysisResultType(-4);
        if(position == 5){
            Log.e("32","");
        }
        // Schedules the poor-network toast for 2 s later, keyed by position. Only a successful
        // analysis cancels it, so any upload plus analysis that takes longer shows the toast.
        netHandler.sendEmptyMessageDelayed(position,2000);
        // Uploads the bytes from memory, not the file on disk.
        HttpUtil.inputFile(getActivity(), accessKeyBean, url, wavBytes.get(position), new HttpUtil.UploadFileRequestCallback() {
            @Override
            public void onSuccess(String filePath) {
                if(!isAdded()) return;
                HashMap<String, Object> params = new HashMap<>();
                params.put("voiceUrl",filePath);
                params.put("index",position);
                params.put("voiceMD5",voiceBean.getVoiceMD5());
                // Resets the shared counter so this analysis gets exactly one retry.
                analysisCount = 0 ;
                actionscreenAnalysis(params,position);

                // After each successful upload, the lowest position still at -7 is scheduled 100
                // ms later as type 1, so queued recordings upload one at a time.
                int unUploadPostion = getUnInputPosition();
                Log.e("unUploadPostion = ",String.valueOf(unUploadPostion));
                if(unUploadPostion >= 0){
                    newInoutHandler.sendEmptyMessageDelayed(unUploadPostion,100);
                }

            }

            @Override
            public void onFailure(String message) {
                if(!isAdded()) return;
                // A type 1 failure resets the position to -7 and fetches fresh credentials, which
                // leads to one more attempt as type 0. A type 0 failure marks the position 12 and
                // shows the message.
                if(type == 1){
                    voiceBean.setAnalysisResultType(-7);
                    getConfigOssSts(1,position);
                }else {
                    requireActivity().runOnUiThread(() -> {
                        UiUtil.hintShow(getActivity(),message,Toast.LENGTH_SHORT);
                        voiceBean.setAnalysisResultType(12);
                        resetPositionView(position,12);
                    });

                }
                // The loader is hidden on both failure paths, including the type 1 retry that is
                // still under way.
                requireActivity().runOnUiThread(() -> {
                    actionShowLoadingView(position,false);
                });
            }
        });
    }

    public int getUnInputPosition(){
        // Returns the lowest index at -7, or -1 if none is pending. Only eight positions are
        // scanned.
        for(int index = 0 ;index < 8 ;index++){
            if(voiceBeanArrayList.get(index).getAnalysisResultType() == -7){
                return index;
            }
        }
        return -1 ;
    }


    public static final int CONNECT_SUCCESS_HANDLE_WHAT = 2 ;

    /**
     * 连接成功后显示电池容量
     */
    public Handler connectSuccessHandle = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            float density = getResources().getDisplayMetrics().density;
            double battery = deviceHelper.GetBatteryState();
            double batteryLevel = battery == 0.0 ? 50.0 : battery;
            batteryCapacityView.getLayoutParams().width = (int) (batteryLevel * 18.0 * density / 100.0);
            batteryCapacityView.requestLayout();
            batteryCapacityBgView.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Retries or continues uploads from the main thread as type 1, which allows one credential
     * refresh on failure.
     */
    Handler newInoutHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            actionInputFile(1,msg.what);
        }
    };

    /**
     * Shared by all positions. It is reset to 0 before each analysis, and a second failure marks
     * the position 12.
     */
    public int analysisCount = 0 ;
    /**
     * Result handling is routed through a main-looper handler, so view updates in
     * actionAfterScreenAnalysis run on the UI thread.
     */
    Handler afterScreenAnalysisHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            actionAfterScreenAnalysis(msg.what);
        }
    };

    /**
     * 阿里云上传文件后筛查详情
     */
    public void actionscreenAnalysis(HashMap<String, Object> params ,int position){
        HttpUtil.doAsynchronousPost(getActivity(), AllUrl.screenAnalysis(), params, new HttpUtil.HttpUtilRequestCallback() {
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
                if(!isAdded()) return;
                netHandler.removeMessages(position);
                String dataStr = object.getString("data");
                VoiceBean voiceBean = new Gson().fromJson(dataStr,VoiceBean.class);
                VoiceBean voiceBeanAtPosition = voiceBeanArrayList.get(position) ;
                voiceBeanAtPosition.setVoiceUrl(voiceBean.getVoiceUrl());
                voiceBeanAtPosition.setAnalysisResultType(voiceBean.getAnalysisResultType());
                voiceBeanAtPosition.setBreathCycle(voiceBean.getBreathCycle());

                afterScreenAnalysisHandler.sendEmptyMessage(position);
            }
            @Override
            public void onFailure() {
                if(!isAdded()) return;
                // A first failure retries once with the same parameters. A second failure marks
                // the position 12 and hides its loader on the UI thread.
                if(analysisCount == 0){
                    analysisCount++;
                    actionscreenAnalysis(params,position);
                }else {
                    requireActivity().runOnUiThread(() -> {
                        voiceBeanArrayList.get(position).setAnalysisResultType(12);
                        resetPositionView(position,12);
                        actionShowLoadingView(position,false);
                    });
                }
            }
        });
    }

    /**
     * After actionScreenBackException it holds eight flags of 0 or 1, where 1 means the position
     * must be recorded again in the current redo round.
     */
    public final ArrayList<Integer> exceptionList = new ArrayList<>();

    /**
     * Hides the loader, deletes the local file when the result type is 9, and draws the result. It
     * enables the early-warning button when bScreenOver is true or when no position is left. In
     * the second case it also plays a completion prompt chosen by Constant.screenReport.
     */
    public void actionAfterScreenAnalysis(int position){
        actionShowLoadingView(position,false);


        VoiceBean voiceBean = voiceBeanArrayList.get(position);
        if(voiceBean.getAnalysisResultType() == 9){
            File soundFile = new File(voiceBean.getSoundFilePath());
            if(soundFile.exists()){
                soundFile.delete();
            }
        }
        showScreenResultView(position,voiceBean);
        if(bScreenOver()){
            resetRiseEarlyWarningView(true);
        }

        if(currentPosition == -1){
            if (Constant.screenReport == 1) {
                AudioPlayerManager.getInstance().playAudio(getActivity(), R.raw.all_complete, true);
            } else {
                AudioPlayerManager.getInstance().playAudio(getActivity(), R.raw.all_c_1, true);
            }
            Log.i("Play", "所有录音完成");
            resetRiseEarlyWarningView(true);
        }
    }

    /**
     * In a redo round it is true once no flag is left. Otherwise it needs the count of results of
     * 0 or more to equal minScreenCount exactly. For example, with minScreenCount 8, eight
     * analysed positions give true and seven give false.
     */
    public boolean bScreenOver(){
        if(abnormalType > 0){
            int count = 0 ;
            for(int index = 0 ;index < exceptionList.size();index++){
                if(exceptionList.get(index) == 1){
                    count++;
                }
            }
            return count == 0;
        }else {
            int count = 0;
            for (int index = 0; index < voiceBeanArrayList.size(); index++) {
                if (voiceBeanArrayList.get(index).getAnalysisResultType() >= 0) {
                    count++;
                }
            }
            return count == Constant.minScreenCount;
        }
    }


    /**
     * Shows the "db" string carried in a message bundle in dbTv.
     */
    Handler dbHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String db = bundle.getString("db");
            dbTv.setText(db);
        }
    };
    /**
     * Set true when a recording begins. It is set false when a begin is cut off for a redo prompt,
     * so the record-end branch then leaves the blinking alone.
     */
    private boolean start = false;

    /**
     * 显示筛查结果
     */
    public void showScreenResultView(int position , VoiceBean voiceBean){
        PositionView positionView = positionListView.get(position);
        positionView.showScreenResultView(voiceBean.getAnalysisResultType());
    }

    /**
     * 转移筛查报告
     */
    public void actionToReport() {
    }

    /**
     * 前后转换 消息接受者
     */
    Handler frontToBackHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            bodyType = msg.what ;
            showBodyView();
            resetPositionView(currentPosition,-7);
            if(isInCurrentPage) {
                startRecord();
                selectPostion = true ;
            }
        }
    };

    /**
     * 网络问题显示
     */
    Handler netHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Toast.makeText(requireActivity(),"当前环境网络差,请换个环境",Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Switches between the active style and the gray style, and enables the view to match.
     */
    public void resetRiseEarlyWarningView(boolean bCanUse){
        if(bCanUse){
            riseEarlyWarningView.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.bluetooth_connection_layout_bg));
            riseEarlyWarningImageView.setImageResource(R.mipmap.risk_early_warning);
            riseEarlyWarningTextView.setTextColor(requireActivity().getColor(R.color.rise_early_select_color));
        }else {
            riseEarlyWarningView.setBackground( AppCompatResources.getDrawable(requireActivity(),R.drawable.button_normal_bg));
            riseEarlyWarningImageView.setImageResource(R.mipmap.risk_early_warning_gray);
            riseEarlyWarningTextView.setTextColor(requireActivity().getColor(R.color.blackhalf));
        }
        riseEarlyWarningView.setEnabled(bCanUse);
    }

    /**
     * 重置听诊区位置
     * @param position 位置
     * @param selectState 听诊区状态
     */
    public void resetPositionView(int position , int selectState){
        PositionView positionView = positionListView.get(position);
        if(getActivity() == null){
            return;
        }
        if(selectState == -7){
            selectPostion = true ;
        }
        positionView.resetPosionView(selectState);
    }


    /**
     * Uses the global record type and mode for every position.
     */
    public void startRecord(){
        deviceHelper.StartRecord(Constant.recordType,Constant.recordMode);
    }

    /**
     * Removes any queued message for the position before sending, so only one blink loop runs per
     * position.
     */
    public void showAniCurrentPostion(){
        recordingAniHandle.removeMessages(currentPosition);
        recordingAniHandle.sendEmptyMessage(currentPosition);
    }

    public int idx = 0 ;
    /**
     * Flips a position's marker every 500 ms, between -10 and either 0 (while recording) or -7.
     * The loop keeps running until removeMessages is called with that position. idx is shared, so
     * the phase carries over between positions.
     */
    public final Handler recordingAniHandle = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int position = msg.what ;
            if(idx % 2 == 0){
                resetPositionView(position,-10);
            }else {
                if(deviceHelper.IsRecording()){
                    resetPositionView(position,0);
                }else {
                    resetPositionView(position,-7);
                }
            }
            idx++;
            recordingAniHandle.removeMessages(position);
            recordingAniHandle.sendEmptyMessageDelayed(position,500);
        }
    };

    /**
     * Swaps the body image and the turn hint, and shows only the markers for the side in view.
     */
    public void showBodyView(){
        if(bodyType == BODY_TYPE_BACK){
            bodyImageView.setImageResource(R.mipmap.body_back);
            turnMessageTextview.setText(R.string.turn_front);
            for(int index = 0 ;index < positionListView.size();index++){
                PositionView positionView = positionListView.get(index);
                if(index < 4){
                    positionView.setVisibility(View.INVISIBLE);
                }else {
                    positionView.setVisibility(View.VISIBLE);
                }
            }
        }else {
            bodyImageView.setImageResource(R.mipmap.body_front);
            turnMessageTextview.setText(R.string.turn_back);
            for(int index = 0 ;index < positionListView.size();index++){
                PositionView positionView = positionListView.get(index);
                if(index < 4){
                    positionView.setVisibility(View.VISIBLE);
                }else {
                    positionView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 显示加载界面
     */
    public void actionShowLoadingView(int position,boolean show){
        PositionView positionView = positionListView.get(position);
        if(show){
            positionView.actionShowLoadingView();
        }else {
            positionView.actionHiddenLoadingView();
        }
    }

    /**
     * 显示连接指南
     */
    public void showConnectGuide(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        boolean isConnectGuide = sharedPreferences.getBoolean("isMainConnectGuide",false);
        if (!isConnectGuide) {
            HighLightGuideView.builder(getActivity())
                    .addHighLightGuidView(deviceConnectImageView, R.mipmap.connect_guider_main)
                    .setHighLightStyle(2)
                    .show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isMainConnectGuide", true);
            editor.apply();
        }
    }

    /**
     * 进入或离开当前页面
     */
    public void actionIsInCurentPage(boolean isCurrentPage){
        isInCurrentPage = isCurrentPage;
        Log.e("isInCurrentPage",String.valueOf(isInCurrentPage));
        if(getActivity() == null){
            return;
        }

        if(deviceHelper.ConnectState() == HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED){
            if(isInCurrentPage){
                if(selectPostion){
                    startRecord();
                }
                if(!bPlayVoice){
                    AudioPlayerManager.getInstance().playAudio(getActivity(), R.raw.next_position, true);
                    bPlayVoice = true ;
                }
            }else {
                deviceHelper.Stop();
            }
        }

        if(!isInCurrentPage){
            soundUtil.onDestroy();
            AudioPlayerManager.getInstance().stopAudio();
            UiUtil.closePlayer();
        } else if(Constant.screenReport == 1){
            riseEarlyWarningTextView.setText(R.string.risk_early_warning);
        }else {
            riseEarlyWarningTextView.setText(R.string.view_report);
        }
    }

    /**
     * 筛查失败恢复初始化数据
     */
    public void actionScreenBackSuccss(){
        currentPosition = 0 ;
        voiceBeanArrayList = new ArrayList<>();
        wavBytes = new ArrayList<>() ;
        for(int index = 0 ;index<8;index++) {
            voiceBeanArrayList.add(new VoiceBean());
            wavBytes.add(new byte[]{});
        }
        resetRiseEarlyWarningView(false);
        if(isInCurrentPage){
            startRecord();
            selectPostion = true ;
        }
        bodyType = BODY_TYPE_FRONT;
        showBodyView();
        showAniCurrentPostion();
        for(int position = 0 ;position < positionListView.size() ;position++){
            if(position == 0){
                resetPositionView(position,-7);
            }else {
                resetPositionView(position,-10);
            }
        }
    }

    public void actionScreenBackException(){
        // 筛查失败恢复初始化数据
        exceptionList.clear();
        boolean firstException = false;
        for(int index = 0 ;index < 8 ;index++){
            int resultType = voiceBeanArrayList.get(index).getAnalysisResultType();
            // The target type is 12 when abnormalType is 2, 9 when it is 1, and 0 otherwise. For
            // example, with abnormalType 1 and type 9 at positions 2 and 5, the flags become
            // [0,0,1,0,0,1,0,0], currentPosition becomes 2, and both beans are replaced.
            if(resultType == (abnormalType == 2 ? 12 : (abnormalType == 1 ? 9 : 0))){
                if(!firstException){
                    currentPosition = index ;
                    firstException = true ;
                }
                voiceBeanArrayList.set(index,new VoiceBean());
                exceptionList.add(1);
            }else {
                exceptionList.add(0);
            }
        }

        // The side comes from the first position to redo. If nothing matched, currentPosition is
        // left unchanged.
        bodyType = currentPosition < 4 ? BODY_TYPE_FRONT : BODY_TYPE_BACK ;
        showBodyView();

        resetRiseEarlyWarningView(false);
        if(isInCurrentPage){
            startRecord();
            selectPostion = true ;
        }
        // Only the first position to redo is marked -7. The others keep their drawing until they
        // are reached.
        for(int index = 0 ;index < exceptionList.size();index++){
            if(exceptionList.get(index) == 1 && index == currentPosition){
                resetPositionView(index,-7);
            }
        }
        showAniCurrentPostion();
    }

    private boolean bPopShow = false ;
    public void actionScreenReportPrefix(){
    }

    /**
     * A report result of -1 starts a redo of the positions at type 2 if any exist, and otherwise a
     * full reset. The reset of abnormalType comes after the redo, because
     * actionScreenBackException reads it to choose the target type.
     */
    public void actionAfterScreenReport(ScreenReportResultModel screenReportResultModel){
        // 失败
        if(screenReportResultModel.getScreenResultType() == -1){
            boolean isException = false ;
            for(VoiceBean voiceBean : voiceBeanArrayList){
                if(voiceBean.getAnalysisResultType() == 2){
                    isException = true ;
                    break;
                }
            }

            if(isException){
                actionScreenBackException();
            }else {
                actionScreenBackSuccss();
            }
            haveAnalyzeAbnormal = false;
            abnormalType = 0;
        }else {
            haveAnalyzeAbnormal = false;
            screenId = screenReportResultModel.getScreenId();
            showScreeningResultView(screenReportResultModel);
            abnormalType = 0 ;
        }
    }
    /**
     * Allows the single-failure re-analysis prompt to be offered only once until the report
     * completes.
     */
    public boolean haveAnalyzeAbnormal = false ;
    /**
     * 0 is a normal round. 1 redoes positions with result 9, and 2 redoes positions with result
     * 12.
     */
    public int abnormalType = 0 ;
    public void actionRiseEarlyClick(){
        // 获取筛查报告
        // 筛查中不可点击
        Log.e(TAG,"actionRiseEarlyClick");
        // Refused while a recording runs. Otherwise the blinking stops and the current marker is
        // drawn with -10.
        if(deviceHelper.IsRecording()){
            UiUtil.hintShow(getActivity(),R.string.recording,Toast.LENGTH_SHORT);
            return;
        }
        if(currentPosition != -1){
            Log.e(TAG,"!-- 105");
            recordingAniHandle.removeMessages(currentPosition);
            resetPositionView(currentPosition,-10);
        }
        boolean isException = false ;

        for (VoiceBean voiceBean : voiceBeanArrayList) {
            if (voiceBean.getAnalysisResultType() == 9) {
                isException = true;
                break;
            }
        }
        // Any result of 9 takes precedence: the not-lung prompt is shown and a recording is
        // started. The record-begin event stops that recording and runs the redo if the prompt is
        // still open.
        if (isException){
            abnormalType = 1 ;
            bPopShow = true ;
            startRecord();
            UiUtil.showConfirmationOneButtonView(getActivity(), "",  getString(R.string.exception_not_lung), getString(R.string.confirm), () -> {
                actionScreenBackException();
                bPopShow = false ;
            });
            return;
        }

        int abnormalNumberCount = 0;
        isException = false;
        for(VoiceBean voiceBean : voiceBeanArrayList){
            if(voiceBean.getAnalysisResultType() == 12){
                abnormalNumberCount++;
            }
        }

        // The re-analysis prompt needs exactly one failed position. For example, two results of 12
        // skip the prompt and go straight to the report.
        if(abnormalNumberCount == 1 && !haveAnalyzeAbnormal){
            isException = true;
        }

        if(isException){
            abnormalType = 2 ;
            bPopShow = true ;
            startRecord();
            UiUtil.showConfirmationOneButtonView(getActivity(), "",  getString(R.string.exception_found1), getString(R.string.confirm), () -> {
                actionReAnalyzeAbnormal();
                bPopShow = false ;
            });
            return;
        }
        if(Constant.screenReport == 1){
            actionScreenReportPrefix();
        }else {
            actionToReport();
        }
    }
    /**
     * Marks that re-analysis was offered and redraws the current marker (-7 becomes -10, any other
     * state is drawn with its stored result). It then builds the redo list with abnormalType 2.
     */
    private void actionReAnalyzeAbnormal(){
        haveAnalyzeAbnormal = true ;
        if(currentPosition != -1){
            VoiceBean voiceBean = voiceBeanArrayList.get(currentPosition);
            if(voiceBean.getAnalysisResultType() == -7){
                resetPositionView(currentPosition,-10);
            }else {
                resetPositionView(currentPosition,voiceBean.getAnalysisResultType());
            }
        }
        actionScreenBackException();
    }

    public void showScreeningResultView(ScreenReportResultModel screenReportResultModel){

    }


    /**
     * Closes the player and every popup so none stays over a recording that is starting.
     */
    public void closePopView(){
        UiUtil.closePlayer();
        UiUtil.closeNetPopup();
        UiUtil.closeConfirmationButton();
        UiUtil.closeNoisyPopup();
    }


    /**
     * Unregisters the receiver, logging an IllegalArgumentException if it was not registered. It
     * then stops the blinking, stops noise sampling, and clears and drops netHandler.
     */
    @Override
    public void onDestroy() {

        if(receiverListener != null){
            try{
                requireActivity().unregisterReceiver(receiverListener);
            }catch (IllegalArgumentException e) {
                Log.e(TAG,e.getMessage());
            }
            receiverListener = null;
        }

        Log.e(TAG,"!-- 104");
        recordingAniHandle.removeMessages(currentPosition);

        if(soundUtil != null){
            soundUtil.onDestroy();
        }
        netHandler.removeCallbacksAndMessages(null);
        netHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Quits only the most recent upload thread stored in handlerThread.
        if(handlerThread != null){
            handlerThread.quit();
        }
    }

    /**
     * Cancels outstanding requests and turns in-flight positions (-4) back into -7. It then
     * restarts the upload of the first pending position. The remaining ones follow through the
     * chain in actionInputFile.
     */
    public void reUpdateFile() {
        for(VoiceBean voiceBean : voiceBeanArrayList){
            if(voiceBean.getAnalysisResultType() == -4){
                voiceBean.setAnalysisResultType(-7);
            }
        }
        HttpUtil.cancelRequest();
        for(VoiceBean voiceBean : voiceBeanArrayList){
            if(voiceBean.getAnalysisResultType() == -7
            || voiceBean.getAnalysisResultType() == -4){
                int position = voiceBeanArrayList.indexOf(voiceBean);
                uploadRecordFile(position);
                Log.e("reUpdateFile = ",String.valueOf(position));
                break;
            }
        }

    }

    @Override
    public void onResume() {
        // Re-registers the receiver, which does nothing while one is already registered.
        registerBoradcastReceiver();
        super.onResume();
    }

    public void onClickBlank(View view) {
        Util.actionHiddenKeyboard(view, requireActivity());
    }

    /**
     * Besides selecting the side, these values are sent as message codes to frontToBackHandler.
     */
    public static final int BODY_TYPE_FRONT = 0 ;
    public static final int BODY_TYPE_BACK = 1 ;

}
