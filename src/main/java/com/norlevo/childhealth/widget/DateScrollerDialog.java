/*
 * The Builder writes the bounds, the two first days, the OK color and the callback straight into a
 * new dialog's fields before it is shown. onCreateView copies the bounds into minCalendar and
 * maxCalendar. It then calls initWheels for each wheel set, which hooks the year and month wheels
 * to updateRanges so that months and days narrow to min..max whenever the year or month moves. OK
 * reads each set through getMillis and passes both results to OnDateSetListener. The two sets
 * share only the bounds and are never compared with each other.
 */
package com.norlevo.childhealth.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.norlevo.childhealth.R;
import com.norlevo.childhealth.widget.data.Type;
import com.norlevo.childhealth.widget.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * Bottom dialog with two sets of year/month/day wheels, one for the start and one for the end of
 * a date range. Each wheel set only offers days between the min and max values. OK hands both
 * days to the callback and closes the dialog; cancel only closes it.
 */
public class DateScrollerDialog extends DialogFragment {
    /**
     * Set only through the Builder and read in onCreateView; each defaults to the moment the
     * Builder was created.
     */
    private long mMinMillis;
    private long mMaxMillis;
    private long mStartMillis;
    private long mEndMillis;
    private int mOkButtonColor;
    private OnDateSetListener mCallback;

    /**
     * Filled from mMinMillis and mMaxMillis in onCreateView; updateRanges reads their year, month
     * and day on every wheel change.
     */
    private final Calendar minCalendar = Calendar.getInstance();
    private final Calendar maxCalendar = Calendar.getInstance();
    private NumberPicker yearPicker, monthPicker, dayPicker;
    private NumberPicker finishYearPicker, finishMonthPicker, finishDayPicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is here and not in
        // onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timepicker_layout, container, false);
        // The calendars must hold the bounds before initWheels runs, because its ranges are taken
        // from them.
        minCalendar.setTimeInMillis(mMinMillis);
        maxCalendar.setTimeInMillis(mMaxMillis);

        yearPicker = view.findViewById(R.id.year);
        monthPicker = view.findViewById(R.id.month);
        dayPicker = view.findViewById(R.id.day);
        finishYearPicker = view.findViewById(R.id.finish_year);
        finishMonthPicker = view.findViewById(R.id.finish_month);
        finishDayPicker = view.findViewById(R.id.finish_day);
        initWheels(yearPicker, monthPicker, dayPicker, mStartMillis);
        initWheels(finishYearPicker, finishMonthPicker, finishDayPicker, mEndMillis);

