// Stand-in for the app's backend server: its in-memory data, seeded from stubs/backend/seed.json.
package standin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** All data of the stand-in. Not thread-safe: BackendServer serialises access on the instance. */
final class Store {
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter MICROS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    static final long UPLOAD_LIFETIME_MS = 15 * 60 * 1000L;

    // Data classes; the seed file fills the first four through gson (names in lower_case_with_underscores).
    static final class User {
        int id;
        String username, password, email, token, tokenSecret, pushToken;
        int passwordResets;
    }

    static final class Profile {
        int id, user;
        String firstName, lastName, phoneNumber, timezone, photoColor, imageUrl;
        double bacGoal;
        /** The manager asked for a new photo; cleared by the next upload. */
        boolean photoRequested;
    }

    static final class Invite {
        String code;
        int user;
        boolean used;
    }

    /** A test request; times in epoch milliseconds. */
    static final class Req {
        int id, profile;
        long startOffsetMinutes, start, created;
        Long receivedAt, completedAt;
        boolean received, completed;
    }

    static final class Reading {
        int id, profile;
        double bacLevel, lat, lon;
        Instant timestamp;
        String timezone, uuid, deviceId, model, videoType;
        Integer requestId;
        byte[] video;
    }

    /** A signed upload URL waiting for its PUT. */
    static final class Upload {
        String kind;
        int id;
        long expires;
    }

    private static final class Seed {
        User manager;
        List<User> users;
        List<Profile> profiles;
        List<Invite> invites;
        List<Req> requests;
    }

    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Profile> profiles = new TreeMap<>();
    final Map<String, Invite> invites = new TreeMap<>();
    final Map<Integer, Req> requests = new TreeMap<>();
    final Map<Integer, Reading> readings = new TreeMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** Files served under /static/, by URL path. */
    final Map<String, byte[]> files = new HashMap<>();
    final User manager;
    /** "" when the port is 443, else ":port"; put into the signed upload URLs. */
    final String portSuffix;
    final SecureRandom random = new SecureRandom();
    int nextReadingId = 1001;
    int nextImage = 1;

