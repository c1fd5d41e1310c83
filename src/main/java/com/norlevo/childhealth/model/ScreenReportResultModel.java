/*
 * A plain holder for a screening outcome: an overall result type with report text, a screen id,
 * and type and text pairs for the voice and deep-breath results. It is not Parcelable and has no
 * logic of its own. ReportBean has fields with the same result names.
 */
package com.norlevo.childhealth.model;

public class ScreenReportResultModel {

    /**
     * Int fields start at 0 and text fields start at empty strings, so the text getters return
     * non-null values unless a setter is passed null.
     */
    private int screenResultType;
    private String reportText = "";

    private int screenId;

    /**
     * The voice and deep-breath results each pair an int type with display text, and the setters
     * change the two separately.
     */
    private int voiceResultType;


    private String voiceResultText = "";

    private int deepBreathResultType;

    private String deepBreathResultText = "";

    public int getScreenResultType() {
        return screenResultType;
    }

    public void setScreenResultType(int screenResultType) {
        this.screenResultType = screenResultType;
    }

    public String getReportText() {
        return reportText;
    }

    public void setReportText(String reportText) {
        this.reportText = reportText;
    }

    public int getScreenId() {
        return screenId;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public int getVoiceResultType() {
        return voiceResultType;
    }

    public void setVoiceResultType(int voiceResultType) {
        this.voiceResultType = voiceResultType;
    }

    public String getVoiceResultText() {
        return voiceResultText;
    }

    public void setVoiceResultText(String voiceResultText) {
        this.voiceResultText = voiceResultText;
    }

    public int getDeepBreathResultType() {
        return deepBreathResultType;
    }

    public void setDeepBreathResultType(int deepBreathResultType) {
        this.deepBreathResultType = deepBreathResultType;
    }

    public String getDeepBreathResultText() {
        return deepBreathResultText;
    }

    public void setDeepBreathResultText(String deepBreathResultText) {
        this.deepBreathResultText = deepBreathResultText;
    }
}
