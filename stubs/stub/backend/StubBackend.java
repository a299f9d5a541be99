// Stand-in for the app's web/API host and the OSS storage it uploads to (remote services a JVM
// run cannot reach): a small JDK HttpServer on 127.0.0.1 with a free port. The app is pointed at
// it through the web_host setting (WebUrl.saveHost(host()), then HttpApi.IP = WebUrl.resolveUrl("")
// and HttpApi.init(context)). Users, tokens, STS credentials and stored objects live in memory.
// API replies use the app's envelope {"code":200,"message":...,"data":...}; other codes are errors.
// The STS data names this server as hostId, so the real OSS SDK signs its requests with the issued
// credentials and sends them here path-style (/BUCKET/key); the signature is checked as OSS does.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubBackend {
    /** The one bucket this storage serves; STS replies name it. */
    public static final String BUCKET = "app-uploads";
    public static final int CODE_OK = 200;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_NOT_FOUND = 404;
    /** Missing or wrong token; HttpObserver logs the user out and opens login on it. */
    public static final int CODE_NOT_LOGGED_IN = 402;

    private static final Pattern USER = Pattern.compile("/api/v1/users/([^/]+)");
    private static final Pattern SESSIONS = Pattern.compile("/api/v1/users/([^/]+)/sessions");
    private static final Pattern STS = Pattern.compile("/api/plat/v1/users/([^/]+)/stss");
    private static final Pattern STS_OLD = Pattern.compile("/api/v1/stss/([^/]+)");
    private static final long STS_LIFETIME_MS = 60 * 60 * 1000L;

    public static class User {
        public final String uid;
        public final String username;
        public volatile String nickname;
        public volatile String thumb;
        /** The form fields of the last login. */
        public volatile Map<String, String> loginForm = Collections.emptyMap();

        User(String uid, String username) {
            this.uid = uid;
            this.username = username;
        }
    }

    /** An object of BUCKET; etag is the quoted upper-case hex MD5, as OSS gives it. */
    public record StoredObject(byte[] bytes, String contentType, String etag, long lastModified) {
        static StoredObject of(byte[] bytes, String contentType) {
            String etag = "\"" + HexFormat.of().withUpperCase().formatHex(md5(bytes)) + "\"";
            return new StoredObject(bytes, contentType, etag, System.currentTimeMillis());
        }
    }

    /** A request as received (query raw, headers as the JDK server names them) and the HTTP status answered. */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body,
                          int status) {
    }

    private record Credentials(String secret, String securityToken, long expires) {
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUid = new AtomicInteger(10001);
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> droppedSessions = new CopyOnWriteArrayList<>();
    private final Map<String, Credentials> credentials = new ConcurrentHashMap<>();
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile JsonElement tabConfig;
    private volatile boolean newStsFailing;
    private volatile boolean ossForbidden;
    private HttpServer server;

    public synchronized StubBackend start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", the form WebUrl.saveHost takes (it is put after "http://"). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    /** "http://127.0.0.1:PORT", the endpoint STS replies give the OSS SDK. */
    public String url() {
        return "http://" + host();
    }

    /** The tab config JSON (a HomeTab) served at /appweb/api/tab_config; null answers an error. */
    public void setTabConfig(String json) {
        tabConfig = json == null ? null : JsonParser.parseString(json);
    }

    /** Makes the new STS endpoint answer HTTP 500, so the app falls back to the old one. */
    public void setNewStsFailing(boolean failing) {
        newStsFailing = failing;
    }

    /** Makes every OSS call answer 403 AccessDenied. */
    public void setOssForbidden(boolean forbidden) {
        ossForbidden = forbidden;
    }

    /** Users by uid. */
    public Map<String, User> users() {
        return Collections.unmodifiableMap(users);
    }

    public User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) return u;
        }
        return null;
    }

    /** The uid a token signs in, or null when it was never issued or has been dropped. */
    public String uidOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Tokens dropped by DELETE /api/v1/users/{uid}/sessions, in order. */
    public List<String> droppedSessions() {
        return Collections.unmodifiableList(droppedSessions);
    }

    /** Stored objects of BUCKET by key. */
    public Map<String, StoredObject> objects() {
        return Collections.unmodifiableMap(objects);
    }

    public byte[] object(String key) {
        StoredObject o = objects.get(key);
        return o == null ? null : o.bytes();
    }

    /** Every request answered, in the order answered. */
    public List<Request> requests() {
        return Collections.unmodifiableList(requests);
    }

    /**
     * Login as POST /api/v1/sessions does it: finds the user by the form's username (or makes one),
     * takes nickname and thumb from the form, and issues a new token. Null when username or secret
     * is missing.
     */
    public String signIn(Map<String, String> form) {
        String username = form.get("username");
        if (isBlank(username) || isBlank(form.get("secret"))) return null;
        User user;
        synchronized (users) {
            user = userByName(username);
            if (user == null) {
                user = new User(String.valueOf(nextUid.getAndIncrement()), username);
                users.put(user.uid, user);
            }
        }
        if (!isBlank(form.get("nickname"))) user.nickname = form.get("nickname");
        if (!isBlank(form.get("thumb"))) user.thumb = form.get("thumb").trim();
        user.loginForm = Collections.unmodifiableMap(new LinkedHashMap<>(form));
        String token = randomText(32);
        tokens.put(token, user.uid);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        ex.setAttribute("body", body);
        try {
            Matcher m;
            if (path.startsWith("/" + BUCKET + "/")) {
                oss(ex, method, path.substring(BUCKET.length() + 2), body);
            } else if (method.equals("GET") && path.equals("/appweb/api/tab_config")) {
                if (tabConfig == null) reply(ex, CODE_NOT_FOUND, "no tab config", null);
                else reply(ex, CODE_OK, "ok", tabConfig);
            } else if (method.equals("POST") && path.equals("/api/v1/sessions")) {
                login(ex, form(body));
            } else if (method.equals("GET") && (m = USER.matcher(path)).matches()) {
                if (!signedIn(ex, m.group(1))) reply(ex, CODE_NOT_LOGGED_IN, "not logged in", null);
                else reply(ex, CODE_OK, "ok", userJson(users.get(m.group(1)), null));
            } else if (method.equals("DELETE") && (m = SESSIONS.matcher(path)).matches()) {
                logout(ex, m.group(1));
            } else if (method.equals("GET") && (m = STS.matcher(path)).matches()) {
                if (newStsFailing) send(ex, 500, "text/plain", bytes("sts service unavailable"));
                else sts(ex, m.group(1));
            } else if (method.equals("GET") && (m = STS_OLD.matcher(path)).matches()) {
                sts(ex, m.group(1));
            } else {
                send(ex, 404, "application/json; charset=utf-8",
                        bytes(envelope(CODE_NOT_FOUND, "no such api: " + method + " " + path, null)));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        String token = signIn(form);
        if (token == null) {
            reply(ex, CODE_BAD_REQUEST, "username and secret are required", null);
            return;
        }
        String uid = tokens.get(token);
        ex.getResponseHeaders().add("Set-Cookie", "uid=" + uid + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/");
        reply(ex, CODE_OK, "ok", userJson(users.get(uid), token));
    }

    private void logout(HttpExchange ex, String uid) throws IOException {
        String token = presentedToken(ex);
        if (token == null || !uid.equals(tokens.get(token))) {
            reply(ex, CODE_NOT_LOGGED_IN, "not logged in", null);
            return;
        }
        tokens.remove(token);
        droppedSessions.add(token);
        ex.getResponseHeaders().add("Set-Cookie", "token=; Max-Age=0; Path=/");
        reply(ex, CODE_OK, "logged out", json("uid", uid));
    }

    /** Issues new temporary OSS credentials for the signed-in user. */
    private void sts(HttpExchange ex, String uid) throws IOException {
        if (!signedIn(ex, uid)) {
            reply(ex, CODE_NOT_LOGGED_IN, "not logged in", null);
            return;
        }
        String ak = "STS." + randomText(16);
        Credentials c = new Credentials(randomText(30), randomText(48), System.currentTimeMillis() + STS_LIFETIME_MS);
        credentials.put(ak, c);
        JsonObject creds = json("AccessKeyId", ak, "AccessKeySecret", c.secret(), "SecurityToken", c.securityToken(),
                "Expiration", date("yyyy-MM-dd'T'HH:mm:ss'Z'", c.expires()));
        reply(ex, CODE_OK, "ok", json("hostId", url(), "bucket", BUCKET, "uploadPath", "user/" + uid,
                "token", json("RequestId", randomText(16), "Credentials", creds)));
    }

    private void oss(HttpExchange ex, String method, String key, byte[] body) throws IOException {
        Headers h = ex.getRequestHeaders();
        ex.getResponseHeaders().set("x-oss-request-id", randomText(24));
        if (ossForbidden) {
            ossError(ex, 403, "AccessDenied", "access denied");
            return;
        }
        // Reads are answered here without checking any signature or token. OSS refuses an unsigned
        // GET or HEAD on a bucket that is not public-read with 403.
        if (method.equals("HEAD") || method.equals("GET")) {
            StoredObject o = objects.get(key);
            if (o == null) {
                ossError(ex, 404, "NoSuchKey", "the specified key does not exist");
                return;
            }
            ex.getResponseHeaders().set("ETag", o.etag());
            ex.getResponseHeaders().set("Last-Modified", date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", o.lastModified()));
            // This stub always sends the whole object and ignores a Range header. OSS answers a
            // valid range with 206 and only those bytes.
            send(ex, 200, o.contentType(), o.bytes());
            return;
        }
        // In this stub only PUT can change BUCKET, and DELETE and POST answer 405. OSS deletes
        // objects with DELETE and uses POST for multipart and append uploads.
        if (!method.equals("PUT")) {
            ossError(ex, 405, "MethodNotAllowed", method + " is not supported");
            return;
        }
        String denied = checkSignature(h, method, key);
        if (denied != null) {
            ossError(ex, 403, denied, "request refused: " + denied);
            return;
        }
        String source = h.getFirst("x-oss-copy-source");
        if (source != null) {
            source = URLDecoder.decode(source, StandardCharsets.UTF_8);
            // Here a copy source must lie in BUCKET. OSS can also copy from another bucket in the
            // same region.
            StoredObject from = source.startsWith("/" + BUCKET + "/")
                    ? objects.get(source.substring(BUCKET.length() + 2)) : null;
            if (from == null) {
                ossError(ex, 404, "NoSuchKey", "copy source does not exist: " + source);
                return;
            }
            boolean replace = "REPLACE".equalsIgnoreCase(h.getFirst("x-oss-metadata-directive"));
            StoredObject copy = StoredObject.of(from.bytes(), replace ? h.getFirst("Content-Type") : from.contentType());
            objects.put(key, copy);
            send(ex, 200, "application/xml", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult><LastModified>"
                    + date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", copy.lastModified()) + "</LastModified><ETag>" + copy.etag() + "</ETag></CopyObjectResult>"));
            return;
        }
        String md5 = h.getFirst("Content-MD5");
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(md5(body)))) {
            ossError(ex, 400, "InvalidDigest", "the Content-MD5 you specified did not match what was received");
            return;
        }
        // This stub does not store x-oss-meta- headers with the object, so GET and HEAD never
        // return them. OSS keeps them and returns them on GET and HEAD.
        StoredObject o = StoredObject.of(body, h.getFirst("Content-Type"));
        objects.put(key, o);
        ex.getResponseHeaders().set("ETag", o.etag());
        send(ex, 200, null, null);
    }

    /** Checks the OSS header signature the way OSS does; returns the error code, or null when good. */
    private String checkSignature(Headers h, String method, String key) {
        String auth = h.getFirst("Authorization");
        int colon = auth == null ? -1 : auth.lastIndexOf(':');
        if (auth == null || !auth.startsWith("OSS ") || colon < 4) return "AccessDenied";
        String ak = auth.substring(4, colon);
        Credentials c = credentials.get(ak);
        if (c == null) return "InvalidAccessKeyId";
        if (c.expires() < System.currentTimeMillis()) return "SecurityTokenExpired";
        if (!c.securityToken().equals(h.getFirst("x-oss-security-token"))) return "InvalidSecurityToken";
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        h.forEach((k, v) -> {
            if (k.toLowerCase(Locale.ROOT).startsWith("x-oss-")) ossHeaders.put(k.toLowerCase(Locale.ROOT), v.get(0).trim());
        });
        // The string signed here ends with /BUCKET/key alone, and the Date header is not compared
        // with the clock. OSS adds query sub-resources such as acl or uploads to the signed
        // resource. It also refuses a Date more than 15 minutes off with RequestTimeTooSkewed.
        StringBuilder s = new StringBuilder(method).append('\n')
                .append(orEmpty(h.getFirst("Content-MD5"))).append('\n')
                .append(orEmpty(h.getFirst("Content-Type"))).append('\n')
                .append(orEmpty(h.getFirst("Date"))).append('\n');
        ossHeaders.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
        s.append('/').append(BUCKET).append('/').append(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(bytes(c.secret()), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(bytes(s.toString())));
            return auth.substring(colon + 1).equals(expected) ? null : "SignatureDoesNotMatch";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void ossError(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message><RequestId>"
                + ex.getResponseHeaders().getFirst("x-oss-request-id") + "</RequestId><HostId>" + host()
                + "</HostId></Error>";
        send(ex, status, "application/xml", bytes(xml));
    }

    /** The token the request carries: header "token", cookie "token" or query parameter "token". */
    private String presentedToken(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("token");
        if (!isBlank(token)) return token;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("token=") && p.length() > 6) return p.substring(6);
                }
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        return query == null ? null : form(bytes(query)).get("token");
    }

    private boolean signedIn(HttpExchange ex, String uid) {
        String token = presentedToken(ex);
        return token != null && uid.equals(tokens.get(token));
    }

    private static JsonObject userJson(User user, String token) {
        return json("uid", user.uid, "nickname", user.nickname, "thumb", user.thumb, "token", token);
    }

    /** A JSON object from name/value pairs; null values are left out. */
    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement e) o.add(name, e);
            else if (value instanceof Number n) o.addProperty(name, n);
            else if (value != null) o.addProperty(name, value.toString());
        }
        return o;
    }

    private static String envelope(int code, String message, JsonElement data) {
        return json("code", code, "message", message, "data", data).toString();
    }

    private void reply(HttpExchange ex, int code, String message, JsonElement data) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(envelope(code, message, data)));
    }

    private void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                Collections.unmodifiableMap(new LinkedHashMap<>(ex.getRequestHeaders())), (byte[]) ex.getAttribute("body"), status));
        boolean empty = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
        if (empty && body != null && body.length > 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String randomText(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(Integer.toHexString(random.nextInt(16)));
        return s.toString();
    }

    private static String date(String pattern, long millis) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
