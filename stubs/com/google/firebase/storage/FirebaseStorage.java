/*
 * Replacement for Firebase Storage (a server that can't be had here): each path's file is kept
 * under firebase-storage/ in the system temp folder.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }
}
