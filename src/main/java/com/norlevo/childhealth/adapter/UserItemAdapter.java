/*
 * Supplies a menu-like list of UserItemBean entries to an AdapterView. Each row shows a string and
 * an image by resource id and an optional badge. getView reuses recycled row views through a
 * holder stored in the view's tag, and a click on the inner clickable view reports the row
 * position to the registered listener.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.UserItemBean;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;

public class UserItemAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<UserItemBean> dataList = new ArrayList<>();
    /**
     * Public and assignable directly as well as through setItemClickListener. While it is null,
     * clicks only run Util.delayEnabled.
     */
    public OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public UserItemAdapter(Context context, ArrayList<UserItemBean> dataList) {
        this.context = context;
        this.dataList = dataList;

    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public UserItemBean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available: the layout is inflated once and
        // its child views are cached in the tag. Recycled rows skip findViewById entirely.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_info_item_layout, parent, false);
            holder = new ViewHolder();

            holder.imageView = convertView.findViewById(R.id.item_imageview);
            holder.textView = convertView.findViewById(R.id.item_title);
            holder.badgeView = convertView.findViewById(R.id.badge_tv);
            holder.view = convertView.findViewById(R.id.view_item);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserItemBean bean = dataList.get(position);

        // getTextId and getImageId are resource ids, so these calls resolve them through resources
        // rather than showing the numbers.
        holder.textView.setText(bean.getTextId());
        holder.imageView.setImageResource(bean.getImageId());

        if (bean.isShowBadge() == true) {
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout, so titles stay aligned whether or
            // not a badge shows.
            holder.badgeView.setVisibility(View.INVISIBLE);
        }

        // The listener is replaced on every getView, so a recycled view always reports the
        // position it is currently showing.
        holder.view.setOnClickListener(v -> {
            Util.delayEnabled(context, holder.view);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });

        return convertView;
    }

    /**
     * Cached child views for one row, stored as the row's tag and read back when AdapterView
     * recycles the row.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView badgeView;
        View view;
    }


}
