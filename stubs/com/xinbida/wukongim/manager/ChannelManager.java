/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannel;

import java.util.HashMap;
import java.util.Map;

public class ChannelManager {
    private final Map<String, WKChannel> channels = new HashMap<>();

    /** Server side: a channel as the server would sync it. */
    public void saveChannel(WKChannel channel) {
        channels.put(channel.channelID + "/" + channel.channelType, channel);
    }

    public WKChannel getChannel(String channelID, byte channelType) {
        return channels.get(channelID + "/" + channelType);
    }
}
