/* Stand-in for Firebase Realtime Database's Query: listens to one path of the in-memory tree. */
package com.google.firebase.database;

public class Query {

    final String path;

    Query(String path) {
        this.path = path;
    }

    /** Called at once with the current value, then after each write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(listener, path);
        return listener;
    }

    /** Told of each existing child at once, in key order, then of each child a write adds, changes or removes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(listener, path);
        return listener;
    }

    /** Tells the listener of no more writes. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(listener);
    }
}
