/*
 * A family-member record with name, sex type, birthday, remark, id, login status, phone, country
 * code and a public select flag. It can cross a Parcel. writeToParcel, readFromParcel and the
 * Parcel constructor all handle the same nine values in one fixed order.
 */
package com.norlevo.childhealth.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberBean implements Parcelable {


    /**
     * The int fields start at 0 and the String fields start at null until a setter or a Parcel
     * read assigns them.
     */
    private int allowLoginStatus;
    private String phone;

    public int getAllowLoginStatus() {
        return allowLoginStatus;
    }

    public void setAllowLoginStatus(int allowLoginStatus) {
        this.allowLoginStatus = allowLoginStatus;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    private String name;
    private int sexType;
    private String birthday;
    private String remark;
    private int id;

    private String countryCode;

    /**
     * Public and read or written directly rather than through accessors, yet it is parceled with
     * the other fields, so its state survives a Parcel round trip.
     */
    public boolean select;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSexType() {
        return sexType;
    }

    public void setSexType(int sexType) {
        this.sexType = sexType;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public MemberBean() {
    }


    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel and the Parcel constructor exactly, because
        // Parcel values carry no names. Swapping two writes of the same kind, such as phone and
        // countryCode, would silently exchange their values on read.
        dest.writeString(this.name);
        dest.writeInt(this.sexType);
        dest.writeString(this.birthday);
        dest.writeString(this.remark);
        dest.writeInt(this.id);
        dest.writeInt(this.allowLoginStatus);
        dest.writeString(this.phone);
        dest.writeString(this.countryCode);
        // A boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.select ? (byte) 1 : (byte) 0);
    }

    /**
     * Refills an existing instance from a Parcel instead of making a new one, using the same read
     * order as the Parcel constructor. Any new field must be added here, in the constructor and in
     * writeToParcel at the same position.
     */
    public void readFromParcel(Parcel source) {
        this.name = source.readString();
        this.sexType = source.readInt();
        this.birthday = source.readString();
        this.remark = source.readString();
        this.id = source.readInt();
        this.allowLoginStatus = source.readInt();
        this.phone = source.readString();
        this.countryCode = source.readString();
        // Any nonzero byte reads back as true.
        this.select = source.readByte() != 0;
    }

    protected MemberBean(Parcel in) {
        this.name = in.readString();
        this.sexType = in.readInt();
        this.birthday = in.readString();
        this.remark = in.readString();
        this.id = in.readInt();
        this.allowLoginStatus = in.readInt();
        this.phone = in.readString();
        this.countryCode = in.readString();
        this.select = in.readByte() != 0;
    }

    public static final Creator<MemberBean> CREATOR = new Creator<MemberBean>() {
        @Override
        public MemberBean createFromParcel(Parcel source) {
            return new MemberBean(source);
        }

        @Override
        public MemberBean[] newArray(int size) {
            return new MemberBean[size];
        }
    };
}
