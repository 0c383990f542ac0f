/*
 * Stand-in for Firebase sign-in (a sign-in service, not reached here): the result of a sign-in,
 * holding the signed-in user.
 */
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
