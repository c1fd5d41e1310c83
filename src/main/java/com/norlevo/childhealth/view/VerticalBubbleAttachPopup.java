/*
 * Keeps the tip string from the constructor, and once the base class has inflated
 * R.layout.vertical_attach_popup, writes it into the root TextView in onCreate.
 */
package com.norlevo.childhealth.view;

import android.app.Activity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BubbleAttachPopupView;
import com.norlevo.childhealth.R;

/**
 * A bubble with a tip text, shown below or above the view it is attached to (e.g. the agreement
 * checkbox).
 */
public class VerticalBubbleAttachPopup extends BubbleAttachPopupView {
    /**
     * Read once in onCreate, so a different tip needs a new popup.
     */
    private final String tips;

    public VerticalBubbleAttachPopup(@NonNull Activity activity, String tips) {
        super(activity);
        this.tips = tips;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.vertical_attach_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The layout's root is the tip's TextView.
        ((TextView) getPopupImplView()).setText(tips);
    }
}
