// Stand-in for the app's own server (not available here): a small HTTP server on localhost that
// keeps users, pins, settings and video rooms in memory, and prints each pin instead of sending
// an SMS.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** A user, with the keys of the app's UserProfile JSON, plus the last position sent. */
    static class User {
        String id = "", phoneNumber = "", firstname = "", lastName = "", username = "", age = "18",
                tagline = "", gender = "", country = "", location = "", avatarFd = "", avatar = "",
                avatarUrl = "";
        boolean lookingForWomen = true, lookingForMen = true;
        String bio = "", facebookId = "";
        transient String latitude = "", longitude = "";
    }

    /** A user's settings, with the keys of the app's UserSettings JSON and its defaults. */
    static class Settings {
        boolean enableMessages = true, messageLikes, inAppSounds;
        int ageRangeMin = 18, ageRangeMax = 30, maxDistance = 50;
        String id = "";
    }

    /** Ends a request with an HTTP error code and a JSON error object. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Settings> settings = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();   // phone -> pin not used yet
    private final Map<String, String> sent = new HashMap<>();   // phone -> last pin made
    private String waitingRoom, waitingCaller;
    private int rooms;
    private HttpServer server;
    private ExecutorService executor;

    /** Binds localhost:port (0 = any free port) and starts serving. */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last pin made for that phone, as an SMS inbox would show it; null if none. */
    public synchronized String pinFor(String phone) {
        return sent.get(phone);
    }

    public static void main(String[] args) {
        StubServer s = start(Integer.getInteger("server.port", 8089));
        System.out.println("StubServer on http://localhost:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            String body = read(ex.getRequestBody());
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(), body);
        } catch (Failure f) {
            code = f.code;
            answer = json("error", f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            answer = json("error", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private synchronized Object route(String method, String path, String query, String body) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String r = method + " " + String.join("/", p);
        if (r.equals("POST phone/verify")) return verify(parse(body, JsonObject.class));
        if (r.equals("POST phone/pin")) return pin(parse(body, JsonObject.class));
        if (r.equals("GET users")) return others(query);
        if (r.equals("POST users/facebook")) return facebook(parse(body, JsonObject.class));
        if (r.equals("PUT users/profile")) return updateProfile(parse(body, User.class));
        if (r.equals("PUT users/settings")) return updateSettings(parse(body, Settings.class));
        if (r.equals("PUT users/avatar")) return avatar(parse(body, JsonObject.class));
        if (r.equals("POST users/location")) return location(parse(body, JsonObject.class));
        if (method.equals("GET") && p.length == 2 && p[0].equals("users")) return known(p[1]);
        if (method.equals("GET") && p.length == 3 && p[0].equals("users") && p[2].equals("settings")) {
            Settings s = settings.get(known(p[1]).id);
            if (s == null) {
                s = new Settings();
                s.id = p[1];
            }
            return s;
        }
        if (method.equals("GET") && p.length == 2 && p[0].equals("calls")) return call(p[1]);
        throw new Failure(404, "no route " + method + " " + path);
    }

    private Object verify(JsonObject in) {
        String phone = need(in, "phone");
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, pin);
        sent.put(phone, pin);
        System.out.println("SMS to " + phone + ": your code is " + pin);
        JsonObject out = json("phone", phone);
        out.addProperty("sent", true);
        return out;
    }

    private Object pin(JsonObject in) {
        String phone = need(in, "phone");
        if (!str(in, "pin").equals(pins.get(phone))) throw new Failure(401, "wrong pin");
        pins.remove(phone);
        User user = null;
        for (User u : users.values()) if (user == null && phone.equals(u.phoneNumber)) user = u;
        if (user == null) {
            user = newUser();
            user.phoneNumber = phone;
        }
        JsonObject out = gson.toJsonTree(user).getAsJsonObject();
        out.addProperty("phone", user.phoneNumber);
        return out;
    }

    /** Users other than userId; limit 0 or absent means all. */
    private Object others(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), pair.substring(i + 1));
        }
        int limit;
        try {
            limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 0;
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad limit");
        }
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.id.equals(q.get("userId")) && (limit <= 0 || out.size() < limit)) out.add(u);
        }
        return out;
    }

    private Object facebook(JsonObject in) {
        String facebookId = need(in, "facebookId");
        for (User u : users.values()) if (facebookId.equals(u.facebookId)) return u;
        User u = newUser();
        u.facebookId = facebookId;
        u.firstname = str(in, "firstname");
        u.lastName = str(in, "lastName");
        u.phoneNumber = str(in, "phone");
        u.country = str(in, "country");
        return u;
    }

    private Object updateProfile(User in) {
        User old = known(in.id);
        in.latitude = old.latitude;
        in.longitude = old.longitude;
        users.put(old.id, in);
        return in;
    }

    private Object updateSettings(Settings in) {
        settings.put(known(in.id).id, in);
        return in;
    }

    private Object avatar(JsonObject in) {
        User u = known(str(in, "id"));
        u.avatarUrl = str(in, "avatarUrl");
        return u;
    }

    /** Stores the position; no geocoding here, so the address fields stay empty. */
    private Object location(JsonObject in) {
        User u = known(str(in, "id"));
        u.latitude = str(in, "latitude");
        u.longitude = str(in, "longitude");
        return json("id", u.id, "latitude", u.latitude, "longitude", u.longitude,
                "state", "", "city", "", "street", "", "owner", u.id);
    }

    /** Joins the room another caller opened, or opens one (the same one while it waits). */
    private Object call(String caller) {
        if (waitingRoom == null) {
            waitingRoom = "room-" + (++rooms);
            waitingCaller = caller;
        }
        String room = waitingRoom;
        if (!caller.equals(waitingCaller)) waitingRoom = null;
        return json("token", UUID.randomUUID().toString(), "name", room);
    }

    private User newUser() {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        users.put(u.id, u);
        return u;
    }

    private User known(String id) {
        User u = users.get(id);
        if (u == null) throw new Failure(404, "unknown user " + id);
        return u;
    }

    private <T> T parse(String body, Class<T> type) {
        try {
            T t = gson.fromJson(body, type);
            if (t != null) return t;
        } catch (RuntimeException e) {
            // falls through to the 400 below
        }
        throw new Failure(400, "bad or missing body");
    }

    /** The key's text, or "" when absent. */
    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static String need(JsonObject in, String key) {
        String value = str(in, key);
        if (value.isEmpty()) throw new Failure(400, "missing " + key);
        return value;
    }

    /** A JSON object of text values, from keys and values in turn. */
    private static JsonObject json(String... keysAndValues) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) out.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    private static String read(InputStream in) {
        Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return all.hasNext() ? all.next() : "";
    }
}
