// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: a popup in a bubble beside its anchor (Builder.atView).
package com.lxj.xpopup.core;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The bubble goes on the left of an anchor in the right half of the window, else on its right,
 * centred on the anchor vertically, moved by offsetX/offsetY and kept inside the window.
 */
public abstract class BubbleHorizontalAttachPopupView extends BubbleAttachPopupView {

    public BubbleHorizontalAttachPopupView(@NonNull Context context) {
        super(context);
    }

    @Override
    boolean isHorizontal() {
        return true;
    }

    @Override
    int[] place(int ax, int ay, int aw, int ah, int w, int h, BubbleLayout bubble) {
        boolean onLeft = ax + aw / 2 > getWidth() / 2;
        int x = clamp((onLeft ? ax - w : ax + aw) + popupInfo.offsetX, getWidth() - w);
        int y = clamp(ay + (ah - h) / 2 + popupInfo.offsetY, getHeight() - h);
        bubble.setArrow(onLeft ? BubbleLayout.ARROW_RIGHT : BubbleLayout.ARROW_LEFT, ay + ah / 2 - y);
        return new int[]{x, y};
    }
}
