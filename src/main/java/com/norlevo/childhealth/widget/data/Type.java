/*
 * Enum of the wheel layouts DateScrollerDialog can show; it has one constant.
 */
package com.norlevo.childhealth.widget.data;

/**
 * Which wheels DateScrollerDialog shows. Year, month and day is the only layout the dialog has.
 */
public enum Type {
    YEAR_MONTH_DAY
}
