/*
 * open() returns once onStart fires. The uid is the text after the first uid=, or empty. A newer
 * socket with that uid replaces the older one, and when the older one closes later the newer one
 * stays registered.
 */
package relay;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/** 信令服务器的替身：客户端按 ?uid= 登记；消息盖上 from 转给 to，不在线就丢。 */
public class Relay extends WebSocketServer {
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private Relay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** port 为 0 时任选端口。 */
    public static Relay open(int port) throws InterruptedException {
        Relay r = new Relay(port);
        r.start();
        r.started.await();
        return r;
    }

    public boolean online(String uid) {
        return clients.containsKey(uid);
    }

    private static String uid(WebSocket c) {
        String d = c.getResourceDescriptor();
        int i = d.indexOf("uid=");
        return i < 0 ? "" : d.substring(i + 4);
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake h) {
        clients.put(uid(c), c);
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
        clients.remove(uid(c), c);
    }

    @Override
    public void onMessage(WebSocket c, String text) {
        try {
            JSONObject in = new JSONObject(text);
            WebSocket to = clients.get(in.optString("to"));
            if (to == null) return;
            to.send(new JSONObject().put("from", uid(c)).put("kind", in.opt("kind"))
                    .put("payload", in.opt("payload")).toString());
        } catch (Exception e) {
            System.err.println("relay: 丢弃 " + text + ": " + e);
        }
    }

    @Override
    public void onError(WebSocket c, Exception e) {
        System.err.println("relay: " + e);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
