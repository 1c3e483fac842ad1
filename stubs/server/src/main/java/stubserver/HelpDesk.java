// Stand-in for the help-desk/chat/realtime services, for tests and runs; not part of the SDK.
package stubserver;

import static stubserver.Http.id;
import static stubserver.Http.isBlank;
import static stubserver.Http.list;
import static stubserver.Http.map;
import static stubserver.Http.obj;
import static stubserver.Http.str;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import stubserver.Http.Failure;
import stubserver.Http.Part;
import stubserver.Http.Request;
import stubserver.Http.Response;

/** The help-desk REST API (under /v1/) and CDN (under /cdn/v1/): config, docs, customers, conversations. */
final class HelpDesk {
    private static final int PAGE_SIZE = 5;
    private static final Pattern AUTH = Pattern.compile("Beacon Email=([^,\\s]+@[^,\\s]+),(DeviceId|Signature)=(\\S+)");

    private final Map<String, Map<String, Object>> beacons = new LinkedHashMap<>();
    private final List<Map<String, Object>> agents = new ArrayList<>();
    private final Map<String, Map<String, Object>> articles = new LinkedHashMap<>();
    private final List<Object> suggestions;
    private final List<Object> customFields;
    private final Map<String, Map<String, Object>> customers = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Attachment> uploads = new LinkedHashMap<>();
    private final Map<String, String> feedback = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<>();
    private int nextId = 1000;

    HelpDesk(Map<String, Object> data) {
        list(data.get("beacons")).forEach(b -> beacons.put(str(map(b), "id"), map(b)));
        list(data.get("agents")).forEach(a -> agents.add(map(a)));
        list(data.get("articles")).forEach(a -> articles.put(str(map(a), "id"), map(a)));
        suggestions = list(data.get("suggestions"));
        customFields = list(data.get("customFields"));
    }

    /** An uploaded file; conversation threads and chat events refer to it by id. */
    record Attachment(String id, String filename, String mimeType, String createdAt, byte[] data) {
        static Attachment of(String id, Part part) {
            return new Attachment(id, part.filename() == null ? "file" : part.filename(), part.contentType(), Http.now(), part.data());
        }
    }

    private record Conversation(String id, String beaconId, String email, String subject, Map<String, Object> request,
                                List<Reply> threads, Set<String> subscribers) {
    }

    private static final class Reply {
        final String id;
        final String createdAt = Http.now();
        final String body;
        final Map<String, Object> createdBy;
        final List<Attachment> attachments;
        boolean customerViewed;

        Reply(String id, String body, Map<String, Object> createdBy, List<Attachment> attachments) {
            this.id = id;
            this.body = body;
            this.createdBy = createdBy;
            this.attachments = attachments;
            this.customerViewed = "self".equals(createdBy.get("type"));
        }
    }

    // ---- lookups shared with the chat service ----

    Map<String, Object> beacon(Request r) {
        return beacon(r.param("beaconId"));
    }

    Map<String, Object> beacon(String beaconId) {
        Map<String, Object> beacon = beacons.get(beaconId);
        if (beacon == null) {
            throw new Failure(404, "unknown beacon");
        }
        return beacon;
    }

    static Map<String, Object> messaging(Map<String, Object> beacon) {
        return map(beacon.get("messaging"));
    }

    List<Map<String, Object>> agents() {
        return agents;
    }

