// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve: date/time wheels within a range.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.time.YearMonth;
import java.util.Calendar;

/**
 * One wheel for each field the type switches on (year, month, day, hour, minute, second). The
 * wheels only offer dates inside the range (default years 1900-2100); fields without a wheel keep
 * the value of the set date.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] UNITS = {"年", "月", "日", "时", "分", "秒"};
    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;

    private final Calendar date = Calendar.getInstance();
    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];

    public TimePickerView(PickerOptions options) {
        super(options);
        normalize();
    }

    /** The date the wheels start at. */
    public void setDate(Calendar date) {
        this.date.setTimeInMillis(date.getTimeInMillis());
        normalize();
    }

    @Override
    protected View createWheels(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < FIELDS.length; i++) {
            if (!options.type[i]) {
                continue;
            }
            final int index = i;
            NumberPicker wheel = newWheel(context);
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> {
                // The month wheel shows 1-12; Calendar counts months from 0.
                int value = FIELDS[index] == Calendar.MONTH ? newVal - 1 : newVal;
                if (FIELDS[index] == Calendar.DAY_OF_MONTH) {
                    date.set(Calendar.DAY_OF_MONTH, value);
                } else {
                    // A shorter month keeps the last day instead of rolling over (31 March to February).
                    int day = date.get(Calendar.DAY_OF_MONTH);
                    date.set(Calendar.DAY_OF_MONTH, 1);
                    date.set(FIELDS[index], value);
                    date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                normalize();
                if (options.timeSelectChangeListener != null) {
                    options.timeSelectChangeListener.onTimeSelectChanged(date.getTime());
                }
            });
            wheels[i] = wheel;
            row.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        normalize();
        return row;
    }

    private static int maxDay(int year, int month) {
        return YearMonth.of(year, month + 1).lengthOfMonth();
    }

    /** Clamps each field, from year down, into the range and refills the wheels. */
    private void normalize() {
        Calendar start = options.startDate;
        Calendar end = options.endDate;
        boolean atStart = start != null;
        boolean atEnd = end != null;
        int[] values = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            int min;
            int max;
            switch (field) {
                case Calendar.YEAR:
                    min = start != null ? start.get(field) : DEFAULT_START_YEAR;
                    max = end != null ? end.get(field) : DEFAULT_END_YEAR;
                    break;
                case Calendar.DAY_OF_MONTH:
                    min = 1;
                    max = maxDay(values[0], values[1]);
                    break;
                default:
                    min = date.getActualMinimum(field);
                    max = date.getActualMaximum(field);
                    break;
            }
            if (atStart) {
                min = Math.max(min, start.get(field));
            }
            if (atEnd) {
                max = Math.min(max, end.get(field));
            }
            int value = Math.max(min, Math.min(date.get(field), Math.max(min, max)));
            values[i] = value;
            atStart = atStart && value == start.get(field);
            atEnd = atEnd && value == end.get(field);
            if (wheels[i] != null) {
                int shift = field == Calendar.MONTH ? 1 : 0;
                String[] texts = new String[Math.max(min, max) - min + 1];
                for (int k = 0; k < texts.length; k++) {
                    texts[k] = (min + k + shift) + UNITS[i];
                }
                fillWheel(wheels[i], min + shift, texts, value + shift);
            }
        }
        date.set(values[0], values[1], values[2], values[3], values[4], values[5]);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override
    protected void onSubmit() {
        if (options.timeSelectListener != null) {
            // This stub always passes null as the second argument, whereas Android-PickerView
            // passes the view whose click submitted the picker.
            options.timeSelectListener.onTimeSelect(date.getTime(), null);
        }
    }
}
