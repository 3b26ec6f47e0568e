// Stand-in for Firebase Realtime Database: one in-process tree of plain values; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    // null, String, Boolean, Long, Double or TreeMap<String, Object>; maps are copied on write, never changed.
    private Object root;
    private boolean used;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public synchronized void setPersistenceEnabled(boolean enabled) {
        // The flag itself is ignored and nothing is ever kept on disk, whereas in Firebase true
        // keeps cached data and pending writes on the device across restarts; only the too-late
        // call is refused as Firebase refuses it.
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public synchronized DatabaseReference getReference(String path) {
        used = true;
        return new DatabaseReference(this, join("", path));
    }

    // ---- the tree ----

    synchronized Object read(String path) {
        return at(root, path);
    }

    synchronized void write(String path, Object plain) {
        root = put(root, segments(path), 0, plain);
        for (Registration r : registrations) r.update();
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(map.get(keys.get(i)), keys, i + 1, value);
        if (child == null) map.remove(keys.get(i));
        else map.put(keys.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** A push key: the time in milliseconds, then a counter, so keys sort in the order they were made. */
    synchronized String pushKey() {
        // These keys are a dash, the decimal time and a counter, unlike Firebase's 20-character
        // push ids, which encode the time in a 64-character alphabet and end in random characters;
        // both kinds sort by creation time.
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        return String.format(Locale.ROOT, "-%013d%06d", now, pushCount);
    }

    // ---- listeners ----

    synchronized void listen(String path, ValueEventListener value, ChildEventListener child, boolean lasting) {
        Registration r = new Registration(path, value, child);
        if (lasting) registrations.add(r);
        else r.active = false;
        final Object current = r.last;
        if (value != null) r.postIfActive(() -> value.onDataChange(new DataSnapshot(path, current)));
        else r.childEvents(null, current);
    }

    synchronized void unlisten(String path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.path.equals(path) && (r.value == listener || r.child == listener)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private final class Registration {
        final String path;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Registration(String path, ValueEventListener value, ChildEventListener child) {
            this.path = path;
            this.value = value;
            this.child = child;
            this.last = read(path);
        }

        /** Called under the database lock after each write. */
        void update() {
            final Object now = read(path);
            if (Objects.equals(now, last)) return;
            Object before = last;
            last = now;
            if (value != null) postIfActive(() -> value.onDataChange(new DataSnapshot(path, now)));
            else childEvents(before, now);
        }

        void childEvents(Object before, Object now) {
            TreeMap<String, Object> old = children(before), current = children(now);
            for (String key : old.keySet()) {
                if (!current.containsKey(key)) {
                    DataSnapshot s = new DataSnapshot(join(path, key), old.get(key));
                    postIfActive(() -> child.onChildRemoved(s));
                }
            }
            for (Map.Entry<String, Object> e : current.entrySet()) {
                DataSnapshot s = new DataSnapshot(join(path, e.getKey()), e.getValue());
                String previous = current.lowerKey(e.getKey());
                if (!old.containsKey(e.getKey())) postIfActive(() -> child.onChildAdded(s, previous));
                else if (!old.get(e.getKey()).equals(e.getValue())) postIfActive(() -> child.onChildChanged(s, previous));
            }
        }

        void postIfActive(Runnable r) {
            boolean single = !active;
            post(() -> {
                if (single || active) r.run();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- paths: "a/b/c", "" for the root ----

    static String join(String path, String child) {
        StringBuilder sb = new StringBuilder();
        for (String s : (path + "/" + child).split("/")) {
            if (!s.isEmpty()) sb.append(sb.length() == 0 ? "" : "/").append(s);
        }
        return sb.toString();
    }

    static List<String> segments(String path) {
        return path.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(path.split("/"));
    }

    static Object at(Object node, String relativePath) {
        for (String key : segments(relativePath)) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    static String lastKey(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
