package com.eldevan.call;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * 信令：一条 WebSocket 连到服务器（地址后带 ?uid=本机号码）。
 * 发出 {"to","kind","payload"}，收到 {"from","kind","payload"}。断了不自动重连，由 CallService.start 再连。
 */
public class SignalHub {
    public interface Listener {
        void onSignal(JSONObject msg);

        void onState(String s);
    }

    private static final SignalHub INSTANCE = new SignalHub();

    public static SignalHub get() {
        return INSTANCE;
    }

    private final OkHttpClient client = new OkHttpClient();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Context ctx;
    private WebSocket ws;
    private String state = "未连接";

    /** 新加的监听者先收到一次当前状态。 */
    public void addListener(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
        l.onState(state);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /** 还没连（或已断开）才开新连接。 */
    public synchronized void connect(Context c, AppConfig cfg) {
        ctx = c.getApplicationContext();
        if (ws != null) return;
        CrashLog.w(ctx, "signal", "connect " + cfg.serverUrl + " uid=" + cfg.selfUid);
        setState("连接中…");
        try {
            ws = client.newWebSocket(new Request.Builder().url(cfg.serverUrl + "?uid=" + cfg.selfUid).build(),
                    new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket w, Response r) {
                            setState("已连接");
                        }

                        @Override
                        public void onMessage(WebSocket w, String text) {
                            JSONObject msg;
                            try {
                                msg = new JSONObject(text);
                            } catch (Exception e) {
                                CrashLog.w(ctx, "signal", "坏消息丢弃: " + text);
                                return;
                            }
                            for (Listener l : listeners) l.onSignal(msg);
                        }

                        @Override
                        public void onClosing(WebSocket w, int code, String reason) {
                            w.close(1000, null);
                            dropped(w, "连接关闭 " + code);
                        }

                        @Override
                        public void onFailure(WebSocket w, Throwable t, Response r) {
                            dropped(w, "连接失败 " + t);
                        }
                    });
        } catch (Throwable e) {
            CrashLog.w(ctx, "signal", "connect 失败: " + e);
            setState("未连接");
        }
    }

    private synchronized void dropped(WebSocket w, String why) {
        if (ws != w) return;
        ws = null;
        CrashLog.w(ctx, "signal", why);
        setState("已断开");
    }

    public synchronized void send(String to, String kind, JSONObject payload) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("to", to);
            msg.put("kind", kind);
            msg.put("payload", payload);
        } catch (Exception ignored) {
        }
        if (ws == null || !ws.send(msg.toString())) {
            CrashLog.w(ctx, "signal", "未连接，丢弃 " + kind + " → " + to);
        }
    }

    private void setState(String s) {
        state = s;
        for (Listener l : listeners) l.onState(s);
    }
}
