/*
 * Holds one voice recording's local fields and the values the server returns for it, and passes
 * them between Android components as a Parcelable. writeToParcel writes eleven of the thirteen
 * fields in a fixed order, and both the Parcel constructor and readFromParcel read them back in
 * that same order, so all three must change together. The no-arg constructor sets every field
 * except analysisResultType to 0 or an empty string.
 */
package com.norlevo.childhealth.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VoiceBean implements Parcelable {
    /**
     * Starts at -10 from this initializer alone; the no-arg constructor leaves it, so a bean built
     * with new VoiceBean() reports -10 until setAnalysisResultType or a parcel read replaces it.
     */
    private Integer analysisResultType = -10;//服务器获取分析结果
    private Integer voiceId;//服务器获取分析结果
    private String voiceUrl;//服务器获取分析结果
    private Integer index;
    private Integer play;
    private Integer recordDuration;
    private String analysisResultText;//服务器获取分析结果
    private Integer voiceTimeDuration;//服务器获取用于画图
    private Integer recordTime;
    private Integer breathCycle = 0;//服务器获取用于画图
    private String voiceMD5;//服务器获取分析结果
    private String fileKey;
    private String soundFilePath;

    public VoiceBean(){
        // With these defaults the getters return 0 or an empty string on a fresh bean, never null,
        // until a setter stores null.
        this.voiceId = 0;//服务器获取分析结果
        this.voiceUrl = "";//服务器获取分析结果
        this.index = 0;
        this.play = 0;
        this.recordDuration = 0;
        this.analysisResultText = "";//服务器获取分析结果
        this.voiceTimeDuration = 0;//服务器获取用于画图
        this.recordTime = 0;
        this.breathCycle = 0;//服务器获取用于画图
        this.voiceMD5 = "";//服务器获取分析结果
        this.fileKey = "";
        this.soundFilePath = "";
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getSoundFilePath() {
        return soundFilePath;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public void setSoundFilePath(String soundFilePath) {
        this.soundFilePath = soundFilePath;
    }

    public String getVoiceMD5() {
        return voiceMD5;
    }

    public void setVoiceMD5(String voiceMD5) {
        this.voiceMD5 = voiceMD5;
    }

    public Integer getVoiceTimeDuration() {
        return voiceTimeDuration;
    }

    public void setVoiceTimeDuration(Integer voiceTimeDuration) {
        this.voiceTimeDuration = voiceTimeDuration;
    }

    public Integer getBreathCycle() {
        return breathCycle;
    }

    public void setBreathCycle(Integer breathCycle) {
        this.breathCycle = breathCycle;
    }

    public void setRecordTime(Integer recordTime) {
        this.recordTime = recordTime;
    }

    public Integer getRecordTime() {
        return recordTime;
    }

    public Integer getRecordDuration() {
        return recordDuration;
    }

    public void setRecordDuration(Integer recordDuration) {
        this.recordDuration = recordDuration;
    }

    public Integer getPlay() {
        return play;
    }

    public void setPlay(Integer play) {
        this.play = play;
    }

    public Integer getAnalysisResultType() {
        return analysisResultType;
    }

    public void setAnalysisResultType(Integer analysisResultType) {
        this.analysisResultType = analysisResultType;
    }

    public void setAnalysisResultText(String analysisResultText) {
        this.analysisResultText = analysisResultText;
    }

    public String getAnalysisResultText() {
        return analysisResultText;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(Integer voiceId) {
        this.voiceId = voiceId;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    //返回值描述
    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no file descriptors, which is true here because
        // only Integer and String values are written.
        return 0;
    }

    //需要Parcel将数据进行整合，典型的writeXXX(),readXXX()成对存在
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the Integer fields because it tags each value with its type and
        // can carry null, which the setters allow; a null written here comes back as null from
        // readValue.
        dest.writeValue(this.analysisResultType);
        dest.writeValue(this.voiceId);
        // writeString also accepts null, and readString returns null for it, so a String field set
        // to null stays null after a round trip rather than becoming empty.
        dest.writeString(this.voiceUrl);
        dest.writeValue(this.index);
        dest.writeValue(this.play);
        dest.writeValue(this.recordDuration);
        dest.writeString(this.analysisResultText);
        dest.writeValue(this.voiceTimeDuration);
        dest.writeValue(this.recordTime);
        dest.writeValue(this.breathCycle);
        // This is the last write; a new field must be appended here and read at the same position
        // in both readers below, or every later read lands on the wrong value.
        dest.writeString(this.voiceMD5);
    }

    //Parcel类中有许多的writeXXX()和readXXX()方法，writeXXX将XXXX类型的数据进行相关的序列化，readXXX()则与其对应。
    protected VoiceBean(Parcel in) {
        // fileKey and soundFilePath are not parceled, keep their defaults
        this.fileKey = "";
        this.soundFilePath = "";
        // Each read must match the type and position of the corresponding write; the cast expects
        // an Integer or null, and any other value in that slot throws ClassCastException.
        this.analysisResultType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.voiceId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.voiceUrl = in.readString();
        this.index = (Integer) in.readValue(Integer.class.getClassLoader());
        this.play = (Integer) in.readValue(Integer.class.getClassLoader());
        this.recordDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.analysisResultText = in.readString();
        this.voiceTimeDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.recordTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.breathCycle = (Integer) in.readValue(Integer.class.getClassLoader());
        this.voiceMD5 = in.readString();
    }


    /**
     * Refills an existing instance from a parcel positioned at the start of a writeToParcel
     * record, in the same order as the constructor. Unlike the constructor it does not touch
     * fileKey or soundFilePath, so their current values are kept.
     */
    public void readFromParcel(Parcel in) {
        this.analysisResultType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.voiceId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.voiceUrl = in.readString();
        this.index = (Integer) in.readValue(Integer.class.getClassLoader());
        this.play = (Integer) in.readValue(Integer.class.getClassLoader());
        this.recordDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.analysisResultText = in.readString();
        this.voiceTimeDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.recordTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.breathCycle = (Integer) in.readValue(Integer.class.getClassLoader());
        this.voiceMD5 = in.readString();
    }



    //为了保证外部能获取到这个类，定义了一个实现Parcelable.Creator接口的静态成员变量CREATOR
    public static final Parcelable.Creator<VoiceBean> CREATOR = new Parcelable.Creator<VoiceBean>() {
        // Android looks up this CREATOR field to rebuild a bean on the receiving side; it
        // delegates to the protected Parcel constructor.
        @Override
        public VoiceBean createFromParcel(Parcel source) {
            return new VoiceBean(source);
        }

        // Only allocates an array of nulls of the requested size; the elements are filled in by
        // createFromParcel.
        @Override
        public VoiceBean[] newArray(int size) {
            return new VoiceBean[size];
        }
    };
}
