/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim;

import com.xinbida.wukongim.manager.CMDManager;
import com.xinbida.wukongim.manager.ChannelManager;
import com.xinbida.wukongim.manager.MsgManager;

public class WKIM {
    private static final WKIM INSTANCE = new WKIM();
    private final CMDManager cmdManager = new CMDManager();
    private final MsgManager msgManager = new MsgManager();
    private final ChannelManager channelManager = new ChannelManager();

    public static WKIM getInstance() {
        return INSTANCE;
    }

    public CMDManager getCMDManager() {
        return cmdManager;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }
}
