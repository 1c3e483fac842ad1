// Stand-in for the help-desk/chat/realtime services, for tests and runs; not part of the SDK.
package stubserver;

import static stubserver.Http.map;
import static stubserver.Http.obj;
import static stubserver.Http.str;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The realtime service: the Pusher protocol (7) over a plain websocket at /app/{key}. Private and
 * presence subscriptions need the signature the chat API's pusher/auth endpoint hands out.
 */
final class PusherServer extends WebSocketServer {
    private final String key;
    private final String secret;
    private final CountDownLatch started = new CountDownLatch(1);
    private final SecureRandom random = new SecureRandom();
    /** channel → socket → channel_data (null for private channels). */
    private final Map<String, Map<WebSocket, String>> channels = new LinkedHashMap<>();
    private final List<Map<String, Object>> clientEvents = new ArrayList<>();
    private long nextSocket = 1;
    private volatile Exception failure;

    PusherServer(int port, String key) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.key = key;
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        this.secret = HexFormat.of().formatHex(bytes);
        setReuseAddr(true);
    }

    void startAndWait() throws IOException, InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IOException("websocket server did not start on port " + getAddress().getPort(), failure);
        }
    }

    /** "key:hex(HMAC-SHA256(secret, socket_id:channel[:channel_data]))", as Pusher signs subscriptions. */
    String sign(String socketId, String channel, String channelData) {
        String text = socketId + ":" + channel + (channelData == null ? "" : ":" + channelData);
        return key + ":" + HelpDesk.hmac(secret, text);
    }

    /** Sends a server event to every subscriber of the channel; data is a JSON string. */
    synchronized void publish(String channel, String event, String data) {
        channels.getOrDefault(channel, Map.of()).keySet().forEach(s -> send(s, event, channel, data));
    }

    synchronized Map<String, Object> state() {
        Map<String, Object> subscribers = new LinkedHashMap<>();
        channels.forEach((name, members) -> subscribers.put(name, members.size()));
        return obj("subscribers", subscribers, "clientEvents", new ArrayList<>(clientEvents));
    }

    /** Event data is a JSON-encoded string, except for pusher:error, whose data is an object. */
    private static void send(WebSocket socket, String event, String channel, Object data) {
        if (socket.isOpen()) {
            socket.send(Http.toJson(obj("event", event, "channel", channel, "data", data)));
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        // Only the path is checked and the query is dropped, so a missing or unsupported protocol
        // version is accepted here; the Pusher service refuses such connections with a 4000-range
        // error.
        String path = handshake.getResourceDescriptor().split("\\?")[0];
        if (!path.equals("/app/" + key)) {
            send(socket, "pusher:error", null, obj("code", 4001, "message", "App key not in this app"));
            socket.close(4001, "App key not in this app");
            return;
        }
        String socketId = nextSocket++ + "." + (100000 + random.nextInt(900000));
        socket.setAttachment(socketId);
        send(socket, "pusher:connection_established", null,
                Http.toJson(obj("socket_id", socketId, "activity_timeout", 120)));
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        channels.values().forEach(members -> members.remove(socket));
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        Map<String, Object> message;
        try {
            message = map(Http.parseJson(text));
        } catch (Http.Failure e) {
            message = null;
        }
        String event = str(message, "event");
        if (event == null) {
            send(socket, "pusher:error", null, obj("code", 4200, "message", "not a Pusher message"));
            return;
        }
        Object rawData = message.get("data");
        Map<String, Object> data = rawData instanceof String ? map(Http.parseJson((String) rawData)) : map(rawData);
        if (event.equals("pusher:ping")) {
            send(socket, "pusher:pong", null, "{}");
        } else if (event.equals("pusher:subscribe") && data != null) {
            subscribe(socket, str(data, "channel"), str(data, "auth"), str(data, "channel_data"));
        } else if (event.equals("pusher:unsubscribe") && data != null) {
            channels.getOrDefault(str(data, "channel"), new LinkedHashMap<>()).remove(socket);
        } else if (event.startsWith("client-")) {
            relay(socket, event, str(message, "channel"), rawData);
        }
    }

    private void subscribe(WebSocket socket, String channel, String auth, String channelData) {
        String socketId = socket.getAttachment();
        boolean presence = channel != null && channel.startsWith("presence-");
        boolean signed = presence || (channel != null && channel.startsWith("private-"));
        if (channel == null || (presence && channelData == null)
                || (signed && !sign(socketId, channel, presence ? channelData : null).equals(auth))) {
            send(socket, "pusher:error", null, obj("code", null, "message", "Invalid signature for " + channel));
            return;
        }
        Map<WebSocket, String> members = channels.computeIfAbsent(channel, c -> new LinkedHashMap<>());
        members.put(socket, presence ? channelData : null);
        String data = "{}";
        if (presence) {
            Map<String, Object> hash = new LinkedHashMap<>();
            members.values().stream().map(d -> map(Http.parseJson(d)))
                    .forEach(member -> hash.put(Http.id(member.get("user_id")), member.get("user_info")));
            data = Http.toJson(obj("presence", obj("ids", new ArrayList<>(hash.keySet()), "hash", hash, "count", hash.size())));
        }
        send(socket, "pusher_internal:subscription_succeeded", channel, data);
    }

    /** Client events go to the other subscribers of a private or presence channel the sender joined. */
    private void relay(WebSocket sender, String event, String channel, Object rawData) {
        Map<WebSocket, String> members = channels.get(channel);
        if (members == null || !members.containsKey(sender)
                || !(channel.startsWith("private-") || channel.startsWith("presence-"))) {
            send(sender, "pusher:error", null, obj("code", null, "message", "Client event rejected for " + channel));
            return;
        }
        String data = rawData instanceof String ? (String) rawData : Http.toJson(rawData);
        clientEvents.add(obj("channel", channel, "event", event, "data", data, "at", Http.now()));
        members.keySet().stream().filter(s -> s != sender).forEach(s -> send(s, event, channel, data));
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            failure = e;
            started.countDown();
        } else {
            System.err.println("pusher stand-in: " + e);
        }
    }
}
