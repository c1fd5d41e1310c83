/*
 * A time slot with start and end strings, a select flag, an info label, and a start time counted
 * in minutes after midnight. The four-argument constructor derives the minutes from timestart; the
 * setters do not.
 */
package com.norlevo.childhealth.model;

public class TimeBean {

    private String timestart;
    private String timeend;
    private boolean select;
    private String info;
    /**
     * Stays 0 when the no-argument constructor is used, until setMinute is called.
     */
    private int  minute;

    public TimeBean() {

    }

    public TimeBean(String info, String timestart, String timeend, boolean select) {
        this.timestart = timestart;
        this.select = select;
        this.info = info;
        this.timeend = timeend;
        // Reads timestart as "HH?MM": the first two characters are the hour, index 2 is skipped as
        // the separator, and the rest are minutes. For example, "08:30" gives 8 * 60 + 30 = 510. A
        // one-digit hour such as "9:30" makes the hour text "9:", and parseInt throws
        // NumberFormatException. A null timestart throws NullPointerException.
        this.minute =Integer.parseInt(timestart.substring(0,2))*60+Integer.parseInt(timestart.substring(3));
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public String getTimeend() {
        return timeend;
    }

    public void setTimeend(String timeend) {
        this.timeend = timeend;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public String getTimestart() {
        return timestart;
    }

    /**
     * Does not recompute minute, so after this call minute may no longer match timestart.
     */
    public void setTimestart(String timestart) {
        this.timestart = timestart;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isSelect() {
        return select;
    }
}
