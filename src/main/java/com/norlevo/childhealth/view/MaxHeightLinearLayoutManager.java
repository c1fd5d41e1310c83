/*
 * RecyclerView layout manager that caps the list's height by giving the standard linear measuring
 * a fixed upper bound.
 */
package com.norlevo.childhealth.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义的LinearLayoutManager，根据传入的高度限制最大高度
 */
public class MaxHeightLinearLayoutManager extends LinearLayoutManager {
    private int maxHeight;

    public MaxHeightLinearLayoutManager(Context context, int maxHeight) {
        super(context);
        this.maxHeight = maxHeight;
    }


    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        // A positive maxHeight replaces the parent's height spec with AT_MOST maxHeight, so 600
        // lets the list be shorter but never taller than 600. Zero or less keeps the parent's
        // spec.
        if (maxHeight > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }
}
