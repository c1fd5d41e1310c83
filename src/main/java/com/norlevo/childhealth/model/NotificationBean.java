package com.norlevo.childhealth.model;

/**
 * A message category of the message center.
 */
public class NotificationBean {

    private int messageNotificationType;
    private String messageNotificationName;

    public int getMessageNotificationType() {
        return messageNotificationType;
    }

    public String getMessageNotificationName() {
        return messageNotificationName;
    }
}
