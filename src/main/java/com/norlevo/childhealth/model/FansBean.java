/*
 * Follower record whose fields are read-only except passType, which setPassType changes, and the
 * public select flag, which is local list state.
 */
package com.norlevo.childhealth.model;

/**
 * A fan (follower) of a doctor.
 */
public class FansBean {

    private int userId;
    private String nickname;
    private String avatarUrl;
    /**
     * 2 once the doctor has accepted the fan.
     */
    private int passType;

    /**
     * Local selection flag of the list, read and written directly by the adapter.
     */
    public boolean select;

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Changes only this object; nothing here sends the new value anywhere.
     */
    public void setPassType(int passType) {
        this.passType = passType;
    }
}
