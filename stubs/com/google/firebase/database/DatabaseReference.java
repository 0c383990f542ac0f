/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): a place in the
 * in-memory tree of FirebaseDatabase. Writes and listeners go to that tree; listeners and the
 * completion listener are called later on the main thread.
 */
package com.google.firebase.database;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    String getPath() {
        return mPath;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.join(mPath, pathString));
    }

    /** A child with a new unique key; keys sort in the order they were made. */
    public DatabaseReference push() {
        return child(mDatabase.pushKey());
    }

    /** The last part of the path, null for the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        mDatabase.setValue(this, value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        mDatabase.setValue(this, value, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addSingleValueListener(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeChildListener(this, listener);
    }
}
