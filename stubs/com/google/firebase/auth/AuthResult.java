/*
 * Stand-in for Firebase sign-in (a sign-in service, not reached here): the result of a sign-in.
 * The app reads nothing from it; the user is FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public class AuthResult {
}
