/*
 * Holds a result type with a title and a set of text variants for pulmonary and deep-breath
 * outcomes. Picking which text applies to a result is left to callers, since this class only
 * stores and returns values. It is not Parcelable.
 */
package com.norlevo.childhealth.model;

public class ScreenResultBean {

    /**
     * Starts at -1, a value below any non-negative type a caller might set, until
     * setScreenResultType is called.
     */
    private int screenResultType=-1;
    /**
     * All ten String fields start as empty strings. A getter returns null only after its setter is
     * passed null.
     */
    private String title="";
    private String copyText="";
    /**
     * Pulmonary variants: abnormal, normal, suspected abnormal, and two finer suspected-abnormal
     * variants declared further down.
     */
    private String copyTextForPulmonaryAbnormal="";

    private String copyTextForPulmonaryNormal="";

    private String copyTextForPulmonarySuspectedAbnormal ="";
    public String getCopyTextForPulmonarySuspectedAbnormalSlightlyNormal() {
        return copyTextForPulmonarySuspectedAbnormalSlightlyNormal;
    }

    public String getCopyTextForPulmonarySuspectedAbnormalSlightlyAbnormal() {
        return copyTextForPulmonarySuspectedAbnormalSlightlyAbnormal;
    }

    public void setCopyTextForPulmonarySuspectedAbnormalSlightlyNormal(String copyTextForPulmonarySuspectedAbnormalSlightlyNormal) {
        this.copyTextForPulmonarySuspectedAbnormalSlightlyNormal = copyTextForPulmonarySuspectedAbnormalSlightlyNormal;
    }

    public void setCopyTextForPulmonarySuspectedAbnormalSlightlyAbnormal(String copyTextForPulmonarySuspectedAbnormalSlightlyAbnormal) {
        this.copyTextForPulmonarySuspectedAbnormalSlightlyAbnormal = copyTextForPulmonarySuspectedAbnormalSlightlyAbnormal;
    }

    /**
     * Declared after the accessors that use them. Java allows this because field order within a
     * class does not limit methods.
     */
    private String copyTextForPulmonarySuspectedAbnormalSlightlyNormal="";
    private String copyTextForPulmonarySuspectedAbnormalSlightlyAbnormal="";
    /**
     * Deep-breath variants: status normal, status abnormal and suspected abnormal. These are
     * separate from the pulmonary texts above.
     */
    private String copyTextForDeepBreathStatusNormal="";
    private String copyTextForDeepBreathStatusAbnormal="";
    private String copyTextForDeepBreathSuspectedAbnormal="";

    public String getCopyTextForDeepBreathSuspectedAbnormal() {
        return copyTextForDeepBreathSuspectedAbnormal;
    }

    public void setCopyTextForDeepBreathSuspectedAbnormal(String copyTextForDeepBreathSuspectedAbnormal) {
        this.copyTextForDeepBreathSuspectedAbnormal = copyTextForDeepBreathSuspectedAbnormal;
    }

    public String getCopyTextForDeepBreathStatusAbnormal() {
        return copyTextForDeepBreathStatusAbnormal;
    }

    public String getCopyTextForDeepBreathStatusNormal() {
        return copyTextForDeepBreathStatusNormal;
    }

    public void setCopyTextForDeepBreathStatusAbnormal(String copyTextForDeepBreathStatusAbnormal) {
        this.copyTextForDeepBreathStatusAbnormal = copyTextForDeepBreathStatusAbnormal;
    }

    public void setCopyTextForDeepBreathStatusNormal(String copyTextForDeepBreathStatusNormal) {
        this.copyTextForDeepBreathStatusNormal = copyTextForDeepBreathStatusNormal;
    }

    public String getCopyTextForPulmonarySuspectedAbnormal() {
        return copyTextForPulmonarySuspectedAbnormal;
    }

    public void setCopyTextForPulmonarySuspectedAbnormal(String copyTextForPulmonarySuspectedAbnormal) {
        this.copyTextForPulmonarySuspectedAbnormal = copyTextForPulmonarySuspectedAbnormal;
    }

    public int getScreenResultType() {
        return screenResultType;
    }

    public String getCopyText() {
        return copyText;
    }

    public String getCopyTextForPulmonaryAbnormal() {
        return copyTextForPulmonaryAbnormal;
    }

    public String getCopyTextForPulmonaryNormal() {
        return copyTextForPulmonaryNormal;
    }

    public String getTitle() {
        return title;
    }

    public void setCopyText(String copyText) {
        this.copyText = copyText;
    }

    public void setCopyTextForPulmonaryAbnormal(String copyTextForPulmonaryAbnormal) {
        this.copyTextForPulmonaryAbnormal = copyTextForPulmonaryAbnormal;
    }

    public void setCopyTextForPulmonaryNormal(String copyTextForPulmonaryNormal) {
        this.copyTextForPulmonaryNormal = copyTextForPulmonaryNormal;
    }

    public void setScreenResultType(int screenResultType) {
        this.screenResultType = screenResultType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
