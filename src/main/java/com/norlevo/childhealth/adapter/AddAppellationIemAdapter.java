/*
 * Shows members as selectable labels where at most one stays selected after a click.
 * onBindViewHolder sets each row's text and colours through reloadView. Its click handler changes
 * the select flags of the shared list in place, then reports the clicked and previously selected
 * positions to OnItemClickListener. The adapter never calls a notify method itself, so the
 * listener has to refresh those rows before the new colours show.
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
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.util.Util;

import java.util.List;

public class AddAppellationIemAdapter extends RecyclerView.Adapter<AddAppellationIemAdapter.ViewHolder> {
    /**
     * Held by reference, so the select flags written by clicks live on the caller's own beans.
     */
    private final List<MemberBean> mMemberList;
    private OnItemClickListener mItemClickListener;
    private final Context mContext;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public AddAppellationIemAdapter(Context mContext, List<MemberBean> mMemberList) {
        this.mContext = mContext;
        this.mMemberList = mMemberList;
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
        MemberBean item = mMemberList.get(position);
        holder.appellationTv.setText(item.getName());
        reloadView(holder.appellationTv, item);
        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mContext, holder.itemView);
            // Clears every other selected member and keeps the index of the last one cleared. It
            // stays 0 when none was selected. For example, with item 2 selected, a click on item 1
            // reports (1, 2).
            int lastPosition = 0;
            for (int i = 0; i < mMemberList.size(); i++) {
                MemberBean bean = mMemberList.get(i);
                if (bean.select && i != position) {
                    bean.select = false;
                    lastPosition = i;
                }
            }
            // Toggles rather than sets, so clicking the member that is already selected leaves
            // none selected.
            item.select = !item.select;
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(position, lastPosition);
            }
        });
    }

    /**
     * Colours follow only the select flag, so this has to run again after the flag changes; each
     * bind calls it.
     */
    public void reloadView(TextView view, MemberBean item) {
        if (item.select) {
            view.setBackgroundColor(mContext.getColor(R.color.main_color));
            view.setTextColor(mContext.getColor(R.color.white));
        } else {
            view.setBackgroundColor(mContext.getColor(R.color.color80d9d9d9));
            view.setTextColor(mContext.getColor(R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return mMemberList.size();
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
