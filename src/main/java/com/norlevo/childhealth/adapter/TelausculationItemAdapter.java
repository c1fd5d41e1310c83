/*
 * Shows remote auscultation reports as rows with receive and screening dates, the requester's
 * name, the family name, an unread badge and a screening result. The result title comes from
 * Constant.getScreenResult. Its first argument is 0 when the shared FunctionMainActivity.userBean
 * has user type 1 and 1 for any other type. PublicView then styles the result view by the raw
 * result type. Tapping a row hides its badge and passes the row position to the optional listener.
 */
package com.norlevo.childhealth.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.ReportBean;
import com.norlevo.childhealth.util.PublicView;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TelausculationItemAdapter extends RecyclerView.Adapter<TelausculationItemAdapter.ViewHolder> {

    private final Activity mActivity;
    private List<ReportBean> mList = new ArrayList<>();


    /**
     * Set through setmItemClickListener. While it is null, a tap only hides the badge.
     */
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setmItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView getTimeTv;
        private final TextView seekHelpTv;
        private final TextView screeningTimeTv;
        private final TextView bodyNameTv;
        private final TextView resultTv;
        private final TextView badge;

        public ViewHolder(View view) {
            super(view);
            getTimeTv = view.findViewById(R.id.get_time_tv);
            seekHelpTv = view.findViewById(R.id.seek_help_tv);
            screeningTimeTv = view.findViewById(R.id.screening_time_tv);
            bodyNameTv = view.findViewById(R.id.body_name_tv);
            resultTv = view.findViewById(R.id.result_tv);
            badge = view.findViewById(R.id.badge);
        }
    }

    public TelausculationItemAdapter(Activity activity, List<ReportBean> list) {
        this.mActivity = activity;
        this.mList = list;
    }

    @NonNull
    @Override
    public TelausculationItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.telauscultation_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TelausculationItemAdapter.ViewHolder holder, int position) {
        // Dates are formatted with Util.getYMDTime. The name goes into the "seek help" view and
        // the family name into the body-name view.
        ReportBean bean = mList.get(position);
        //接收时间
        holder.getTimeTv.setText(Util.getYMDTime(bean.getReceiveDate()));
        holder.screeningTimeTv.setText(Util.getYMDTime(bean.getScreenDate()));
        holder.seekHelpTv.setText(bean.getName());
        holder.bodyNameTv.setText(bean.getFamilyName());

//      未读数量
        if (bean.getBadgeValue() == 0) {
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setVisibility(View.VISIBLE);
        }
        //筛查结果
        int screenResultType = bean.getScreenResultType();
        String resultText = "";
        // FunctionMainActivity.userBean must already be set when a row binds, because it is read
        // on every bind.
        if (FunctionMainActivity.userBean.getUserType() == 1) {
            resultText = Constant.getScreenResult(mActivity, 0, screenResultType).getTitle();
        } else {
            resultText = Constant.getScreenResult(mActivity, 1, screenResultType).getTitle();
        }
        // Styling is applied before the text is set, and the styling uses screenResultType rather
        // than the chosen title.
        PublicView.actionRecordListAdapterItem(mActivity, holder.resultTv, screenResultType);
        holder.resultTv.setText(resultText);

        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mActivity, holder.itemView);
            // Only the view is hidden; the bean's badge value is unchanged, so a later rebind
            // shows the badge again until the caller updates that value.
            holder.badge.setVisibility(View.GONE);
            if (mItemClickListener != null) {
                // Sends the position captured at bind time, not the holder's current adapter
                // position.
                mItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


}
