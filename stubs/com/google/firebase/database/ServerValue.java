/* Stand-in for Firebase Realtime Database's ServerValue: the placeholder for the write's time. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /** Anywhere in a written value, this becomes the time of the write in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
