/*
 * Reads its styled attributes once in the constructor, after NiceSpinner's own setup, and keeps
 * the three row-related values in final fields. NiceSpinner then asks the overridden hooks for
 * each row view, the list's bottom padding and its maximum height. The height limit depends on the
 * public density field, which the constructor does not set.
 */
package com.norlevo.childhealth.spinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlevo.childhealth.R;

import org.angmarch.views.NiceSpinner;

import java.util.Arrays;

/**
 * NiceSpinner with the XLNiceSpinner attributes (arrow drawable and tint, row background, list
 * bottom padding, entries, hidden arrow, row text alignment, text colour) and its own row layout.
 */
public class XLSpinner extends NiceSpinner {
    /**
     * Values of popupTextAlignment. 0, or any other value, means start.
     */
    private static final int ALIGN_END = 1;
    private static final int ALIGN_CENTER = 2;
    /** Rows shown before the list scrolls: five rows of 48 dp. */
    private static final int MAX_LIST_HEIGHT_DP = 240;

    /** Screen density, set by the screen that holds the spinner; limits the list's height. */
    public float density;

    private final int backgroundSelector;
    private final int dropDownListPaddingBottom;
    private final int popupTextAlignment;

    public XLSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after super, so the text colour NiceSpinner set serves as the fallback for both
        // tints.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XLNiceSpinner);
        backgroundSelector = a.getResourceId(R.styleable.XLNiceSpinner_backgroundSelector, R.drawable.xl_selector);
        dropDownListPaddingBottom = a.getDimensionPixelSize(R.styleable.XLNiceSpinner_dropDownListPaddingBottom, 0);
        popupTextAlignment = a.getInt(R.styleable.XLNiceSpinner_popupTextAlignment, 0);
        // Applied before the arrow is tinted, so an arrow without arrowTint takes this new text
        // colour.
        if (a.hasValue(R.styleable.XLNiceSpinner_textTint)) {
            setTextColor(a.getColor(R.styleable.XLNiceSpinner_textTint, getCurrentTextColor()));
        }
        Drawable arrow = null;
        // With hideArrow the drawable stays null, which clears the end drawable.
        if (!a.getBoolean(R.styleable.XLNiceSpinner_hideArrow, false)) {
            arrow = a.hasValue(R.styleable.XLNiceSpinner_arrowDrawable)
                    ? a.getDrawable(R.styleable.XLNiceSpinner_arrowDrawable)
                    : getCompoundDrawablesRelative()[2];
            if (arrow != null) {
                // mutate keeps the tint from reaching other users of the same drawable state.
                arrow = arrow.mutate();
                arrow.setTint(a.getColor(R.styleable.XLNiceSpinner_arrowTint, getCurrentTextColor()));
            }
        }
        // Set even when the arrow is hidden, replacing any end drawable already there.
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null);
        CharSequence[] entries = a.getTextArray(R.styleable.XLNiceSpinner_entries);
        if (entries != null) {
            // Entries from XML are attached only when the attribute is present.
            attachDataSource(Arrays.asList(entries));
        }
        a.recycle();
    }

    @Override
    protected View getItemView(int position, ViewGroup parent) {
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_list_item, parent, false);
        // position must index into items.
        row.setText(items.get(position));
        // Rows take the spinner's current text colour, so textTint applies to the list as well.
        row.setTextColor(getCurrentTextColor());
        // For example, popupTextAlignment 2 gives CENTER_HORIZONTAL | CENTER_VERTICAL.
        int horizontal = popupTextAlignment == ALIGN_END ? Gravity.END
                : popupTextAlignment == ALIGN_CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        row.setGravity(horizontal | Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(backgroundSelector);
        return row;
    }

    @Override
    protected int getDropDownPaddingBottom() {
        return dropDownListPaddingBottom;
    }

    @Override
    protected int getDropDownMaxHeight() {
        // At density 3 this gives 720 px. While density is 0 or less the result is 0, and how that
        // is treated is left to NiceSpinner.
        return density > 0 ? Math.round(MAX_LIST_HEIGHT_DP * density) : 0;
    }
}
