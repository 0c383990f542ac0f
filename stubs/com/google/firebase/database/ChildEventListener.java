/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): listener for the direct
 * children of one place; the stand-in calls it on the main thread (never onChildMoved or onCancelled).
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
