/* Stand-in for the WebRTC media engine, a native engine that cannot run on the JVM: signalling only, no audio, no network. */
package org.webrtc;

public class AudioTrack {
    private boolean enabled = true;

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }

    public void dispose() {
    }
}
