/*
 * Shows doctor cards with avatar, name, hospital and title, and ID, and routes taps on the card
 * and on its help button to two OnItemClickListener methods. onBindViewHolder builds one combined
 * hospital-and-title string. It then chooses which text view shows that string depending on
 * whether the doctor has a nickname. The seek-help button is shown or hidden for the whole list by
 * the flag given at construction.
 */
package com.norlevo.childhealth.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.norlevo.childhealth.R;
import com.norlevo.childhealth.model.DoctorBean;
import com.norlevo.childhealth.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FamilyDoctorItemAdapter extends RecyclerView.Adapter<FamilyDoctorItemAdapter.ViewHolder> {
    private List<DoctorBean> mDoctorList = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private final Context mContext;
    /**
     * Chosen once per adapter. It only controls the help button's visibility; that button's click
     * listener is attached on every bind regardless.
     */
    private final boolean mIsSeekHelp;

    public interface OnItemClickListener {
        void onItemClick(int position);

        /**
         * Fired from the seek-help button, separately from onItemClick on the card.
         */
        void onSeekHelpItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public FamilyDoctorItemAdapter(Context mContext, List<DoctorBean> doctorList, boolean isSeekHelp) {
        this.mDoctorList = doctorList;
        this.mContext = mContext;
        this.mIsSeekHelp = isSeekHelp;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.family_doctor_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DoctorBean doctor = mDoctorList.get(position);
        // Only passType 1 changes the card background here; any other gets the layout's white back.
        if (doctor.getPassType() == 1) {
            holder.bgView.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.pneumonia_screening_top_layout));
        } else {
            holder.bgView.setBackgroundResource(R.color.white);
        }
        // Merges hospital and title. Both present gives "hospital-title", only a title gives the
        // title, only a hospital keeps the hospital, and neither gives an empty string. For
        // example, "City Hospital" and "Chief" become "City Hospital-Chief".
        String hospitalInfo = doctor.getHospitalName();
        String titleInfo = doctor.getTitle();
        if (!Util.isStringEmpty(titleInfo) && !Util.isStringEmpty(hospitalInfo)) {
            hospitalInfo = hospitalInfo + "-" + titleInfo;
        } else if (!Util.isStringEmpty(titleInfo) && Util.isStringEmpty(hospitalInfo)) {
            hospitalInfo = titleInfo;
        } else if (Util.isStringEmpty(hospitalInfo) || !Util.isStringEmpty(titleInfo)) {
            hospitalInfo = "";
        }
        // Without a nickname, the hospital text goes into the name view and the hospital view is
        // cleared. The whole text block is hidden when there is nothing to show.
        if (Util.isStringEmpty(doctor.getNickname())) {
            if (Util.isStringEmpty(hospitalInfo)) {
                holder.textInfoTv.setVisibility(View.GONE);
            } else {
                holder.userNameTextView.setText(hospitalInfo);
                holder.hospitalTextView.setText("");
                holder.textInfoTv.setVisibility(View.VISIBLE);
            }
        } else {
            holder.userNameTextView.setText(doctor.getNickname());
            holder.hospitalTextView.setText(hospitalInfo);
            holder.textInfoTv.setVisibility(View.VISIBLE);
        }

        // The ID follows a fixed prefix built by concatenation, which is why SetTextI18n is
        // suppressed on this method.
        holder.phoneTextView.setText("ID：" + doctor.getUserId());
        // CircleCrop trims the avatar to a circle, and the placeholder shows until the load
        // finishes. Loading into the same image view cancels the request from the holder's
        // previous row.
        Glide.with(mContext).load(doctor.getAvatarUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).placeholder(R.mipmap.doctor_head).into(holder.userHeadImageView);
        holder.itemView.setOnClickListener(v -> {
            Util.delayEnabled(mContext, holder.itemView);
            if (mItemClickListener != null)
                mItemClickListener.onItemClick(position);
        });
        holder.seekHelpTv.setOnClickListener(v -> {
            Util.delayEnabled(mContext, holder.seekHelpTv);
            if (mItemClickListener != null) mItemClickListener.onSeekHelpItemClick(position);
        });
        if (mIsSeekHelp) {
            holder.seekHelpTv.setVisibility(View.VISIBLE);
        } else {
            holder.seekHelpTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDoctorList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View bgView;
        private final ImageView userHeadImageView;
        private final TextView userNameTextView;
        private final TextView hospitalTextView;
        private final TextView phoneTextView;
        private final TextView seekHelpTv;
        private final View textInfoTv;

        /**
         * textInfoTv is a plain View, the container that onBindViewHolder hides or shows as a
         * whole.
         */
        public ViewHolder(View view) {
            super(view);
            bgView = view.findViewById(R.id.bg_layout);
            userHeadImageView = view.findViewById(R.id.user_head);
            userNameTextView = view.findViewById(R.id.user_name);
            hospitalTextView = view.findViewById(R.id.hospital_name);
            phoneTextView = view.findViewById(R.id.phone);
            seekHelpTv = view.findViewById(R.id.seek_help_tv);
            textInfoTv = view.findViewById(R.id.text_info_tv);
        }
    }


}
