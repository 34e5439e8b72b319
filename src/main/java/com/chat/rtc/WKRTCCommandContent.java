/*
 * IM message content for one call command: a cmd name and a JSON param, with message type 9001 set
 * by both constructors. encodeMsg writes the two fields as JSON keys, and decodeMsg reads them
 * back into this object.
 */
package com.chat.rtc;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class WKRTCCommandContent extends WKMessageContent {
    public String cmd;
    public JSONObject param;

    public WKRTCCommandContent() {
        type = 9001;
    }

    public WKRTCCommandContent(String cmd, JSONObject param) {
        this();
        this.cmd = cmd;
        this.param = param;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            json.put("param", param);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject json) {
        // A missing cmd reads as an empty string and a missing param as null.
        cmd = json.optString("cmd");
        param = json.optJSONObject("param");
        return this;
    }
}
