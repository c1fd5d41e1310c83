/*
 * Drives a pneumonia risk questionnaire shown as a RecyclerView over pneumoniaItemList, and holds
 * the screening state (viewType, breathing values, recordings) as public fields. onCreate here
 * only colors the status bar; initData and initView are public and, when called, apply the list
 * rules and wire up the views and adapter. Adapter callbacks send hint clicks to a guidance video,
 * radio clicks to an item's checked index, and toggle clicks to ScreenSymptomRulesUtil. Each of
 * these mutates pneumoniaItemList and then refreshes the adapter. setTextStyle colors a result
 * label by the recording's analysis result type.
 */
package com.norlevo.childhealth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.adapter.PneumoniaItemAdapter;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.net.HttpUtil;
import com.norlevo.childhealth.util.NetWorkHandler;
import com.norlevo.childhealth.util.ScreenSymptomRulesUtil;
import com.norlevo.childhealth.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * 肺炎筛查
 */
public class PneumoniaScreeningActivity extends BaseActivity {
    /**
     * Tag
     */
    public final String TAG = "PneumoniaScreeningActivity";
    /**
     * 当前页面
     */
    public Activity thisActivity = this;
    /**
     * 筛查页面
     */
    public RecyclerView recyclerView;
    /**
     * 筛查试题适配器
     */
    public PneumoniaItemAdapter pneumoniaItemAdapter;
    /**
     * 病种
     */
    public int screenId;
    /**
     * 提交按钮
     */
    public TextView commitButton;
    /**
     * 查看说明
     */
    public TextView evaluationTv;
    /**
     * 页面类型
     */
    public int viewType = 0;
    /**
     * 平均呼吸周期
     */
    public int breathCycleAvg;
    /**
     * 录音结果列表
     */
    public ArrayList<VoiceBean> voiceBeanArrayList = new ArrayList<>();
    /**
     * 筛查条目列表
     */
    public ArrayList<PneumoniaItemBean> pneumoniaItemList = new ArrayList<>();
    /**
     * 是否有症状
     */
    public boolean haveSymptom = false;
    /**
     * 深呼吸状态
     */
    public boolean deepBreathStatus = false;
    /**
     * 腹式呼吸次数值
     */
    public int bCount = 0;

