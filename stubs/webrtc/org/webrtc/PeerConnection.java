/*
 * No SdpObserver failure callback is ever made, and no signaling, gathering or receiving change is
 * raised, although WebRTC reports these. The only ICE change is one step from NEW to CONNECTED.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 替身（stubs/webrtc）：WebRTC 的连接，不走网络。描述的文本按已加轨道的种类各列一行 m=；
 * 本地描述设好后给出一个 host 候选；两端描述都设好即算连上。回调都投到主线程。
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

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

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Observer observer;
    private final Set<String> kinds = new LinkedHashSet<>();
    private boolean localSet = false;
    private boolean remoteSet = false;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        kinds.add(track.kind());
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(final SdpObserver sdpObserver, SessionDescription.Type type) {
        StringBuilder text = new StringBuilder("v=0\r\n");
        // Each kind appears once, in the order first added. Constraints, stream ids and track ids
        // leave no trace in the text.
        for (String kind : kinds) text.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n");
        final SessionDescription sdp = new SessionDescription(type, text.toString());
        post(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(sdp);
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                localSet = true;
                sdpObserver.onSetSuccess();
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
                connectIfBothSet();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                remoteSet = true;
                sdpObserver.onSetSuccess();
                // Only an m=video line produces a remote track, so remote audio never arrives
                // through onAddTrack, unlike WebRTC.
                if (sdp.description.contains("m=video")) {
                    observer.onAddTrack(new RtpReceiver(new VideoTrack("remote-video")), new MediaStream[0]);
                }
                connectIfBothSet();
            }
        });
    }

    private void connectIfBothSet() {
        if (!localSet || !remoteSet || iceState != IceConnectionState.NEW) return;
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceState);
    }

    /**
     * The candidate is ignored. The result only tells whether a remote description was set first.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteSet;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void close() {
        iceState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }

    /** 关闭之后不再回调。 */
    private void post(final Runnable r) {
        MAIN.post(new Runnable() {
            public void run() {
                if (iceState != IceConnectionState.CLOSED) r.run();
            }
        });
    }
}
