// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: the loading popup (a spinning circle and a text).
package com.lxj.xpopup.impl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

public class LoadingPopupView extends BasePopupView {
    /** Look of the progress indicator: the stand-in draws one, a spinning circle. */
    public enum Style {
        /**
         * Only Spinner exists here; XPopup's own Style also has ProgressBar.
         */
        Spinner
    }

    private CharSequence title;
    private TextView titleView;

    public LoadingPopupView(@NonNull Context context, CharSequence title) {
        super(context);
        this.title = title;
    }

    /** Changes the text, also while the popup shows; an empty text is hidden. */
    public LoadingPopupView setTitle(CharSequence title) {
        this.title = title;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::applyTitle);
        } else {
            applyTitle();
        }
        return this;
    }

    private void applyTitle() {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        }
    }

    @Override
    protected View onCreateImplView() {
        Context context = getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setMinimumWidth(dp(110));
        box.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(10));
        box.setBackground(bg);

        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(XPopup.getPrimaryColor()));
        box.addView(progress, new LinearLayout.LayoutParams(dp(36), dp(36)));

        titleView = new TextView(context);
        titleView.setTextSize(14);
        titleView.setTextColor(0xFF333333);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        box.addView(titleView, params);
        applyTitle();
        return box;
    }
}
