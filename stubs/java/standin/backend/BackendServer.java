// Stand-in for the app's backend server: an HTTPS server in its own JVM serving the app's API from
// in-memory data. Usage: BackendServer <keystore.p12> <seed.json> [port]
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String NOT_VALID = "Authentication credentials were not valid.";
    private static final String NO_PERMISSION = "You do not have permission to do this.";

    /** Thrown by a handler to answer with this status and {"detail": message}. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Store store;

    private BackendServer(Store store) {
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BackendServer <keystore.p12> <seed.json> [port [loopback address]]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        Store store = new Store(args[1], port);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(
                args.length > 3 ? InetAddress.getByName(args[3]) : InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", new BackendServer(store)::handle);
        server.start();
        System.out.println("STANDIN UP " + port);
        System.out.flush();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] in = readAll(ex.getRequestBody());
            synchronized (store) {
                reply = route(ex, in);
            }
        } catch (Fail f) {
            reply = json(f.status, detail(f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, detail("Server error."));
        }
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] in) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Matcher m;
        if (method.equals("GET") && path.equals("/standin/state")) {
            return json(200, store.state());
        } else if (method.equals("GET") && path.startsWith("/static/") && store.files.containsKey(path)) {
            return new Reply(200, "image/jpeg", store.files.get(path));
        } else if (method.equals("PUT") && path.startsWith("/uploads/")) {
            return upload(ex, path, in);
        } else if (method.equals("GET") && path.equals("/api/invites/")) {
            return inviteLookup(ex);
        } else if (method.equals("POST") && path.equals("/api/invites/accept/")) {
            return inviteAccept(ex, in);
        } else if (method.equals("POST") && path.equals("/api/login/")) {
            return login(ex, in);
        } else if (method.equals("POST") && path.equals("/api/password_reset/")) {
            return passwordReset(ex, in);
        } else if (method.equals("GET") && path.equals("/api/profiles/")) {
            return profiles(ex);
        } else if (method.equals("POST") && (m = match("/api/profiles/(\\d{1,9})/readings/", path)) != null) {
            return postReading(ex, Integer.parseInt(m.group(1)), in);
        } else if (method.equals("POST") && (m = match("/api/readings/(\\d{1,9})/videos/", path)) != null) {
            return videoUrl(ex, Integer.parseInt(m.group(1)));
        } else if (method.equals("POST") && (m = match("/api/users/(\\d{1,9})/push_token/", path)) != null) {
            return pushToken(ex, Integer.parseInt(m.group(1)), in);
        } else if (method.equals("POST") && (m = match("/api/requests/(\\d{1,9})/(received|completed)/", path)) != null) {
            return requestFlag(ex, Integer.parseInt(m.group(1)), m.group(2));
        }
        throw new Fail(404, "Not found.");
    }

    // GET /api/invites/?code=
    private Reply inviteLookup(HttpExchange ex) {
        anonymous(ex);
        String code = queryParam(ex, "code");
        check(code != null && !code.trim().isEmpty(), 400, "Please enter an invite code.");
        Store.Invite invite = store.invites.get(code.trim());
        check(invite != null && !invite.used, 404, "That invite code is not valid.");
        return json(200, store.userJson(store.users.get(invite.user)));
    }

    // POST /api/invites/accept/
    private Reply inviteAccept(HttpExchange ex, byte[] in) {
        anonymous(ex);
        JsonObject body = body(in);
        String code = required(body, "invite_code", "Please enter an invite code.");
        String username = required(body, "username", "Please enter a username.");
        String password = required(body, "password", "Please enter a password.");
        String email = required(body, "email", "Please enter an email address.");
        Store.Invite invite = store.invites.get(code.trim());
        check(invite != null && !invite.used, 400, "That invite code is not valid.");
        for (Store.User other : store.users.values()) {
            check(!username.equalsIgnoreCase(other.username), 400, "That username is already taken.");
        }
        Store.User user = store.users.get(invite.user);
        user.username = username;
        user.password = password;
        user.email = email;
        invite.used = true;
        return json(200, store.userJson(user));
    }

    // POST /api/login/
    private Reply login(HttpExchange ex, byte[] in) {
        anonymous(ex);
        JsonObject body = body(in);
        String username = text(body, "username");
        String password = text(body, "password");
        for (Store.User user : store.users.values()) {
            if (user.username != null && user.username.equals(username) && user.password.equals(password)) {
                JsonObject o = store.userJson(user);
                o.addProperty("token", user.token);
                o.addProperty("token_secret", user.tokenSecret);
                return json(200, o);
            }
        }
        throw new Fail(401, "Incorrect username or password.");
    }

    // POST /api/password_reset/
    private Reply passwordReset(HttpExchange ex, byte[] in) {
        anonymous(ex);
        String email = text(body(in), "email");
        for (Store.User user : store.users.values()) {
            if (user.username != null && user.email.equalsIgnoreCase(email)) {
                user.passwordResets++;
                return json(200, detail("Password reset instructions were sent."));
            }
        }
        throw new Fail(404, "No account uses that email.");
    }

    // GET /api/profiles/?user__id=  (a fresh image_put_url each time)
    private Reply profiles(HttpExchange ex) {
        Store.User user = loggedIn(ex);
        check(String.valueOf(user.id).equals(queryParam(ex, "user__id")), 403, NO_PERMISSION);
        JsonArray list = new JsonArray();
        Store.Profile profile = store.profileOfUser(user.id);
        if (profile != null) {
            list.add(store.profileJson(profile));
        }
        return json(200, list);
    }

    // PUT <signed upload url>
    private Reply upload(HttpExchange ex, String path, byte[] in) {
        Matcher m = match("/uploads/(profile_images|videos)/(\\d{1,9})", path);
        check(m != null && store.takeUpload(queryParam(ex, "signature"), m.group(1), Integer.parseInt(m.group(2))),
                403, "This upload URL is not valid.");
        int id = Integer.parseInt(m.group(2));
        if (m.group(1).equals("profile_images")) {
            Store.Profile profile = store.profiles.get(id);
            profile.imageUrl = "/static/profile_images/" + id + "_" + store.nextImage++ + ".jpg";
            profile.photoRequested = false;
            store.files.put(profile.imageUrl, in);
        } else {
            Store.Reading reading = store.readings.get(id);
            reading.video = in;
            reading.videoType = ex.getRequestHeaders().getFirst("Content-Type");
        }
        return json(200, detail("Uploaded."));
    }

    // POST /api/profiles/<id>/readings/  (a repeated uuid answers the stored reading)
    private Reply postReading(HttpExchange ex, int profileId, byte[] in) {
        Store.User user = loggedIn(ex);
        Store.Profile profile = store.profiles.get(profileId);
        check(profile != null, 404, "Not found.");
        check(profile.user == user.id, 403, NO_PERMISSION);
        JsonObject body = body(in);
        check(String.valueOf(profileId).equals(text(body, "profile")), 400, "The reading's profile does not match the URL.");
        Store.Reading r = new Store.Reading();
        r.profile = profileId;
        r.bacLevel = number(body.get("bac_level"), "bac_level");
        JsonElement location = body.get("location");
        check(location != null && location.isJsonArray() && location.getAsJsonArray().size() == 2,
                400, "location must be [longitude, latitude].");
        r.lon = number(location.getAsJsonArray().get(0), "longitude");
        r.lat = number(location.getAsJsonArray().get(1), "latitude");
        try {
            r.timestamp = LocalDateTime.parse(required(body, "timestamp", "timestamp is required."), APP_TIME).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "timestamp must look like yyyy-MM-dd HH:mm:ss.");
        }
        r.timezone = required(body, "timezone", "timezone is required.");
        r.uuid = required(body, "uuid", "uuid is required.");
        r.deviceId = required(body, "device_id", "device_id is required.");
        r.model = required(body, "alcohol_device_model", "alcohol_device_model is required.");
        if (body.has("request_id")) {
            r.requestId = (int) number(body.get("request_id"), "request_id");
        }
        for (Store.Reading stored : store.readings.values()) {
            if (stored.uuid.equals(r.uuid)) {
                return json(201, store.readingJson(stored));
            }
        }
        r.id = store.nextReadingId++;
        store.readings.put(r.id, r);
        return json(201, store.readingJson(r));
    }

    // POST /api/readings/<id>/videos/
    private Reply videoUrl(HttpExchange ex, int readingId) {
        Store.User user = loggedIn(ex);
        Store.Reading reading = store.readings.get(readingId);
        check(reading != null, 404, "Not found.");
        check(store.profiles.get(reading.profile).user == user.id, 403, NO_PERMISSION);
        check(reading.video == null, 400, "This reading already has a video.");
        JsonObject o = new JsonObject();
        o.addProperty("video_url", store.signedUploadUrl("videos", readingId));
        return json(200, o);
    }

    // POST /api/users/<id>/push_token/
    private Reply pushToken(HttpExchange ex, int userId, byte[] in) {
        Store.User user = loggedIn(ex);
        check(user.id == userId, 403, NO_PERMISSION);
        user.pushToken = required(body(in), "push_token", "push_token is required.");
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("push_token", user.pushToken);
        return json(200, o);
    }

    // POST /api/requests/<id>/received/ and .../completed/
    private Reply requestFlag(HttpExchange ex, int requestId, String flag) {
        Store.User user = loggedIn(ex);
        Store.Req request = store.requests.get(requestId);
        check(request != null, 404, "Not found.");
        check(store.profiles.get(request.profile).user == user.id, 403, NO_PERMISSION);
        long now = System.currentTimeMillis();
        if (flag.equals("received")) {
            request.received = true;
            request.receivedAt = request.receivedAt == null ? now : request.receivedAt;
        } else {
            request.completed = true;
            request.completedAt = request.completedAt == null ? now : request.completedAt;
        }
        return json(200, store.requestJson(request));
    }

    /** Requires a valid consumer-only signature. */
    private void anonymous(HttpExchange ex) {
        check(OAuthCheck.verify(ex, t -> null) != null, 401, NOT_VALID);
    }

    /** Requires a valid signature with a known user token; returns that user. */
    private Store.User loggedIn(HttpExchange ex) {
        String token = OAuthCheck.verify(ex, t -> {
            Store.User user = store.userByToken(t);
            return user == null ? null : user.tokenSecret;
        });
        check(token != null && !token.isEmpty(), 401, NOT_VALID);
        return store.userByToken(token);
    }

    private static String queryParam(HttpExchange ex, String name) {
        for (Map.Entry<String, String> e : OAuthCheck.query(ex.getRequestURI().getRawQuery())) {
            if (e.getKey().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static JsonObject body(byte[] in) {
        try {
            JsonElement e = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new Fail(400, "The request body must be a JSON object.");
    }

    /** A member's value as text (numbers too), or null when absent, null or not a plain value. */
    private static String text(JsonObject o, String name) {
        return text(o.get(name));
    }

    private static String text(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String required(JsonObject o, String name, String detail) {
        String s = text(o, name);
        check(s != null && !s.trim().isEmpty(), 400, detail);
        return s;
    }

    private static double number(JsonElement e, String name) {
        double d = Double.NaN;
        try {
            d = Double.parseDouble(text(e) == null ? "" : text(e));
        } catch (NumberFormatException ignored) {
            // stays NaN
        }
        check(!Double.isNaN(d) && !Double.isInfinite(d), 400, name + " must be a number.");
        return d;
    }

    private static void check(boolean ok, int status, String detail) {
        if (!ok) {
            throw new Fail(status, detail);
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JsonObject detail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