    /** The email of the Authorization header "Beacon Email=..,DeviceId=.." or "Beacon Email=..,Signature=..". */
    String user(Request r, Map<String, Object> beacon) {
        String header = r.header("Authorization");
        Matcher m = AUTH.matcher(header == null ? "" : header.trim());
        if (!m.matches()) {
            throw new Failure(401, "Authorization must be Beacon Email=<email>,DeviceId=<id> or ...,Signature=<signature>");
        }
        String secret = str(beacon, "secretKey");
        if (m.group(2).equals("Signature") ? secret == null || !hmac(secret, m.group(1)).equals(m.group(3))
                : "secure".equals(messaging(beacon).get("authType"))) {
            throw new Failure(401, "signature missing or wrong");
        }
        return m.group(1).toLowerCase(Locale.ROOT);
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- CDN ----

    Response config(Request r) {
        Map<String, Object> config = new LinkedHashMap<>(beacon(r));
        config.remove("secretKey");
        return Response.ok(config);
    }

    Response agentList(Request r) {
        beacon(r);
        return Response.ok(obj("items", agents));
    }

    Response suggestions(Request r) {
        docs(r);
        List<Object> items = new ArrayList<>();
        for (Object s : suggestions) {
            Map<String, Object> suggestion = map(s);
            items.add("link".equals(suggestion.get("type"))
                    ? obj("type", "link", "suggestion", obj("text", suggestion.get("text"), "url", suggestion.get("url")))
                    : obj("type", "article", "suggestion", preview(articles.get(str(suggestion, "id")))));
        }
        return Response.ok(obj("items", items));
    }

    // ---- docs ----

    private Map<String, Object> docs(Request r) {
        Map<String, Object> beacon = beacon(r);
        if (!Boolean.TRUE.equals(beacon.get("docsEnabled"))) {
            throw new Failure(404, "docs are not enabled for this beacon");
        }
        return beacon;
    }

    private static String plainText(Map<String, Object> article) {
        return str(article, "text").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private static Map<String, Object> preview(Map<String, Object> article) {
        String text = plainText(article);
        return obj("id", article.get("id"), "name", article.get("name"),
                "preview", text.length() > 150 ? text.substring(0, 150) + "…" : text, "url", article.get("url"));
    }

    /** Sets the docs session cookies as the service does after a search or an article view. */
    private static Response withDocsCookies(Request r, Response response) {
        String session = r.cookie("beacon_docs_session_id");
        return response
                .header("Set-Cookie", "beacon_docs_session_id=" + (session == null ? UUID.randomUUID() : session) + "; Path=/")
                .header("Set-Cookie", "beacon_docs_visit=" + System.currentTimeMillis() + "; Path=/");
    }

    Response search(Request r) {
        docs(r);
        String query = r.query("query") == null ? "" : r.query("query").toLowerCase(Locale.ROOT).trim();
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> article : articles.values()) {
            String haystack = (str(article, "name") + " " + plainText(article)).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && List.of(query.split("\\s+")).stream().allMatch(haystack::contains)) {
                found.add(preview(article));
            }
        }
        return withDocsCookies(r, Response.ok(page(found, r.page(), "items")));
    }

