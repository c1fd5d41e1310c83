// Stand-in for Umeng push's UmengMessageHandler (com.umeng.message), see PushAgent.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Receives pushed messages: a notification message is shown in the status bar, a custom message is
 * left to the app's subclass.
 */
public class UmengMessageHandler {
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId("umeng_push");
            manager.createNotificationChannel(new android.app.NotificationChannel("umeng_push",
                    "push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(msg.getMsgId() == null ? 0 : msg.getMsgId().hashCode(), builder.build());
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
