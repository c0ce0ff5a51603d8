/* Stand-in for Firebase Realtime Database's DataSnapshot: a value of the in-memory tree as it was read. */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.keyOf(path), FirebaseDatabase.get(value, path));
    }

    /** A String, Long, Double, Boolean, a Map of the children, or null when nothing is there. */
    public Object getValue() {
        return value;
    }

    /** The value itself when it is a T, else a new T filled through the setters named after the children. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
        }
        try {
            T bean = type.newInstance();
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1) {
                    Object child = ((Map<?, ?>) value).get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    if (child != null) method.invoke(bean, child);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
