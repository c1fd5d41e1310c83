/*
 * Read-only record with no setters, shared by the category list and the detail list; values are
 * set from outside and read as null or 0 until then.
 */
package com.norlevo.childhealth.model;

/**
 * A message category of the message center, or one message of a category on the detail screen
 * (which also has title, content and createTime).
 */
public class NotificationBean {

    private int messageNotificationType;
    private String messageNotificationName;
    private String title;
    private String content;
    /**
     * Kept as the string received; no parsing is done here.
     */
    private String createTime;

    public int getMessageNotificationType() {
        return messageNotificationType;
    }

    public String getMessageNotificationName() {
        return messageNotificationName;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }
}
