// Stand-in for the Firebase Realtime Database (MutableData): the value a transaction works on.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return DataSnapshot.fromTree(value, type);
    }

    public void setValue(Object value) {
        this.value = DataSnapshot.toTree(value);
    }
}
