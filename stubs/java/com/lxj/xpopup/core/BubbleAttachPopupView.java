// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: a popup in a bubble below or above its anchor (Builder.atView).
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Subclasses name their layout in getImplLayoutId() and bind it in onCreate(). The bubble goes
 * below the anchor when it fits there, else above, aligned with the anchor's left edge (centred
 * with isCenterHorizontal), moved by offsetX/offsetY and kept inside the window.
 */
public abstract class BubbleAttachPopupView extends BasePopupView {
    private static final int BUBBLE_COLOR = 0xFF333333;

    public BubbleAttachPopupView(@NonNull Context context) {
        super(context);
    }

    boolean isHorizontal() {
        return false;
    }

    @Override
    protected View wrapImplView(View implView) {
        BubbleLayout bubble = new BubbleLayout(getContext(), isHorizontal(), BUBBLE_COLOR);
        bubble.addView(implView);
        return bubble;
    }

    @Override
    protected LayoutParams createContentLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View anchor = popupInfo.atView;
        if (contentView == null || anchor == null) {
            return;
        }
        int[] anchorAt = new int[2];
        int[] selfAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        getLocationInWindow(selfAt);
        int[] xy = place(anchorAt[0] - selfAt[0], anchorAt[1] - selfAt[1], anchor.getWidth(), anchor.getHeight(),
                contentView.getMeasuredWidth(), contentView.getMeasuredHeight(), (BubbleLayout) contentView);
        contentView.layout(xy[0], xy[1], xy[0] + contentView.getMeasuredWidth(), xy[1] + contentView.getMeasuredHeight());
    }

    /** Returns the bubble's left and top for an anchor at (ax, ay) of size aw x ah, and points the arrow at the anchor. */
    int[] place(int ax, int ay, int aw, int ah, int w, int h, BubbleLayout bubble) {
        boolean below = ay + ah + h <= getHeight() || ay < h;
        int x = popupInfo.isCenterHorizontal ? ax + (aw - w) / 2 : ax;
        x = clamp(x + popupInfo.offsetX, getWidth() - w);
        int y = clamp((below ? ay + ah : ay - h) + popupInfo.offsetY, getHeight() - h);
        bubble.setArrow(below ? BubbleLayout.ARROW_TOP : BubbleLayout.ARROW_BOTTOM, ax + aw / 2 - x);
        return new int[]{x, y};
    }

    static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }
}
