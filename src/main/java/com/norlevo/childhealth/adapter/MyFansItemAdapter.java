/*
 * Fills rows of FansBean entries with a circle-cropped avatar loaded through Glide, a nickname and
 * an ID line. An int state given to the constructor decides for the whole list whether the refuse
 * and agree buttons appear: 0 hides them and any other value shows them. Taps on those buttons
 * reach an optional listener through two separate callbacks carrying the row position, after each
 * button is first passed to Util.delayEnabled.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.FansBean;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 模块：(我的) 粉丝列表适配器
 */
public class MyFansItemAdapter extends RecyclerView.Adapter<MyFansItemAdapter.ViewHolder> {

    private final Context mContext;
    private List<FansBean> mList = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    /**
     * Private with no setter, so the button mode cannot change during this adapter's lifetime;
     * another mode needs a new adapter.
     */
    private int mState;

    public MyFansItemAdapter(Context context, List<FansBean> list, int state) {
        this.mContext = context;
        mList = list;
        mState = state;
    }

    //定义一个接口
    public interface OnItemClickListener {
        /**
         * Separate callbacks let the caller tell which button was tapped without inspecting views.
         */
        void onItemRefuseClick(int position);
        void onItemAgreementClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_fans_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Both branches set visibility explicitly because a recycled holder keeps whatever state
        // its last binding left.
        if (mState == 0) {
            holder.refuseTv.setVisibility(View.GONE);
            holder.agreementTv.setVisibility(View.GONE);
        } else {
            holder.refuseTv.setVisibility(View.VISIBLE);
            holder.agreementTv.setVisibility(View.VISIBLE);
        }
        FansBean bean = mList.get(position);
        String userName = bean.getNickname();
        // An empty nickname hides the name view; the else branch must make it visible again in
        // case this holder was hidden for an earlier row. A hidden view keeps its old text.
        if (Util.isStringEmpty(userName)) {
            holder.userNameTv.setVisibility(View.GONE);
        } else {
            holder.userNameTv.setText(userName);
            holder.userNameTv.setVisibility(View.VISIBLE);
        }
        // The placeholder shows until the avatar loads, and Glide cancels the earlier request for
        // this ImageView when the holder is bound again.
        Glide.with(mContext)
                .load(bean.getAvatarUrl())
                .apply(RequestOptions.bitmapTransform(new CircleCrop())) //圆形裁剪
                .placeholder(R.mipmap.default_user_head)
                .into(holder.userHeadImg);
        // Prefixes the user ID with a full-width colon, so user ID 1024 shows as "ID：1024".
        holder.userPhoneTv.setText("ID："+bean.getUserId());

        //点击事件
        holder.refuseTv.setOnClickListener(view -> {
            Util.delayEnabled(mContext, holder.refuseTv);
            if (mItemClickListener != null) {
                mItemClickListener.onItemRefuseClick(position);
            }
        });
        holder.agreementTv.setOnClickListener(view -> {
            Util.delayEnabled(mContext, holder.agreementTv);
            if (mItemClickListener != null) {
                mItemClickListener.onItemAgreementClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView userHeadImg;
        private final TextView userNameTv;
        private final TextView userPhoneTv;
        /**
         * Both action buttons are declared together; the constructor wires each to its own id.
         */
        private final TextView refuseTv, agreementTv;

        public ViewHolder(View view) {
            super(view);
            userHeadImg = view.findViewById(R.id.user_head);
            userNameTv = view.findViewById(R.id.user_name);
            userPhoneTv = view.findViewById(R.id.user_phone);
            agreementTv = view.findViewById(R.id.agreement_tv);
            refuseTv = view.findViewById(R.id.refuse_tv);
        }
    }
}