        TextView cancelTv = view.findViewById(R.id.tv_cancel);
        cancelTv.setOnClickListener(v -> dismiss());
        TextView sureTv = view.findViewById(R.id.tv_sure);
        // 0 keeps the colour from the layout.
        if (mOkButtonColor != 0) {
            sureTv.setTextColor(mOkButtonColor);
        }
        // The callback receives this dialog while it is still showing; dismiss follows it.
        sureTv.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onDateSet(this, getMillis(yearPicker, monthPicker, dayPicker),
                        getMillis(finishYearPicker, finishMonthPicker, finishDayPicker));
            }
            dismiss();
        });
        return view;
    }

    @Override
    public void onStart() {
        // Runs each time the dialog starts, when its window exists; a fragment without a dialog
        // skips this.
        super.onStart();
        // Full width at the bottom of the screen, where AnimationPicker slides it in.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Shows the day of millis on the three wheels. A value outside min..max is moved to the
     * nearest allowed day by the ranges.
     */
    private void initWheels(NumberPicker year, NumberPicker month, NumberPicker day, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        for (NumberPicker picker : new NumberPicker[]{year, month, day}) {
            // Wheels only; no soft keyboard on the number field.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        // The year range comes straight from the bounds, so min and max in the same year leave the
        // wheel with a single value.
        setRange(year, minCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.YEAR));
        // No wrap on the year wheel, so scrolling past the last year stops instead of jumping to
        // the first. Month and day keep NumberPicker's own wrapping.
        year.setWrapSelectorWheel(false);
        year.setValue(calendar.get(Calendar.YEAR));
        setRange(month, 1, 12);
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day wheel opens to 1..31 before its value is set, so any day of the month is
        // accepted. updateRanges then narrows it; for example, 31 in a 30-day month moves to 30.
        setRange(day, 1, 31);
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        updateRanges(year, month, day);

        // Only year and month get the listener, because the day limits depend on them and a day
        // change narrows nothing.
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) -> updateRanges(year, month, day);
        year.setOnValueChangedListener(listener);
        month.setOnValueChangedListener(listener);
    }

    /**
     * Limits the month wheel to the chosen year and the day wheel to the chosen month, both
     * within min..max. NumberPicker moves its value into a new range by itself.
     */
    private void updateRanges(NumberPicker year, NumberPicker month, NumberPicker day) {
        int y = year.getValue();
        // Example: with min on day 10 of month 3 in year Y and Y selected, the months run 3..12,
        // and month 3 offers day 10 through its last day.
        boolean minYear = y == minCalendar.get(Calendar.YEAR);
        boolean maxYear = y == maxCalendar.get(Calendar.YEAR);
        int minMonth = minYear ? minCalendar.get(Calendar.MONTH) + 1 : 1;
        int maxMonth = maxYear ? maxCalendar.get(Calendar.MONTH) + 1 : 12;
        // Setting a range does not fire the change listener, so the month.getValue() below already
        // sees any value the new range moved.
        setRange(month, minMonth, maxMonth);

        int m = month.getValue();
        Calendar calendar = Calendar.getInstance();
        // clear, then day 1, gives a clean first of the month, so getActualMaximum counts month m
        // itself: 28 or 29 for February, 30 or 31 otherwise.
        calendar.clear();
        calendar.set(y, m - 1, 1);
        int minDay = minYear && m == minMonth ? minCalendar.get(Calendar.DAY_OF_MONTH) : 1;
        int maxDay = maxYear && m == maxMonth ? maxCalendar.get(Calendar.DAY_OF_MONTH)
                : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        setRange(day, minDay, maxDay);
    }

    /**
     * Sets the bound that keeps min <= max at every step first.
     */
    private static void setRange(NumberPicker picker, int min, int max) {
        // Example: moving from 1..5 to 10..20 sets the max to 20 first and then the min to 10;
        // moving from 1..31 to 1..28 sets the min first and then the max.
        if (min > picker.getMaxValue()) {
            picker.setMaxValue(max);
            picker.setMinValue(min);
        } else {
            picker.setMinValue(min);
            picker.setMaxValue(max);
        }
    }

    private long getMillis(NumberPicker year, NumberPicker month, NumberPicker day) {
        // clear zeroes the time fields, so the result is local midnight of the chosen day in the
        // device time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year.getValue(), month.getValue() - 1, day.getValue());
        return calendar.getTimeInMillis();
    }

    public static class Builder {
        /**
         * Each Builder holds one dialog, and build returns that same instance every time it is
         * called.
         */
        private final DateScrollerDialog dialog = new DateScrollerDialog();

        public Builder() {
            // All four times start at now, so without setMinMilliseconds and setMaxMilliseconds
            // the wheels offer only today.
            long now = System.currentTimeMillis();
            dialog.mMinMillis = now;
            dialog.mMaxMillis = now;
            dialog.mStartMillis = now;
            dialog.mEndMillis = now;
        }

        /**
         * The wheels are always year, month and day, the only type there is.
         */
        public Builder setType(Type type) {
            return this;
        }

        public Builder setMinMilliseconds(long millis) {
            dialog.mMinMillis = millis;
            return this;
        }

        public Builder setMaxMilliseconds(long millis) {
            dialog.mMaxMillis = millis;
            return this;
        }

        /**
         * The days the start and the end wheels show first.
         */
        public Builder setCurMilliseconds(long startMillis, long endMillis) {
            dialog.mStartMillis = startMillis;
            dialog.mEndMillis = endMillis;
            return this;
        }

        public Builder setOkButtonColor(int color) {
            dialog.mOkButtonColor = color;
            return this;
        }

        public Builder setCallback(OnDateSetListener callback) {
            dialog.mCallback = callback;
            return this;
        }

        public DateScrollerDialog build() {
            return dialog;
        }
    }
}
