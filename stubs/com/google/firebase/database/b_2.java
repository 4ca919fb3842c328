// Stand-in for the Firebase Realtime Database (DatabaseReference): a path into the in-process tree.
package com.google.firebase.database;

import java.util.Arrays;

public class b_2 {
    private static long lastPushTime;
    private static int pushCount;
    private final c_2 db;
    private final String[] path;

    b_2(c_2 db, String[] path) {
        this.db = db;
        this.path = path;
    }

    /** child(path) */
    public b_2 e(String child) {
        String[] parts = child.split("/");
        String[] p = Arrays.copyOf(path, path.length + parts.length);
        System.arraycopy(parts, 0, p, path.length, parts.length);
        return new b_2(db, p);
    }

    /** get(): the value is read and handed over on the main thread. */
    public y4.h_2<a_2> a() {
        final y4.h_2<a_2> task = new y4.h_2<>();
        c_2.post(new Runnable() {
            @Override
            public void run() {
                task.complete(new a_2(db.read(path)), null);
            }
        });
        return task;
    }

    /** setValue(value): plain objects are stored as maps of their public fields. */
    public void k(Object value) {
        db.write(path, value);
    }

    /** push(): a child under a new key that sorts by creation time. */
    public b_2 h() {
        synchronized (b_2.class) {
            long now = System.currentTimeMillis();
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            return e(String.format("%013d%04d", now, pushCount));
        }
    }

    /** runTransaction(handler), run on the main thread. */
    public void i(final h_2.b_2 handler) {
        c_2.post(new Runnable() {
            @Override
            public void run() {
                f_2 data = new f_2(db.read(path));
                h_2.c_2 result = handler.doTransaction(data);
                if (result.success) {
                    db.write(path, result.data.value);
                }
                handler.onComplete(null, result.success, new a_2(db.read(path)));
            }
        });
    }
}
