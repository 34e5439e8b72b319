/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.entity.WKSendOptions;
import com.xinbida.wukongim.interfaces.INewMsgListener;
import com.xinbida.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MsgManager {
    /** A message as the server keeps it for the peer: its channel, options and encoded content. */
    public static class Sent {
        public final WKChannel channel;
        public final WKSendOptions options;
        public final JSONObject content;

        Sent(WKChannel channel, WKSendOptions options, JSONObject content) {
            this.channel = channel;
            this.options = options;
            this.content = content;
        }
    }

    /** What was sent, in order. */
    public final List<Sent> sent = new ArrayList<>();
    private final Map<String, INewMsgListener> newMsgListeners = new LinkedHashMap<>();
    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new HashMap<>();

    public void registerContentMsg(Class<? extends WKMessageContent> contentClass) {
        contentTypes.put(newContent(contentClass).type, contentClass);
    }

    public void addOnNewMsgListener(String key, INewMsgListener listener) {
        newMsgListeners.put(key, listener);
    }

    public void sendWithOptions(WKMessageContent content, WKChannel channel, WKSendOptions options) {
        // Only recorded in sent here; the real SDK sends it to the server.
        sent.add(new Sent(channel, options, encode(content)));
    }

    /** Server side: delivers an encoded message from a uid, decoded through the registered content types. */
    public void receive(String fromUid, JSONObject content) {
        Class<? extends WKMessageContent> contentClass = contentTypes.get(content.optInt("type"));
        WKMsg msg = new WKMsg();
        msg.fromUID = fromUid;
        // Here the channel is always the sender's own; the real SDK takes it from the server's
        // message.
        msg.channelID = fromUid;
        msg.channelType = 1;
        msg.baseContentMsgModel = contentClass == null ? null : newContent(contentClass).decodeMsg(content);
        List<WKMsg> msgs = Collections.singletonList(msg);
        for (INewMsgListener listener : new ArrayList<>(newMsgListeners.values())) {
            listener.newMsg(msgs);
        }
    }

    /** The content JSON as it goes over the wire, with its content type. */
    public static JSONObject encode(WKMessageContent content) {
        JSONObject json = content.encodeMsg();
        try {
            json.put("type", content.type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static WKMessageContent newContent(Class<? extends WKMessageContent> contentClass) {
        try {
            return contentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("content type needs a public no-arg constructor", e);
        }
    }
}
