// Stand-in for Umeng push's PushAgent (com.umeng.message): the served push 6.0.1 lacks the members the app calls, and the push service itself can't be had here.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the app's handlers, the aliases bound to this device and the launcher badge number. A
 * message pushed to the device ({@link #deliver}) is handed to {@link #getMessageHandler()}, a
 * tapped notification to {@link #getNotificationClickHandler()}.
 */
public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();
    private final Set<String> aliases = new HashSet<>();
    private String deviceToken;
    private int badgeNum;
    private int notificationPlaySound;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /** Registers this device; the token identifies it for the rest of the process. */
    public void register(IUmengRegisterCallback callback) {
        // The token is random and local, and onSuccess runs at once on the caller's thread; the
        // Umeng SDK gets the token from its push service and calls back later.
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(deviceToken);
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean added;
        synchronized (aliases) {
            added = aliases.add(type + ":" + alias);
        }
        // The callback runs at once and reports success even for a duplicate; the Umeng SDK
        // answers only after its server replies.
        callBack.onMessage(true, added ? "added" : "alias already bound");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean removed;
        synchronized (aliases) {
            removed = aliases.remove(type + ":" + alias);
        }
        callBack.onMessage(removed, removed ? "deleted" : "alias not bound");
    }

    /** The number shown on the launcher icon; 0 clears it. */
    public void setBadgeNum(int num) {
        badgeNum = Math.max(0, num);
    }

    /**
     * The mode is only stored and never read here; in the Umeng SDK it decides whether
     * notifications play a sound.
     */
    public void setNotificationPlaySound(int mode) {
        notificationPlaySound = mode;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    /**
     * The push service's side: hands the message (the JSON that {@link UMessage} reads) to the device
     * that bound the alias, on a thread of its own, as a notification when its display_type is
     * "notification" and as a custom message otherwise; false when no device has the alias.
     */
    public static boolean deliver(String alias, String type, JSONObject message) {
        PushAgent agent;
        synchronized (PushAgent.class) {
            agent = instance;
        }
        if (agent == null) {
            return false;
        }
        synchronized (agent.aliases) {
            if (!agent.aliases.contains(type + ":" + alias)) {
                return false;
            }
        }
        UMessage msg = new UMessage(message);
        new Thread(() -> {
            if ("notification".equals(message.optString("display_type"))) {
                agent.messageHandler.dealWithNotificationMessage(agent.context, msg);
            } else {
                agent.messageHandler.dealWithCustomMessage(agent.context, msg);
            }
        }, "UmengPush").start();
        return true;
    }

    Context getContext() {
        return context;
    }
}
