/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): the entry point and the
 * in-memory database of the running process. The whole database is one tree of maps that starts
 * empty. setValue turns an object into that tree as the real database does (through its getters,
 * null properties left out, null deletes the node, empty maps disappear, lists become maps with
 * keys "0", "1", ...); snapshots turn it back with jackson-databind. Listeners are always called
 * later on the main thread, never inline.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    // Writing goes through the getters (and public fields) and leaves nulls out.
    static final ObjectMapper WRITER = new ObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    // Reading also fills private fields that have no setter and ignores unknown properties.
    static final ObjectMapper READER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    // Keys as the real database orders them: integer keys first (by value), then the others.
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    // Sorted in ASCII order, so push keys sort in the order they were made.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase sInstance;

    // A node is a TreeMap (never changed once it is in the tree: a write copies the maps along its
    // path) or a leaf: String, Long, Double or Boolean. null is the empty database.
    private Object mRoot;
    private final Map<String, List<ChildEventListener>> mChildListeners = new LinkedHashMap<>();
    private long mLastPushTime;
    private long mPushCount;

    public static FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** The stand-in's test hook: forgets the whole tree and all listeners (one JVM runs many tests). */
    public static void resetForTests() {
        sInstance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    // ---------------- used by DatabaseReference ----------------

    static String join(String path, String child) {
        StringBuilder result = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (!segment.isEmpty()) {
                result.append(result.length() == 0 ? "" : "/").append(segment);
            }
        }
        return result.toString();
    }

    String pushKey() {
        mLastPushTime = Math.max(System.currentTimeMillis(), mLastPushTime);
        mPushCount++;
        return encode(mLastPushTime, 8) + encode(mPushCount, 12);
    }

    void addSingleValueListener(DatabaseReference ref, ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(ref.getKey(), get(mRoot, ref.getPath()));
        List<Runnable> events = new ArrayList<>();
        events.add(() -> listener.onDataChange(snapshot));
        post(events);
    }

    void addChildListener(DatabaseReference ref, ChildEventListener listener) {
        mChildListeners.computeIfAbsent(ref.getPath(), k -> new ArrayList<>()).add(listener);
        List<Runnable> events = new ArrayList<>();
        String previous = null;
        for (Map.Entry<String, Object> child : children(get(mRoot, ref.getPath())).entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            final String previousKey = previous;
            events.add(() -> listener.onChildAdded(snapshot, previousKey));
            previous = child.getKey();
        }
        post(events);
    }

    void removeChildListener(DatabaseReference ref, ChildEventListener listener) {
        mChildListeners.getOrDefault(ref.getPath(), new ArrayList<>()).remove(listener);
    }

    void setValue(DatabaseReference ref, Object value, DatabaseReference.CompletionListener done) {
        Object oldRoot = mRoot;
        String path = ref.getPath();
        mRoot = set(mRoot, path.isEmpty() ? new String[0] : path.split("/"), 0, toNode(value));

        // Each listened node compares its direct children before and after the write.
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, List<ChildEventListener>> entry : mChildListeners.entrySet()) {
            Map<String, Object> before = children(get(oldRoot, entry.getKey()));
            Map<String, Object> after = children(get(mRoot, entry.getKey()));
            for (ChildEventListener listener : new ArrayList<>(entry.getValue())) {
                for (Map.Entry<String, Object> child : before.entrySet()) {
                    if (!after.containsKey(child.getKey())) {
                        final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                        events.add(() -> listener.onChildRemoved(snapshot));
                    }
                }
                for (boolean added : new boolean[]{true, false}) {
                    String previous = null;
                    for (Map.Entry<String, Object> child : after.entrySet()) {
                        final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                        final String previousKey = previous;
                        if (added && !before.containsKey(child.getKey())) {
                            events.add(() -> listener.onChildAdded(snapshot, previousKey));
                        } else if (!added && before.containsKey(child.getKey())
                                && !Objects.equals(before.get(child.getKey()), child.getValue())) {
                            events.add(() -> listener.onChildChanged(snapshot, previousKey));
                        }
                        previous = child.getKey();
                    }
                }
            }
        }
        if (done != null) {
            events.add(() -> done.onComplete(null, ref));
        }
        post(events);
    }

    // ---------------- the tree ----------------

    private static void post(final List<Runnable> events) {
        if (!events.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Runnable event : events) {
                    event.run();
                }
            });
        }
    }

    private static Object get(Object node, String path) {
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            }
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** Returns a copy of node with value at the path; maps left empty disappear (null). */
    private static Object set(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        Object child = set(copy.get(path[index]), path, index + 1, value);
        if (child == null) {
            copy.remove(path[index]);
        } else {
            copy.put(path[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** An object as the database stores it. */
    static Object toNode(Object value) {
        return normalize(WRITER.convertValue(value, Object.class));
    }

    private static Object normalize(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            value = map;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /** A fresh plain copy of a node (Map, List, String, Long, Double, Boolean), as getValue() gives it. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = children(node);
        // Like the real database: integer keys up to twice the count of children make a list.
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = asIndex(key);
            max = index == null ? Integer.MAX_VALUE : Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                list.set(asIndex(entry.getKey()), toPlain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return copy;
    }

    private static Integer asIndex(String key) {
        return key.matches("0|[1-9][0-9]{0,8}") ? Integer.valueOf(key) : null;
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }
}
