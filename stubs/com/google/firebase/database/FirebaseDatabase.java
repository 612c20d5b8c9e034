// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, not
// served here): the members the app calls, over a small in-process database tree. Nothing leaves
// the process; values written during a run are read back during that run. The tree starts from
// the JSON file that the setting (system property) database.file names, if any: the server's
// data, where ${name} stands for the system property name (the content stand-in's address).
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** The tree: child maps for nodes, plain values for leaves. */
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("database.file");
            if (file != null) {
                try {
                    Matcher names = Pattern.compile("\\$\\{([^}]+)}").matcher(Files.readString(Paths.get(file)));
                    StringBuilder text = new StringBuilder();
                    while (names.find()) {
                        names.appendReplacement(text, Matcher.quoteReplacement(System.getProperty(names.group(1), "")));
                    }
                    instance.root.putAll((Map<String, Object>) fromJson(new JSONObject(names.appendTail(text).toString())));
                } catch (IOException | org.json.JSONException e) {
                    throw new IllegalStateException("database file " + file, e);
                }
            }
        }
        return instance;
    }

    /** JSON as the client hands values back: maps, lists, Long for whole numbers. */
    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : (Iterable<String>) ((JSONObject) value)::keys) {
                map.put(key, fromJson(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }
}
