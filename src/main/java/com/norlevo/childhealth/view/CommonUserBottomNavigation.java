/*
 * A four-tab bottom bar inflated from bottom_navigation_layout. Each tab has a container, a title
 * TextView and a badge TextView, held in three parallel arrays so tabs can be addressed by index 0
 * to 3. On construction, if FunctionMainActivity.unUnreadDB exists, its counts set the badges on
 * the first and fourth tabs. Callers attach click listeners per tab, highlight the selected tab
 * with switchTo or reloadButtons, and show or hide the third tab from Constant.healthScience via
 * showBottomView.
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

public class CommonUserBottomNavigation extends LinearLayout {

    private Context context;
    private RelativeLayout view1, view2, view3, view4;
    private TextView btn1, btn2, btn3, btn4;
    private TextView badge1, badge2, badge3, badge4;
    private RelativeLayout[] listView;
    private TextView[] titleListTv;
    private TextView[] badgeListTv;

    public CommonUserBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.bottom_navigation_layout, this);

        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);
        btn1 = findViewById(R.id.btn_record);
        btn2 = findViewById(R.id.btn_screening);
        btn3 = findViewById(R.id.btn_science);
        btn4 = findViewById(R.id.btn_user);
        badge1 = findViewById(R.id.badge_record);
        badge2 = findViewById(R.id.badge_screening);
        badge3 = findViewById(R.id.badge_science);
        badge4 = findViewById(R.id.badge_user);
        // All three arrays list tabs in the same order, so index i in each one refers to the same
        // tab.
        listView = new RelativeLayout[]{view1, view2, view3, view4};
        titleListTv = new TextView[]{btn1, btn2, btn3, btn4};
        badgeListTv = new TextView[]{badge1, badge2, badge3, badge4};

        if (FunctionMainActivity.unUnreadDB != null) {
            int telauscultationCount = FunctionMainActivity.unUnreadDB.getTelauscultationDataCount();
            if (telauscultationCount > 0) {
                badge1.setVisibility(View.VISIBLE);
                // Caps the label: a count of 150 shows "99+" and 7 shows "7". A count of zero or
                // less leaves the badge as the layout declares it.
                String text = telauscultationCount > 99 ? "99+" : String.valueOf(telauscultationCount);
                badge1.setText(text);
            }
        }

        if (FunctionMainActivity.unUnreadDB != null) {
            int unreadCount = FunctionMainActivity.unUnreadDB.getCustomAddSuccessDataCount();
            if (unreadCount > 0) {
                badge4.setVisibility(View.VISIBLE);
                String text = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
                badge4.setText(text);
            }
        }
    }

    /**
     * index must be 0 to 3 or the array access throws. Zero hides the badge, and a positive count
     * shows the raw number without the 99+ cap. A negative count changes nothing.
     */
    public void setBadge(int index, int count) {
        TextView badgeView = badgeListTv[index];
        if (count == 0) {
            // 隐藏
            badgeView.setVisibility(View.GONE);
        } else if (count > 0) {
            // 显示
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(count));
        }

    }

    public CommonUserBottomNavigation(Context context, AttributeSet attrs, int defStyle) {
        // The two-argument constructor builds this very view; defStyle is not applied.
        this(context, attrs);
    }

    /**
     * Util.delayEnabled runs once here, when the listener is registered, not on each click.
     */
    public void btn1OnClickListener(OnClickListener listener) {
        Util.delayEnabled(context, btn1);
        btn1.setOnClickListener(listener);
    }

    public void btn2OnClickListener(OnClickListener listener) {
        Util.delayEnabled(context, btn2);
        btn2.setOnClickListener(listener);
    }

    public void btn3OnClickListener(OnClickListener listener) {
        Util.delayEnabled(context, btn3);
        btn3.setOnClickListener(listener);
    }

    public void btn4OnClickListener(OnClickListener listener) {
        Util.delayEnabled(context, btn4);
        btn4.setOnClickListener(listener);
    }

    /**
     * An index outside 0 to 3, such as −1, leaves every tab with the transparent background. A new
     * drawable is fetched for each tab on every call.
     */
    public void reloadButtons(int selectedBtn) {
        for (int i = 0; i < listView.length; i++) {
            RelativeLayout layout = listView[i];
            if (i == selectedBtn) {
                layout.setBackground(context.getDrawable(R.drawable.bottom_navigation_select_bg));
            } else {
                layout.setBackground(context.getDrawable(R.drawable.bottom_navigation_transparent_bg));
            }
        }
    }

    /**
     * Only a healthScience value of 0 hides the third tab (index 2); any other value shows it.
     */
    public void showBottomView() {
        if (Constant.healthScience == 0) {
            view3.setVisibility(View.GONE);
        } else {
            view3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the highlight changes; badges and visibility are left untouched.
     */
    public void switchTo(int index) {
        reloadButtons(index);
    }

}
