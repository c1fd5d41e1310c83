/*
 * Animated busy indicator that draws twelve bars around the center of a square and shades them
 * from a light lead bar down to grey. Measuring fixes the square's side and the bar size. Each
 * onDraw paints one frame and advances pos, and a delayed invalidate brings a new frame every 150
 * ms. One full turn of the light band therefore takes 12 × 150 = 1800 ms.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 12个矩形，依次淡出
 */
public class LoadingView extends View {

    private static final String TAG = "LoadingView";
    private Rect rect;
    private Paint rectPaint;
    private int width, heightRect, widthRect;

    private int pos = 0;
    private final String[] color = {"#ffffff", "#eeeeee", "#dddddd", "#cccccc", "#bbbbbb", "#aaaaaa"};

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthSpecMode == MeasureSpec.AT_MOST
                || heightSpecMode == MeasureSpec.AT_MOST) {
            // If either dimension is AT_MOST, the side is a fixed 200 px. Otherwise it is the
            // smaller of the two given sizes, e.g. 300 by 240 gives 240.
            width = 200;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.min(width, height);
        }
        // A 200 px side gives bars 16 px wide (200 / 12, truncated) and 64 px tall, each starting
        // at the top edge.
        widthRect = width / 12;
        heightRect = widthRect * 4;
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar rectangle is built on the first draw and then reused; rotating the canvas, not
        // the rectangle, places each bar.
        if (rect == null) {
            rect = new Rect((width - widthRect) / 2, 0, (width + widthRect) / 2,
                    heightRect);
        }
        // With d = i - pos, bars with d = 0 to 4 take color[0] to color[4], and bars with d = -11
        // to -8 wrap around to color[1] to color[4], so the band continues past index 11. Every
        // other bar gets color[5]. E.g. with pos = 10, bar 10 gets color[0], bar 11 color[1], and
        // bars 0, 1 and 2 get color[2] to color[4].
        for (int i = 0; i < 12; i++) {
            if (i - pos >= 5) {
                // 最深的灰色
                rectPaint.setColor(Color.parseColor(color[5]));
            } else if (i - pos >= 0 && i - pos < 5) {
                rectPaint.setColor(Color.parseColor(color[i - pos]));
            } else if (i - pos >= -7 && i - pos < 0) {
                // 最深的灰色
                rectPaint.setColor(Color.parseColor(color[5]));
            } else if (i - pos >= -11 && i - pos < -7) {
                // 逐步淡出，{"#ffffff", "#eeeeee", "#dddddd", "#cccccc", "#bbbbbb", "#aaaaaa" }
                rectPaint.setColor(Color.parseColor(color[i + 12 - pos]));
            }
            canvas.drawRect(rect, rectPaint);
            // Twelve 30 degree turns about the center add up to 360, leaving the canvas as it
            // started.
            canvas.rotate(360 / 12, width / 2, width / 2);
        }
        pos++;
        if (pos > 11) {
            pos = 0;
        }
        // Each frame schedules the next, so the animation keeps running for as long as the view
        // keeps being drawn.
        postInvalidateDelayed(150);
    }

}
