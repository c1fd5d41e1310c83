/*
 * Draws a progress ring with centred text. A full background ring is drawn, and a rounded progress
 * arc sweeps mAngleValue degrees from twelve o'clock over it. The main text sits vertically
 * centred in the view, with optional captions 20 px above and below it. Each setter only stores a
 * value and calls invalidate, so onDraw repaints everything from the fields. The colour setters
 * resolve resource ids through the context that init saves, which is why every constructor calls
 * init. Stroke widths and text sizes are passed to Paint as raw pixels.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcCircleView extends View {

    /**
     * Side length of the ring's bounding box in pixels. The box is centred horizontally, but
     * vertically it spans 10% to 90% of this value from the view's top, whatever the view's
     * height.
     */
    private float mWidth = 100;
    private Context mContext;
    private Paint mTextPaint;
    private Paint mArcCirclePaint;
    private String mText = "0%";
    private String mTopText = "";
    private String mBottomText = "";
    private int mAngleValue = 0;

    private int mCircleBackgroundColor = 0x4C11AF9C;
    private int mProgressColor = 0xFFFFFFFF;
    private int mTopTextColor = 0xFFFFFFFF;
    private int mBottomTextColor = 0xFFFFFFFF;
    private int mTextColor = 0xFFFFFFFF;
    private int mStrokeWidth = 8;
    private int mInnerStrokeWidth = 7;
    private int mTextSize = 12;
    private int mTopTextSize = 10;

    public ArcCircleView(Context context) {
        super(context);
        init(context);
    }

    public ArcCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArcCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ArcCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The stroke paint is shared by both arcs, and onDraw recolours and resizes it before each arc
     * is drawn.
     */
    private void init(Context context) {
        this.mContext = context;
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setLinearText(true);
        mArcCirclePaint = new Paint();
        mArcCirclePaint.setAntiAlias(true);
        mArcCirclePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Width 200 in a 400 px wide view puts the box at x 100..300 before onDraw squares it.
     */
    public void setWidth(float width) {
        this.mWidth = width;
        invalidate();
    }

    /**
     * 进度角度, in degrees clockwise from the top; 360 closes the ring.
     */
    public void setAngleValue(int angleValue) {
        mAngleValue = angleValue;
        invalidate();
    }

    /**
     * 进度字符串显示
     */
    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * 顶部字符串显示
     */
    public void setTopText(String text) {
        mTopText = text;
        invalidate();
    }

    /**
     * 底部字符串显示
     */
    public void setBottomText(String text) {
        mBottomText = text;
        invalidate();
    }

    /**
     * colorRes is a resource id looked up through the saved context, not an ARGB value; the same
     * holds for the other colour setters.
     */
    public void setTextColor(int colorRes) {
        mTextColor = mContext.getResources().getColor(colorRes);
        invalidate();
    }

    public void setBottomTextColor(int colorRes) {
        mBottomTextColor = mContext.getResources().getColor(colorRes);
        invalidate();
    }

    public void setTopTextColor(int colorRes) {
        mTopTextColor = mContext.getResources().getColor(colorRes);
        invalidate();
    }

    /**
     * 进度颜色
     */
    public void setProgressColor(int colorRes) {
        mProgressColor = mContext.getResources().getColor(colorRes);
        invalidate();
    }

    /**
     * 空心圆背景色
     */
    public void setCircleBackgroundColor(int colorRes) {
        mCircleBackgroundColor = mContext.getResources().getColor(colorRes);
        invalidate();
    }

    public void setStrokeWidth(int mStrokeWidth) {
        this.mStrokeWidth = mStrokeWidth;
        invalidate();
    }

    public void setInnerStrokeWidth(int mInnerStrokeWidth) {
        this.mInnerStrokeWidth = mInnerStrokeWidth;
        invalidate();
    }

    public void setTextSize(int mTextSize) {
        this.mTextSize = mTextSize;
        invalidate();
    }

    public void setTopTextSize(int mTopTextSize) {
        this.mTopTextSize = mTopTextSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mArcCirclePaint.setColor(mCircleBackgroundColor);
        mArcCirclePaint.setStrokeWidth(mStrokeWidth);
        int viewWidth = getMeasuredWidth();

        // Example: viewWidth 300 and mWidth 100 give left 100, right 200, top 10, bottom 90.
        RectF rectF = new RectF();
        rectF.left = (viewWidth - mWidth) / 2;
        rectF.top = mWidth * 0.1f;
        rectF.right = (viewWidth - mWidth) / 2 + mWidth;
        rectF.bottom = mWidth * 0.9f;

        // 宽度大于高度调整
        if (rectF.right - rectF.left > rectF.bottom - rectF.top) {
            float space = ((rectF.right - rectF.left) - (rectF.bottom - rectF.top)) / 2;
            rectF.left = rectF.left + space;
            rectF.right = rectF.right - space;
        }

        // Canvas angles run clockwise from three o'clock, so 270 starts at the top; a sweep of 360
        // closes the background ring.
        canvas.drawArc(rectF, 270, 360, false, mArcCirclePaint);

        mArcCirclePaint.setColor(mProgressColor);
        mArcCirclePaint.setStrokeCap(Paint.Cap.ROUND);
        mArcCirclePaint.setStrokeWidth(mInnerStrokeWidth);
        // Drawn after the background so it lies on top. A negative mAngleValue sweeps
        // anticlockwise, and 360 or more draws a full circle.
        canvas.drawArc(rectF, 270, mAngleValue, false, mArcCirclePaint);

        int paintX = viewWidth / 2;
        // Each text is measured at the size it is drawn with.
        mTextPaint.setTextSize(mTextSize);
        int paintTextWidth = (int) mTextPaint.measureText(mText, 0, mText.length());
        Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
        // FontMetrics top is negative (above the baseline), so this picks the baseline that
        // centres the text's top-to-bottom box in the view. Example: height 200, top −12, bottom 3
        // gives (200 − 3 − 12) / 2 = 92, then 92 + 12 = 104; the glyphs span 92..107.
        int paintY = (getMeasuredHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
        int paintTextX = paintX - paintTextWidth / 2;
        mTextPaint.setColor(mTextColor);
        canvas.drawText(mText, paintTextX, paintY, mTextPaint);

        // Captions are skipped when null or empty, but the main text has no such check, so mText
        // must be non-null.
        if (mTopText != null && !mTopText.equals("")) {
            int paintTopX = paintX;
            mTextPaint.setTextSize(mTopTextSize);
            int paintTopTextWidth = (int) mTextPaint.measureText(mTopText, 0, mTopText.length());
            paintTopX = paintTopX - paintTopTextWidth / 2;
            mTextPaint.setColor(mTopTextColor);
            // The 20 px offsets are fixed and do not scale with either text size.
            canvas.drawText(mTopText, paintTopX, paintY - 20, mTextPaint);
        }

        if (mBottomText != null && !mBottomText.equals("")) {
            int paintBottomX = paintX;
            // The bottom caption is drawn at mTopTextSize, so both captions always share one size.
            mTextPaint.setTextSize(mTopTextSize);
            int paintBottomTextWidth = (int) mTextPaint.measureText(mBottomText, 0, mBottomText.length());
            paintBottomX = paintBottomX - paintBottomTextWidth / 2;
            mTextPaint.setColor(mBottomTextColor);
            canvas.drawText(mBottomText, paintBottomX, paintY + 20, mTextPaint);
        }
    }

}