    public NetWorkHandler netWorkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setStutusBarColor(getWindow(),getColor(R.color.main_color));
    }

    /**
     * Edits the items of pneumoniaItemList in place through ScreenSymptomRulesUtil.initByRules;
     * the adapter reads this same list.
     */
    public void initData() {
        //修改字段
        ScreenSymptomRulesUtil.initByRules(pneumoniaItemList);

    }

    public void initView() {
        //Back
        ImageView backImageView = findViewById(R.id.navigation_back_im);
        //Title
        TextView tvTitle = findViewById(R.id.navigation_title_tv);
        //返回（顶部左）
        backImageView.setOnClickListener(view -> onBackPressed());
        //设置标题
       tvTitle.setText(R.string.risk_assessment_pneumonia_children);

        // The toolbar's edit text is reused as a second "evaluation statement" link that opens the
        // same description page as evaluationTv.
        TextView evaluationTextNavigation = findViewById(R.id.navigation_edit_tv);
        evaluationTextNavigation.setText(R.string.evaluation_statement);
        evaluationTextNavigation.setVisibility(View.VISIBLE);
        evaluationTextNavigation.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity,evaluationTextNavigation);
            Intent intent = new Intent(thisActivity, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.description_pneumonia_risk_assessment));
            intent.putExtra("url", Constant.descriptionUrl);
            startActivity(intent);
        });

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(thisActivity);
        recyclerView.setLayoutManager(layoutManager);
        // stackFromEnd anchors the content to the bottom of the RecyclerView instead of the top.
        layoutManager.setStackFromEnd(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // The adapter gets false when viewType is 1 and deepBreathStatus otherwise. For example,
        // viewType 1 with deepBreathStatus true still passes false.
        pneumoniaItemAdapter = new PneumoniaItemAdapter(thisActivity, pneumoniaItemList, viewType == 1 ? false : deepBreathStatus);
        recyclerView.setAdapter(pneumoniaItemAdapter);
        // The radio callback drops its key and the item callback drops its index; only the
        // arguments passed on are used.
        pneumoniaItemAdapter.setOnItemClickListener(new PneumoniaItemAdapter.OnItemClickListener() {
            @Override
            public void onHintItemClick(int position, int type) {
                actionOnHintClick(position, type);
            }

            @Override
            public void onRadioSelectClick(String key, int position, int index) {
                actionOnRadioClick(position, index);
            }

            @Override
            public void onItemClick(String key, int index, boolean checked) {
                actionOnItemClick(key, checked);
            }
        });
        /**
         * 提交按钮
         */
        commitButton = findViewById(R.id.button_commit);

        /**
         * 查看说明
         */
        evaluationTv = findViewById(R.id.evaluation_tv);
        evaluationTv.setOnClickListener(view -> {
            Util.delayEnabled(thisActivity,evaluationTv);
            Intent intent = new Intent(thisActivity, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.description_pneumonia_risk_assessment));
            intent.putExtra("url", Constant.descriptionUrl);
            startActivity(intent);
        });
    }

    /**
     * 列表指导点击事件
     */
    public void actionOnHintClick(int position, int type) {
        // position indexes pneumoniaItemList directly, so adapter positions must match that list.
        PneumoniaItemBean itemBean = pneumoniaItemList.get(position);
        String title = itemBean.getTitle();
        // Only hint type 1 has an action. The local file name is the last "/" segment of the video
        // URL, appended to FunctionMainActivity.videoFolderPath. For example, a URL ending in
        // "/clip.mp4" maps to videoFolderPath + "clip.mp4". An existing file is played directly
        // and is not downloaded again.
        if (type == 1) {
            String url = Constant.threeConcaveSignUrl;
            String[] urlArray = url.split("/");
            String fileName = urlArray[urlArray.length - 1];
            String localPath = FunctionMainActivity.videoFolderPath + fileName;
            if (new File(localPath).exists()) {
                actionPlayVideo(localPath);
            } else {
                actionDownloadVideo(localPath);
            }
        }
    }

    /**
     * 播放视频
     */
    public void actionPlayVideo(String localPath) {
        Intent intent = new Intent(thisActivity, VideoActivity.class);
        intent.putExtra("url", localPath);
        startActivity(intent);
    }

    /**
     * 下载视频后播放
     */
    public void actionDownloadVideo(String localPath) {
        String videoUrl = Constant.threeConcaveSignUrl;
        // The callback's result argument is not inspected; playback of localPath is posted to the
        // UI thread once the download callback fires.
        HttpUtil.downFile(videoUrl, localPath, (result) -> {
            runOnUiThread(() -> actionPlayVideo(localPath));
        });
    }

    /**
     * 单选点击事件方法
     */
    public void actionOnRadioClick(int position, int index) {
        // Only the clicked row is rebound, since a radio choice changes only that item's checked
        // index.
        pneumoniaItemList.get(position).setCheck(index);
        pneumoniaItemAdapter.notifyItemChanged(position);
    }

    /**
     * 列表点击事件
     *
     * @param key     选择字段
     * @param checked 是否选择
     */
    public void actionOnItemClick(String key, boolean checked) {
        // After the rule utility updates the list by key, viewType 0 writes the breathing value
        // into the note of the first item whose key equals the breath_count string. That value is
        // bCount when deepBreathStatus is true and breathCycleAvg otherwise. For example,
        // deepBreathStatus false and breathCycleAvg 32 give the note "32". The whole list is then
        // refreshed rather than a single row.
        ScreenSymptomRulesUtil.changeByKey(pneumoniaItemList, key, checked);
        if (viewType == 0) {
            for (PneumoniaItemBean itemBean : pneumoniaItemList) {
                if (itemBean.getKey().equals(getString(R.string.breath_count))) {
                    itemBean.setNote(String.valueOf(deepBreathStatus ? bCount : breathCycleAvg));
                    break;
                }
            }
        }
        pneumoniaItemAdapter.notifyDataSetChanged();
    }

    /**
     * 设置文本风格
     */
    public void setTextStyle(TextView resultTextView, VoiceBean voiceBean){
        // Result types 0, 1, 2 and 9 each get their own badge background with white text. Any
        // other value leaves the TextView's existing style unchanged.
        int resultType = voiceBean.getAnalysisResultType();
        if (resultType == 0) {
            //正常
            resultTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_health14_bg));
            resultTextView.setTextColor(getColor(R.color.white));
        } else if(resultType == 1) {
            //可疑
            resultTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_warning14_bg));
            resultTextView.setTextColor(getColor(R.color.white));
        } else if(resultType == 2){
            //异常、阳性
            resultTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_danger14_bg));
            resultTextView.setTextColor(getColor(R.color.white));
        }else if(resultType == 9){
            //未筛查
            resultTextView.setBackground(AppCompatResources.getDrawable(thisActivity,R.drawable.position_number_not14_bg));
            resultTextView.setTextColor(getColor(R.color.white));
        }
    }

    /**
     * Public with a single View parameter, so a layout can bind it as an onClick handler that
     * hides the soft keyboard.
     */
    public void onClickBlank(View view){
        Util.actionHiddenKeyboard(view,thisActivity);
    }
}
