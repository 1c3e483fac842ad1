// Stand-in for the help-desk/chat/realtime services, for tests and runs; not part of the SDK.
package stubserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.Headers;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request and response plumbing shared by the handlers: JSON, query, cookies, forms, multipart. */
final class Http {
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);
    private static final Pattern DISPOSITION_PARAM = Pattern.compile("(name|filename)=\"([^\"]*)\"");

    private Http() {
    }

    static String toJson(Object value) {
        return JSON.toJson(value);
    }

    static Object parseJson(String text) {
        try {
            return wholeNumbers(JSON.fromJson(text));
        } catch (IOException | RuntimeException e) {
            throw new Failure(400, "body is not valid JSON");
        }
    }

    /** Moshi reads every number as a double; whole ones become longs so they are written back as 201, not 201.0. */
    @SuppressWarnings("unchecked")
    private static Object wholeNumbers(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 1e15) {
            return ((Double) value).longValue();
        } else if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> wholeNumbers(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Http::wholeNumbers);
        }
        return value;
    }

    /** A JSON object from alternating keys and values; null values are left out when written. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : null;
    }

    static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** JSON numbers arrive as doubles; ids in the data file and bodies are whole numbers. */
    static String id(Object value) {
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : String.valueOf(value);
    }

    static String now() {
        return TIMESTAMP.format(Instant.now());
    }

    static String initials(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.trim().split("[\\s@.]+")) {
            if (!word.isEmpty() && out.length() < 2) {
                out.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return out.toString();
    }

    /** Answers {status, message} with the given HTTP status. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        Response handle(Request request);
    }

    record Part(String name, String filename, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static final class Request {
        final String method;
        final Map<String, String> params;
        private final Map<String, String> query;
        private final Headers headers;
        private final byte[] body;

        Request(String method, Map<String, String> params, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.params = params;
            this.query = decodeForm(rawQuery);
            this.headers = headers;
            this.body = body;
        }

        String param(String name) {
            return params.get(name);
        }

        String query(String name) {
            return query.get(name);
        }

        int page() {
            String page = query("page");
            try {
                return page == null ? 1 : Math.max(1, Integer.parseInt(page));
            } catch (NumberFormatException e) {
                throw new Failure(400, "page must be a number");
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String cookie(String name) {
            List<String> values = headers.get("Cookie");
            for (String value : values == null ? List.<String>of() : values) {
                for (String pair : value.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        /** The body as a JSON object; an empty body counts as {} only when allowed. */
        Map<String, Object> json(boolean allowEmpty) {
            if (body.length == 0 && allowEmpty) {
                return new LinkedHashMap<>();
            }
            Map<String, Object> map = map(parseJson(new String(body, StandardCharsets.UTF_8)));
            if (map == null) {
                throw new Failure(400, "body must be a JSON object");
            }
            return map;
        }

        /** Form fields from a multipart or url-encoded body. */
        Map<String, String> form() {
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                Map<String, String> fields = new LinkedHashMap<>();
                parts().stream().filter(p -> p.filename() == null).forEach(p -> fields.put(p.name(), p.text()));
                return fields;
            }
            return decodeForm(new String(body, StandardCharsets.UTF_8));
        }

        List<Part> parts() {
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0 || !type.startsWith("multipart/")) {
                throw new Failure(400, "multipart body expected");
            }
            String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int start = text.indexOf(boundary);
            while (start >= 0) {
                int headersStart = start + boundary.length() + 2;
                int end = text.indexOf("\r\n" + boundary, headersStart);
                int headersEnd = text.indexOf("\r\n\r\n", headersStart);
                if (text.startsWith("--", start + boundary.length()) || end < 0 || headersEnd < 0 || headersEnd > end) {
                    break;
                }
                parts.add(part(text.substring(headersStart, headersEnd), text.substring(headersEnd + 4, end)));
                start = end + 2;
            }
            return parts;
        }

        private static Part part(String rawHeaders, String content) {
            String headerText = new String(rawHeaders.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = null;
            String filename = null;
            String contentType = "application/octet-stream";
            for (String line : headerText.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = DISPOSITION_PARAM.matcher(line);
                    while (m.find()) {
                        if (m.group(1).equals("name")) {
                            name = m.group(2);
                        } else {
                            filename = m.group(2);
                        }
                    }
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            return new Part(name, filename, contentType, content.getBytes(StandardCharsets.ISO_8859_1));
        }

        private static Map<String, String> decodeForm(String text) {
            Map<String, String> fields = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) {
                return fields;
            }
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return fields;
        }
    }

    static final class Response {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        private Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Response json(int status, Object value) {
            return new Response(status, toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Response ok(Object value) {
            return json(200, value);
        }

        static Response empty(int status) {
            return new Response(status, new byte[0], null);
        }

        static Response bytes(byte[] data, String contentType) {
            return new Response(200, data, contentType);
        }

        Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }
}
