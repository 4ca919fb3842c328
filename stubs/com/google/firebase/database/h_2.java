// Stand-in for the Firebase Realtime Database (Transaction): its handler and result.
package com.google.firebase.database;

public class h_2 {
    /** success(data) */
    public static c_2 b(f_2 data) {
        return new c_2(true, data);
    }

    /** Transaction.Handler */
    public interface b_2 {
        c_2 doTransaction(f_2 data);

        void onComplete(j5.a_2 error, boolean committed, a_2 currentData);
    }

    /** Transaction.Result */
    public static class c_2 {
        final boolean success;
        final f_2 data;

        c_2(boolean success, f_2 data) {
            this.success = success;
            this.data = data;
        }
    }
}
