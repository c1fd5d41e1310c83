// Stand-in for NiceSpinner (org.angmarch.views), which the registry does not serve: a TextView showing the selected item that opens a drop-down list.
package org.angmarch.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the selected item with an arrow. A tap opens a list of all items under it; picking one
 * selects it, closes the list and reports its index. setSelectedIndex does not report.
 */
public class NiceSpinner extends TextView {
    protected final List<String> items = new ArrayList<>();
    private OnSpinnerItemSelectedListener onSpinnerItemSelectedListener;
    private PopupWindow popupWindow;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    /**
     * Library attrs such as arrowTint, hideArrow and dropDownListPaddingBottom are not read; the
     * arrow takes the text color and the list padding comes from getDropDownPaddingBottom.
     */
    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            int pad = dp(12);
            setPadding(pad, pad, pad, pad);
        }
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setSingleLine(true);
        setClickable(true);
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, createArrow(getCurrentTextColor()), null);
        setCompoundDrawablePadding(dp(6));
        setOnClickListener(v -> showDropDown());
    }

    public <T> void attachDataSource(List<T> list) {
        items.clear();
        for (T item : list) {
            items.add(String.valueOf(item));
        }
        setText(items.isEmpty() ? "" : items.get(0));
    }

    /** Shows items[position]; an index outside the list changes nothing. */
    public void setSelectedIndex(int position) {
        // The library throws IllegalArgumentException for such an index instead.
        if (position >= 0 && position < items.size()) {
            setText(items.get(position));
        }
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        onSpinnerItemSelectedListener = listener;
    }

    /** The row for items[position] in the drop-down list. */
    protected View getItemView(int position, ViewGroup parent) {
        TextView row = new TextView(getContext());
        row.setText(items.get(position));
        row.setTextColor(getCurrentTextColor());
        row.setTextSize(0, getTextSize());
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        int pad = dp(12);
        row.setPadding(pad, pad, pad, pad);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFE0E0E0));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        row.setBackground(background);
        return row;
    }

    /** Bottom padding of the drop-down list. */
    protected int getDropDownPaddingBottom() {
        return 0;
    }

    /** Highest the drop-down list grows before it scrolls; 0 for no limit. */
    protected int getDropDownMaxHeight() {
        return 0;
    }

    private void showDropDown() {
        if (items.isEmpty() || (popupWindow != null && popupWindow.isShowing())) {
            return;
        }
        int maxHeight = getDropDownMaxHeight();
        ScrollView scroll = new ScrollView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (maxHeight > 0) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, 0, getDropDownPaddingBottom());
        scroll.addView(list);
        // Every item gets a row, the selected one included; the library's list leaves out the item
        // already selected.
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            View row = getItemView(position, list);
            row.setOnClickListener(v -> {
                popupWindow.dismiss();
                setSelectedIndex(position);
                if (onSpinnerItemSelectedListener != null) {
                    onSpinnerItemSelectedListener.onItemSelected(this, v, position, position);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        popupWindow = new PopupWindow(scroll, getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setElevation(dp(8));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(this);
    }

    private Drawable createArrow(int color) {
        int w = dp(10);
        int h = dp(6);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w / 2f, h);
        path.close();
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, w, h));
        arrow.setIntrinsicWidth(w);
        arrow.setIntrinsicHeight(h);
        arrow.getPaint().setColor(color);
        return arrow;
    }

    protected int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
