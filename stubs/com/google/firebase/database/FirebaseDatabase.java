// Stand-in for the Firebase Realtime Database (FirebaseDatabase): one in-process tree of values per URL.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    /**
     * The whole tree lives only in this map, so every value is lost when the process ends, unlike
     * Firebase, which keeps data on its server.
     */
    final Map<String, Object> root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase db = instances.get(url);
        if (db == null) {
            db = new FirebaseDatabase();
            instances.put(url, db);
        }
        return db;
    }

    /** The root. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return DataSnapshot.toTree(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String[] path, Object value) {
        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 1; ++i) {
            Object next = node.get(path[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(path[i], next);
            }
            node = (Map<String, Object>) next;
        }
        Object tree = DataSnapshot.toTree(value);
        if (path.length == 0) {
            root.clear();
            if (tree instanceof Map) root.putAll((Map<String, Object>) tree);
        } else if (tree == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], tree);
        }
    }
}
