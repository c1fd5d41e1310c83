/*
 * Lists appointment time slots in one of two looks, picked by the state passed at construction.
 * With state 2, each row is left-aligned with a check icon, a divider and a start margin, and
 * selection changes the text colour and the icon. With any other state, the text is centred, the
 * icon is hidden and selection shows as a white background. Each click reports the row position
 * and that same state to OnItemClickListener. Selection is read from TimeBean.isSelect and never
 * changed here.
 */
package com.norlevo.childhealth.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.TimeBean;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AppointmentTimeAdapter extends RecyclerView.Adapter<AppointmentTimeAdapter.ViewHolder> {
    /**
     * Fixed for the adapter's life, so every row takes the same branch in onBindViewHolder.
     */
    private final int state;
    private final Context context;
    private List<TimeBean> datas = new ArrayList<>();
    public OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        /**
         * type receives the adapter's state value, so one listener can serve both layouts.
         */
        void OnItemClick(int pos, int type);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public AppointmentTimeAdapter(Context context, List<TimeBean> datas, int state) {
        this.context = context;
        this.datas = datas;
        this.state = state;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        TimeBean timeBean = datas.get(position);
        holder.infoTv.setText(timeBean.getInfo());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.infoTv.getLayoutParams();
        // Starts at 0 so rows in the centred look get their start margin reset. setMarginStart
        // takes pixels, so the 60 below is 60 px on any screen density.
        int margin = 0;
        if (state == 2) {
            holder.infoTv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (timeBean.isSelect()) {
                holder.infoTv.setTextColor(context.getColor(R.color.main_color));
                holder.checkImg.setImageResource(R.mipmap.select_true);
            } else {
                holder.infoTv.setTextColor(context.getColor(R.color.black333333));
                holder.checkImg.setImageResource(R.mipmap.select_false);
            }
            holder.lineView.setVisibility(View.VISIBLE);
            margin = 60;
        } else {
            holder.infoTv.setGravity(Gravity.CENTER);
            holder.infoTv.setTextColor(context.getColor(R.color.black333333));
            if (timeBean.isSelect()) {
                holder.itemView.setBackgroundColor(context.getColor(R.color.white));
            } else {
                // A transparent background lets the list's own background show behind unselected
                // slots.
                holder.itemView.setBackgroundColor(context.getColor(com.huawei.hms.scankit.R.color.transparent));
            }
            holder.checkImg.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(view -> {
            Util.delayEnabled(context, holder.itemView);
            if (itemClickListener != null) {
                itemClickListener.OnItemClick(position, state);
            }
        });
        // Applied after both branches so a recycled holder always gets its margin rewritten;
        // setLayoutParams makes the change take effect.
        layoutParams.setMarginStart(margin);
        holder.infoTv.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView infoTv;
        private final ImageView checkImg;
        private final View lineView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            infoTv = itemView.findViewById(R.id.info_tv);
            checkImg = itemView.findViewById(R.id.check_img);
            lineView = itemView.findViewById(R.id.line_view);
        }
    }
}
