/*
 * Stand-in for Firebase sign-in (a sign-in service, not reached here): the signed-in user, known
 * only by its random id.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
