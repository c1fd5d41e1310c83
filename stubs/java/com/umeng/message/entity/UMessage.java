// Stand-in for Umeng push's UMessage (com.umeng.message.entity): a pushed message parsed from its JSON, see PushAgent.
package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * The JSON carries msg_id, a body with title and text, and extra.custom (the app's own payload,
 * kept as its JSON text).
 */
public class UMessage {
    private final JSONObject raw;
    public final String msg_id;
    public final String title;
    public final String text;
    public final String custom;

    public UMessage(JSONObject json) {
        raw = json;
        msg_id = json.optString("msg_id", null);
        JSONObject body = json.optJSONObject("body");
        title = body == null ? null : body.optString("title", null);
        text = body == null ? null : body.optString("text", null);
        JSONObject extra = json.optJSONObject("extra");
        // custom is read from extra here; Umeng's UMessage takes it from the body's custom field.
        Object payload = extra == null ? null : extra.opt("custom");
        custom = payload == null ? null : payload.toString();
    }

    public JSONObject getRaw() {
        return raw;
    }

    public String getMsgId() {
        return msg_id;
    }

    public String getCustom() {
        return custom;
    }
}
