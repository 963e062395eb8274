// A small stand-in replacement for the PocketBase server, written from what the DrateTec app calls.
// It is NOT PocketBase itself: it serves only the REST routes, filter forms, files and realtime
// events that the app uses, on an in-memory copy of stubs/pocketbase/data.json.
package pocketbase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PocketBaseServer {
    private static final Path DATA_FILE = Paths.get("stubs", "pocketbase", "data.json");
    private static final Path FILES_DIR = Paths.get("stubs", "pocketbase", "files");
    /** Collections whose records log in with a password. */
    private static final Set<String> AUTH_COLLECTIONS = Set.of("users", "app_staff");
    /** The licence server's collections: every request is refused, on purpose. */
    private static final Set<String> REFUSED_COLLECTIONS = Set.of("licenses", "license_activations");
    /** Collections whose records can be listed and viewed without a token (the updater sends none). */
    private static final Set<String> PUBLIC_READ_COLLECTIONS = Set.of("app_updates");
    private static final DateTimeFormatter STAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String STOP = "\u0000stop";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<JSONObject>> data = new LinkedHashMap<>();
    /** token -> {collection, record id} */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, RealtimeClient> clients = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private static final class RealtimeClient {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile Set<String> topics = Set.of();
    }

    /** An error answered in PocketBase's JSON shape {code, message, data}. */
    private static final class ApiError extends RuntimeException {
        final int code;
        final JSONObject data;

        ApiError(int code, String message) {
            this(code, message, new JSONObject());
        }

        ApiError(int code, String message, JSONObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    private PocketBaseServer(JSONObject initial) throws IOException, JSONException {
        for (Iterator<String> it = initial.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray records = initial.getJSONArray(name);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) list.add(records.getJSONObject(i));
            data.put(name, list);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pocketbase-stub");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads stubs/pocketbase/data.json (relative to the working directory) and starts listening. */
    public static PocketBaseServer start() {
        try {
            String text = new String(Files.readAllBytes(DATA_FILE), StandardCharsets.UTF_8);
            return new PocketBaseServer(new JSONObject(text));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the PocketBase stand-in from " + DATA_FILE.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid " + DATA_FILE + ": " + e.getMessage(), e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        for (RealtimeClient client : clients.values()) client.queue.offer(STOP);
        clients.clear();
        http.stop(0);
        pool.shutdownNow();
    }

    // ── Routing ─────────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        List<String> parts = new ArrayList<>();
        for (String p : ex.getRequestURI().getPath().split("/")) if (!p.isEmpty()) parts.add(p);
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (parts.size() == 2 && parts.get(0).equals("api") && parts.get(1).equals("realtime")) {
                if (method.equals("GET")) {
                    realtimeStream(ex);
                    return;
                }
                if (method.equals("POST")) {
                    realtimeSubscribe(ex);
                    return;
                }
            }
            if (parts.size() == 2 && parts.get(0).equals("api") && parts.get(1).equals("health") && method.equals("GET")) {
                send(ex, 200, obj("code", 200, "message", "API is healthy.", "data", new JSONObject()));
                return;
            }
            if (parts.size() == 5 && parts.get(0).equals("api") && parts.get(1).equals("files") && method.equals("GET")) {
                serveFile(ex, parts.get(2), parts.get(3), parts.get(4), query);
                return;
            }
            if (parts.size() >= 4 && parts.get(0).equals("api") && parts.get(1).equals("collections")) {
                collectionRoute(ex, method, parts.subList(2, parts.size()), query);
                return;
            }
            throw notFound();
        } catch (ApiError e) {
            send(ex, e.code, errorJson(e.code, e.getMessage(), e.data));
        } catch (IllegalArgumentException e) {
            send(ex, 400, errorJson(400, "Something went wrong while processing your request.", new JSONObject()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, errorJson(500, "Something went wrong while processing your request.", new JSONObject()));
        }
    }

    private void collectionRoute(HttpExchange ex, String method, List<String> rest, Map<String, String> query)
        throws IOException {
        String collection = rest.get(0);
        if (REFUSED_COLLECTIONS.contains(collection)) {
            throw new ApiError(403, "Only superusers can perform this action.");
        }
        String action = rest.get(1);
        if (rest.size() == 2 && action.equals("auth-with-password") && method.equals("POST")) {
            send(ex, 200, authWithPassword(collection, readBody(ex)));
            return;
        }
        if (rest.size() == 2 && action.equals("auth-refresh") && method.equals("POST")) {
            send(ex, 200, authRefresh(collection, authorization(ex)));
            return;
        }
        if (!action.equals("records") || rest.size() > 3) throw notFound();
        boolean publicRead = method.equals("GET") && PUBLIC_READ_COLLECTIONS.contains(collection);
        if (!publicRead) authorization(ex);
        if (rest.size() == 2 && method.equals("GET")) {
            send(ex, 200, list(collection, query));
        } else if (rest.size() == 2 && method.equals("POST")) {
            send(ex, 200, create(collection, readBody(ex), query));
        } else if (rest.size() == 3 && method.equals("GET")) {
            send(ex, 200, view(collection, rest.get(2), query));
        } else if (rest.size() == 3 && method.equals("PATCH")) {
            send(ex, 200, update(collection, rest.get(2), readBody(ex), query));
        } else if (rest.size() == 3 && method.equals("DELETE")) {
            delete(collection, rest.get(2));
            send(ex, 204, null);
        } else {
            throw notFound();
        }
    }

    // ── Auth ────────────────────────────────────────────────────────────────────────────────

    private synchronized JSONObject authWithPassword(String collection, JSONObject body) {
        if (!AUTH_COLLECTIONS.contains(collection)) throw notFound();
        String identity = body.optString("identity", "").trim();
        String password = body.optString("password", "");
        if (!identity.isEmpty() && !password.isEmpty()) {
            for (JSONObject record : records(collection)) {
                boolean sameIdentity = identity.equalsIgnoreCase(record.optString("email", ""))
                    || (record.has("username") && identity.equals(record.optString("username", "")));
                if (sameIdentity && password.equals(record.optString("password", null))) {
                    return issueToken(collection, record);
                }
            }
        }
        throw new ApiError(400, "Failed to authenticate.");
    }

    private synchronized JSONObject authRefresh(String collection, String[] auth) {
        if (!AUTH_COLLECTIONS.contains(collection)) throw notFound();
        if (!auth[0].equals(collection)) {
            throw new ApiError(403, "The authorized record is not allowed to perform this action.");
        }
        return issueToken(collection, find(collection, auth[1]));
    }

    private JSONObject issueToken(String collection, JSONObject record) {
        String token = randomString(TOKEN_CHARS, 48);
        tokens.put(token, new String[] {collection, record.optString("id")});
        return obj("token", token, "record", publicRecord(collection, record, null));
    }

    /** Returns {collection, id} of the token's record, or answers 401. */
    private synchronized String[] authorization(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        String[] owner = tokens.get(token);
        if (owner == null || find(owner[0], owner[1]) == null) {
            throw new ApiError(401, "The request requires valid record authorization token.");
        }
        return owner;
    }

    // ── Records ─────────────────────────────────────────────────────────────────────────────

    private synchronized JSONObject list(String collection, Map<String, String> query) {
        Predicate<JSONObject> filter = Filter.parse(query.getOrDefault("filter", ""));
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject record : records(collection)) if (filter.test(record)) matches.add(record);
        Comparator<JSONObject> order = sortOrder(query.getOrDefault("sort", ""));
        if (order != null) matches.sort(order);

        int page = Math.max(1, intParam(query, "page", 1));
        int perPage = intParam(query, "perPage", 30);
        if (perPage <= 0) perPage = 30;
        perPage = Math.min(perPage, 1000);
        JSONArray items = new JSONArray();
        long from = (long) (page - 1) * perPage;
        for (long i = from; i < matches.size() && i < from + perPage; i++) {
            items.put(publicRecord(collection, matches.get((int) i), query.get("fields")));
        }
        boolean skipTotal = Set.of("1", "t", "true").contains(query.getOrDefault("skipTotal", "").toLowerCase(Locale.ROOT));
        int total = skipTotal ? -1 : matches.size();
        int totalPages = skipTotal ? -1 : (matches.size() + perPage - 1) / perPage;
        return obj("page", page, "perPage", perPage, "totalItems", total, "totalPages", totalPages, "items", items);
    }

    private synchronized JSONObject view(String collection, String id, Map<String, String> query) {
        JSONObject record = find(collection, id);
        if (record == null) throw notFound();
        return publicRecord(collection, record, query.get("fields"));
    }

    private synchronized JSONObject create(String collection, JSONObject body, Map<String, String> query) {
        String id = body.optString("id", "");
        if (id.isEmpty()) {
            do id = randomString(ID_CHARS, 15); while (find(collection, id) != null);
        } else if (!id.matches("[a-z0-9]{15}") || find(collection, id) != null) {
            throw new ApiError(400, "Failed to create record.",
                fieldError("id", "validation_invalid_id", "The record id is invalid or already in use."));
        }
        if (AUTH_COLLECTIONS.contains(collection)) {
            checkPassword(body, null, "Failed to create record.");
            checkUniqueEmail(collection, body.optString("email", ""), id, "Failed to create record.");
        }
        JSONObject record = obj("id", id);
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!isSystemKey(key)) set(record, key, body.opt(key));
        }
        String now = now();
        set(record, "created", now);
        set(record, "updated", now);
        records(collection).add(record);
        broadcast(collection, "create", record);
        return publicRecord(collection, record, query.get("fields"));
    }

    private synchronized JSONObject update(String collection, String id, JSONObject body, Map<String, String> query) {
        JSONObject record = find(collection, id);
        if (record == null) throw notFound();
        if (AUTH_COLLECTIONS.contains(collection)) {
            if (body.has("password")) checkPassword(body, record, "Failed to update record.");
            if (body.has("email")) checkUniqueEmail(collection, body.optString("email", ""), id, "Failed to update record.");
        }
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!isSystemKey(key)) set(record, key, body.opt(key));
        }
        set(record, "updated", now());
        broadcast(collection, "update", record);
        return publicRecord(collection, record, query.get("fields"));
    }

    private synchronized void delete(String collection, String id) {
        JSONObject record = find(collection, id);
        if (record == null) throw notFound();
        records(collection).remove(record);
        broadcast(collection, "delete", record);
    }

    private static boolean isSystemKey(String key) {
        return Set.of("id", "created", "updated", "collectionId", "collectionName", "expand",
            "passwordConfirm", "oldPassword").contains(key);
    }

    /** Password rules for auth records; the stored password stays private. */
    private static void checkPassword(JSONObject body, JSONObject existing, String failure) {
        String password = body.optString("password", "");
        if (password.length() < 8) {
            throw new ApiError(400, failure, fieldError("password", "validation_length_out_of_range",
                "The length must be between 8 and 71."));
        }
        if (body.has("passwordConfirm") && !password.equals(body.optString("passwordConfirm", ""))) {
            throw new ApiError(400, failure, fieldError("passwordConfirm", "validation_values_mismatch",
                "Values don't match."));
        }
        if (existing != null && body.has("oldPassword")
            && !body.optString("oldPassword", "").equals(existing.optString("password", null))) {
            throw new ApiError(400, failure, fieldError("oldPassword", "validation_invalid_old_password",
                "Missing or invalid old password."));
        }
    }

    private void checkUniqueEmail(String collection, String email, String ownId, String failure) {
        if (email.isBlank()) return;
        for (JSONObject other : records(collection)) {
            if (!other.optString("id").equals(ownId) && email.trim().equalsIgnoreCase(other.optString("email", ""))) {
                throw new ApiError(400, failure, fieldError("email", "validation_not_unique", "Value must be unique."));
            }
        }
    }

    private List<JSONObject> records(String collection) {
        return data.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    private JSONObject find(String collection, String id) {
        for (JSONObject record : records(collection)) if (record.optString("id").equals(id)) return record;
        return null;
    }

    /** A copy for answers: system fields first, password hidden, only the requested fields. */
    private static JSONObject publicRecord(String collection, JSONObject record, String fields) {
        JSONObject out = obj("collectionId", collection, "collectionName", collection);
        for (Iterator<String> it = record.keys(); it.hasNext(); ) {
            String key = it.next();
            set(out, key, copy(record.opt(key)));
        }
        if (AUTH_COLLECTIONS.contains(collection)) out.remove("password");
        if (fields != null && !fields.isBlank()) {
            Set<String> keep = new LinkedHashSet<>();
            for (String f : fields.split(",")) keep.add(f.trim().replaceAll(":.*$", ""));
            if (!keep.contains("*")) {
                JSONObject picked = new JSONObject();
                for (String key : keep) if (out.has(key)) set(picked, key, out.opt(key));
                out = picked;
            }
        }
        return out;
    }

    private static Object copy(Object value) {
        try {
            if (value instanceof JSONObject) return new JSONObject(value.toString());
            if (value instanceof JSONArray) return new JSONArray(value.toString());
            return value;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Comparator<JSONObject> sortOrder(String sort) {
        Comparator<JSONObject> order = null;
        for (String raw : sort.split(",")) {
            String key = raw.trim();
            if (key.isEmpty() || key.equals("@random")) continue;
            boolean descending = key.startsWith("-");
            if (descending || key.startsWith("+")) key = key.substring(1);
            String field = key;
            Comparator<JSONObject> one = (a, b) -> Filter.compare(Filter.field(a, field), Filter.field(b, field));
            if (descending) one = one.reversed();
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }

    // ── Files ───────────────────────────────────────────────────────────────────────────────

    private void serveFile(HttpExchange ex, String collection, String id, String name, Map<String, String> query)
        throws IOException {
        boolean named;
        synchronized (this) {
            JSONObject record = REFUSED_COLLECTIONS.contains(collection) ? null : find(collection, id);
            named = record != null && namesFile(record, name);
        }
        Path file = FILES_DIR.resolve(name).normalize();
        if (!named || name.contains("/") || name.contains("\\") || !file.startsWith(FILES_DIR) || !Files.isRegularFile(file)) {
            throw notFound();
        }
        byte[] bytes = Files.readAllBytes(file);
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".apk") ? "application/vnd.android.package-archive"
            : lower.endsWith(".png") ? "image/png"
            : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
            : lower.endsWith(".pdf") ? "application/pdf"
            : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if (!query.getOrDefault("download", "").isEmpty() && !query.get("download").equals("0")) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean namesFile(JSONObject record, String name) {
        for (Iterator<String> it = record.keys(); it.hasNext(); ) {
            Object value = record.opt(it.next());
            if (name.equals(value)) return true;
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) if (name.equals(array.opt(i))) return true;
            }
        }
        return false;
    }

    // ── Realtime (server-sent events) ───────────────────────────────────────────────────────

    private void realtimeStream(HttpExchange ex) throws IOException {
        String clientId = randomString(TOKEN_CHARS, 40);
        RealtimeClient client = new RealtimeClient();
        clients.put(clientId, client);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("X-Accel-Buffering", "no");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            String first = "id:" + clientId + "\nevent:PB_CONNECT\ndata:"
                + obj("clientId", clientId) + "\n\n";
            for (String message = first; !message.equals(STOP); message = client.queue.take()) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server stops.
        } finally {
            clients.remove(clientId);
            try {
                out.close();
            } catch (IOException ignored) {
                // Already closed by the peer.
            }
            ex.close();
        }
    }

    private void realtimeSubscribe(HttpExchange ex) throws IOException {
        authorization(ex);
        JSONObject body = readBody(ex);
        RealtimeClient client = clients.get(body.optString("clientId", ""));
        if (client == null) throw new ApiError(404, "Missing or invalid client id.");
        Set<String> topics = new LinkedHashSet<>();
        JSONArray subscriptions = body.optJSONArray("subscriptions");
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            String topic = subscriptions.optString(i, "").trim();
            int options = topic.indexOf('?');
            if (options >= 0) topic = topic.substring(0, options);
            if (!topic.isEmpty()) topics.add(topic);
        }
        client.topics = topics;
        send(ex, 204, null);
    }

    private void broadcast(String collection, String action, JSONObject record) {
        String payload = obj("action", action, "record", publicRecord(collection, record, null)).toString();
        for (RealtimeClient client : clients.values()) {
            for (String topic : List.of(collection + "/" + record.optString("id"), collection + "/*")) {
                if (client.topics.contains(topic)) client.queue.offer("event:" + topic + "\ndata:" + payload + "\n\n");
            }
        }
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────────────────────

    private static JSONObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "Failed to load the submitted data due to invalid formatting.");
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        try {
            return Integer.parseInt(query.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JSONObject errorJson(int code, String message, JSONObject data) {
        return obj("code", code, "message", message, "data", data);
    }

    private static JSONObject fieldError(String field, String code, String message) {
        return obj(field, obj("code", code, "message", message));
    }

    /** A JSON object from key, value pairs (android's org.json declares a checked exception). */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) set(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ApiError notFound() {
        return new ApiError(404, "The requested resource wasn't found.");
    }

    private String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static String now() {
        return STAMP.format(Instant.now());
    }

    // ── Filter language ─────────────────────────────────────────────────────────────────────

    /**
     * The filter forms the app writes: field op value with = != > < >= <= ~ !~ (an optional
     * leading ? is accepted and ignored), 'quoted' or "quoted" strings with backslash escapes,
     * numbers, true, false, null, &&, || and parentheses.
     */
    private static final class Filter {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        static Predicate<JSONObject> parse(String text) {
            if (text.isBlank()) return record -> true;
            Filter f = new Filter(text);
            Predicate<JSONObject> result = f.or();
            if (f.pos != f.tokens.size()) throw invalid();
            return result;
        }

        private Filter(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (text.startsWith("&&", i) || text.startsWith("||", i)) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else if ("=!<>~?".indexOf(c) >= 0) {
                    int start = i;
                    if (c == '?') i++;
                    if (text.startsWith("!=", i) || text.startsWith(">=", i) || text.startsWith("<=", i)
                        || text.startsWith("!~", i)) {
                        i += 2;
                    } else if (i < text.length() && "=<>~".indexOf(text.charAt(i)) >= 0) {
                        i++;
                    } else {
                        throw invalid();
                    }
                    tokens.add("op:" + text.substring(start, i).replace("?", ""));
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < text.length() && text.charAt(i) != c) {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) i++;
                        sb.append(text.charAt(i++));
                    }
                    if (i >= text.length()) throw invalid();
                    i++;
                    tokens.add("s:" + sb);
                } else if (Character.isDigit(c) || (c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                    int start = i++;
                    while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
                    tokens.add("n:" + text.substring(start, i));
                } else if (Character.isLetter(c) || c == '_' || c == '@') {
                    int start = i;
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.@:".indexOf(text.charAt(i)) >= 0)) i++;
                    tokens.add("f:" + text.substring(start, i));
                } else {
                    throw invalid();
                }
            }
        }

        private Predicate<JSONObject> or() {
            Predicate<JSONObject> left = and();
            while (accept("||")) left = left.or(and());
            return left;
        }

        private Predicate<JSONObject> and() {
            Predicate<JSONObject> left = primary();
            while (accept("&&")) left = left.and(primary());
            return left;
        }

        private Predicate<JSONObject> primary() {
            if (accept("(")) {
                Predicate<JSONObject> inner = or();
                if (!accept(")")) throw invalid();
                return inner;
            }
            Function<JSONObject, Object> left = operand();
            if (pos >= tokens.size() || !tokens.get(pos).startsWith("op:")) throw invalid();
            String op = tokens.get(pos++).substring(3);
            Function<JSONObject, Object> right = operand();
            return record -> test(op, left.apply(record), right.apply(record));
        }

        private Function<JSONObject, Object> operand() {
            if (pos >= tokens.size()) throw invalid();
            String token = tokens.get(pos++);
            String text = token.substring(2);
            switch (token.substring(0, 2)) {
                case "s:":
                    return record -> text;
                case "n:":
                    double number = Double.parseDouble(text);
                    return record -> number;
                case "f:":
                    if (text.equals("true") || text.equals("false")) {
                        Boolean value = Boolean.valueOf(text);
                        return record -> value;
                    }
                    if (text.equals("null")) return record -> null;
                    return record -> field(record, text);
                default:
                    throw invalid();
            }
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private static ApiError invalid() {
            return new ApiError(400, "Something went wrong while processing your request. Invalid filter.");
        }

        /** A record's field (dotted paths reach into objects); missing or JSON null gives null. */
        static Object field(JSONObject record, String path) {
            Object value = record;
            for (String part : path.split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            }
            return value == JSONObject.NULL ? null : value;
        }

        static boolean test(String op, Object a, Object b) {
            if (op.equals("~") || op.equals("!~")) {
                String text = text(a).toLowerCase(Locale.ROOT);
                String pattern = text(b).toLowerCase(Locale.ROOT);
                boolean match;
                if (pattern.contains("%")) {
                    String[] pieces = pattern.split("%", -1);
                    StringBuilder regex = new StringBuilder();
                    for (int k = 0; k < pieces.length; k++) {
                        if (k > 0) regex.append(".*");
                        regex.append(Pattern.quote(pieces[k]));
                    }
                    match = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
                } else {
                    match = text.contains(pattern);
                }
                return op.equals("~") == match;
            }
            int c = compare(a, b);
            switch (op) {
                case "=": return c == 0;
                case "!=": return c != 0;
                case ">": return c > 0;
                case "<": return c < 0;
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                default: throw invalid();
            }
        }

        /** Booleans as booleans, numbers numerically when one side is a number, else text; null counts as "". */
        static int compare(Object a, Object b) {
            if (a == null) a = "";
            if (b == null) b = "";
            if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(bool(a), bool(b));
            if (a instanceof Number || b instanceof Number) {
                Double x = number(a);
                Double y = number(b);
                if (x != null && y != null) return Double.compare(x, y);
            }
            return text(a).compareTo(text(b));
        }

        private static boolean bool(Object v) {
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Number) return ((Number) v).doubleValue() != 0;
            String s = text(v).trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }

        private static Double number(Object v) {
            if (v instanceof Number) return ((Number) v).doubleValue();
            try {
                return Double.parseDouble(text(v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static String text(Object v) {
            if (v == null) return "";
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
            }
            return String.valueOf(v);
        }
    }
}