    /** One page of items with paging {page, pages, pageSize, count}. */
    private static Map<String, Object> page(List<Object> all, int page, String itemsName) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        List<Object> items = all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
        int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        return obj(itemsName, new ArrayList<>(items),
                "paging", obj("page", page, "pages", pages, "pageSize", PAGE_SIZE, "count", all.size()));
    }

    private Map<String, Object> article(Request r) {
        Map<String, Object> article = articles.get(r.param("articleId"));
        if (article == null) {
            throw new Failure(404, "unknown article");
        }
        return article;
    }

    Response articleDetails(Request r) {
        String beaconId = str(docs(r), "id");
        Map<String, Object> article = article(r);
        Map<String, Object> linked = new LinkedHashMap<>();
        for (Map<String, Object> other : articles.values()) {
            if (other != article && str(article, "text").contains("\"" + other.get("url") + "\"")) {
                linked.put(str(other, "url"), other.get("id"));
            }
        }
        List<Object> related = list(article.get("related")).stream()
                .map(id -> preview(articles.get(String.valueOf(id)))).collect(Collectors.toList());
        String device = r.query("deviceId");
        return withDocsCookies(r, Response.ok(obj("id", article.get("id"), "name", article.get("name"),
                "text", article.get("text"), "related", related, "url", article.get("url"), "linkedArticleIds", linked,
                "deviceHasLeftFeedback", device != null && feedback.containsKey(beaconId + " " + article.get("id") + " " + device))));
    }

    Response articleFeedback(Request r) {
        String key = str(docs(r), "id") + " " + article(r).get("id") + " " + r.param("deviceId");
        String rating = str(r.json(false), "rating");
        if (!"positive".equals(rating) && !"negative".equals(rating)) {
            throw new Failure(400, "rating must be positive or negative");
        }
        if (feedback.containsKey(key)) {
            throw new Failure(409, "this device already rated this article");
        }
        feedback.put(key, rating);
        return Response.empty(204);
    }

    // ---- contact form, customers ----

    Response customFieldList(Request r) {
        beacon(r);
        return Response.ok(obj("items", customFields));
    }

    private Map<String, Object> customer(String beaconId, String email) {
        return customers.computeIfAbsent(beaconId + " " + email,
                k -> obj("beaconId", beaconId, "email", email, "name", null, "avatar", null, "status", "NOT_CREATED"));
    }

    Response identifyCustomer(Request r) {
        Map<String, Object> beacon = beacon(r);
        Map<String, Object> customer = customer(str(beacon, "id"), user(r, beacon));
        Map<String, Object> body = r.json(false);
        if (body.get("attributes") != null && map(body.get("attributes")) == null) {
            throw new Failure(400, "attributes must be an object");
        }
        String status = "NOT_CREATED".equals(customer.get("status")) ? "CREATED" : "UPDATED";
        for (String field : List.of("name", "company", "jobTitle", "avatar", "attributes")) {
            customer.put(field, body.get(field));
        }
        customer.put("status", status);
        return Response.ok(obj("status", status));
    }

    // ---- conversations ----

    private Map<String, Object> createdBy(Conversation c) {
        Map<String, Object> customer = customer(c.beaconId(), c.email());
        String name = isBlank(str(customer, "name")) ? c.email() : str(customer, "name");
        return obj("type", "self", "name", name, "initials", Http.initials(name), "image", customer.get("avatar"));
    }

    private Conversation conversation(Request r) {
        Map<String, Object> beacon = beacon(r);
        String email = user(r, beacon);
        Conversation c = conversations.get(r.param("conversationId"));
        if (c == null || !c.beaconId().equals(beacon.get("id")) || !c.email().equals(email)) {
            throw new Failure(404, "unknown conversation");
        }
        return c;
    }

    private List<Attachment> attachments(Map<String, Object> body) {
        List<Attachment> found = new ArrayList<>();
        for (Object id : list(body.get("attachmentIds"))) {
            Attachment a = uploads.get(id(id));
            if (a == null) {
                throw new Failure(400, "unknown attachment id " + id(id));
            }
            found.add(a);
        }
        return found;
    }

    private static Map<String, Object> threadJson(Reply t) {
        List<Object> files = t.attachments.stream().map(a -> (Object) obj("id", a.id(), "createdAt", a.createdAt(),
                "mimeType", a.mimeType(), "filename", a.filename())).collect(Collectors.toList());
        return obj("id", t.id, "createdAt", t.createdAt, "customerViewed", t.customerViewed, "body", t.body,
                "createdBy", t.createdBy, "attachments", files, "type", "message", "transcript", null);
    }

    private static Map<String, Object> threadPreview(Reply t) {
        List<Object> files = t.attachments.stream().map(a -> (Object) obj("id", Long.parseLong(a.id()),
                "mimeTypeAt", a.mimeType(), "filename", a.filename())).collect(Collectors.toList());
        String text = t.body.replaceAll("<[^>]*>", " ").trim();
        return obj("id", t.id, "preview", text.length() > 100 ? text.substring(0, 100) : text, "createdAt", t.createdAt,
                "customerViewed", t.customerViewed, "type", "message", "createdBy", t.createdBy, "attachments", files);
    }

    private static Map<String, Object> summary(Conversation c) {
        List<Object> agentsSeen = c.threads().stream().filter(t -> !"self".equals(t.createdBy.get("type")))
                .map(t -> (Object) obj("name", t.createdBy.get("name"), "initials", t.createdBy.get("initials"),
                        "image", t.createdBy.get("image")))
                .distinct().collect(Collectors.toList());
        return obj("id", c.id(), "threadCount", c.threads().size(), "subject", c.subject(),
                "firstThread", threadPreview(c.threads().get(0)), "lastThread", threadPreview(c.threads().get(c.threads().size() - 1)),
                "agents", agentsSeen);
    }

    /** Threads newest first, as the conversation screen pages them. */
    private static List<Object> newestFirst(Conversation c) {
        List<Object> threads = new ArrayList<>();
        for (int i = c.threads().size() - 1; i >= 0; i--) {
            threads.add(threadJson(c.threads().get(i)));
        }
        return threads;
    }

    private List<Conversation> conversationsOf(Request r) {
        Map<String, Object> beacon = beacon(r);
        String email = user(r, beacon);
        List<Conversation> found = conversations.values().stream()
                .filter(c -> c.beaconId().equals(beacon.get("id")) && c.email().equals(email)).collect(Collectors.toList());
        found.sort((a, b) -> Integer.compare(lastId(b), lastId(a)));
        return found;
    }

    private static int lastId(Conversation c) {
        return Integer.parseInt(c.threads().get(c.threads().size() - 1).id);
    }

    Response unreadCount(Request r) {
        long count = conversationsOf(r).stream().flatMap(c -> c.threads().stream()).filter(t -> !t.customerViewed).count();
        return Response.ok(obj("count", count));
    }

    Response conversationList(Request r) {
        List<Object> all = conversationsOf(r).stream().map(c -> (Object) summary(c)).collect(Collectors.toList());
        return Response.ok(page(all, r.page(), "items"));
    }

    Response conversationDetails(Request r) {
        Conversation c = conversation(r);
        Map<String, Object> json = summary(c);
        json.put("threads", page(newestFirst(c), 1, "items").get("items"));
        json.put("linkedArticleIds", obj());
        return Response.ok(json);
    }

    Response threads(Request r) {
        return Response.ok(page(newestFirst(conversation(r)), r.page(), "items"));
    }

    Response markThreadRead(Request r) {
        Conversation c = conversation(r);
        Reply thread = c.threads().stream().filter(t -> t.id.equals(r.param("threadId"))).findFirst()
                .orElseThrow(() -> new Failure(404, "unknown thread"));
        thread.customerViewed = true;
        return Response.empty(204);
    }

    Response createConversation(Request r) {
        Map<String, Object> beacon = beacon(r);
        String email = user(r, beacon);
        Map<String, Object> body = r.json(false);
        String text = str(body, "text");
        if (isBlank(text)) {
            throw new Failure(400, "text is required");
        }
        Map<String, String> values = new LinkedHashMap<>();
        list(body.get("fields")).forEach(f -> values.put(id(map(f).get("id")), str(map(f), "value")));
        if (Boolean.TRUE.equals(map(messaging(beacon).get("contactForm")).get("customFieldsEnabled"))) {
            for (Object field : customFields) {
                String fieldId = id(map(field).get("id"));
                if (Boolean.TRUE.equals(map(field).get("required")) && !Boolean.TRUE.equals(map(field).get("hidden"))
                        && isBlank(values.get(fieldId))) {
                    throw new Failure(400, "custom field " + fieldId + " is required");
                }
            }
        }
        List<Attachment> files = attachments(body);
        Map<String, Object> customer = customer(str(beacon, "id"), email);
        if (isBlank(str(customer, "name")) && !isBlank(str(body, "name"))) {
            customer.put("name", str(body, "name"));
        }
        String subject = str(body, "subject");
        Conversation c = new Conversation(String.valueOf(++nextId), str(beacon, "id"), email,
                isBlank(subject) ? text.substring(0, Math.min(60, text.length())) : subject, body,
                new ArrayList<>(), new LinkedHashSet<>());
        c.threads().add(new Reply(String.valueOf(++nextId), text, createdBy(c), files));
        conversations.put(c.id(), c);
        return Response.empty(201).header("Resource-ID", c.id());
    }

    Response reply(Request r) {
        Conversation c = conversation(r);
        Map<String, Object> body = r.json(false);
        List<Attachment> files = attachments(body);
        String text = str(body, "text");
        if (isBlank(text) && files.isEmpty()) {
            throw new Failure(400, "text or attachmentIds is required");
        }
        c.threads().add(new Reply(String.valueOf(++nextId), text == null ? "" : text, createdBy(c), files));
        return Response.empty(201);
    }

    Response upload(Request r) {
        user(r, beacon(r));
        Part file = r.parts().stream().filter(p -> "file".equals(p.name())).findFirst()
                .orElseThrow(() -> new Failure(400, "multipart part \"file\" is required"));
        Attachment a = Attachment.of(String.valueOf(++nextId), file);
        uploads.put(a.id(), a);
        return Response.empty(201).header("Resource-Id", a.id());
    }

    Response download(Request r) {
        Conversation c = conversation(r);
        Attachment a = c.threads().stream().flatMap(t -> t.attachments.stream())
                .filter(x -> x.id().equals(r.param("attachmentId"))).findFirst()
                .orElseThrow(() -> new Failure(404, "unknown attachment"));
        return Response.bytes(a.data(), a.mimeType()).header("Content-Disposition", "attachment; filename=\"" + a.filename() + "\"");
    }

    // ---- push ----

    Response registerPushToken(Request r) {
        Map<String, Object> beacon = beacon(r);
        String email = user(r, beacon);
        Map<String, Object> body = r.json(false);
        if (isBlank(str(body, "token"))) {
            throw new Failure(400, "token is required");
        }
        pushTokens.put(beacon.get("id") + " " + r.param("appId") + " " + r.param("deviceId"), obj("email", email,
                "appId", r.param("appId"), "deviceId", r.param("deviceId"), "token", body.get("token"), "platform", body.get("platform")));
        return Response.empty(204);
    }

    Response subscribe(Request r) {
        Conversation c = conversation(r);
        String device = str(r.json(false), "deviceId");
        if (isBlank(device)) {
            throw new Failure(400, "deviceId is required");
        }
        c.subscribers().add(device);
        return Response.empty(204);
    }

    // ---- agent side ----

    /** Adds an agent's thread to a conversation; body {"text", "agentId"?}. */
    Response agentReply(Request r) {
        Conversation c = conversations.get(r.param("conversationId"));
        if (c == null) {
            throw new Failure(404, "unknown conversation");
        }
        Map<String, Object> body = r.json(false);
        if (isBlank(str(body, "text"))) {
            throw new Failure(400, "text is required");
        }
        Map<String, Object> agent = agent(body.get("agentId"));
        Reply thread = new Reply(String.valueOf(++nextId), str(body, "text"), obj("type", "user", "name", agent.get("name"),
                "initials", agent.get("initials"), "image", agent.get("image")), List.of());
        c.threads().add(thread);
        return Response.json(201, threadJson(thread));
    }

    Map<String, Object> agent(Object agentId) {
        return agents.stream().filter(a -> agentId == null || id(a.get("id")).equals(id(agentId))).findFirst()
                .orElseThrow(() -> new Failure(400, "unknown agentId"));
    }

    Map<String, Object> state() {
        List<Object> conversationList = conversations.values().stream().map(c -> {
            Map<String, Object> json = summary(c);
            json.put("beaconId", c.beaconId());
            json.put("email", c.email());
            json.put("request", c.request());
            json.put("subscribers", new ArrayList<>(c.subscribers()));
            json.put("threads", c.threads().stream().map(t -> (Object) threadJson(t)).collect(Collectors.toList()));
            return (Object) json;
        }).collect(Collectors.toList());
        List<Object> ratings = feedback.entrySet().stream().map(e -> {
            String[] key = e.getKey().split(" ");
            return (Object) obj("beaconId", key[0], "articleId", key[1], "deviceId", key[2], "rating", e.getValue());
        }).collect(Collectors.toList());
        List<Object> files = uploads.values().stream().map(a -> (Object) obj("id", a.id(), "filename", a.filename(),
                "mimeType", a.mimeType(), "size", a.data().length)).collect(Collectors.toList());
        return obj("customers", new ArrayList<>(customers.values()), "conversations", conversationList,
                "articleFeedback", ratings, "attachments", files, "pushTokens", new ArrayList<>(pushTokens.values()));
    }
}
