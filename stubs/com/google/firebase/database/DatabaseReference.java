/* Stand-in for Firebase Realtime Database's DatabaseReference: reads and writes one path of the in-memory tree. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    private static long lastPushed;

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path + "/" + path);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        lastPushed = Math.max(System.currentTimeMillis() * 1000, lastPushed + 1);
        return child("-" + lastPushed);
    }

    public String getKey() {
        return FirebaseDatabase.keyOf(path);
    }

    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(Collections.singletonMap(path, value));
    }

    public void removeValue() {
        setValue(null);
    }

    /** Writes each value at its path below this one, all as one write. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            write.put(path + "/" + entry.getKey(), entry.getValue());
        }
        FirebaseDatabase.getInstance().write(write);
        listener.onComplete(null, this);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }
}
