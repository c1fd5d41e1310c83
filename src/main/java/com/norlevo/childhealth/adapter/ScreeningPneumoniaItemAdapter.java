/*
 * Binds a list of PneumoniaItemBean entries to rows of screening_pneumonia_result_item. Each row
 * shows the item's title and a result cell chosen and coloured by the item's check value. The
 * constructor keeps the caller's list object itself, so the row count and contents always reflect
 * that list.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.PneumoniaItemBean;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that only displays rows; it sets no click handling.
 */
public class ScreeningPneumoniaItemAdapter extends RecyclerView.Adapter<ScreeningPneumoniaItemAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * The constructor is the only way to build this adapter, and it always replaces this initial
     * empty list.
     */
    private List<PneumoniaItemBean> pneumoniaList = new ArrayList<>();

    public ScreeningPneumoniaItemAdapter(Context context, List<PneumoniaItemBean> pneumoniaList) {
        mContext = context;
        this.pneumoniaList = pneumoniaList;

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView resultTv;//检测结果
        private final TextView titleTv;

        public ViewHolder(View view) {
            super(view);
            titleTv = view.findViewById(R.id.title_tv);
            resultTv = view.findViewById(R.id.result_tv);
        }
    }

    @NonNull
    @Override
    public ScreeningPneumoniaItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screening_pneumonia_result_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScreeningPneumoniaItemAdapter.ViewHolder holder, int position) {
        // RecyclerView passes a position from 0 to getItemCount() minus 1, so get() stays within
        // bounds while the list is unchanged between notifications.
        PneumoniaItemBean bean = pneumoniaList.get(position);

        holder.titleTv.setText(bean.getTitle());

        // Check 0 shows "no" in the health colour, 1 shows "yes" in the danger colour, and -1
        // shows the item's note in black when the note is not empty. Anything else shows nothing.
        holder.resultTv.setText("");
        // The result text is cleared just before this because holders are recycled. Without that
        // step, a row reused from a "yes" item and bound to an item with check -1 and an empty
        // note would still show "yes". The colour is not reset in that case, but empty text makes
        // it invisible.
        if (bean.getCheck() == 0) {
            holder.resultTv.setText(R.string.no);
            holder.resultTv.setTextColor(mContext.getColor(R.color.health_color));
        } else if (bean.getCheck() == 1) {
            holder.resultTv.setText(R.string.yes);
            holder.resultTv.setTextColor(mContext.getColor(R.color.danger_color));
        } else if (bean.getCheck() == -1) {
            if (!Util.isStringEmpty(bean.getNote())) {
                holder.resultTv.setText(bean.getNote());
                holder.resultTv.setTextColor(mContext.getColor(R.color.black));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list on every call, so items added to it appear only after the caller
        // notifies the adapter.
        return pneumoniaList.size();
    }


}
