/*
 * Builds the WebRTC ICE server list from the wkrtc_ice_servers string array resource, one server
 * per URL in resource order; an empty array gives an empty list.
 */
package com.chat.rtc;

import android.content.Context;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

public class WKRTCConfig {
    public static List<PeerConnection.IceServer> getIceServers(Context context) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (String url : context.getResources().getStringArray(R.array.wkrtc_ice_servers)) {
            iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
        }
        return iceServers;
    }
}
