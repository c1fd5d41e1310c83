/*
 * Feeds a grid of attachment thumbnails from a mixed list of Integer drawable resources, picked
 * LocalMedia items, and String URLs or file paths. getView reuses rows through a ViewHolder kept
 * in the view's tag and chooses how to draw each item by its runtime type. It shows a delete
 * button only for locally added items. Taps on the thumbnail and on the delete button go to
 * OnItemClickListener with the item's position. The list is held by reference, so the caller's
 * changes to it show once the grid is refreshed.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.efs.sdk.base.core.util.Log;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.util.Util;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    /**
     * Elements are Integer, LocalMedia or String; getView draws only these three types.
     */
    private ArrayList<Object> dataList = new ArrayList<>();
    private final Context context;
    public OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        /**
         * Both methods have empty defaults, so a listener implements only the callbacks it needs.
         */
        default void onItemClick(int pos, ImageView view) {

        }

        default void onItemDeleteClick(int pos) {

        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ImageGridAdapter(Context context, ArrayList<Object> urls) {
        this.context = context;
        this.dataList = urls;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across list edits.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_img_grid_layout, viewGroup, false);
            holder = new ViewHolder();
            holder.contentImg = convertView.findViewById(R.id.content_img);
            holder.deleteImg = convertView.findViewById(R.id.delete_img);
            holder.video = convertView.findViewById(R.id.video_view);
            holder.videoTime = convertView.findViewById(R.id.video_time);
            holder.video.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        // Reset on every call because a recycled view may still show the video overlay from a
        // previous item.
        holder.video.setVisibility(View.GONE);
        Object item = dataList.get(position);
        // An Integer is used as a drawable resource id and gets no delete button.
        if (item instanceof Integer) {
            holder.contentImg.setImageResource((Integer) item);
            holder.deleteImg.setVisibility(View.GONE);
        } else if (item instanceof LocalMedia) {
            LocalMedia media = (LocalMedia) item;
            try {
                String path = media.getSandboxPath();
                // For a video, the thumbnail path replaces the sandbox path, and the overlay shows
                // the duration formatted by Util.formatDurationTime.
                if (PictureMimeType.isHasVideo(media.getMimeType())) {
                    path = media.getVideoThumbnailPath();
                    holder.video.setVisibility(View.VISIBLE);
                    holder.videoTime.setText(Util.formatDurationTime(media.getDuration()));
                }
                File file = new File(path);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    holder.contentImg.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                // Any exception here, such as new File throwing on a null path, is only logged,
                // and the row still gets its delete button below.
                Log.d("e", " e");
            }
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setOnClickListener(v -> {
                Util.delayEnabled(context, holder.deleteImg);
                if (itemClickListener != null) {
                    itemClickListener.onItemDeleteClick(position);
                }
            });
        } else if (item instanceof String) {
            String url = (String) item;
            // Remote URLs load through Glide and cannot be deleted. Any other string is treated as
            // a local file path, decoded synchronously inside getView, and given a delete button.
            if (Util.isHttp(url)) {
                Glide.with(context).load(url).into(holder.contentImg);
                holder.deleteImg.setVisibility(View.GONE);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                holder.contentImg.setImageBitmap(bitmap);
                holder.deleteImg.setVisibility(View.VISIBLE);
                holder.deleteImg.setOnClickListener(v -> {
                    Util.delayEnabled(context,holder.deleteImg);
                    if (itemClickListener != null) {
                        itemClickListener.onItemDeleteClick(position);
                    }
                });
            }
        }
        // Attached for every item type, so a tap on a resource image also reaches onItemClick.
        holder.contentImg.setOnClickListener(v -> {
            Util.delayEnabled(context, holder.contentImg);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position, holder.contentImg);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView contentImg;
        ImageView deleteImg;
        View video;
        TextView videoTime;
    }
}
