/*
 * Stand-in for Firebase Realtime Database (a server that can't be had here): one in-memory tree per
 * process that every reference shares, telling its listeners of each write once it is applied.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Nested TreeMaps, never changed in place, so the tree from before a write stays readable. */
    private Object root;
    /** Each listener with the path it listens to, in the order they were added. */
    private final Map<Object, String> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    static String keyOf(String path) {
        List<String> segments = segments(path);
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    static Object get(Object node, String path) {
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Applies each path's value as one write, then tells every listener whose value changed. */
    void write(Map<String, Object> values) {
        Object before = root;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = put(root, segments(entry.getKey()), 0, normalize(entry.getValue(), now));
        }
        for (Map.Entry<Object, String> listener : new ArrayList<>(listeners.entrySet())) {
            String path = listener.getValue();
            Object was = get(before, path), is = get(root, path);
            if (!Objects.equals(was, is)) tell(listener.getKey(), path, was, is);
        }
    }

    void listen(Object listener, String path) {
        listeners.put(listener, path);
        tell(listener, path, null, get(root, path));
    }

    void unlisten(Object listener) {
        listeners.remove(listener);
    }

    private static void tell(Object listener, String path, Object was, Object is) {
        if (listener instanceof ValueEventListener) {
            ((ValueEventListener) listener).onDataChange(new DataSnapshot(keyOf(path), is));
            return;
        }
        ChildEventListener children = (ChildEventListener) listener;
        Map<String, Object> old = childrenOf(was), now = childrenOf(is);
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!now.containsKey(child.getKey())) {
                children.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            if (!old.containsKey(child.getKey())) {
                children.onChildAdded(snapshot, previous);
            } else if (!old.get(child.getKey()).equals(child.getValue())) {
                children.onChildChanged(snapshot, previous);
            }
            previous = child.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childrenOf(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** A copy of node with value at the path; an emptied map is no node at all. */
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(childrenOf(node));
        String key = path.get(depth);
        Object child = put(copy.get(key), path, depth + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a written value: maps become sorted trees, numbers Long or Double. */
    private static Object normalize(Object value, long now) {
        if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) return now;
            TreeMap<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue(), now);
                if (child != null) tree.put(entry.getKey().toString(), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
    }
}
