package com.eldevan.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import relay.Relay;

/** 测试里的另一部手机（中继的客户端），另有共用的中继、本机设置和主线程泵。 */
class Peer extends WebSocketClient {
    static final String SELF = "100001";
    static Relay relay;
    private final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

    Peer(String uid) throws Exception {
        super(new URI("ws://127.0.0.1:" + relay.getPort() + "/?uid=" + uid));
        connectBlocking();
        until(online(uid));
    }

    /** 每个测试进程一个中继；本机号码固定为 SELF。 */
    static void pinConfig() throws Exception {
        if (relay == null) relay = Relay.open(0);
        Application app = RuntimeEnvironment.getApplication();
        AppConfig cfg = AppConfig.load(app);
        cfg.selfUid = SELF;
        cfg.serverUrl = "ws://127.0.0.1:" + relay.getPort() + "/";
        cfg.save(app);
    }

    /** 像系统那样运行刚被启动的服务。 */
    static void runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
    }

    static Callable<Boolean> closed(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    static Callable<Boolean> online(final String uid) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return relay.online(uid);
            }
        };
    }

    static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时");
            pump();
        }
    }

    void send(String to, String kind, JSONObject payload) throws JSONException {
        send(new JSONObject().put("to", to).put("kind", kind).put("payload", payload).toString());
    }

    /** 泵着主线程等下一条 kind 消息，其间别的消息略过。 */
    JSONObject next(final String kind) throws Exception {
        final JSONObject[] got = new JSONObject[1];
        until(new Callable<Boolean>() {
            public Boolean call() throws JSONException {
                got[0] = inbox.poll();
                return got[0] != null && kind.equals(got[0].getString("kind"));
            }
        });
        return got[0];
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String text) {
        try {
            inbox.add(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
