// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, not
// served here): the members the app calls, over a small in-process database tree. Nothing leaves
// the process; values written during a run are read back during that run.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** The tree: child maps for nodes, plain values for leaves. */
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }
}
