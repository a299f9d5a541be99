// Stand-in for Umeng push's message (not runnable here: it needs Android-only native libraries and
// Umeng's servers). Built from the push payload: {"msg_id", "body": {...}, "extra": {...}}.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

    public static final String NOTIFICATION_GO_APP = "go_app";
    public static final String NOTIFICATION_GO_URL = "go_url";
    public static final String NOTIFICATION_GO_CUSTOM = "go_custom";

    public String msg_id;
    public String after_open;
    public String title;
    public String text;
    public String url;
    public String custom;
    public Map<String, String> extra;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.optString("msg_id", null);
        JSONObject body = json.getJSONObject("body");
        after_open = body.optString("after_open", NOTIFICATION_GO_APP);
        title = body.optString("title", null);
        text = body.optString("text", null);
        url = body.optString("url", null);
        custom = body.optString("custom", null);
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            extra = new HashMap<>();
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extra.put(key, extraJson.getString(key));
            }
        }
    }

    @Override
    public String toString() {
        return "UMessage{msg_id=" + msg_id + ", after_open=" + after_open + ", title=" + title
                + ", text=" + text + ", url=" + url + ", custom=" + custom + ", extra=" + extra + "}";
    }
}
