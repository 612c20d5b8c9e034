// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, not
// served here): a path in the in-process tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    public DatabaseReference child(String childPath) {
        List<String> childParts = new ArrayList<>(path);
        childParts.addAll(split(childPath));
        return new DatabaseReference(database, childParts);
    }

    /** Reads the value at this path; a missing path gives a snapshot whose value is null. */
    public Task<DataSnapshot> get() {
        synchronized (database) {
            Object node = database.root;
            for (String part : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            }
            return Tasks.forResult(new DataSnapshot(DataSnapshot.copy(node)));
        }
    }

    /** Writes value at this path (null removes it), making the nodes above as needed. */
    public Task<Void> setValue(Object value) {
        synchronized (database) {
            if (path.isEmpty()) {
                database.root.clear();
                if (value instanceof Map) {
                    database.root.putAll((Map<String, Object>) DataSnapshot.copy(value));
                }
                return Tasks.forResult(null);
            }
            Map<String, Object> node = database.root;
            for (String part : path.subList(0, path.size() - 1)) {
                Object next = node.get(part);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(part, next);
                }
                node = (Map<String, Object>) next;
            }
            String last = path.get(path.size() - 1);
            if (value == null) {
                node.remove(last);
            } else {
                node.put(last, DataSnapshot.copy(value));
            }
            return Tasks.forResult(null);
        }
    }
}
