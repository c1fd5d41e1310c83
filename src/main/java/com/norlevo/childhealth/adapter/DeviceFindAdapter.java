/*
 * Lists found devices, showing each one's name and MAC address, and passes the tapped row's
 * position to an OnItemClickListener. Each tap goes through Util.delayEnabled on the row before
 * the listener runs.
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
import com.norlevo.childhealth.model.DeviceBean;
import com.norlevo.childhealth.util.Util;

import java.util.List;

public class DeviceFindAdapter extends RecyclerView.Adapter<DeviceFindAdapter.ViewHolder> {
    private OnItemClickListener mItemClickListener;
    private final Context mContext;
    /**
     * Public and read on every count and bind, so a caller can add to or replace this list. The
     * RecyclerView only redraws after the caller notifies the adapter.
     */
    public List<DeviceBean> mDeviceList;


    public DeviceFindAdapter(Context context, List<DeviceBean> data) {
        mDeviceList = data;
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_device_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceBean device = mDeviceList.get(position);
        holder.macTV.setText(device.getDeviceMac());
        holder.nameTv.setText(device.getDeviceName());
        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mContext, holder.itemView);
            // The listener is optional; with none set, a tap does nothing beyond the delayEnabled
            // call.
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(position);
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    public interface OnItemClickListener {
        /**
         * position is the row's index in mDeviceList at bind time, so the caller looks the device
         * up there.
         */
        void onItemClick(int position);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView nameTv;
        private final TextView macTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.name_tv);
            macTV = itemView.findViewById(R.id.address_tv);

        }
    }
}
