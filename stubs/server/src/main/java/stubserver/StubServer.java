// Stand-in for the help-desk/chat/realtime services, for tests and runs; not part of the SDK.
package stubserver;

import static stubserver.Http.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubserver.Http.Failure;
import stubserver.Http.Handler;
import stubserver.Http.Request;
import stubserver.Http.Response;

/**
 * One loopback server for the help-desk API (/v1/), its CDN (/cdn/v1/), the chat API (/chat/),
 * the agent's controls (/_agent/) over HTTP, and the realtime service over a websocket.
 * All state lives in memory and is guarded by one lock.
 */
public final class StubServer {
    private static final String PUSHER_KEY = "stub-pusher-key";

    private final Object lock = new Object();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final PusherServer pusher;

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            while (m.find()) {
                names.add(m.group(1));
            }
            this.pattern = Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)"));
        }
    }

    private StubServer(int httpPort, int wsPort) throws IOException, InterruptedException {
        pusher = new PusherServer(wsPort, PUSHER_KEY);
        pusher.startAndWait();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            pusher.stop(1000);
            throw e;
        }
        HelpDesk desk = new HelpDesk(loadData());
        ChatService chat = new ChatService(desk, pusher, chatBaseUrl() + "files/");

        route("GET", "/cdn/v1/{beaconId}", desk::config);
        route("GET", "/cdn/v1/{beaconId}/agents", desk::agentList);
        route("GET", "/cdn/v1/{beaconId}/docs/suggestions", desk::suggestions);

        route("GET", "/v1/{beaconId}/docs/articles", desk::search);
        route("GET", "/v1/{beaconId}/docs/articles/{articleId}", desk::articleDetails);
        route("PUT", "/v1/{beaconId}/docs/articles/{articleId}/feedback/{deviceId}", desk::articleFeedback);
        route("GET", "/v1/{beaconId}/fields/contact-form", desk::customFieldList);
        route("PUT", "/v1/{beaconId}/customers", desk::identifyCustomer);
        route("GET", "/v1/{beaconId}/conversations/count", desk::unreadCount);
        route("GET", "/v1/{beaconId}/conversations", desk::conversationList);
        route("POST", "/v1/{beaconId}/conversations", desk::createConversation);
        route("GET", "/v1/{beaconId}/conversations/{conversationId}", desk::conversationDetails);
        route("GET", "/v1/{beaconId}/conversations/{conversationId}/threads", desk::threads);
        route("GET", "/v1/{beaconId}/conversations/{conversationId}/threads/{threadId}/read", desk::markThreadRead);
        route("POST", "/v1/{beaconId}/conversations/{conversationId}/reply", desk::reply);
        route("GET", "/v1/{beaconId}/conversations/{conversationId}/attachments/{attachmentId}", desk::download);
        route("PUT", "/v1/{beaconId}/conversations/{conversationId}/mobile-subscriber", desk::subscribe);
        route("POST", "/v1/{beaconId}/attachments", desk::upload);
        route("PUT", "/v1/{beaconId}/mobile-apps/{appId}/push-tokens/{deviceId}", desk::registerPushToken);
        route("GET", "/v1/{beaconId}/chat/token", chat::chatToken);
        route("GET", "/v1/{beaconId}/chat/anonymous/token", chat::anonymousChatToken);

        route("GET", "/chat/v2/beacon/{beaconId}/agents", chat::availableAgents);
        route("PUT", "/chat/v1/chats/{chatId}", chat::startChat);
        route("GET", "/chat/v1/chats/{chatId}", chat::getChat);
        route("PUT", "/chat/v1/chats/{chatId}/messages/{messageId}", chat::addMessage);
        route("POST", "/chat/v1/chats/{chatId}/attachments", chat::addAttachment);
        route("PUT", "/chat/v1/chats/{chatId}/leave", chat::leave);
        route("GET", "/chat/v1/chats/{chatId}/events", chat::events);
        route("GET", "/chat/v1/chats/{chatId}/events/count", chat::count);
        route("GET", "/chat/v1/chats/{chatId}/events/{eventId}", chat::event);
        route("PUT", "/chat/v1/chats/{chatId}/rating", chat::rate);
        route("PUT", "/chat/v1/chats/{chatId}/beacon-closed", chat::beaconClosed);
        route("POST", "/chat/v1/pusher/auth", chat::pusherAuth);
        route("GET", "/chat/files/{fileId}", chat::file);

        route("POST", "/_agent/chats/{chatId}/join", chat::agentJoin);
        route("POST", "/_agent/chats/{chatId}/typing", r -> chat.agentTyping(r, true));
        route("POST", "/_agent/chats/{chatId}/typing-stopped", r -> chat.agentTyping(r, false));
        route("POST", "/_agent/chats/{chatId}/message", chat::agentMessage);
        route("POST", "/_agent/chats/{chatId}/leave", chat::agentLeave);
        route("POST", "/_agent/chats/{chatId}/end", chat::agentEnd);
        route("POST", "/_agent/conversations/{conversationId}/reply", desk::agentReply);
        route("GET", "/_agent/state", r -> Response.ok(obj("helpDesk", desk.state(), "chat", chat.state(),
                "realtime", pusher.state())));

        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one. */
    public static StubServer start(int httpPort, int wsPort) throws IOException {
        try {
            return new StubServer(httpPort, wsPort);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return pusher.getPort();
    }

    public String apiBaseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/v1/";
    }

    public String cdnBaseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/cdn/v1/";
    }

    public String chatBaseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/chat/";
    }

    public String pusherKey() {
        return PUSHER_KEY;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs until killed: args [httpPort [wsPort]], by default 8089 and 8090. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("api     " + server.apiBaseUrl());
        System.out.println("cdn     " + server.cdnBaseUrl());
        System.out.println("chat    " + server.chatBaseUrl());
        System.out.println("pusher  ws://127.0.0.1:" + server.wsPort() + "/app/" + server.pusherKey());
        System.out.println("agent   http://127.0.0.1:" + server.httpPort() + "/_agent/state");
        System.out.println("beacons beacon-demo-1 (docs, chat, contact form), beacon-demo-2 (contact form only, secure)");
    }

    private static Map<String, Object> loadData() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/helpdesk.json")) {
            if (in == null) {
                throw new IOException("stubserver/helpdesk.json is not on the class path");
            }
            return Http.map(Http.parseJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (Failure e) {
            response = Response.json(e.status, obj("status", e.status, "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = Response.json(500, obj("status", 500, "message", String.valueOf(e)));
        }
        response.headers.forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(exchange.getRequestMethod())) {
                Map<String, String> params = new LinkedHashMap<>();
                for (int i = 0; i < route.names.size(); i++) {
                    params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
                }
                Request request = new Request(route.method, params, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders(), body);
                synchronized (lock) {
                    return route.handler.handle(request);
                }
            }
        }
        throw new Failure(pathKnown ? 405 : 404, pathKnown ? "method not allowed" : "no such endpoint");
    }
}
