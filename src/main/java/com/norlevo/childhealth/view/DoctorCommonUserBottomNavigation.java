/*
 * Five-tab bottom navigation bar in which each tab is a container holding a title and a badge. The
 * constructor inflates the bar and groups the five containers, titles and badges into
 * index-aligned arrays. It then fills the first and fifth badges from unread counts in
 * FunctionMainActivity.unUnreadDB, and picks the first tab's label and the fifth badge's source by
 * the user type in FunctionMainActivity.userBean, so both static fields must be set before this
 * view is inflated. Hosts attach click handlers through the btnN methods, move the highlight with
 * switchTo or reloadButtons, update badges with setBadge, and call showBottomView to apply the
 * feature flags in Constant.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.activity.FunctionMainActivity;
import com.norlevo.childhealth.core.Constant;
import com.norlevo.childhealth.util.Util;

/**
 * 医生端用户端底部导航
 */
public class DoctorCommonUserBottomNavigation extends LinearLayout {
    private RelativeLayout view1, view2, view3, view4, view5;
    private TextView btn1, btn2, btn3, btn4, btn5;
    private TextView badge1, badge2, badge3, badge4, badge5;
    /**
     * Index 0 to 4 in these three arrays refers to the same tab, matching view1 to view5.
     */
    private RelativeLayout[] listView;
    private TextView[] titleListTv, badgeListTv;
    private Context context;

    public DoctorCommonUserBottomNavigation(Context context, AttributeSet attrs, int defStyle) {
        // The two-argument constructor builds this very view; defStyle is not applied.
        this(context, attrs);
    }

    public DoctorCommonUserBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_doctor_navigation_layout, this);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);
        view5 = findViewById(R.id.view5);
        btn1 = findViewById(R.id.btn_reservation);
        btn2 = findViewById(R.id.btn_record);
        btn3 = findViewById(R.id.btn_screening);
        btn4 = findViewById(R.id.btn_science);
        btn5 = findViewById(R.id.btn_user);
        badge1 = findViewById(R.id.badge_reservation);
        badge2 = findViewById(R.id.badge_record);
        badge3 = findViewById(R.id.badge_screening);
        badge4 = findViewById(R.id.badge_science);
        badge5 = findViewById(R.id.badge_user);
        listView = new RelativeLayout[]{view1, view2, view3, view4, view5};
        titleListTv = new TextView[]{btn1, btn2, btn3, btn4, btn5};
        badgeListTv = new TextView[]{badge1, badge2, badge3, badge4, badge5};

        // Counts above 99 show as "99+", e.g. 150 shows "99+". Zero or less leaves the badge as
        // the layout defines it.
        int telauscultationCount = FunctionMainActivity.unUnreadDB.getTelauscultationDataCount();
        if (telauscultationCount > 0) {
            badge1.setVisibility(View.VISIBLE);
            badge1.setText(telauscultationCount > 99 ? "99+" : String.valueOf(telauscultationCount));
        }

        // User type 1 labels the first tab for reservations and badges the fifth tab with the
        // custom-add-success count. Every other type labels it for telauscultation and uses the
        // doctor fans wait count.
        if (FunctionMainActivity.userBean.getUserType() == 1) {
            btn1.setText(R.string.reservation);
            int customAddCount = FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount();
            if (customAddCount > 0){
                badge5.setVisibility(View.VISIBLE);
                badge5.setText(customAddCount > 99 ? "99+": String.valueOf(customAddCount));
            }

        } else {
            btn1.setText(R.string.telauscultation);
            int doctorFansWaitCount = FunctionMainActivity.unUnreadDB.getDoctorFansWaitDataCount();
            if (doctorFansWaitCount > 0) {
                badge5.setVisibility(View.VISIBLE);
                badge5.setText(doctorFansWaitCount > 99 ? "99+": String.valueOf(doctorFansWaitCount));
            }
        }

    }

    /**
     * 设置徽章数字
     *
     * @param index
     * @param number
     */
    public void setBadge(int index, int number) {
        // index must be 0 to 4 or the array access throws. Zero hides the badge and a positive
        // number shows it uncapped, so 150 shows "150", unlike the constructor's "99+". A negative
        // number leaves the badge unchanged.
        TextView badgeTv = badgeListTv[index];
        if (number == 0) {
            badgeTv.setVisibility(GONE);
        } else if (number > 0) {
            badgeTv.setVisibility(VISIBLE);
            badgeTv.setText(String.valueOf(number));
        }
    }

    public void btn1OnClickListener(OnClickListener onClickListener) {
        // Util.delayEnabled is called once here at registration, before the listener is set; each
        // of the five btnN methods follows this pattern for its own title view.
        Util.delayEnabled(context, btn1);
        btn1.setOnClickListener(onClickListener);
    }

    public void btn2OnClickListener(OnClickListener onClickListener) {
        Util.delayEnabled(context, btn2);
        btn2.setOnClickListener(onClickListener);
    }

    public void btn3OnClickListener(OnClickListener onClickListener) {
        Util.delayEnabled(context, btn3);
        btn3.setOnClickListener(onClickListener);
    }

    public void btn4OnClickListener(OnClickListener onClickListener) {
        Util.delayEnabled(context, btn4);
        btn4.setOnClickListener(onClickListener);
    }

    public void btn5OnClickListener(OnClickListener onClickListener) {
        Util.delayEnabled(context, btn5);
        btn5.setOnClickListener(onClickListener);

    }

    /**
     * 重载底部按钮
     *
     * @param index 选中的按钮序号
     */
    public void reloadButtons(int index) {
        // Only the tab at index gets the highlight background; an index outside 0 to 4, e.g. -1,
        // leaves all five transparent.
        for (int i = 0; i < listView.length; i++) {
            RelativeLayout view = listView[i];
            if (i == index) {
                // 高亮背景
                view.setBackground(context.getDrawable(R.drawable.bottom_navigation_select_bg));
            } else {
                // 默认背景
                view.setBackground(context.getDrawable(R.drawable.bottom_navigation_transparent_bg));
            }
        }
    }

    /**
     * 显示隐藏的底部按钮
     */
    public void showBottomView() {
        // A flag value of 0 hides the tab and any other value shows it; only the first and fourth
        // tabs depend on flags.
        if (Constant.remoteListening == 0) {
            view1.setVisibility(GONE);
        } else {
            view1.setVisibility(VISIBLE);
        }
        if (Constant.healthScience == 0) {
            view4.setVisibility(GONE);
        }else{
            view4.setVisibility(VISIBLE);
        }
    }

    /**
     * Only moves the highlight; no click listener runs and no badge changes.
     */
    public void switchTo(int index) {
        reloadButtons(index);
    }

}
