/*
 * ScrollView whose measured height is clipped to an optional limit set through setMaxHeight.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

    /**
     * -1, or any value of 0 or less, means no limit.
     */
    private int maxHeight = -1;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content is measured normally first and then only the height is cut down. E.g. with a
        // limit of 500, content measuring 900 ends at 500 while 400 stays 400; the width is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredHeight = getMeasuredHeight();
        final int measuredWidth = getMeasuredWidth();
        if (maxHeight > 0 && measuredHeight > maxHeight) {
            setMeasuredDimension(measuredWidth, maxHeight);
        }
    }

    /**
     * 设置最大高度
     */
    public void setMaxHeight(int max) {
        // The new limit applies at the next measure pass; this method does not request one.
        this.maxHeight = max;
    }
}
