package com.norlevo.childhealth.widget.listener;

import com.norlevo.childhealth.widget.DateScrollerDialog;

/**
 * Receives the range chosen in a DateScrollerDialog when its OK button is tapped.
 */
public interface OnDateSetListener {

    /**
     * Both values are the chosen days at 00:00 local time, in milliseconds.
     */
    void onDateSet(DateScrollerDialog dialog, long startMillis, long endMillis);
}
