/*
 * Checks WebRTC in two stages, each returning a readable status string instead of throwing. The
 * class lookup comes first, then PeerConnectionFactory initialization and building a factory that
 * is disposed at once.
 */
package com.eldevan.call;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * WebRTC 引入体检：只验证「库能加载 + 本机能初始化 PeerConnectionFactory」。
 */
public class WebrtcProbe {
    /** 返回人可读体检结果 */
    public static String test(Context ctx) {
        try {
            // Done before touching the class directly, so a missing library is reported separately
            // from a native initialization failure.
            Class.forName("org.webrtc.PeerConnectionFactory");
        } catch (Throwable t) {
            return "类缺失 ❌ " + t;
        }
        try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions());
            PeerConnectionFactory f = PeerConnectionFactory.builder().createPeerConnectionFactory();
            if (f == null) return "工厂创建失败 ❌";
            // Only successful creation matters, so the factory is released right away.
            f.dispose();
            return "初始化成功 ✅（原生库可加载）";
        } catch (Throwable t) {
            return "初始化失败 ❌ " + t;
        }
    }
}
