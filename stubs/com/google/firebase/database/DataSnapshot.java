/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): the data at one place
 * of the in-memory tree at the moment of an event, turned back into objects with jackson-databind.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final String mKey;
    private final Object mNode;

    DataSnapshot(String key, Object node) {
        mKey = key;
        mNode = node;
    }

    public String getKey() {
        return mKey;
    }

    /** Map, List, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return FirebaseDatabase.toPlain(mNode);
    }

    public <T> T getValue(Class<T> valueType) {
        return mNode == null ? null : FirebaseDatabase.READER.convertValue(getValue(), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return mNode == null ? null : FirebaseDatabase.READER.convertValue(getValue(),
                FirebaseDatabase.READER.getTypeFactory().constructType(typeIndicator.getType()));
    }
}
