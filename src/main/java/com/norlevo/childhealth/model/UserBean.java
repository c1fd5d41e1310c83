/*
 * Holds the signed-in user's identity, access token and profile as plain fields with getters. Only
 * the profile fields have setters. The area is kept twice, as numeric ids and as display text, and
 * nothing here keeps the two forms in step.
 */
package com.norlevo.childhealth.model;

/**
 * The signed-in user, parsed from the login "data" and stored as JSON under "bean".
 */
public class UserBean {

    /**
     * A primitive, so it is 0 rather than null when never set, and getStringUserId then gives "0".
     */
    private int userId;
    private String accessToken;
    /**
     * 1 family, 2 doctor.
     */
    private Integer userType;
    private String nickname;
    private String avatarUrl;
    private String phone;
    private String countryCode;
    private String address;
    /**
     * Province, city and district each have an id and a text field, and setting one does not
     * update the other. Both must be set together for them to keep matching.
     */
    private Integer provinceId;
    private Integer cityId;
    private Integer districtId;
    private String provinceText;
    private String cityText;
    private String districtText;
    private String hospitalName;
    private String title;

    public int getUserId() {
        return userId;
    }

    /**
     * The user id as text, used for the access header, folder names and the push alias.
     */
    public String getStringUserId() {
        // String.valueOf on the int, so 1024 becomes "1024" and the result is never null.
        return String.valueOf(userId);
    }

    /**
     * The id, token and type have no setters, so code using this class can read them but cannot
     * change them.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The type is boxed and may be null. Comparing it with an int unboxes it and throws
     * NullPointerException when it is null.
     */
    public Integer getUserType() {
        return userType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(Integer provinceId) {
        this.provinceId = provinceId;
    }

    public Integer getCityId() {
        return cityId;
    }

    public void setCityId(Integer cityId) {
        this.cityId = cityId;
    }

    public Integer getDistrictId() {
        return districtId;
    }

    public void setDistrictId(Integer districtId) {
        this.districtId = districtId;
    }

    public String getProvinceText() {
        return provinceText;
    }

    public void setProvinceText(String provinceText) {
        this.provinceText = provinceText;
    }

    public String getCityText() {
        return cityText;
    }

    public void setCityText(String cityText) {
        this.cityText = cityText;
    }

    public String getDistrictText() {
        return districtText;
    }

    public void setDistrictText(String districtText) {
        this.districtText = districtText;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
