// Part of the stand-in server (see StandInServer): the message centre's categories and the notifications of each.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.server.StandInServer.ApiError;
import standin.server.Store.User;

/**
 * /message/index answers the categories of the logged-in user (NotificationBean); the detail call
 * /message/notification/{type}/{pageNum} answers that user's notifications of the category, newest
 * first, in notificationList (the body's messageNotificationType, always 1, is not read).
 * A user gets a welcome notification the first time anything is asked or sent for them.
 */
public class MessageRoutes {
    /** Categories (messageNotificationType). */
    public static final int SYSTEM = 1;
    public static final int FAMILY_DOCTOR = 2;
    public static final int FANS = 3;
    public static final int HELP_REQUEST = 4;
    private static final int PAGE_SIZE = 20;

    private final Map<Integer, String> names = new LinkedHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final Set<Integer> welcomed = new HashSet<>();
    private int nextId = 1;
    private final StandInServer server;

    private static class Notification {
        int id;
        int userId;
        int type;
        String title;
        String text;
        long time;
    }

    public MessageRoutes(StandInServer server) {
        this.server = server;
        names.put(SYSTEM, "系统通知");
        names.put(FAMILY_DOCTOR, "家庭医生");
        names.put(FANS, "粉丝申请");
        names.put(HELP_REQUEST, "求助消息");

        server.on("/message/index", true, call -> {
            welcome(call.user);
            JsonArray list = new JsonArray();
            for (int type : names.keySet()) {
                if (categoryOf(call.user, type)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("messageNotificationType", type);
                    item.addProperty("messageNotificationName", names.get(type));
                    list.add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("notificationList", list);
            return data;
        });
        for (int type : names.keySet()) {
            // The app sends /message/notification/{type}/1: the last segment is the page.
            server.on("/message/notification/" + type + "/*", true, call -> {
                if (!call.tail.matches("\\d+")) {
                    throw new ApiError(400, "页码有误");
                }
                return list(call.user, type, Integer.parseInt(call.tail));
            });
        }
        server.on("/message/notification/*", true, call -> {
            if (!call.tail.matches("\\d+") || !names.containsKey(Integer.parseInt(call.tail))) {
                throw new ApiError(404, "消息类型不存在");
            }
            return list(call.user, Integer.parseInt(call.tail), 0);
        });
    }

    /** Adds a notification for the user in a category (SYSTEM, FAMILY_DOCTOR, FANS or HELP_REQUEST). */
    public void notify(int userId, int type, String title, String text) {
        if (!names.containsKey(type)) {
            throw new IllegalArgumentException("unknown notification type " + type);
        }
        synchronized (server.store) {
            User user = server.store.user(userId);
            if (user != null) {
                welcome(user);
            }
            add(userId, type, title, text);
        }
    }

    /** The family's categories, the doctor's, and any other one the user has notifications in. */
    private boolean categoryOf(User user, int type) {
        boolean doctor = user.userType == Store.DOCTOR;
        if (type == SYSTEM || (doctor ? type == FANS || type == HELP_REQUEST : type == FAMILY_DOCTOR)) {
            return true;
        }
        for (Notification notification : notifications) {
            if (notification.userId == user.userId && notification.type == type) {
                return true;
            }
        }
        return false;
    }

    private void welcome(User user) {
        if (welcomed.add(user.userId)) {
            add(user.userId, SYSTEM, "欢迎使用",
                    user.userType == Store.DOCTOR
                            ? "欢迎您入驻！您可以为患者进行肺部听诊筛查、接收家庭的远程求助，并发布健康科普文章。"
                            : "欢迎使用！连接听诊器即可为孩子进行肺部听诊筛查，还可以添加家庭医生、查看健康科普。");
        }
    }

    private void add(int userId, int type, String title, String text) {
        Notification notification = new Notification();
        notification.id = nextId++;
        notification.userId = userId;
        notification.type = type;
        notification.title = title;
        notification.text = text;
        notification.time = System.currentTimeMillis();
        notifications.add(notification);
    }

    private JsonObject list(User user, int type, int pageNum) {
        welcome(user);
        List<JsonObject> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification notification = notifications.get(i);
            if (notification.userId == user.userId && notification.type == type) {
                JsonObject row = new JsonObject();
                row.addProperty("id", notification.id);
                row.addProperty("messageNotificationType", type);
                row.addProperty("messageNotificationName", names.get(type));
                row.addProperty("title", notification.title);
                row.addProperty("content", notification.text);
                row.addProperty("createTime", format.format(new Date(notification.time)));
                rows.add(row);
            }
        }
        JsonObject data = ScienceRoutes.page(rows, pageNum, PAGE_SIZE);
        data.add("notificationList", data.remove("dataList"));
        return data;
    }
}
