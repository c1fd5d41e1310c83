/*
 * Lists screening report records, choosing what to show from the static logged-in user in
 * FunctionMainActivity. A user type of 2 shows the patient name, and types other than 1 read the
 * result title from the second result table. Each row's background shows whether the record's edit
 * deadline is still ahead and its screen type is 1. Row taps are forwarded to the listener by
 * position.
 */
package com.norlevo.childhealth.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.date.DateUtil;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordItemAdapter extends RecyclerView.Adapter<RecordItemAdapter.ViewHolder> {

    private final Activity mActivity;
    /**
     * The empty list is replaced by the constructor's list, which is kept as passed in.
     */
    private List<ReportBean> mLists = new ArrayList<>();
    private OnItemClickListener mItemClickListener;

    public RecordItemAdapter(final Activity activity, List<ReportBean> mList) {
        this.mActivity = activity;
        this.mLists = mList;
    }

    public interface OnItemClickListener{
        void onItemClick(int pos);
    }

    public void setmItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.record_list_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ReportBean ltem = mLists.get(position);
        // The user bean is read from a static field on every bind, so it must be set before the
        // list is shown.
        if(FunctionMainActivity.userBean.getUserType() == 2){
            holder.name_tv.setText(ltem.getPatientName());
        }else {
            holder.name_tv.setText(ltem.getName());
        }
        holder.time_tv.setText(ltem.getDate());
        int resultTypes = ltem.getScreenResultType();
        String resultTxt;
        // User type 1 reads result table 0 and all other types read table 1. The same result type
        // also drives the label's styling through PublicView.
        if (FunctionMainActivity.userBean.getUserType() == 1){
            resultTxt = Constant.getScreenResult(mActivity, 0,resultTypes).getTitle();
        }else {
            resultTxt = Constant.getScreenResult(mActivity, 1,resultTypes).getTitle();
        }
        PublicView.actionRecordListAdapterItem(mActivity, holder.result_tv, resultTypes);
        holder.result_tv.setText(resultTxt);
        // The position is captured at bind time, so the row must be rebound after items move for
        // the reported index to stay right.
        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mActivity, holder.itemView);
            if(mItemClickListener != null){
                mItemClickListener.onItemClick(position);
            }
        });

        // DateUtil.compare is positive when the deadline is later than now. For example, a
        // deadline tomorrow with screen type 1 gets the normal background, while a deadline
        // yesterday, or any screen type other than 1, gets the white one.
        Date validDate = DateUtil.parse(ltem.getCanEditLastTimeLimit());
        Date date = new Date();
        if ((DateUtil.compare(validDate, date) > 0) && ltem.getScreenType() == 1){
            //在有效期内
            holder.info_view.setBackground(mActivity.getDrawable(R.drawable.button_normal4_bg));
        }else {
            //未在有效期内
            holder.info_view.setBackground(mActivity.getDrawable(R.drawable.button_white4_bg));
        }
    }

    @Override
    public int getItemCount() { return mLists.size(); }

    /**
     * Holder for the time, name and result texts, plus the view whose background marks whether the
     * record can still be edited.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView time_tv;
        private final TextView name_tv;
        private final TextView result_tv;
        private final View info_view;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            time_tv = itemView.findViewById(R.id.record_item_time);
            name_tv = itemView.findViewById(R.id.record_item_name);
            result_tv = itemView.findViewById(R.id.record_item_result);
            info_view = itemView.findViewById(R.id.info);
        }

    }
}
