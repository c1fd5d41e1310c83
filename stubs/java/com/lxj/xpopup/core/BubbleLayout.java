// Stand-in for XPopup (com.lxj.xpopup), which the registry does not serve: the bubble (rounded box with an arrow) that bubble attach popups sit in.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * Keeps room for the arrow on both ends of its axis (top and bottom, or left and right) so its
 * size does not depend on the side the arrow ends up on.
 */
class BubbleLayout extends FrameLayout {
    static final int ARROW_TOP = 0;
    static final int ARROW_BOTTOM = 1;
    static final int ARROW_LEFT = 2;
    static final int ARROW_RIGHT = 3;

    final int arrowLength;
    private final int arrowHalfWidth;
    private final int radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final RectF body = new RectF();
    private int arrowSide;
    private int arrowOffset;

    BubbleLayout(Context context, boolean horizontal, int color) {
        super(context);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        arrowLength = Math.round(7 * density);
        arrowHalfWidth = Math.round(7 * density);
        radius = Math.round(6 * density);
        int pad = Math.round(10 * density);
        paint.setColor(color);
        arrowSide = horizontal ? ARROW_LEFT : ARROW_TOP;
        if (horizontal) {
            setPadding(arrowLength + pad, pad, arrowLength + pad, pad);
        } else {
            setPadding(pad, arrowLength + pad, pad, arrowLength + pad);
        }
    }

    /** side: one of ARROW_*; offset: where along that side the arrow points, from the bubble's left or top. */
    void setArrow(int side, int offset) {
        arrowSide = side;
        arrowOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        boolean horizontal = arrowSide == ARROW_LEFT || arrowSide == ARROW_RIGHT;
        if (horizontal) {
            body.set(arrowLength, 0, w - arrowLength, h);
        } else {
            body.set(0, arrowLength, w, h - arrowLength);
        }
        canvas.drawRoundRect(body, radius, radius, paint);
        int min = radius + arrowHalfWidth;
        int at = Math.max(min, Math.min(arrowOffset, (horizontal ? h : w) - min));
        arrow.reset();
        switch (arrowSide) {
            case ARROW_TOP:
                arrow.moveTo(at - arrowHalfWidth, body.top);
                arrow.lineTo(at, 0);
                arrow.lineTo(at + arrowHalfWidth, body.top);
                break;
            case ARROW_BOTTOM:
                arrow.moveTo(at - arrowHalfWidth, body.bottom);
                arrow.lineTo(at, h);
                arrow.lineTo(at + arrowHalfWidth, body.bottom);
                break;
            case ARROW_LEFT:
                arrow.moveTo(body.left, at - arrowHalfWidth);
                arrow.lineTo(0, at);
                arrow.lineTo(body.left, at + arrowHalfWidth);
                break;
            default:
                arrow.moveTo(body.right, at - arrowHalfWidth);
                arrow.lineTo(w, at);
                arrow.lineTo(body.right, at + arrowHalfWidth);
                break;
        }
        arrow.close();
        canvas.drawPath(arrow, paint);
        super.onDraw(canvas);
    }
}