    Store(String seedPath, int port) throws IOException {
        portSuffix = port == 443 ? "" : ":" + port;
        long start = System.currentTimeMillis();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Seed seed = gson.fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8), Seed.class);
        manager = seed.manager;
        for (User u : seed.users) {
            users.put(u.id, u);
        }
        for (Profile p : seed.profiles) {
            if (p.photoColor != null) {
                p.imageUrl = "/static/profile_images/" + p.id + ".jpg";
                files.put(p.imageUrl, placeholderJpeg(Color.decode(p.photoColor)));
            }
            profiles.put(p.id, p);
        }
        for (Invite i : seed.invites) {
            invites.put(i.code, i);
        }
        for (Req r : seed.requests) {
            r.start = start + 60000L * r.startOffsetMinutes;
            r.created = Math.min(start, r.start);
            requests.put(r.id, r);
        }
    }

    static byte[] placeholderJpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    User userByToken(String token) {
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    Profile profileOfUser(int userId) {
        for (Profile p : profiles.values()) {
            if (p.user == userId) {
                return p;
            }
        }
        return null;
    }

    /** A new single-use signed PUT URL for a profile image ("profile_images") or a reading's video ("videos"). */
    String signedUploadUrl(String kind, int id) {
        String signature = String.format("%032x", new BigInteger(128, random));
        Upload upload = new Upload();
        upload.kind = kind;
        upload.id = id;
        upload.expires = System.currentTimeMillis() + UPLOAD_LIFETIME_MS;
        uploads.put(signature, upload);
        String host = kind.equals("videos") ? "api.example" : "service.example";
        return "https://" + host + portSuffix + "/uploads/" + kind + "/" + id + "?signature=" + signature;
    }

    /** Uses up the signature; true when it was issued for this kind and id and has not expired. */
    boolean takeUpload(String signature, String kind, int id) {
        Upload upload = signature == null ? null : uploads.remove(signature);
        return upload != null && upload.kind.equals(kind) && upload.id == id && upload.expires > System.currentTimeMillis();
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username == null ? "" : u.username);
        o.addProperty("email", u.email);
        return o;
    }

    JsonObject profileJson(Profile p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("first_name", p.firstName);
        o.addProperty("last_name", p.lastName);
        o.addProperty("phone_number", p.phoneNumber);
        o.addProperty("bac_goal", p.bacGoal);
        o.addProperty("manager", manager.id);
        o.addProperty("manager_email", manager.email);
        o.addProperty("timezone", p.timezone);
        o.addProperty("image_url", p.imageUrl);
        // An upload link only while the profile needs a photo: none yet, or a new one was requested.
        o.addProperty("image_put_url", p.imageUrl == null || p.photoRequested ? signedUploadUrl("profile_images", p.id) : null);
        JsonArray targets = new JsonArray();
        requests.values().stream().filter(r -> r.profile == p.id && !r.completed)
                .sorted(Comparator.comparingLong(r -> r.start)).forEach(r -> {
                    JsonObject t = new JsonObject();
                    t.addProperty("id", r.id);
                    t.addProperty("start_time", time(r.start));
                    t.add("end_time", JsonNull.INSTANCE);
                    t.addProperty("datetime_created", time(r.created));
                    targets.add(t);
                });
        o.add("target_requests", targets);
        return o;
    }

    JsonObject requestJson(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("profile", r.profile);
        o.addProperty("start_time", time(r.start));
        o.add("end_time", JsonNull.INSTANCE);
        o.addProperty("received", r.received);
        o.addProperty("completed", r.completed);
        return o;
    }

    JsonObject readingJson(Reading r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("profile", r.profile);
        o.addProperty("bac_level", r.bacLevel);
        o.addProperty("timestamp", MICROS.format(r.timestamp));
        o.addProperty("timezone", r.timezone);
        o.addProperty("uuid", r.uuid);
        o.addProperty("device_id", r.deviceId);
        o.addProperty("alcohol_device_model", r.model);
        JsonArray location = new JsonArray();
        location.add(r.lat);
        location.add(r.lon);
        o.add("location", location);
        return o;
    }

    /** Everything that reached the stand-in, for tests (GET /standin/state). */
    JsonObject state() {
        JsonObject state = new JsonObject();
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("username", u.username);
            o.addProperty("email", u.email);
            o.addProperty("push_token", u.pushToken);
            o.addProperty("password_resets", u.passwordResets);
            list.add(o);
        }
        state.add("users", list);
        state.add("invites", new Gson().toJsonTree(invites.values()));
        list = new JsonArray();
        for (Profile p : profiles.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("user", p.user);
            o.addProperty("first_name", p.firstName);
            o.addProperty("last_name", p.lastName);
            o.addProperty("image_url", p.imageUrl);
            byte[] image = p.imageUrl == null ? null : files.get(p.imageUrl);
            o.addProperty("image_bytes", image == null ? 0 : image.length);
            o.addProperty("image_sha256", image == null ? null : sha256(image));
            list.add(o);
        }
        state.add("profiles", list);
        list = new JsonArray();
        for (Reading r : readings.values()) {
            JsonObject o = readingJson(r);
            o.addProperty("request_id", r.requestId);
            o.addProperty("has_video", r.video != null);
            o.addProperty("video_bytes", r.video == null ? 0 : r.video.length);
            o.addProperty("video_content_type", r.videoType);
            list.add(o);
        }
        state.add("readings", list);
        list = new JsonArray();
        for (Req r : requests.values()) {
            JsonObject o = requestJson(r);
            o.addProperty("received_at", r.receivedAt == null ? null : time(r.receivedAt));
            o.addProperty("completed_at", r.completedAt == null ? null : time(r.completedAt));
            list.add(o);
        }
        state.add("requests", list);
        return state;
    }

    static String time(long millis) {
        return SECONDS.format(Instant.ofEpochMilli(millis));
    }

    static String sha256(byte[] data) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
