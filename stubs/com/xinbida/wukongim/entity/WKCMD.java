/* Stand-in for the IM SDK and its server, which no registry here serves: the server's work done in-process. */
package com.xinbida.wukongim.entity;

import org.json.JSONObject;

public class WKCMD {
    public String cmdKey;
    public JSONObject paramJsonObject;
}
