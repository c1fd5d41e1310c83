/*
 * Replaces the height measure spec with an unbounded AT_MOST spec, so GridView reports the height
 * of every row and a parent ScrollView lays it out in full.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that measures all its rows, so it shows in full inside a ScrollView and does not
 * scroll by itself.
 */
public class ExpandableGridView extends GridView {

    public ExpandableGridView(Context context) {
        super(context);
    }

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, in AT_MOST mode, lets GridView sum every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Width passes through unchanged, so the column layout still follows the parent. The >> 2
        // keeps the size clear of the two bits a MeasureSpec uses for its mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
