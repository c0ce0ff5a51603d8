/* Stand-in for Firebase Auth (a sign-in service, not rebuilt here): holds the signed-in user. */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stands for the sign-in screen outside this project; photoUrl may be null. */
    public void signIn(String uid, String displayName, String photoUrl) {
        currentUser = new FirebaseUser(uid, displayName, photoUrl == null ? null : Uri.parse(photoUrl));
    }
}
