/*
 * Runs one WebRTC audio or video call with a single peer, with its timers and signal handling on
 * the main looper. startCall and acceptCall build the session, publish it through get(), and call
 * setup. Setup registers for signals, creates the EGL context, factory, local tracks and
 * PeerConnection, and starts a once-a-second connection watch. The caller then sends an offer,
 * while the callee applies the received offer and answers. Signals from SignalHub are reposted to
 * the main thread, filtered by sender, and turned into remote descriptions, ICE candidates or an
 * end of call; remote candidates are queued until a remote description is set. Every end path goes
 * through finish, which marks ended, cancels timers, unregisters, and tears everything down 350 ms
 * later before reporting onEnded.
 */
package com.eldevan.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** 一次音视频通话。 */
public class CallSession implements SignalHub.Listener {
    private static final String TAG = "CallSession";

    /**
     * Receives the status text from setState and one onEnded call, made after teardown has
     * released the media objects.
     */
    public interface Ui {
        void onState(String state);

        void onEnded();
    }

    // PeerConnectionFactory.initialize 在进程内只做一次
    private static boolean factoryInitialized = false;
    /**
     * Most recent session created by startCall or acceptCall; teardown clears it only if it still
     * points at itself, so a newer session is not lost when an older one finishes.
     */
    private static CallSession current;

    public static CallSession get() {
        return current;
    }

    private Context ctx;
    private AppConfig cfg;
    private Ui ui;
    private String peerUid;
    private static final long NO_ANSWER_MS = 45_000; // 对方 45 秒未接听 → 自动挂断
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only on the caller side. It does nothing once the answer was applied (remoteSet) or the
     * call already ended; otherwise it reports no answer and hangs up, which also sends call-end
     * to the peer.
     */
    private final Runnable noAnswerTimeout = new Runnable() {
        @Override
        public void run() {
            if (ended || remoteSet) {
                return;
            }
            setState("对方无人接听");
            hangup();
        }
    };
    private boolean video;

    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private VideoCapturer capturer;
    private SurfaceTextureHelper surfaceHelper;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoTrack remoteVideoTrack;

    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;

