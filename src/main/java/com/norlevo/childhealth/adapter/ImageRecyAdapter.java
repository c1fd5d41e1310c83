/*
 * Shows an article's images one under another, each stretched to the screen width with a height
 * that keeps its aspect ratio. onBindViewHolder starts a Glide load at the image's original size.
 * Once the drawable arrives, it sizes the view through calculateHeight. Taps pass the position and
 * the image view to OnItemClickListener.
 */
package com.norlevo.childhealth.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.ArticleBean;
import com.norlevo.childhealth.util.Util;

import java.util.List;

public class ImageRecyAdapter extends RecyclerView.Adapter<ImageRecyAdapter.ViewHolder> {
    private final List<ArticleBean.ImgListDTO> imgList;
    private final Activity activity;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        /**
         * The tapped ImageView is passed along with the position, so the caller gets the view
         * itself.
         */
        void onItemClick(int position, ImageView imageView);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ImageRecyAdapter(Activity activity, List<ArticleBean.ImgListDTO> imgList) {
        this.activity = activity;
        this.imgList = imgList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_detail_image_layout, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ArticleBean.ImgListDTO dto = imgList.get(position);
        holder.imageView.setOnClickListener(v -> {
            Util.delayEnabled(activity, holder.imageView);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position, holder.imageView);
            }
        });
        // The image size is known only once Glide delivers the drawable, so the layout params are
        // set in this callback rather than at bind. The target is tied to the image view, so a
        // rebind cancels the request the holder made for its previous row.
        Glide.with(activity).load(dto.getImgUrl()).override(Target.SIZE_ORIGINAL).into(new DrawableImageViewTarget(holder.imageView) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Intrinsic size of the loaded drawable; SIZE_ORIGINAL keeps Glide from scaling it
                // down to the view first.
                int width = resource.getIntrinsicWidth();
                int height = resource.getIntrinsicHeight();
                int imgHeight = calculateHeight(width, height);
                holder.imageView.setImageDrawable(resource);
                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();

                // Width is the full screen width, while the height is computed from the width less
                // 22, so the view is slightly wider than the width its height was scaled for.
                layoutParams.width = Util.getScreenWidth(activity);
                layoutParams.height = imgHeight;
                // requestLayout followed by setLayoutParams makes the new size apply on the next
                // layout pass.
                holder.imageView.requestLayout();
                holder.imageView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Scales the height to the width with integer maths. On a 1080 px screen, an 800 x 600 image
     * gives 1058 * 600 / 800 = 793, after truncating 793.5.
     */
    private int calculateHeight(int width, int height) {
        int availableWidth = Util.getScreenWidth(activity);
        availableWidth = availableWidth - 22;
        // Multiplying before dividing keeps the ratio from being truncated to a whole number
        // first, which would turn 600 / 800 into 0.
        return availableWidth * height / width;
    }

    @Override
    public int getItemCount() {
        return imgList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }
}
