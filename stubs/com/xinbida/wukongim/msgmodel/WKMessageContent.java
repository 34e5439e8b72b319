/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.msgmodel;

import org.json.JSONObject;

/** A message's content: its content type, encoded to and decoded from the content JSON. */
public class WKMessageContent {
    public int type;

    public JSONObject encodeMsg() {
        return new JSONObject();
    }

    public WKMessageContent decodeMsg(JSONObject json) {
        return this;
    }
}
