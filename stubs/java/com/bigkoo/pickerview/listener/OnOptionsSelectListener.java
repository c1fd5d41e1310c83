// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve: the options picker's result.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /** The picked index on each wheel (0 for a wheel not shown); v is null. */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
