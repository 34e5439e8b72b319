/* Stand-in for the WebRTC media engine, a native engine that cannot run on the JVM: signalling only, no audio, no network. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String url;

        private IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidateAdded;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(AudioTrack track, List<String> streamIds) {
        audioTracks.add(track);
    }

    /**
     * The constraints are ignored and the fixed SDP from sdp() comes back at once, where WebRTC
     * builds its offer natively and reports it asynchronously.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        // Instead of gathering through the ICE servers, one fixed loopback host candidate is
        // reported straight away.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        // This only checks for an audio section, where WebRTC parses the whole SDP.
        if (!description.description.contains("m=audio")) {
            sdpObserver.onSetFailure("remote description has no audio");
            return;
        }
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        if (candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return false;
        }
        remoteCandidateAdded = true;
        connectWhenReady();
        return true;
    }

    public void close() {
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        audioTracks.clear();
    }

    /**
     * With no connectivity checks, CONNECTED fires once, as soon as the local description, the
     * remote description and one remote candidate are all set, in any order.
     */
    private void connectWhenReady() {
        if (connected || localDescription == null || remoteDescription == null || !remoteCandidateAdded) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < audioTracks.size(); i++) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:").append(i).append("\r\na=rtpmap:111 opus/48000/2\r\n");
        }
        return sdp.toString();
    }
}
