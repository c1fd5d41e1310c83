/*
 * Shows each string of an upgrade history list as one text row. The list object passed in is the
 * one displayed, so changes to it show after the caller notifies the adapter.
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

import java.util.ArrayList;

public class UpgradeHistoryAdapter extends RecyclerView.Adapter<UpgradeHistoryAdapter.ViewHolder> {

    private final Context context;
    /**
     * The constructor always replaces this initial empty list with the caller's list. The context
     * field is stored but not read in this adapter.
     */
    private ArrayList<String> infoList = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView infoTv;

        public ViewHolder(View view) {
            super(view);
            infoTv = view.findViewById(R.id.info_tv);
        }
    }


    public UpgradeHistoryAdapter(Context context, ArrayList<String> infoList) {
        this.context = context;
        this.infoList = infoList;

    }

    @NonNull
    @Override
    public UpgradeHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upgrade_history_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UpgradeHistoryAdapter.ViewHolder holder, int position) {

        // The string goes into the row unchanged, so the caller controls the order and any
        // formatting.
        holder.infoTv.setText(infoList.get(position));

    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }


}
