/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): listener for the data
 * of one place; the stand-in calls onDataChange on the main thread and never onCancelled.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
