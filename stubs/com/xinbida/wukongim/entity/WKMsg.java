/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.entity;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

public class WKMsg {
    public String fromUID;
    public String channelID;
    public byte channelType;
    public WKMessageContent baseContentMsgModel;
}
