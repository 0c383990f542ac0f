/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): the error type of the
 * callbacks. The in-memory stand-in never fails, so none is ever made and callbacks get null.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
