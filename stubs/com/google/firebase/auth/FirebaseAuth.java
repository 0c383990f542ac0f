/*
 * Stand-in for Firebase sign-in (a sign-in service, not reached here): anonymous sign-in always
 * succeeds at once with a new user whose id is random; that user stays signed in for the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** The stand-in's test hook: signs the user out (one JVM runs many tests). */
    public static void resetForTests() {
        sInstance = null;
    }

    /** null until signed in. */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** A finished task; its listeners are still called through the task's executor (main thread). */
    public Task<AuthResult> signInAnonymously() {
        mCurrentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult());
        return source.getTask();
    }
}
