/*
 * Pairs an int text id with an int image id for one list entry, plus a badge flag that starts
 * false.
 */
package com.norlevo.childhealth.model;

public class UserItemBean {
    private int textId;
    private int imageId;

    private boolean showBadge=false;

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }

    public int getImageId() {
        return imageId;
    }

    public int getTextId() {
        return textId;
    }

    /**
     * The badge flag keeps its false default. Only setShowBadge changes it.
     */
    public UserItemBean(int textId, int imageId) {
        this.textId = textId;
        this.imageId = imageId;
    }
}
