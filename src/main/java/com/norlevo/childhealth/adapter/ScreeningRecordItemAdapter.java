/*
 * Lists recorded auscultation clips as rows. Each row shows a body-site label, an analysis result
 * coloured by its type, a breathing rate, a progress bar and a play/pause button. Tapping the
 * button first checks that the shared stethoscope in FunctionMainActivity is connected. It then
 * reports the row position with a start or stop flag to the registered listener and flips the
 * bean's play flag. The bean list belongs to the caller and the adapter keeps a reference to it,
 * so flag changes made here are visible to the caller and survive rebinding.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.HanhongDevice;
import com.norlevo.childhealth.model.VoiceBean;
import com.norlevo.childhealth.util.UiUtil;
import com.norlevo.childhealth.util.Util;

import info.abdolahi.CircularMusicProgressBar;

import java.util.ArrayList;
import java.util.List;

public class ScreeningRecordItemAdapter extends RecyclerView.Adapter<ScreeningRecordItemAdapter.ViewHolder> {

    private final Context mContext;
    private List<VoiceBean> mList = new ArrayList<>();
    /**
     * Stays null until setmItemClickListener is called. Clicks made before then still flip the
     * bean's play flag but notify no one.
     */
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {

        /**
         * play is true when the bean's play flag was not 1 at tap time, meaning playback should
         * start, and false when it was 1, meaning playback should stop.
         */
        void onItemClick(int position,Boolean play);
    }

    public void setmItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView positionTv;//部位
        private final TextView resultTv;//检测结果
        private final CircularMusicProgressBar progressBar;//圆形进度条
        private final TextView respiratoryRateTv;//呼吸频率
        private final ProgressBar recordProgressBar;//进度条
        private final ImageView playImg;//播放
        public ViewHolder(View view) {
            super(view);
            positionTv = view.findViewById(R.id.item_position);
            recordProgressBar = view.findViewById(R.id.record_pb);
            progressBar = view.findViewById(R.id.album_art);
            resultTv = view.findViewById(R.id.record_result);
            respiratoryRateTv = view.findViewById(R.id.respiratory_rate);
            // Both the rate and result views start hidden. onBindViewHolder fills their text and
            // colour but never changes their visibility.
            respiratoryRateTv.setVisibility(View.GONE);
            resultTv.setVisibility(View.GONE);
            playImg = view.findViewById(R.id.play);
        }

    }
    public ScreeningRecordItemAdapter(Context context, List<VoiceBean> list) {
        mContext = context;
        this.mList = list;

    }

    @NonNull
    @Override
    public ScreeningRecordItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screening_record_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScreeningRecordItemAdapter.ViewHolder holder, int position) {
        VoiceBean bean = mList.get(position);
        Integer index = bean.getIndex();

        // index is unboxed for each comparison, so a null index throws. A value outside 0 to 7
        // sets no label, and a recycled holder keeps the label from its previous bind.
        if (index == 0) {//胸_右上
            holder.positionTv.setText(R.string.chest_right_upper);
        } else if (index == 1) {//胸_左上
            holder.positionTv.setText(R.string.chest_left_upper);
        } else if (index == 2) {//胸_右下
            holder.positionTv.setText(R.string.chest_right_lower);
        } else if (index == 3) {//胸_左下
            holder.positionTv.setText(R.string.chest_left_lower);
        } else if (index == 4) {//背_左上
            holder.positionTv.setText(R.string.back_left_upper);
        } else if (index == 5) {//背_左下
            holder.positionTv.setText(R.string.back_left_lower);
        } else if (index == 6) {//背_右上
            holder.positionTv.setText(R.string.back_right_upper);
        } else if (index == 7) {//背_右下
            holder.positionTv.setText(R.string.back_right_lower);
        }

        holder.resultTv.setText(bean.getAnalysisResultText());
        Integer breathCycle = bean.getBreathCycle();
        // Zero or negative breath cycles show "--". For example, a value of 18 gives the text
        // "18次/分钟" with value "18", so the bold and 16dip spans cover characters 0 to 2, which is
        // only the number.
        if (breathCycle <= 0) {
            holder.respiratoryRateTv.setText("--");
        } else {
            String value = String.valueOf(bean.getBreathCycle());
            String rpm = bean.getBreathCycle() + "次/分钟";
            SpannableString rateText = new SpannableString(rpm);
            //设置字体风格:粗体
            rateText.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置字体大小:16dip
            rateText.setSpan(new AbsoluteSizeSpan(16, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.respiratoryRateTv.setText(rateText);
        }

        // Only types 0, 1, 2 and 9 set a colour; any other type keeps whatever colour the recycled
        // view last had.
        if (bean.getAnalysisResultType() == 0) {
            holder.resultTv.setTextColor(mContext.getColor(R.color.health_color));
        } else if (bean.getAnalysisResultType() == 1) {
            holder.resultTv.setTextColor(mContext.getColor(R.color.warning_color));
        } else if (bean.getAnalysisResultType() == 2) {
            holder.resultTv.setTextColor(mContext.getColor(R.color.red));
        } else if (bean.getAnalysisResultType() == 9) {
            holder.resultTv.setTextColor(mContext.getColor(R.color.not_color));
        }
        //        进度条
        holder.recordProgressBar.setMax(100);
        Log.e("progressBar2", bean.getRecordDuration() + "-- " + bean.getRecordTime());
        // With the maximum fixed at 100, the record duration is drawn as a percentage. For
        // example, 45 fills 45% of the bar, and ProgressBar clamps values outside 0 to 100.
        holder.recordProgressBar.setProgress(bean.getRecordDuration());

        // The icon follows the record duration, not the play flag: 0 shows play and any other
        // value shows pause.
        if (bean.getRecordDuration() == 0) {
            holder.playImg.setImageResource(R.mipmap.play);
        } else {
            holder.playImg.setImageResource(R.mipmap.pause);
        }

        holder.playImg.setOnClickListener(v -> {
            // Util.delayEnabled is given the button itself and runs on every tap, before the
            // connection check.
            Util.delayEnabled(mContext, holder.playImg);
            // When the stethoscope is not connected, this returns before the listener call and the
            // flag flip, so the row's play state stays as it was.
            if (FunctionMainActivity.stethoscope.ConnectState() != HanhongDevice.CONNECT_STATE.DEVICE_CONNECTED) {//未连接听诊器
                UiUtil.hintShow(mContext, R.string.no_conneced, Toast.LENGTH_LONG);
                return;
            }

            // position is the value captured at the last bind. If items are inserted or removed
            // without a rebind, the listener receives the old index.
            int play = bean.getPlay();
            if (play == 1) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position,false);
                }
            } else {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position,true);
                }
            }
            // The flag flips after the listener returns, so the listener still sees the value the
            // decision was based on.
            bean.setPlay(play == 1 ? 0 : 1);
        });

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

}
