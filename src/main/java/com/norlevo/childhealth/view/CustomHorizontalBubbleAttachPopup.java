/*
 * Holds one list position and a delete listener. The XPopup base class inflates
 * R.layout.custom_attach_popup and then calls onCreate, where the delete view gets its click
 * handler.
 */
package com.norlevo.childhealth.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BubbleHorizontalAttachPopupView;
import com.norlevo.childhealth.R;

/**
 * A "delete" bubble beside the "more" icon. Tapping delete closes the bubble and reports the
 * position the popup was built with; removing the item is the listener's job.
 */
public class CustomHorizontalBubbleAttachPopup extends BubbleHorizontalAttachPopupView {

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    /**
     * Fixed when the popup is built, so each item needs its own popup.
     */
    private final int position;
    private final OnDeleteListener listener;

    public CustomHorizontalBubbleAttachPopup(@NonNull Context context, int position, OnDeleteListener listener) {
        super(context);
        this.position = position;
        this.listener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_attach_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.tv_delete).setOnClickListener(v -> {
            // Dismissed before the callback, so the bubble is already closing when the listener
            // runs; with a null listener, a tap only closes it.
            dismiss();
            if (listener != null) {
                listener.onDelete(position);
            }
        });
    }
}
