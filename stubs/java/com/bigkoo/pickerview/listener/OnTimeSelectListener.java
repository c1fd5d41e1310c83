// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve: the time picker's result.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** The picked date; v is null. */
    void onTimeSelect(Date date, View v);
}
