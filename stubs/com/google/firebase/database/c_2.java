// Stand-in for the Firebase Realtime Database (FirebaseDatabase): one in-process tree of values per URL.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private static final Map<String, c_2> instances = new HashMap<>();
    final Map<String, Object> root = new HashMap<>();

    /** getInstance(url) */
    public static synchronized c_2 c(String url) {
        c_2 db = instances.get(url);
        if (db == null) {
            db = new c_2();
            instances.put(url, db);
        }
        return db;
    }

    /** getReference(): the root */
    public b_2 d() {
        return new b_2(this, new String[0]);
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
        return a_2.toTree(node);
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
        Object tree = a_2.toTree(value);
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
