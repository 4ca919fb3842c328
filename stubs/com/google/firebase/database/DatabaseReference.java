// Stand-in for the Firebase Realtime Database (DatabaseReference): a path into the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class DatabaseReference {
    private static long lastPushTime;
    private static int pushCount;
    private final FirebaseDatabase db;
    private final String[] path;

    DatabaseReference(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        String[] parts = child.split("/");
        String[] p = Arrays.copyOf(path, path.length + parts.length);
        System.arraycopy(parts, 0, p, path.length, parts.length);
        return new DatabaseReference(db, p);
    }

    /** The value is read and handed over on the main thread. */
    public Task<DataSnapshot> get() {
        final Task<DataSnapshot> task = new Task<>();
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                task.complete(new DataSnapshot(db.read(path)), null);
            }
        });
        return task;
    }

    /** Plain objects are stored as maps of their public fields. */
    public void setValue(Object value) {
        db.write(path, value);
    }

    /** A child under a new key that sorts by creation time. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            return child(String.format("%013d%04d", now, pushCount));
        }
    }

    /** Runs on the main thread. */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                MutableData data = new MutableData(db.read(path));
                Transaction.Result result = handler.doTransaction(data);
                if (result.success) {
                    db.write(path, result.data.value);
                }
                handler.onComplete(null, result.success, new DataSnapshot(db.read(path)));
            }
        });
    }
}
