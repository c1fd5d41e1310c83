// Part of the stand-in server (see StandInServer): the per-user module switches of the family and doctor sides.
package standin.server;

import com.google.gson.JsonObject;

import standin.server.StandInServer.ApiError;
import standin.server.StandInServer.Call;
import standin.server.Store.User;

/**
 * The switches live in Store.User.modules under their JSON keys: a family has appointment,
 * a doctor remoteListening, both healthScience, screenRecord (seek help) and screenReport.
 * A new user has every switch on except appointment.
 */
public class ModuleRoutes {
    private static final String[] FAMILY_KEYS = {"appointment", "healthScience", "screenRecord", "screenReport"};
    private static final String[] DOCTOR_KEYS = {"remoteListening", "healthScience", "screenRecord", "screenReport"};

    public ModuleRoutes(StandInServer server) {
        server.on("/customer/module/get", true, call -> get(call, Store.FAMILY));
        server.on("/doctor/module/get", true, call -> get(call, Store.DOCTOR));
        server.on("/customer/module/edit", true, call -> edit(call, Store.FAMILY));
        server.on("/doctor/module/edit", true, call -> edit(call, Store.DOCTOR));
    }

    /** The user's switch (0/1) under its JSON key, its default while never edited. */
    public int module(User user, String key) {
        Integer value = user.modules.get(key);
        return value != null ? value : "appointment".equals(key) ? 0 : 1;
    }

    private JsonObject get(Call call, int userType) throws ApiError {
        JsonObject data = new JsonObject();
        for (String key : keys(call.user, userType)) {
            data.addProperty(key, module(call.user, key));
        }
        return data;
    }

    /** The app sends the whole set each time; all keys are checked before any is kept. */
    private Object edit(Call call, int userType) throws ApiError {
        String[] keys = keys(call.user, userType);
        int[] values = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = call.required(keys[i]);
            if (!value.matches("[01](\\.0)?")) {
                throw new ApiError(400, "参数有误 " + keys[i]);
            }
            values[i] = value.charAt(0) - '0';
        }
        for (int i = 0; i < keys.length; i++) {
            call.user.modules.put(keys[i], values[i]);
        }
        return null;
    }

    private static String[] keys(User user, int userType) throws ApiError {
        if (user.userType != userType) {
            throw new ApiError(403, "用户类型不符，无权操作");
        }
        return userType == Store.DOCTOR ? DOCTOR_KEYS : FAMILY_KEYS;
    }
}