    /**
     * Remote candidates that arrived before any remote description existed; only touched inside
     * the synchronized addRemoteIce and drainPendingIce.
     */
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    /**
     * Set in the setRemoteDescription success callbacks. It decides whether candidates are applied
     * or queued, disarms the no-answer timer and starts the connect-wait count in iceWatch.
     */
    private boolean remoteSet = false;
    /**
     * Set only by finish; later signals, timer ticks and repeated finish or hangup calls check it
     * and do nothing.
     */
    private boolean ended = false;
    // 掉线检测：信号中断要"持续 5 秒确认是真挂断"，一闪而过的抖动不挂。
    private int iceBadSeconds = 0;
    private int iceWaitSeconds = 0;    // 拿到对方描述后仍未连上的秒数；连不上就放弃
    /**
     * Once true, the 20-second connect limit in iceWatch no longer applies; only the 5-second drop
     * rule remains.
     */
    private boolean iceEverConnected = false;
    /**
     * Polls the ICE state every second and reposts itself until it hangs up or finish removes it.
     * Example: DISCONNECTED on ticks 1 to 5 shows the checking message at tick 1 and hangs up at
     * tick 5, while a CONNECTED tick in between resets the count. Separately, once the remote
     * description is set but nothing has connected yet, the 20th such tick hangs up.
     */
    private final Runnable iceWatch = new Runnable() {
        @Override
        public void run() {
            // pc is nulled by teardown; returning here without reposting ends the polling.
            if (ended || pc == null) return;
            try {
                PeerConnection.IceConnectionState st = pc.iceConnectionState();
                if (st == PeerConnection.IceConnectionState.CONNECTED
                        || st == PeerConnection.IceConnectionState.COMPLETED) {
                    iceEverConnected = true;
                    iceBadSeconds = 0;        // 连上了，清零
                    iceWaitSeconds = 0;
                } else if (st == PeerConnection.IceConnectionState.DISCONNECTED
                        || st == PeerConnection.IceConnectionState.FAILED
                        || st == PeerConnection.IceConnectionState.CLOSED) {
                    iceBadSeconds++;
                    if (iceBadSeconds == 1) setState("信号中断，正在确认…");
                    if (iceBadSeconds >= 5) {
                        setState("对方已断开，自动挂断");
                        hangup();
                        return;
                    }
                } else {
                    iceBadSeconds = 0;        // NEW 等瞬态当作正常，别升级成"挂断"
                }
                // 一直连不上对方也别空等
                if (remoteSet && !iceEverConnected) {
                    iceWaitSeconds++;
                    if (iceWaitSeconds >= 20) {
                        setState("一直连不上对方，已挂断");
                        hangup();
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
            // Reached on every tick that did not hang up, including ticks where the state query
            // threw, so the watch keeps running.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /** 主叫。 */
    public static CallSession startCall(Context c, AppConfig cfg, SurfaceViewRenderer localV,
            SurfaceViewRenderer remoteV, String peerUid, boolean video,
            List<PeerConnection.IceServer> ice, Ui ui) {
        // Caller entry. The offer is sent only if setup produced a PeerConnection; otherwise setup
        // has already called finish and the returned session is ended.
        CrashLog.w(c, "call", "startCall peer=" + peerUid + " video=" + video);
        CallSession s = new CallSession();
        // Published before setup, so get() already returns this session while it is being built.
        current = s;
        s.ctx = c;
        s.cfg = cfg;
        s.ui = ui;
        s.peerUid = peerUid;
        s.video = video;
        s.localView = localV;
        s.remoteView = remoteV;
        s.setup(ice);
        if (s.pc != null) s.sendOffer();
        return s;
    }

    /** 被叫：按对方的 offer 作答。 */
    public static CallSession acceptCall(Context c, AppConfig cfg, SurfaceViewRenderer localV,
            SurfaceViewRenderer remoteV, String peerUid, boolean video,
            JSONObject offerSdpJson,
            List<PeerConnection.IceServer> ice, Ui ui) {
        // offerLen logs -1 when no offer object was passed.
        CrashLog.w(c, "call", "acceptCall peer=" + peerUid + " video=" + video + " offerLen=" + (offerSdpJson == null ? -1 : offerSdpJson.toString().length()));
        CallSession s = new CallSession();
        current = s;
        s.ctx = c;
        s.cfg = cfg;
        s.ui = ui;
        s.peerUid = peerUid;
        s.video = video;
        s.localView = localV;
        s.remoteView = remoteV;
        s.setup(ice);
        // Callee path: the answer is created only after the offer has been set as the remote
        // description.
        if (s.pc != null) s.applyOffer(offerSdpJson);
        return s;
    }

    /**
     * Order matters: the listener is registered first, so signals arriving during setup already
     * reach onSignal. The EGL context comes before the factory and renderers that share it, and
     * local tracks come before the PeerConnection that they are added to.
     */
    private void setup(List<PeerConnection.IceServer> iceList) {
        SignalHub.get().addListener(this);

        eglBase = EglBase.create();

        // initialize runs at most once per process, tracked by the static flag; each call still
        // builds its own factory below.
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions());
            factoryInitialized = true;
        }

        // One factory per call, with encoder and decoder factories bound to this call's EGL
        // context; teardown disposes it.
        factory = PeerConnectionFactory.builder()
                .setOptions(new PeerConnectionFactory.Options())
                .setVideoEncoderFactory(
                        new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(
                        new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        // The local preview is mirrored like a front camera, the remote video is not.
        if (localView != null) {
            localView.init(eglBase.getEglBaseContext(), null);
            localView.setMirror(true);
        }
        if (remoteView != null) {
            remoteView.init(eglBase.getEglBaseContext(), null);
            remoteView.setMirror(false);
        }

        createLocalMedia();

        // A null list yields a configuration with no STUN or TURN servers.
        List<PeerConnection.IceServer> ice = iceList != null ? iceList : new ArrayList<PeerConnection.IceServer>();
        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(ice);
        // Unified Plan matches the addTrack calls below. Continual gathering keeps producing
        // candidates as networks change, and each one is sent through onIceCandidate.
        conf.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        pc = factory.createPeerConnection(conf, new PcObserver());
        // finish still schedules teardown, which disposes the factory and EGL context already
        // created.
        if (pc == null) {
            setState("创建连接失败");
            finish();
            return;
        }
        // Both tracks use stream id stream0; either may be absent if its creation failed, and
        // video is absent on voice calls.
        if (localAudioTrack != null) {
            pc.addTrack(localAudioTrack, Collections.singletonList("stream0"));
        }
        if (localVideoTrack != null) {
            pc.addTrack(localVideoTrack, Collections.singletonList("stream0"));
        }
        // 掉线检测：每秒检查一次连接状态
        mainHandler.postDelayed(iceWatch, 1000);
    }

    /**
     * Audio failure is logged and the call continues without a local audio track. Video is tried
     * only for video calls, and any failure leaves localVideoTrack null, so the call proceeds as
     * voice.
     */
    private void createLocalMedia() {
        // 音频轨（语音 / 视频都需要）
        try {
            MediaConstraints ac = new MediaConstraints();
            audioSource = factory.createAudioSource(ac);
            localAudioTrack = factory.createAudioTrack("audio0", audioSource);
        } catch (Throwable e) {
            Log.w(TAG, "创建音频轨失败: " + e);
        }

        if (!video) return;

        // 摄像头出错时别让异常炸穿，只记日志，通话仍按语音继续
        try {
        capturer = createCameraCapturer();
        if (capturer == null) {
            setState("找不到摄像头，转为语音");
            return;
        }
        // Camera frames arrive on a dedicated capture thread that uses the call's EGL context.
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        // false marks the source as camera, not screencast.
        videoSource = factory.createVideoSource(false);
        capturer.initialize(surfaceHelper, ctx, videoSource.getCapturerObserver());
        // Requests 1280x720 at 30 fps; the camera may deliver the nearest supported format.
        capturer.startCapture(1280, 720, 30);

        localVideoTrack = factory.createVideoTrack("video0", videoSource);
        if (localView != null) {
            localVideoTrack.addSink(localView);
        }
        } catch (Throwable e) {
            Log.w(TAG, "创建视频轨失败: " + e);
        }
    }

    /**
     * Picks the first front-facing Camera2 device that yields a capturer, and otherwise the first
     * device of any kind. Returns null when none works, which createLocalMedia turns into a voice
     * call.
     */
    private VideoCapturer createCameraCapturer() {
        Camera2Enumerator enumerator = new Camera2Enumerator(ctx);
        // 前置
        for (String dev : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(dev)) {
                CameraVideoCapturer c = enumerator.createCapturer(dev, null);
                if (c != null) return c;
            }
        }
        // 兜底：任意第一台
        for (String dev : enumerator.getDeviceNames()) {
            CameraVideoCapturer c = enumerator.createCapturer(dev, null);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Audio reception is always requested, video only on video calls. The local description and
     * the call-offer are both produced in the create callback. The 45-second no-answer timer
     * starts only then, after removing any pending one so only one is ever scheduled.
     */
    private void sendOffer() {
        setState("呼叫中…");
        MediaConstraints cons = new MediaConstraints();
        cons.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));
        cons.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", video ? "true" : "false"));

        pc.createOffer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                // setLocalDescription is not awaited; the same SDP is sent to the peer right away.
                pc.setLocalDescription(new SdpAdapter(), offer);
                send("call-offer", sdpPayload(offer));
                // offer 发出后开始无人接听倒计时
                mainHandler.removeCallbacks(noAnswerTimeout);
                mainHandler.postDelayed(noAnswerTimeout, NO_ANSWER_MS);
            }
        }, cons);
    }

    /**
     * Reads payload.sdp.description as an OFFER. On success it marks remoteSet, applies queued
     * candidates and only then creates the answer; a parse error is only shown as state text.
     */
    private void applyOffer(JSONObject payload) {
        setState("接听中…");
        try {
            JSONObject sdpJson = payload.getJSONObject("sdp");
            SessionDescription remote = new SessionDescription(
                    SessionDescription.Type.OFFER, sdpJson.getString("description"));
            pc.setRemoteDescription(new SdpAdapter() {
                @Override
                public void onSetSuccess() {
                    // Set before draining, so candidates handled after this point go straight to
                    // pc instead of the queue.
                    remoteSet = true;
                    drainPendingIce();
                    doAnswer();
                }
            }, remote);
        } catch (Exception e) {
            setState("通话参数有误：" + e.getMessage());
        }
    }

    /**
     * Uses the same constraints as the offer. Once created, the answer is set locally and sent as
     * call-answer, and the callee shows in-call state without waiting for ICE to connect.
     */
    private void doAnswer() {
        MediaConstraints cons = new MediaConstraints();
        cons.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));
        cons.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", video ? "true" : "false"));

