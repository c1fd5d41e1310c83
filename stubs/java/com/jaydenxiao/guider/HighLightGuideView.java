// Stand-in for HighLightGuideView (com.jaydenxiao.guider), which the registry does not serve: a dimmed layer over the window with holes at the target views and a guide image beside each.
package com.jaydenxiao.guider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * builder(activity).addHighLightGuidView(view, image)....show() lays the guide over the whole
 * window; each target is cut out of the dimmed layer and its image is drawn below it (above it
 * when the target sits in the lower half). A tap anywhere closes the guide.
 */
public class HighLightGuideView extends FrameLayout {
    public static final int VIEWSTYLE_RECT = 0;
    public static final int VIEWSTYLE_CIRCLE = 1;
    public static final int VIEWSTYLE_OVAL = 2;

    private static final int MASK_COLOR = 0xB3000000;

    private final Activity activity;
    private final List<View> targets = new ArrayList<>();
    private final List<Integer> images = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private int highLightStyle = VIEWSTYLE_RECT;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF hole = new RectF();

    private HighLightGuideView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> dismiss());
        maskPaint.setColor(MASK_COLOR);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public static HighLightGuideView builder(Activity activity) {
        return new HighLightGuideView(activity);
    }

    /** Highlights target and shows the image (a drawable or mipmap id) beside it. */
    public HighLightGuideView addHighLightGuidView(View target, int imageRes) {
        targets.add(target);
        images.add(imageRes);
        return this;
    }

    /** VIEWSTYLE_RECT, VIEWSTYLE_CIRCLE or VIEWSTYLE_OVAL: the shape of the holes. */
    public HighLightGuideView setHighLightStyle(int style) {
        highLightStyle = style;
        return this;
    }

    public void show() {
        if (getParent() != null || activity.isFinishing()) {
            return;
        }
        bitmaps.clear();
        for (int imageRes : images) {
            bitmaps.add(BitmapFactory.decodeResource(getResources(), imageRes));
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        int[] self = new int[2];
        getLocationInWindow(self);
        int pad = Math.round(6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < targets.size(); i++) {
            View target = targets.get(i);
            // Located at every draw, since the targets may not have been laid out when show() ran.
            int[] at = new int[2];
            target.getLocationInWindow(at);
            float left = at[0] - self[0];
            float top = at[1] - self[1];
            hole.set(left - pad, top - pad, left + target.getWidth() + pad, top + target.getHeight() + pad);
            switch (highLightStyle) {
                case VIEWSTYLE_CIRCLE:
                    canvas.drawCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2f, clearPaint);
                    break;
                case VIEWSTYLE_OVAL:
                    canvas.drawOval(hole, clearPaint);
                    break;
                default:
                    canvas.drawRect(hole, clearPaint);
                    break;
            }
            Bitmap image = bitmaps.get(i);
            if (image != null) {
                float x = Math.max(0, Math.min(hole.centerX() - image.getWidth() / 2f, getWidth() - image.getWidth()));
                float y = hole.centerY() < getHeight() / 2f ? hole.bottom + pad : hole.top - pad - image.getHeight();
                canvas.drawBitmap(image, x, y, imagePaint);
            }
        }
        canvas.restoreToCount(layer);
    }
}
