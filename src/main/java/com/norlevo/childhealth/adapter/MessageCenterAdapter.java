/*
 * Shows NotificationBean rows with title, content and creation time, inflating message_center_item
 * unless the second constructor names another layout. A row's title is the bean's own title, or
 * its category name when the title is null. Taps on the row's clickable view go to an optional
 * listener as positions into the list.
 */
package com.norlevo.childhealth.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.NotificationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 模块：消息中心顶部消息列表适配器
 */
public class MessageCenterAdapter extends RecyclerView.Adapter<MessageCenterAdapter.ViewHolder> {

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private List<NotificationBean> messageBeanList = new ArrayList<>();
    /**
     * Any replacement layout must contain view_item, title_tv, time_tv and message_tv, because
     * binding calls methods on each of these views.
     */
    private int itemLayout = R.layout.message_center_item;

    public MessageCenterAdapter(List<NotificationBean> list) {
        messageBeanList = list;
    }

    /**
     * For the detail screen: the rows of one category's messages, in itemLayout.
     */
    public MessageCenterAdapter(List<NotificationBean> list, int itemLayout) {
        // Chaining stores the list first; the layout is then overridden before any holder is
        // created.
        this(list);
        this.itemLayout = itemLayout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        NotificationBean notification = messageBeanList.get(position);
        // A message has its own title; a category shows its name.
        holder.titleTv.setText(notification.getTitle() != null ? notification.getTitle() : notification.getMessageNotificationName());
        holder.messageTv.setText(notification.getContent());
        holder.timeTv.setText(notification.getCreateTime());
        // The listener sits on the view_item child, not the whole itemView, so taps outside that
        // child are not reported.
        holder.itemClickView.setOnClickListener(view -> {
           if (onItemClickListener != null) {
               onItemClickListener.onItemClick(position);
           }
        });
    }

    @Override
    public int getItemCount() {
        // Fails if the constructor was given a null list.
        return messageBeanList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View itemClickView;
        private final TextView titleTv;
        private final TextView timeTv;
        private final TextView messageTv;
        private final TextView unreadTv;

        public ViewHolder(View view) {
            super(view);
            itemClickView = view.findViewById(R.id.view_item);
            titleTv = view.findViewById(R.id.title_tv);
            timeTv = view.findViewById(R.id.time_tv);
            messageTv = view.findViewById(R.id.message_tv);
            unreadTv = view.findViewById(R.id.unread_tv);
        }
    }
}
