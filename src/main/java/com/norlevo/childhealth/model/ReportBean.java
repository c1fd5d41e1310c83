/*
 * Holds one screening report: patient, family and user ids and names, dates, screen id, type and
 * result, a voice list, breath and badge numbers, edit limits and a symptom map. It can cross a
 * Parcel. writeToParcel, readFromParcel and the Parcel constructor handle 21 values in one shared
 * order. The voice and deep-breath result fields are not part of that order.
 */
package com.norlevo.childhealth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;

public class ReportBean implements Parcelable {

    /**
     * These Strings start empty. patientAge, familyName, canEditLastTimeLimit and the result texts
     * start as null.
     */
    private String date="";
    private int familyId;
    private int id;
    private int userId;
    private String name="";
    private String patientId="";
    private String patientName="";
    private String receiveDate="";
    private String screenDate="";
    private int screenId;
    private int screenResultType;

    private int patientSexType;
    private String patientAge;
    private String familyName;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getFamilyId() {
        return familyId;
    }

    public void setFamilyId(int familyId) {
        this.familyId = familyId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(String receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getScreenDate() {
        return screenDate;
    }

    public void setScreenDate(String screenDate) {
        this.screenDate = screenDate;
    }

    public int getScreenId() {
        return screenId;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public int getScreenResultType() {
        return screenResultType;
    }

    public void setScreenResultType(int screenResultType) {
        this.screenResultType = screenResultType;
    }

    /**
     * Written with writeTypedList and read with createTypedArrayList(VoiceBean.CREATOR). A null
     * list therefore reads back as null rather than as an empty list.
     */
    private List<VoiceBean> voiceList;
    public List<VoiceBean> getVoiceList() {
        return voiceList;
    }

    public void setVoiceList(List<VoiceBean> voiceList) {
        this.voiceList = voiceList;
    }

    private int breathCycleAvg=0;

    public void setBreathCycleAvg(int breathCycleAvg) {
        this.breathCycleAvg = breathCycleAvg;
    }

    public int getBreathCycleAvg() {
        return breathCycleAvg;
    }

    private int badgeValue=0;

    public void setBadgeValue(int badgeValue) {
        this.badgeValue = badgeValue;
    }

    public int getBadgeValue() {
        return badgeValue;
    }

    /**
     * Starts as an empty map. The getter returns this same map, so a caller that changes it
     * changes the report.
     */
    private HashMap<String,Integer> symptom=new HashMap<>();

    public HashMap<String, Integer> getSymptom() {
        return symptom;
    }

    /**
     * Accepts null, and a null map crosses the Parcel as null.
     */
    public void setSymptom(HashMap<String, Integer> symptom) {
        this.symptom = symptom;
    }

    private int editCount;

    public int getEditCount() {
        return editCount;
    }

    public void setEditCount(int editCount) {
        this.editCount = editCount;
    }
    private String canEditLastTimeLimit;


    public void setCanEditLastTimeLimit(String canEditLastTimeLimit) {
        this.canEditLastTimeLimit = canEditLastTimeLimit;
    }

    public String getCanEditLastTimeLimit() {
        return canEditLastTimeLimit;
    }

    /**
     * The voice and deep-breath type and text fields below are not written to the Parcel. After a
     * Parcel round trip they read back as 0 or null.
     */
    private int voiceResultType;
    private String voiceResultText;

    public int getVoiceResultType() {
        return voiceResultType;
    }

    public String getVoiceResultText() {
        return voiceResultText;
    }

    public void setVoiceResultText(String voiceResultText) {
        this.voiceResultText = voiceResultText;
    }

    public void setVoiceResultType(int voiceResultType) {
        this.voiceResultType = voiceResultType;
    }

    private int deepBreathResultType;
    private String deepBreathResultText;
    public String getDeepBreathResultText() {
        return deepBreathResultText;
    }

    public void setDeepBreathResultText(String deepBreathResultText) {
        this.deepBreathResultText = deepBreathResultText;
    }

    public int getDeepBreathResultType() {
        return deepBreathResultType;
    }

    public void setDeepBreathResultType(int deepBreathResultType) {
        this.deepBreathResultType = deepBreathResultType;
    }

    public ReportBean() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public int getPatientSexType() {
        return patientSexType;
    }

    public void setPatientSexType(int patientSexType) {
        this.patientSexType = patientSexType;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }


    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    /**
     * Declared after its accessors, and it is still parceled as the third value.
     */
    private int screenType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The 21 writes here are the wire format. readFromParcel and the Parcel constructor must
        // read the same kinds in the same positions. Inserting a field in only one place shifts
        // every later value, so a string read lands where an int was written.
        dest.writeInt(this.patientSexType);
        dest.writeString(this.patientAge);
        dest.writeInt(this.screenType);
        dest.writeString(this.date);
        dest.writeInt(this.familyId);
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.patientId);
        dest.writeString(this.patientName);
        dest.writeInt(this.screenId);
        dest.writeInt(this.screenResultType);
        dest.writeString(this.familyName);
        dest.writeString(this.receiveDate);
        dest.writeString(this.screenDate);
        // A typed list written in the middle of the stream; its element count comes first, so the
        // reader knows how many VoiceBean entries to consume before breathCycleAvg.
        dest.writeTypedList(this.voiceList);
        dest.writeInt(this.breathCycleAvg);
        dest.writeInt(this.badgeValue);
        dest.writeString(this.canEditLastTimeLimit);
        dest.writeInt(this.editCount);
        // The HashMap goes in as a Serializable. Its String keys and Integer values are
        // serializable, so the whole map is copied.
        dest.writeSerializable(this.symptom);
    }

    /**
     * Fills an existing instance from a Parcel with the same reads as the Parcel constructor. Keep
     * the two in step with writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.patientSexType = source.readInt();
        this.patientAge = source.readString();
        this.screenType = source.readInt();
        this.date = source.readString();
        this.familyId = source.readInt();
        this.id = source.readInt();
        this.userId = source.readInt();
        this.name = source.readString();
        this.patientId = source.readString();
        this.patientName = source.readString();
        this.screenId = source.readInt();
        this.screenResultType = source.readInt();
        this.familyName = source.readString();
        this.receiveDate = source.readString();
        this.screenDate = source.readString();
        this.voiceList = source.createTypedArrayList(VoiceBean.CREATOR);
        this.breathCycleAvg = source.readInt();
        this.badgeValue = source.readInt();
        this.canEditLastTimeLimit = source.readString();
        this.editCount = source.readInt();
        // The cast is unchecked. The value is whatever was serialized, and writeToParcel stores
        // the symptom map there.
        this.symptom = (HashMap<String, Integer>) source.readSerializable();
    }

    /**
     * Rebuilds a report used by CREATOR. The voice and deep-breath result fields keep their
     * defaults here.
     */
    protected ReportBean(Parcel in) {
        this.patientSexType = in.readInt();
        this.patientAge = in.readString();
        this.screenType = in.readInt();
        this.date = in.readString();
        this.familyId = in.readInt();
        this.id = in.readInt();
        this.userId = in.readInt();
        this.name = in.readString();
        this.patientId = in.readString();
        this.patientName = in.readString();
        this.screenId = in.readInt();
        this.screenResultType = in.readInt();
        this.familyName = in.readString();
        this.receiveDate = in.readString();
        this.screenDate = in.readString();
        this.voiceList = in.createTypedArrayList(VoiceBean.CREATOR);
        this.breathCycleAvg = in.readInt();
        this.badgeValue = in.readInt();
        this.canEditLastTimeLimit = in.readString();
        this.editCount = in.readInt();
        this.symptom = (HashMap<String, Integer>) in.readSerializable();
    }

    public static final Creator<ReportBean> CREATOR = new Creator<ReportBean>() {
        @Override
        public ReportBean createFromParcel(Parcel source) {
            return new ReportBean(source);
        }

        @Override
        public ReportBean[] newArray(int size) {
            return new ReportBean[size];
        }
    };
}
