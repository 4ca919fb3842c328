// Stand-in for the Firebase Realtime Database (Transaction): its handler and result.
package com.google.firebase.database;

public class Transaction {
    /**
     * Unlike Firebase, there is no abort(), so handlers can only commit.
     */
    public static Result success(MutableData data) {
        return new Result(true, data);
    }

    public interface Handler {
        Result doTransaction(MutableData data);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }
}
