/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.entity;

public class WKChannel {
    public String channelID;
    public byte channelType;
    public String channelName;
    public String channelRemark;

    public WKChannel(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }
}
