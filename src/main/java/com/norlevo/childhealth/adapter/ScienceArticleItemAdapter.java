/*
 * Lists articles with their title and an optional author line, and always hides the info text and
 * image grid. The "more" icon appears only on articles whose user id equals the logged-in user's
 * id. Tapping it opens a bubble popup whose delete callback passes the position back to the
 * listener as a delete request. Row taps report the position as a normal item click.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.XPopupUtils;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.model.ArticleBean;
import com.norlevo.childhealth.util.Util;
import com.norlevo.childhealth.view.CustomHorizontalBubbleAttachPopup;
import com.norlevo.childhealth.view.ExpandableGridView;

import java.util.ArrayList;

public class ScienceArticleItemAdapter extends RecyclerView.Adapter<ScienceArticleItemAdapter.ViewHolder> {
    /**
     * The empty list is replaced by the constructor's list, which is kept as passed in.
     */
    private ArrayList<ArticleBean> articleBeans = new ArrayList<>();
    private final Context mContext;
    private OnItemClickListener mItemClickListener;

    public ScienceArticleItemAdapter(Context context, ArrayList<ArticleBean> articleBeans) {
        this.mContext = context;
        this.articleBeans = articleBeans;
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
        void onItemDeleteClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ArticleBean bean = articleBeans.get(position);
        holder.titleTv.setText(bean.getTitle());
        // An empty or missing nickname hides the author line. Otherwise the nickname is placed
        // into the author format string.
        if (Util.isStringEmpty(bean.getNickName())){
            holder.authorTv.setVisibility(View.GONE);
        }else {
            holder.authorTv.setText(String.format(mContext.getString(R.string.author_name), bean.getNickName()));
            holder.authorTv.setVisibility(View.VISIBLE);
        }
        holder.infoTv.setVisibility(View.GONE);
        // The comparison uses the static logged-in user, so that bean must be set before binding.
        if (bean.getUserId() == FunctionMainActivity.userBean.getUserId()){
            holder.moreImg.setVisibility(View.VISIBLE);
        }else {
            holder.moreImg.setVisibility(View.GONE);
        }
        holder.gridView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mContext,holder.itemView);
            if (mItemClickListener != null){
                mItemClickListener.onItemClick(position);
            }
        });

        // A new popup is built on each tap, attached to the tapped icon, shifted 10 dp down and
        // shown without a shadow. It receives the bound position and hands it back as
        // deletePosition.
        holder.moreImg.setOnClickListener(v -> {
            //弹出删除按钮
            new XPopup.Builder(mContext)
                    .isDestroyOnDismiss(false)
                    .atView(v)
                    .isViewMode(true)
                    .offsetY(XPopupUtils.dp2px(mContext, 10))
                    .hasShadowBg(false)
                    .asCustom(new CustomHorizontalBubbleAttachPopup(mContext,position, deletePosition -> {
                        // The listener is checked when delete is chosen, not when the popup opens,
                        // so a listener cleared in between drops the request.
                        if (mItemClickListener != null){
                            mItemClickListener.onItemDeleteClick(deletePosition);
                        }
                    }))
                    .show();
        });
    }

    @Override
    public int getItemCount() {
        return articleBeans.size();
    }

    /**
     * Holder for the article row. The info text and grid are looked up but always hidden by the
     * bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTv;
        private final TextView authorTv;
        private final TextView infoTv;
        private final ExpandableGridView gridView;
        private final ImageView moreImg;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.article_title_tv);
            authorTv = itemView.findViewById(R.id.article_author_tv);
            infoTv = itemView.findViewById(R.id.article_info_tv);
            gridView = itemView.findViewById(R.id.img_grid);
            moreImg = itemView.findViewById(R.id.more_img);
        }
    }
}
