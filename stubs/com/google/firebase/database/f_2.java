// Stand-in for the Firebase Realtime Database (MutableData): the value a transaction works on.
package com.google.firebase.database;

public class f_2 {
    Object value;

    f_2(Object value) {
        this.value = value;
    }

    /** getValue(type) */
    public <T> T c(Class<T> type) {
        return a_2.fromTree(value, type);
    }

    /** setValue(value) */
    public void d(Object value) {
        this.value = a_2.toTree(value);
    }
}
