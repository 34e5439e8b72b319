/* Stand-in for the WebRTC media engine, a native engine that cannot run on the JVM: signalling only, no audio, no network. */
package org.webrtc;

public class DataChannel {
}