        pc.createAnswer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                pc.setLocalDescription(new SdpAdapter(), answer);
                send("call-answer", sdpPayload(answer));
                setState("通话中");
            }
        }, cons);
    }

    /**
     * Wire format shared by offer and answer: {sdp:{type, description}, video, name}. The
     * receiving side in this class reads only sdp.description and supplies the type itself. name
     * is empty when there is no config, and a JSON error returns whatever was filled so far.
     */
    private JSONObject sdpPayload(SessionDescription sd) {
        JSONObject p = new JSONObject();
        try {
            JSONObject sdp = new JSONObject();
            sdp.put("type", sd.type.canonicalForm());
            sdp.put("description", sd.description);
            p.put("sdp", sdp);
            p.put("video", video);
            p.put("name", cfg == null ? "" : cfg.selfName);
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Uses the same three field names that addRemoteIce reads back.
     */
    private void sendIce(IceCandidate cand) {
        JSONObject p = new JSONObject();
        try {
            p.put("sdpMid", cand.sdpMid);
            p.put("sdpMLineIndex", cand.sdpMLineIndex);
            p.put("candidate", cand.sdp);
        } catch (Exception ignored) {
        }
        send("ice", p);
    }

    /**
     * Missing fields fall back to the opt* defaults, for example 0 for the line index. Before a
     * remote description exists, candidates are queued instead of given to pc.
     */
    private synchronized void addRemoteIce(JSONObject ice) {
        IceCandidate cand = new IceCandidate(
                ice.optString("sdpMid"),
                ice.optInt("sdpMLineIndex"),
                ice.optString("candidate"));
        if (pc == null) return;
        if (remoteSet) {
            pc.addIceCandidate(cand);
        } else {
            pendingIce.add(cand);
        }
    }

    /**
     * Applies queued candidates in arrival order, then empties the queue; called from both the
     * offer and answer success paths.
     */
    private synchronized void drainPendingIce() {
        for (IceCandidate c : pendingIce) pc.addIceCandidate(c);
        pendingIce.clear();
    }

    // SignalHub.Listener ── 信令回调统一切回主线程处理
    @Override
    public void onSignal(final JSONObject msg) {
        // Early exit for ended sessions. handleSignal checks ended again because finish can run
        // between posting and handling.
        if (ended) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleSignal(msg);
            }
        });
    }

    /**
     * Hub state changes are not used by the call.
     */
    @Override
    public void onState(String s) {
    }

    /**
     * Drops signals from anyone but peerUid; an empty sender or null peerUid is let through. Then
     * it dispatches on kind: ice, call-answer or call-end. Other kinds are ignored.
     */
    private void handleSignal(JSONObject msg) {
        CrashLog.w(ctx, "call", "handle kind=" + msg.optString("kind") + " ended=" + ended + " remoteSet=" + remoteSet + " pc=" + (pc != null));
        if (ended) return;
        String kind = msg.optString("kind");
        String from = msg.optString("from");
        // 只接当前通话对方的信号，别的设备发来的直接丢。peerUid 或来源为空时放行。
        if (peerUid != null && from != null && from.length() > 0 && !from.equals(peerUid)) {
            return;
        }
        // After teardown pc is null, so late signals stop here.
        if (pc == null) return;

        if ("ice".equals(kind)) {
            addRemoteIce(msg.optJSONObject("payload"));
            return;
        }
        // Caller side: the payload is applied as an ANSWER. Success cancels the no-answer timer,
        // flushes queued candidates and shows the in-call state.
        if ("call-answer".equals(kind)) {
            try {
                JSONObject p = msg.getJSONObject("payload");
                JSONObject sdpJson = p.getJSONObject("sdp");
                SessionDescription remote = new SessionDescription(
                        SessionDescription.Type.ANSWER, sdpJson.getString("description"));
                pc.setRemoteDescription(new SdpAdapter() {
                    @Override
                    public void onSetSuccess() {
                        remoteSet = true;
                        mainHandler.removeCallbacks(noAnswerTimeout); // 接上了，取消无人接听倒计时
                        drainPendingIce();
                        setState("通话中");
                    }
                }, remote);
            } catch (Exception e) {
                setState("对方应答解析失败");
            }
            return;
        }
        // The peer ended the call, so finish runs without sending call-end back, unlike hangup.
        if ("call-end".equals(kind)) {
            setState("对方已挂断");
            finish();
        }
    }

    /** 静音开关。 */
    public void setMicEnabled(boolean on) {
        // Toggling the track mutes or unmutes outgoing audio without renegotiation; there is no
        // effect if no audio track was created.
        if (localAudioTrack != null) localAudioTrack.setEnabled(on);
    }

    /** 切前后摄像头。 */
    public void switchCamera() {
        // True only for a capturer from createCameraCapturer; the null handler means no
        // switch-completion callback.
        if (capturer instanceof CameraVideoCapturer) {
            try {
                ((CameraVideoCapturer) capturer).switchCamera(null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends call-end only while the call is live, then runs the same shutdown as a remote end;
     * repeated calls just return inside finish.
     */
    public void hangup() {
        if (!ended) send("call-end", new JSONObject());
        finish();
    }

    /**
     * Every outgoing signal is addressed to peerUid through the shared hub.
     */
    private void send(String kind, JSONObject payload) {
        SignalHub.get().send(peerUid, kind, payload);
    }

    private void setState(String s) {
        CrashLog.w(ctx, "call", "state=" + s);
        if (ui != null) ui.onState(s);
    }

    public boolean ended() {
        return ended;
    }

    public String peerUid() {
        return peerUid;
    }

    /**
     * Returns at once if already ended, so teardown and onEnded happen once per session. Timers
     * and signal delivery stop immediately, and resource release follows 350 ms later on the main
     * looper.
     */
    public void finish() {
        if (ended) return;
        ended = true;
        mainHandler.removeCallbacks(noAnswerTimeout); // 通话结束了，无人接听倒计时不再有意义
        CrashLog.w(ctx, "call", "finish() 置 ended");
        mainHandler.removeCallbacks(iceWatch);        // 通话结束了，不再查掉线
        SignalHub.get().removeListener(this);
        // 延迟 350ms 再拆解资源
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                teardown();
            }
        }, 350);
    }

    /** 实际释放摄像头、轨道、连接等资源。 */
    private void teardown() {
        // Each release step has its own try block, so one failure does not skip the rest. Sinks
        // are detached before tracks are disposed, and the renderers are released before
        // pc.dispose, the sources, the factory and finally the EGL base they all share.
        CrashLog.w(ctx, "call", "teardown 开始");
        try {
            if (remoteVideoTrack != null && remoteView != null) remoteVideoTrack.removeSink(remoteView);
        } catch (Throwable ignored) {
        }
        try {
            if (localVideoTrack != null && localView != null) localVideoTrack.removeSink(localView);
        } catch (Throwable ignored) {
        }
        try {
            if (capturer != null) {
                capturer.stopCapture();
                capturer.dispose();
            }
        } catch (Exception ignored) {
        }
        try {
            if (surfaceHelper != null) surfaceHelper.dispose();
        } catch (Exception ignored) {
        }
        try {
            if (localVideoTrack != null) localVideoTrack.dispose();
        } catch (Exception ignored) {
        }
        try {
            if (localAudioTrack != null) localAudioTrack.dispose();
        } catch (Exception ignored) {
        }
        try {
            if (pc != null) pc.close();
        } catch (Exception ignored) {
        }
        CrashLog.w(ctx, "call", "teardown: 轨道已销毁 → release 渲染器");
        // 顺序：先 release 渲染器，再 dispose pc 和工厂，最后释放 EGL。
        try {
            if (localView != null) localView.release();
        } catch (Throwable ignored) {
        }
        try {
            if (remoteView != null) remoteView.release();
        } catch (Throwable ignored) {
        }
        try {
            if (pc != null) { CrashLog.w(ctx, "call", "teardown: dispose pc"); pc.dispose(); }
        } catch (Exception ignored) {
        }
        try {
            if (audioSource != null) audioSource.dispose();
            if (videoSource != null) videoSource.dispose();
        } catch (Exception ignored) {
        }
        try {
            CrashLog.w(ctx, "call", "teardown: dispose factory");
            if (factory != null) factory.dispose();
        } catch (Exception ignored) {
        }
        try {
            if (eglBase != null) eglBase.release();
        } catch (Throwable ignored) {
        }
        // Nulling pc makes the pc checks in iceWatch and handleSignal treat the session as gone.
        capturer = null;
        pc = null;
        factory = null;
        localVideoTrack = null;
        localAudioTrack = null;
        remoteVideoTrack = null;
        surfaceHelper = null;
        eglBase = null;
        CrashLog.w(ctx, "call", "teardown 完成");
        // Clears the global only if no newer session replaced it; onEnded is the last Ui callback.
        if (current == this) current = null;
        if (ui != null) ui.onEnded();
    }

    // ── PeerConnection 观察者 ─────────────────────────────────────────
    private class PcObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState s) {
        }

        /**
         * Every ICE transition is shown to the Ui; iceWatch polls the same state on its own to
         * decide on hanging up.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            setState("网络：" + s);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each locally gathered candidate goes to the peer at once; with continual gathering
            // this can go on throughout the call.
            sendIce(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            // Only remote video needs a sink. The track is kept so teardown can detach the
            // renderer.
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                remoteVideoTrack = (VideoTrack) track;
                if (remoteView != null) remoteVideoTrack.addSink(remoteView);
            }
        }
    }

    /**
     * No-op SdpObserver base: subclasses override only the success callback they need, and create
     * or set failures are only logged.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
            Log.w(TAG, "SDP 创建失败: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.w(TAG, "SDP 设置失败: " + s);
        }
    }
}
