/*
 * Shows one saved screening report: its recorded sounds as a playable list, its symptom findings
 * turned into display rows by the configured symptom rules, and its voice-analysis and
 * breathing-rate summaries. initView reads reportBean and the views, so both must be in place
 * before it runs. Playback goes from a row click through actionPlayState to actionClickPlay, which
 * either plays a matching local copy or downloads it first through downLoadFileHandler. The device
 * then broadcasts progress events, and connectStateBr writes them into the row at currentIdx,
 * which is the cursor every playback step shares. actionShowScreenResult and actionDeleteRecord
 * are empty in this class.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.ScreeningPneumoniaItemAdapter;
import com.norlevo.childhealth.adapter.ScreeningRecordItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.core.HanhongDeviceHelper;
import com.norlevo.childhealth.model.DeviceEvent;
import com.norlevo.childhealth.model.MapModel;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.model.ScreenSymptomRulesBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreeningRecordActivity extends BaseActivity {
    public static final String TAG = ScreeningRecordActivity.class.getSimpleName();
    public Activity thisActivity = this;

    /**
     * Read once from the static FunctionMainActivity.stethoscope when this activity is
     * constructed, so it keeps whichever instance that field held at that moment.
     */
    public final HanhongDeviceHelper deviceHelper = FunctionMainActivity.stethoscope;
    public TextView analysisResultTitleTv, analysisResultTv, voiceResultTv;
    public final Gson gson = new Gson();
    public ScreeningRecordItemAdapter recordItemAdapter;
    public ReportBean reportBean;
    /**
     * Index into reportBean's voice list of the row being played or last played, with -1 for none;
     * the receiver, the download handler and startPlayWithFile all index the list with it, so it
     * must be set before playback starts.
     */
    public int currentIdx = -1;
    /**
     * Only matters for non-screening reports: 3 shows the result text through
     * actionShowScreenResult(false), any other value hides the result views.
     */
    public int fromView = 0;
    public TextView analysisTypeTv, breathCountTv;
    public View voiceView, showVoiceView, resultReccyclerV, showHaracteristicsView;
    /**
     * The two section toggles flip showVoice and showHaracteristics after each click, so these
     * starting values must match the sections' starting visibility or the arrow icons end up
     * pointing the wrong way.
     */
    public boolean showVoice = false, deepBreathState = false, showHaracteristics = true;
    public ImageView directionVoiceImageView, imageDirectionHaracteristics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置状态栏颜色
        Util.setStutusBarColor(getWindow(), getColor(R.color.main_color));
        netWorkHandler = new NetWorkHandler(this.thisActivity);

        // Views and recordItemAdapter are built before the receiver is registered, because every
        // playback event ends in recordItemAdapter.notifyItemChanged.
        initView();
        registerBoradcastReceiver();
    }

    public void registerBoradcastReceiver() {
        IntentFilter filter = new IntentFilter("com.norlevo.childhealth.hanhongdevice");
        // From Android O the receiver is registered as not exported, so other apps cannot deliver
        // this action to it; older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(this.connectStateBr, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(this.connectStateBr, filter);
    }

    public final BroadcastReceiver connectStateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.norlevo.childhealth.hanhongdevice")) {
                DeviceEvent deviceEvent = intent.getExtras().getParcelable("device_event");
                // DeviceConnected events are ignored; only playing-time and play-end events change
                // the list.
                if (deviceEvent.event != HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceConnected) {
                    if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceHelperPlayingTime) {
                        Float second = (Float) deviceEvent.args[0];
                        Log.i(TAG, "second = " + String.valueOf(second));
                        VoiceBean voiceBean = reportBean.getVoiceList().get(currentIdx);
                        // Progress is stored as a percentage of the row's record time, e.g. 2.5
                        // seconds into a 10-second recording gives (int)(2.5 / 10 * 100) = 25; the
                        // division is in float because second is a Float.
                        voiceBean.setRecordDuration((int) (second / voiceBean.getRecordTime() * 100));
                        notifyItemChange();
                    } else if (deviceEvent.event == HanhongDeviceHelper.DEVICE_HELPER_EVENT.DeviceHelperPlayEnd) {
                        VoiceBean voiceBean = reportBean.getVoiceList().get(currentIdx);
                        // At the end of playback the row's progress goes back to 0 so the row
                        // shows as not playing.
                        voiceBean.setRecordDuration(0);
                        notifyItemChange();
                    }
                }
            }
        }
    };

    public void notifyItemChange() {
        // Runs on the UI thread and redraws only the row at currentIdx as it stands when the
        // runnable runs.
        runOnUiThread(() -> recordItemAdapter.notifyItemChanged(currentIdx));
    }

    public void actionPlayState(int idx, boolean state) {
        runOnUiThread(() -> {
            // state true means start the row at idx, false means only stop the device.
            if (state) {
                //先停止正在播放的音频
                if (deviceHelper.IsPlaying()) {
                    // The previous row is still at currentIdx here, so its progress is zeroed and
                    // redrawn before currentIdx moves; otherwise it would keep its last
                    // percentage.
                    actionClickStop();

                    VoiceBean voiceBean = reportBean.getVoiceList().get(currentIdx);
                    voiceBean.setRecordDuration(0);

                    recordItemAdapter.notifyItemChanged(currentIdx);
                }
                // An idx of -1 clears the cursor and plays nothing, which turns this call into a
                // plain stop.
                currentIdx = idx;
                if (idx == -1)
                    return;
                actionClickPlay();
            } else {
                //停止播放
                actionClickStop();
            }
        });
    }

    public void actionClickPlay() {
        VoiceBean bean = this.reportBean.getVoiceList().get(currentIdx);
        String url = bean.getVoiceUrl();
        // The local file name is the last path segment of the voice URL, placed under
        // userSoundFolderPath; deleteFile derives the same path, so the two must stay in step.
        String[] arr = url.split("/");
        String fileName = arr[arr.length - 1];
        String soundFilePath = FunctionMainActivity.userSoundFolderPath + fileName;
        File file = new File(soundFilePath);
        // The local copy is played only when it exists and its MD5 equals the one stored in the
        // record; otherwise the file is downloaded to the same path and then played.
        if (file.exists() && bean.getVoiceMD5().equals(Util.getFileMD5(soundFilePath))){
            startPlayWithFile(soundFilePath);
        } else {
            //本地文件不存在或校验不符时先下载
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("soundFilePath", soundFilePath);
            msg.setData(bundle);
            downLoadFileHandler.sendMessage(msg);
        }
    }
    public void actionClickStop() {
        deviceHelper.Stop();
    }

    public void startPlayWithFile(String soundFilePath){
        try {
            File file = new File(soundFilePath);
            InputStream in = new FileInputStream(file);
            // available() is taken as the file size, and the whole file is read into one array
            // that is handed to the device.
            int size = in.available();
            byte[] soundData = new byte[size];
            in.read(soundData, 0, size);
            in.close();
            // Integer division, e.g. a 220,544-byte file gives (220544 - 44) / 22050 = 10 seconds,
            // and files under 22,094 bytes give 0; connectStateBr divides by this value to get the
            // progress percentage.
            int duration = (size - 44)/22050;
            this.reportBean.getVoiceList().get(this.currentIdx).setRecordTime(duration);
            deviceHelper.SetPlayFile(soundData);
            startPlay();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startPlay() {
        // Plays whatever data SetPlayFile last set, so SetPlayFile must run first, as it does in
        // startPlayWithFile.
        deviceHelper.StartPlay(HanhongDeviceHelper.PLAY_MODE.PlayingWithSettingData);
    }

    // 由子类实现
    public void actionShowScreenResult(boolean haveSymptom) {

    }
    /**
     * Builds the navigation bar, the sound list and the section toggles, then the symptom rows;
     * when the report has no symptom map it returns before the result section, voice result text
     * and breathing text are set, leaving them as the layout defines them.
     */
    public void initView() {
        //标题栏标题
        View topNavigationView = findViewById(R.id.top_navigation_layout);
        TextView navigationTitleTV = topNavigationView.findViewById(R.id.navigation_title_tv);
        navigationTitleTV.setText(R.string.screening_record);


        ImageView backImageView = topNavigationView.findViewById(R.id.navigation_back_im);
        backImageView.setOnClickListener((view) -> {
            finish();
        });

        RecyclerView voiceRecyclerView = findViewById(R.id.voice_recycler_view);
        TextView editTv = findViewById(R.id.navigation_edit_tv);
        editTv.setText(R.string.delete);
        editTv.setVisibility(View.VISIBLE);
        editTv.setOnClickListener((v -> {
            Util.delayEnabled(thisActivity, editTv);
            // Confirming the dialog runs actionDeleteRecord.
            UiUtil.showConfirmationDismissOnTouchOutsideView(thisActivity,
                    "", getString(R.string.sure_delete_screening_record), getString(R.string.delete), () -> {
                        actionDeleteRecord();
                    });
        }));
        showVoiceView = findViewById(R.id.show_voice);
        directionVoiceImageView = findViewById(R.id.image_direction_voice);
        voiceView = findViewById(R.id.voice_view);
        analysisTypeTv = findViewById(R.id.analysis_type_tv);
        // Each click flips the voice section between shown with the u icon and hidden with the d
        // icon; the characteristics toggle below works the same way on its own flag.
        showVoiceView.setOnClickListener(v -> {
            if (showVoice) {
                directionVoiceImageView.setImageResource(R.mipmap.d);
                voiceView.setVisibility(View.GONE);
            } else {
                directionVoiceImageView.setImageResource(R.mipmap.u);
                voiceView.setVisibility(View.VISIBLE);
            }
            showVoice = !showVoice;
        });
        voiceResultTv = findViewById(R.id.voice_result_tv);

        showHaracteristicsView = findViewById(R.id.show_haracteristics);
        imageDirectionHaracteristics = findViewById(R.id.image_direction_haracteristics);
        resultReccyclerV = findViewById(R.id.recycler_v);
        showHaracteristicsView.setOnClickListener(v -> {
            if (showHaracteristics) {
                imageDirectionHaracteristics.setImageResource(R.mipmap.d);
                resultReccyclerV.setVisibility(View.GONE);
            } else {
                imageDirectionHaracteristics.setImageResource(R.mipmap.u);
                resultReccyclerV.setVisibility(View.VISIBLE);
            }
            showHaracteristics = !showHaracteristics;
        });
        breathCountTv = findViewById(R.id.breath_count_tv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(thisActivity);
        voiceRecyclerView.setLayoutManager(layoutManager);
        recordItemAdapter = new ScreeningRecordItemAdapter(thisActivity, reportBean.getVoiceList());
        voiceRecyclerView.setAdapter(recordItemAdapter);
        //播放
        recordItemAdapter.setmItemClickListener((idx, state) -> {
            actionPlayState(idx, state);
        });

        //显示最终的结果
        analysisResultTitleTv = findViewById(R.id.analysis_result_title_tv);

        analysisResultTv = findViewById(R.id.analysis_result_tv);

        TextView characreristic = findViewById(R.id.characteristic);

        List<PneumoniaItemBean> list = new ArrayList<>();

        HashMap<String, Integer> symptomMap = reportBean.getSymptom();

        if (symptomMap == null) return;
        ArrayList<MapModel> haveModelList = new ArrayList<>();
        ArrayList<MapModel> noModelList = new ArrayList<>();
        // Positive values go to haveModelList and zero values to noModelList; negative values go
        // to neither and produce no row.
        for (String key: symptomMap.keySet()){
            Integer value = symptomMap.get(key);
            if (value > 0 ){
                haveModelList.add(new MapModel(key, value));
            } else if (value == 0){
                noModelList.add(new MapModel(key, value));
            }
        }
        // Rows with a positive value are listed before zero-valued ones, and within each group
        // they follow the order of Constant.screenSymptomRulesList rather than map order; these
        // passes also set haveSymptom, breathCount and deepBreathState, which the code below
        // reads, so they must run first.
        sortPneumoniaList(list, haveModelList);
        sortPneumoniaList(list, noModelList);

        //筛查的话, 需要显示该内容
        if (reportBean.getScreenType() == 1) {
            LinearLayoutManager pneumoniaLayoutManager = new LinearLayoutManager(thisActivity);
            //肺炎症状的recycle
            RecyclerView resultRecycleViw = findViewById(R.id.result_recycler_view);
            resultRecycleViw.setLayoutManager(pneumoniaLayoutManager);

            ScreeningPneumoniaItemAdapter adapter = new ScreeningPneumoniaItemAdapter(thisActivity, list);

            resultRecycleViw.setAdapter(adapter);
            actionShowScreenResult(haveSymptom);
        } else {
            if (fromView == 3) {
                actionShowScreenResult(false);
                showHaracteristicsView.setVisibility(View.GONE);
            } else {
                showHaracteristicsView.setVisibility(View.GONE);
                analysisResultTitleTv.setVisibility(View.GONE);
                analysisResultTv.setVisibility(View.GONE);
            }

        }
        setVoiceResultText();
        // System average 30 and manual 28 show both values, a single positive value shows only
        // that one, and neither leaves the text empty so the view is hidden.
        String cycleText = "";
        if (breathCount > 0 && reportBean.getBreathCycleAvg() > 0)
            cycleText = "呼吸频率（系统:" + reportBean.getBreathCycleAvg() + "次/分钟,手动:" + breathCount +"次/分钟）";
        else if (reportBean.getBreathCycleAvg() > 0)
            cycleText = "呼吸频率（系统:" + reportBean.getBreathCycleAvg() + "次/分钟）";
        else if (breathCount > 0)
            cycleText = "呼吸频率（手动:" + breathCount + "次/分钟）";
        if (Util.isStringEmpty(cycleText))
            breathCountTv.setVisibility(View.GONE);
        else {
            breathCountTv.setVisibility(View.VISIBLE);
            breathCountTv.setText(cycleText);
        }
    }

    /**
     * Set once any type 2 or non-breathCount type 3 row is built, or a type 1 row with value 1; it
     * is never reset to false.
     */
    private boolean haveSymptom = false;
    /**
     * Filled from the breathCount key of a type 3 rule; 0 means no manual count was found.
     */
    private int breathCount = 0;
    /**
     * For each rule in configured order, finds models whose key equals the rule's field and
     * appends one row per match, with the note and check chosen by the rule type.
     */
    private void sortPneumoniaList(List<PneumoniaItemBean> list, List<MapModel> screenList) {
        for (ScreenSymptomRulesBean screenSymptomRulesBean: Constant.screenSymptomRulesList){
            //用户类型为2时跳过用户类型为1的规则
            if (FunctionMainActivity.userBean.getUserType() == 2 && screenSymptomRulesBean.getUserType() == 1){
                continue;
            }

            String ruleField = screenSymptomRulesBean.getField();
            for (MapModel mapModel: screenList){
                String key = mapModel.getKey();
                int value = mapModel.getValue();
                if (ruleField.equals(key)) {

                    PneumoniaItemBean pneumoniaItemBean = new PneumoniaItemBean();
                    pneumoniaItemBean.setTitle(screenSymptomRulesBean.getName());
                    // Type 2 shows the value through the rule's label table; the value's string
                    // form is compared with every param, so with several matches the last label
                    // wins, and with none the raw number is shown.
                    if (screenSymptomRulesBean.getType() == 2){
                        String note = String.valueOf(value);
                        for (ScreenSymptomRulesBean.FieldParams params: screenSymptomRulesBean.getFieldParams()){
                            if (params.getValue().equals(note)){
                                note = params.getLabel();
                            }
                        }
                        pneumoniaItemBean.setNote(note);
                        pneumoniaItemBean.setCheck(-1);
                        haveSymptom = true;
                    } else if (screenSymptomRulesBean.getType() == 3){
                        String note = String.valueOf(value);
                        // breathCount is only captured for the breathing-rate text; continue skips
                        // both the row and the deepBreathStatus check below.
                        if (key.equals("breathCount")) {
                            breathCount = value;
                            continue;
                        }
                        pneumoniaItemBean.setNote(note);
                        pneumoniaItemBean.setCheck(-1);
                        haveSymptom = true;
                    } else if (screenSymptomRulesBean.getType() == 1){
                        pneumoniaItemBean.setNote("");
                        // Type 1 rows carry the value as their check state with an empty note, and
                        // only a value of 1 counts as a symptom.
                        pneumoniaItemBean.setCheck(value);
                        if (value == 1) {
                            haveSymptom = true;
                        }
                    }
                    // deepBreathState follows the deepBreathStatus key whatever the rule type: 1
                    // sets it true, any other value false.
                    if (key.equals("deepBreathStatus"))
                        deepBreathState = value == 1;
                    list.add(pneumoniaItemBean);
                }
            }
        }
    }

    public void setVoiceResultText() {
        voiceResultTv.setText("(" + reportBean.getVoiceResultText() + ")");

        int code = reportBean.getVoiceResultType();
        // Result type 3 gets the danger colour, 2, 4 and 5 the warning colour, and every other
        // code the health colour.
        if (code == 3) {
            voiceResultTv.setTextColor(getColor(R.color.danger_color));
        } else if (code == 5 || code == 4 || code == 2) {
            voiceResultTv.setTextColor(getColor(R.color.warning_color));
        } else {
            voiceResultTv.setTextColor(getColor(R.color.health_color));
        }
    }

    /**
     * Does nothing in this class; it is what the delete confirmation runs, and
     * actionAfterDeleteSuccess is the step that closes the screen with the delete result.
     */
    public void actionDeleteRecord() {

    }
    /**
     * Removes the local sound files, then returns the launching intent with delete set to true and
     * the screen id as RESULT_OK, so the caller can drop the record before this screen finishes.
     */
    public void actionAfterDeleteSuccess() {
        runOnUiThread(() -> {
            //删除本地文件
            deleteFile();
            UiUtil.hintShow(thisActivity, R.string.delete_success, Toast.LENGTH_LONG);
            Intent intent = getIntent();
            intent.putExtra("delete", true);
            intent.putExtra("id", reportBean.getScreenId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    /**
     * Uses the same URL-to-path rule as actionClickPlay; files that are missing or fail to delete
     * are skipped silently.
     */
    public void deleteFile() {
        for (VoiceBean bean:reportBean.getVoiceList()){
            String url = bean.getVoiceUrl();
            String[] arr = url.split("/");
            String fileName = arr[arr.length - 1];
            String soundFilePath = FunctionMainActivity.userSoundFolderPath + fileName;
            File file = new File(soundFilePath);
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, "success");
                }
            }
        }

    }

    //获取音频文件
    public final Handler downLoadFileHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is bound to the looper of the thread that constructs the activity, and
            // the path comes from the Bundle built in actionClickPlay.
            String soundFilePath = msg.getData().getString("soundFilePath");

            //异步下载文件
            HttpUtil.downFile(reportBean.getVoiceList().get(currentIdx).getVoiceUrl(), soundFilePath, new HttpUtil.FileCallback() {
                @Override
                public void onFileSuccess(String file) {
                    startPlayWithFile(soundFilePath);
                }
            });
        }
    };

}
