// Stand-in for the help-desk/chat/realtime services, for tests and runs; not part of the SDK.
package stubserver;

import static stubserver.Http.id;
import static stubserver.Http.isBlank;
import static stubserver.Http.list;
import static stubserver.Http.map;
import static stubserver.Http.obj;
import static stubserver.Http.str;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import stubserver.HelpDesk.Attachment;
import stubserver.Http.Failure;
import stubserver.Http.Part;
import stubserver.Http.Request;
import stubserver.Http.Response;

/** Chat tokens (on the help-desk API), the chat API (under /chat/) and the agent's chat controls. */
final class ChatService {
    private static final int PAGE_SIZE = 10;

    private final HelpDesk desk;
    private final PusherServer pusher;
    private final String filesUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Long> customerIds = new LinkedHashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, Attachment> files = new LinkedHashMap<>();
    private int nextId = 1;

    ChatService(HelpDesk desk, PusherServer pusher, String filesUrl) {
        this.desk = desk;
        this.pusher = pusher;
        this.filesUrl = filesUrl;
    }

    private record Token(String value, String beaconId, String deviceId, String email, String name) {
        /** Who owns the chats: the customer's email, or the device of an anonymous visitor. */
        String owner() {
            return email != null ? "email:" + email : "device:" + deviceId;
        }
    }

    private static final class Chat {
        final String id;
        final String beaconId;
        final String owner;
        final String createdAt = Http.now();
        final Map<String, Object> customer;
        final Map<String, Object> request;
        final List<Map<String, Object>> events = new ArrayList<>();
        Map<String, Object> agent;
        String updatedAt = createdAt;
        String endedAt;
        String endedBy;
        Map<String, Object> rating;
        int beaconClosed;

        Chat(String id, String beaconId, String owner, Map<String, Object> customer, Map<String, Object> request) {
            this.id = id;
            this.beaconId = beaconId;
            this.owner = owner;
            this.customer = customer;
            this.request = request;
        }

        String presenceChannel() {
            return "presence-chat-" + id;
        }

        String privateChannel() {
            return "private-chat-" + id;
        }

        Map<String, Object> envelope() {
            return obj("id", id, "createdAt", createdAt, "updatedAt", updatedAt, "endedAt", endedAt, "agent", agent,
                    "customer", customer, "pusher", List.of(presenceChannel(), privateChannel()));
        }
    }

    // ---- tokens (help-desk API) ----

