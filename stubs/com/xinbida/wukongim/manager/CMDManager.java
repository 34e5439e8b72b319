/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKCMD;
import com.xinbida.wukongim.interfaces.ICMDListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CMDManager {
    private final Map<String, ICMDListener> cmdListeners = new LinkedHashMap<>();

    public void addCmdListener(String key, ICMDListener listener) {
        cmdListeners.put(key, listener);
    }

    /** Server side: delivers a command to the listeners, as the server would. */
    public void receive(WKCMD cmd) {
        for (ICMDListener listener : new ArrayList<>(cmdListeners.values())) {
            listener.onMsg(cmd);
        }
    }
}
