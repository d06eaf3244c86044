/*
 * Stand-in for Cloud Firestore (not served here; a server that can't be had): a small document
 * store kept in memory for the life of the process.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public synchronized CollectionReference collection(String name) {
        return new CollectionReference(collections.computeIfAbsent(name, key -> new HashMap<>()));
    }
}
