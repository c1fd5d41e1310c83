/*
 * Shows followers as selectable labels, using the same item layout as the member picker, and keeps
 * exactly one selected once any has been tapped. The click handler changes the select flags on the
 * shared list in place, then reports the clicked and previously selected positions to
 * OnItemClickListener. The adapter never notifies itself, so the listener must refresh the rows
 * for reloadView to repaint them.
 */
package com.norlevo.childhealth.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.FansBean;
import com.norlevo.childhealth.util.Util;

import java.util.List;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.ViewHolder> {
    private final List<FansBean> mFansList;
    private OnItemClickListener mItemClickListener;
    private final Context mContext;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public FansAdapter(Context mContext, List<FansBean> fansList) {
        this.mContext = mContext;
        this.mFansList = fansList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_appellation_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FansBean item = mFansList.get(position);
        holder.appellationTv.setText(item.getNickname());
        reloadView(holder.appellationTv, item);
        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mContext, holder.itemView);
            // Clears every selected follower, the clicked one included, and keeps the last cleared
            // index; it stays 0 when none was selected. With follower 3 selected, tapping 3
            // reports (3, 3) and tapping 1 reports (1, 3).
            int lastPosition = 0;
            for (int i = 0; i < mFansList.size(); i++) {
                FansBean bean = mFansList.get(i);
                if (bean.select) {
                    bean.select = false;
                    lastPosition = i;
                }
            }
            // Set, not toggled, so tapping the selected follower keeps it selected.
            item.select = true;
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(position, lastPosition);
            }
        });
    }

    /**
     * Colours depend only on the flag, so a row shows a new selection only after it is bound
     * again.
     */
    public void reloadView(TextView view, FansBean bean) {
        if (bean.select) {
            view.setBackgroundColor(mContext.getColor(R.color.main_color));
            view.setTextColor(mContext.getColor(R.color.white));
        } else {
            view.setBackgroundColor(mContext.getColor(R.color.color80d9d9d9));
            view.setTextColor(mContext.getColor(R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return mFansList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView appellationTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            appellationTv = itemView.findViewById(R.id.appellation_tv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, int lastPosition);
    }
}
