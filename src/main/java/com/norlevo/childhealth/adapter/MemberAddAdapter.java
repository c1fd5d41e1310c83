/*
 * Binds a list of MemberBean records into RecyclerView rows, each showing name, gender, age and
 * remark over one of three rotating backgrounds. The caller passes the context and list to the
 * constructor and may register a click listener, which is told the tapped row's adapter position.
 * The adapter keeps a reference to the caller's list rather than a copy, so changes to that list
 * appear only once the adapter is notified.
 */
package com.norlevo.childhealth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.model.MemberBean;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 模块：成员添加中用户列表适配器
 */
public class MemberAddAdapter extends RecyclerView.Adapter<MemberAddAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Replaced in the constructor by the caller's list; if null is passed, getItemCount fails on
     * the size call.
     */
    private List<MemberBean> mMemberList = new ArrayList<>();
    private OnItemClickListener mItemClickListener;

    public MemberAddAdapter(Context context, List<MemberBean> memberList) {
        this.mMemberList = memberList;
        this.mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.member_add_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        MemberBean memberBean = mMemberList.get(position);
        //设置item背景
        if (position % 3 == 0) {
            // Backgrounds cycle every three rows by position modulo 3, for example position 7
            // gives 7 % 3 = 1 and so bg1. Positions are never negative, so one branch always runs,
            // and recycled holders always get the right background.
            holder.bgLayout.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.member_item_bg0));
        } else if (position % 3 == 1) {
            holder.bgLayout.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.member_item_bg1));
        } else if (position % 3 == 2) {
            holder.bgLayout.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.member_item_bg2));
        }
        holder.nameTv.setText(memberBean.getName());
        // Any sexType other than Constant.MAN_TYPE, including unknown values, shows the woman
        // string.
        holder.genderTv.setText(memberBean.getSexType() == Constant.MAN_TYPE ? R.string.man : R.string.woman);
        holder.ageTv.setText(Util.showAgeMonth(memberBean.getBirthday()));
        holder.remark.setText(memberBean.getRemark());
        // The position captured here is the one from bind time, not looked up again when the tap
        // happens.
        holder.itemView.setOnClickListener(view -> {
            Util.delayEnabled(mContext, holder.itemView);
            // With no listener set, a tap only runs Util.delayEnabled on the row.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMemberList.size();
    }

    /**
     * Looks up the five row views once per inflated layout so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View bgLayout;
        private final TextView nameTv;
        private final TextView genderTv;
        private final TextView ageTv;
        private final TextView remark;

        public ViewHolder(View view) {
            super(view);
            bgLayout = view.findViewById(R.id.layout_bg);
            nameTv = view.findViewById(R.id.item_name);
            genderTv = view.findViewById(R.id.item_gender);
            ageTv = view.findViewById(R.id.item_age);
            remark = view.findViewById(R.id.item_remark);
        }
    }

    /**
     * Receives the index into the member list passed to the constructor.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