    private Response issue(Request r, String email) {
        Map<String, Object> beacon = desk.beacon(r);
        String device = r.query("deviceId");
        if (isBlank(device)) {
            throw new Failure(400, "deviceId is required");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        Token token = new Token(HexFormat.of().formatHex(bytes), str(beacon, "id"), device, email, r.query("name"));
        tokens.put(token.value(), token);
        return Response.ok(obj("token", token.value()));
    }

    Response chatToken(Request r) {
        return issue(r, desk.user(r, desk.beacon(r)));
    }

    Response anonymousChatToken(Request r) {
        return issue(r, null);
    }

    // ---- chat API ----

    private Token token(Request r) {
        String header = r.header("Authorization");
        Token token = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        if (token == null) {
            throw new Failure(401, "a Bearer chat token from this server is required");
        }
        return token;
    }

    private Chat chat(Request r) {
        Token token = token(r);
        Chat chat = chats.get(r.param("chatId"));
        if (chat == null || !chat.owner.equals(token.owner())) {
            throw new Failure(404, "unknown chat");
        }
        return chat;
    }

    private Chat openChat(Request r) {
        Chat chat = chat(r);
        if (chat.endedAt != null) {
            throw new Failure(404, "the chat has ended");
        }
        return chat;
    }

    private Map<String, Object> addEvent(Chat chat, String id, String text, Map<String, Object> author, List<Object> attachments) {
        chat.events.removeIf(e -> id.equals(e.get("id")));
        Map<String, Object> event = obj("id", id, "type", "message", "body", text, "rawBody", text, "createdAt", Http.now(),
                "author", author, "attachments", attachments, "unfurledMedia", List.of());
        chat.events.add(event);
        chat.updatedAt = str(event, "createdAt");
        return event;
    }

    Response availableAgents(Request r) {
        desk.beacon(r);
        return Response.ok(obj("agents", desk.agents()));
    }

    Response startChat(Request r) {
        Token token = token(r);
        Map<String, Object> beacon = desk.beacon(token.beaconId());
        Map<String, Object> messaging = HelpDesk.messaging(beacon);
        Map<String, Object> body = r.json(false);
        if (str(body, "subject") == null || !(body.get("timeline") instanceof List)) {
            throw new Failure(400, "subject and timeline are required");
        }
        if (!Boolean.TRUE.equals(messaging.get("chatEnabled"))) {
            throw new Failure(403, "chat is not enabled for this beacon");
        }
        if (token.email() == null && Boolean.TRUE.equals(map(messaging.get("chat")).get("requireEmail"))) {
            throw new Failure(401, "this beacon requires an email to chat");
        }
        Chat chat = chats.get(r.param("chatId"));
        if (chat != null && !chat.owner.equals(token.owner())) {
            throw new Failure(409, "chat id already in use");
        }
        if (chat == null) {
            long customerId = customerIds.computeIfAbsent(token.owner(), k -> 5000L + customerIds.size() + 1);
            String name = !isBlank(token.name()) ? token.name() : token.email() != null ? token.email() : "Visitor";
            chat = new Chat(r.param("chatId"), token.beaconId(), token.owner(), obj("id", customerId, "type", "customer",
                    "displayName", name, "initials", Http.initials(name), "photo", null), body);
            chats.put(chat.id, chat);
        }
        return Response.ok(chat.envelope());
    }

    Response getChat(Request r) {
        return Response.ok(chat(r).envelope());
    }

    Response addMessage(Request r) {
        Chat chat = openChat(r);
        Map<String, Object> body = r.json(false);
        String text = str(body, "body");
        if (text == null) {
            throw new Failure(400, "body is required");
        }
        addEvent(chat, r.param("messageId"), text, chat.customer, list(body.get("attachments")));
        return Response.ok(chat.envelope());
    }

    Response addAttachment(Request r) {
        Chat chat = openChat(r);
        Part part = r.parts().stream().filter(p -> p.filename() != null).findFirst()
                .orElseThrow(() -> new Failure(400, "a file part is required"));
        Attachment file = Attachment.of("chat-file-" + nextId++, part);
        files.put(file.id(), file);
        Map<String, Object> json = obj("id", file.id(), "name", file.filename(), "url", filesUrl + file.id(),
                "size", file.data().length, "mime", file.mimeType());
        return Response.ok(addEvent(chat, "event-" + nextId++, "", chat.customer, List.of(json)));
    }

    Response file(Request r) {
        Attachment file = files.get(r.param("fileId"));
        if (file == null) {
            throw new Failure(404, "unknown file");
        }
        return Response.bytes(file.data(), file.mimeType());
    }

    Response leave(Request r) {
        Chat chat = chat(r);
        end(chat, "customer");
        return Response.ok(chat.envelope());
    }

    Response events(Request r) {
        Chat chat = chat(r);
        int page = r.page();
        int from = Math.min(chat.events.size(), (page - 1) * PAGE_SIZE);
        int lastPage = Math.max(1, (chat.events.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return Response.ok(obj("results", new ArrayList<>(chat.events.subList(from, Math.min(chat.events.size(), from + PAGE_SIZE))),
                "pagination", obj("page", page, "lastPage", lastPage, "pageSize", PAGE_SIZE, "totalCount", chat.events.size())));
    }

    Response event(Request r) {
        return Response.ok(chat(r).events.stream().filter(e -> r.param("eventId").equals(e.get("id"))).findFirst()
                .orElseThrow(() -> new Failure(404, "unknown event")));
    }

    Response count(Request r) {
        Chat chat = chat(r);
        return Response.ok(obj("results", obj(chat.id, chat.events.stream().filter(e -> "message".equals(e.get("type"))).count())));
    }

    Response rate(Request r) {
        Chat chat = chat(r);
        Map<String, Object> body = r.json(false);
        Object code = body.get("code");
        if (!(code instanceof Number) || ((Number) code).intValue() < 1 || ((Number) code).intValue() > 3) {
            throw new Failure(400, "code must be 1, 2 or 3");
        }
        chat.rating = obj("code", ((Number) code).intValue(), "comments", body.get("comments"));
        return Response.empty(204);
    }

    Response beaconClosed(Request r) {
        Chat chat = chat(r);
        chat.beaconClosed++;
        return Response.ok(chat.customer);
    }

    /** Signs a subscription for a channel of one of the caller's chats; form socket_id, channel_name[0]. */
    Response pusherAuth(Request r) {
        Token token = token(r);
        Map<String, String> form = r.form();
        String socketId = form.get("socket_id");
        String channel = form.get("channel_name[0]");
        if (isBlank(socketId) || isBlank(channel)) {
            throw new Failure(400, "socket_id and channel_name[0] are required");
        }
        Chat chat = chats.values().stream().filter(c -> c.owner.equals(token.owner())
                && (channel.equals(c.presenceChannel()) || channel.equals(c.privateChannel()))).findFirst()
                .orElseThrow(() -> new Failure(403, "not a channel of your chats"));
        String channelData = channel.startsWith("presence-") ? Http.toJson(obj("user_id", id(chat.customer.get("id")),
                "user_info", obj("name", chat.customer.get("displayName"), "type", "customer"))) : null;
        return Response.ok(obj(channel, obj("status", 200,
                "data", obj("auth", pusher.sign(socketId, channel, channelData), "channel_data", channelData))));
    }

    // ---- agent controls ----

    private Chat agentChat(Request r, boolean needsAgent) {
        Chat chat = chats.get(r.param("chatId"));
        if (chat == null) {
            throw new Failure(404, "unknown chat");
        }
        if (chat.endedAt != null || (needsAgent && chat.agent == null)) {
            throw new Failure(409, chat.endedAt != null ? "the chat has ended" : "no agent has joined this chat");
        }
        return chat;
    }

    /** Pushes {data: {action, chatId, eventId, timestamp}} on the chat's private channel. */
    private void notify(Chat chat, String event, String action, String eventId) {
        pusher.publish(chat.privateChannel(), event, Http.toJson(obj("data",
                obj("action", action, "chatId", chat.id, "eventId", eventId, "timestamp", System.currentTimeMillis()))));
    }

    Response agentJoin(Request r) {
        Chat chat = agentChat(r, false);
        Map<String, Object> agent = desk.agent(r.json(true).get("agentId"));
        chat.agent = obj("id", ((Number) agent.get("id")).longValue(), "type", "agent", "displayName", agent.get("name"),
                "initials", agent.get("initials"), "photo", agent.get("image"));
        chat.updatedAt = Http.now();
        pusher.publish(chat.presenceChannel(), "client-agent-joined-chat", Http.toJson(chat.agent));
        return Response.ok(chat.envelope());
    }

    Response agentTyping(Request r, boolean typing) {
        Chat chat = agentChat(r, true);
        pusher.publish(chat.presenceChannel(), typing ? "client-user-typing" : "client-user-typing-stopped",
                Http.toJson(obj("user", chat.agent, "isNote", false)));
        return Response.empty(204);
    }

    /** Body {"text": ...}, or with a file {"file": {"name", "mime", "base64"}} and an optional text. */
    Response agentMessage(Request r) {
        Chat chat = agentChat(r, true);
        Map<String, Object> body = r.json(false);
        Map<String, Object> file = map(body.get("file"));
        String text = str(body, "text") == null ? "" : str(body, "text");
        if (isBlank(text) && file == null) {
            throw new Failure(400, "text or file is required");
        }
        List<Object> attachments = new ArrayList<>();
        if (file != null) {
            Attachment stored = new Attachment("chat-file-" + nextId++, str(file, "name"), str(file, "mime"), Http.now(),
                    java.util.Base64.getDecoder().decode(str(file, "base64")));
            files.put(stored.id(), stored);
            attachments.add(obj("id", stored.id(), "name", stored.filename(), "url", filesUrl + stored.id(),
                    "size", stored.data().length, "mime", stored.mimeType()));
        }
        Map<String, Object> event = addEvent(chat, "event-" + nextId++, text, chat.agent, attachments);
        notify(chat, "message-added", "message-added", str(event, "id"));
        return Response.json(201, event);
    }

    Response agentLeave(Request r) {
        Chat chat = agentChat(r, true);
        chat.agent = null;
        chat.updatedAt = Http.now();
        notify(chat, "event-added", "agent-disconnected", null);
        return Response.ok(chat.envelope());
    }

    /** Ends the chat for the agent; body {"inactive": true} ends it for customer inactivity. */
    Response agentEnd(Request r) {
        Chat chat = agentChat(r, false);
        boolean inactive = Boolean.TRUE.equals(r.json(true).get("inactive"));
        end(chat, inactive ? "inactivity" : "agent");
        String event = inactive ? "chat-ended-inactive" : "chat-ended";
        notify(chat, event, event, null);
        return Response.ok(chat.envelope());
    }

    private static void end(Chat chat, String by) {
        if (chat.endedAt == null) {
            chat.endedAt = Http.now();
            chat.updatedAt = chat.endedAt;
            chat.endedBy = by;
        }
    }

    Map<String, Object> state() {
        List<Object> chatList = chats.values().stream().map(c -> {
            Map<String, Object> json = c.envelope();
            json.put("beaconId", c.beaconId);
            json.put("owner", c.owner);
            json.put("request", c.request);
            json.put("events", c.events);
            json.put("endedBy", c.endedBy);
            json.put("rating", c.rating);
            json.put("beaconClosed", c.beaconClosed);
            return (Object) json;
        }).collect(Collectors.toList());
        List<Object> tokenList = tokens.values().stream().map(t -> (Object) obj("beaconId", t.beaconId(),
                "deviceId", t.deviceId(), "email", t.email(), "name", t.name())).collect(Collectors.toList());
        return obj("tokens", tokenList, "chats", chatList);
    }
}
