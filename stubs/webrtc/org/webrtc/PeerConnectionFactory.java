/*
 * Options, codec factories, constraints, the screencast flag and the RTC configuration are all
 * ignored, and dispose() frees nothing, unlike WebRTC's native factory.
 */
package org.webrtc;

import android.content.Context;

/** 替身（stubs/webrtc）：WebRTC 的媒体引擎工厂，造出的轨道和连接都不走网络。 */
public class PeerConnectionFactory {
    private static boolean initialized = false;

    public static class Options {
    }

    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /**
     * Only records the call. The builder's tracer setting has no effect.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
