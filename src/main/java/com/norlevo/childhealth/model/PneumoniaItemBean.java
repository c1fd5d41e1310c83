/*
 * One screening-question item with a title, key, hint, note, left and right option names, a check
 * value, a type and optional tips. It can cross a Parcel, but only eight of its nine fields do.
 * Two items count as equal when their keys match, whatever else they hold.
 */
package com.norlevo.childhealth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class PneumoniaItemBean implements Parcelable {

    /**
     * Text fields start as empty strings, so the getters return non-null values unless a setter is
     * passed null.
     */
    private String title="";
    private String key="";
    private String hint="";

    private String note="";

    private String leftName="";
    private String rightName="";

    /**
     * Starts at -1 until setCheck is called, and type starts at 1.
     */
    private int check=-1;
    private int type=1;

    /**
     * Not written to the Parcel, so an item rebuilt from a Parcel has null tips.
     */
    private ScreenSymptomRulesBean.Tips tips;


    public ScreenSymptomRulesBean.Tips getTips() {
        return tips;
    }

    public void setTips(ScreenSymptomRulesBean.Tips tips) {
        this.tips = tips;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public PneumoniaItemBean() {
    }

    /**
     * Builds an item holding only a key, which is enough for equality lookups. For example,
     * indexOf(new PneumoniaItemBean(k)) on a list finds a filled item whose key is k.
     */
    public PneumoniaItemBean(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public int getCheck() {
        return check;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLeftName() {
        return leftName;
    }

    public String getRightName() {
        return rightName;
    }

    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is title, hint, note, leftName, rightName, key, check, type. The Parcel
        // constructor must read in exactly this order.
        dest.writeString(this.title);
        dest.writeString(this.hint);
        dest.writeString(this.note);
        dest.writeString(this.leftName);
        dest.writeString(this.rightName);
        dest.writeString(this.key);
        dest.writeInt(this.check);
        dest.writeInt(this.type);
    }

    protected PneumoniaItemBean(Parcel in) {
        this.title = in.readString();
        this.hint = in.readString();
        this.note = in.readString();
        this.leftName = in.readString();
        this.rightName = in.readString();
        this.key = in.readString();
        this.check = in.readInt();
        this.type = in.readInt();
    }

    public static final Creator<PneumoniaItemBean> CREATOR = new Creator<PneumoniaItemBean>() {
        @Override
        public PneumoniaItemBean createFromParcel(Parcel source) {
            return new PneumoniaItemBean(source);
        }

        @Override
        public PneumoniaItemBean[] newArray(int size) {
            return new PneumoniaItemBean[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A subclass instance never equals a base instance, because the classes are compared
        // exactly.
        if (o == null || getClass() != o.getClass()) return false;
        PneumoniaItemBean that = (PneumoniaItemBean) o;
        // Only the key is compared, so two items with the same key but different check values are
        // equal, and a HashSet keeps just one of them.
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping the two consistent. Objects.hash(key) is
        // 31 plus key.hashCode(), or 31 when key is null.
        return Objects.hash(key);
    }
}
