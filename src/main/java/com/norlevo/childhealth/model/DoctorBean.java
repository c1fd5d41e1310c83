/*
 * Read-only doctor record with no setters: user id, display name, avatar link, hospital,
 * professional title and passType. Every value is set from outside, so unset fields read as null
 * or 0.
 */
package com.norlevo.childhealth.model;

/**
 * A family doctor as listed by the customerFamilyDoctor endpoints.
 */
public class DoctorBean {

    private int userId;
    private String nickname;
    private String avatarUrl;
    private String hospitalName;
    private String title;
    /**
     * 1 marks a doctor who has passed (accepted) the request.
     */
    private int passType;

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getTitle() {
        return title;
    }

    public int getPassType() {
        return passType;
    }
}
