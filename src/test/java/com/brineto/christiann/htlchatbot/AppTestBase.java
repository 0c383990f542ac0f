/*
 * Gives every chat test the same start under Robolectric. Before each test it resets both Firebase
 * singletons. openChat walks from the privacy-policy screen into the chat the way a user does.
 * follow checks and opens whichever activity the previous one started. idle runs the main looper's
 * queued work so that listener callbacks and posted UI updates land before a test asserts
 * anything.
 */
package com.brineto.christiann.htlchatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Common start for the app's tests: empty stand-ins, and the chat reached as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetStandIns() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
    }

    /**
     * Runs every task queued on the main looper; without it, database callbacks and clicks that
     * post work would not have taken effect yet.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Accepts the privacy policy on the first screen and opens the chat it starts. */
    static ChatActivity openChat() {
        PrivacyPolicy pp = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        // The tick and click are only needed while PP_ACCEPTED is false or unset in default
        // preferences.
        if (!PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("PP_ACCEPTED", false)) {
            ((android.widget.CheckBox) pp.findViewById(R.id.my_checkbox)).setChecked(true);
            pp.findViewById(R.id.next_button).performClick();
        }
        // In both branches the chat is built from the intent the policy screen started, so that
        // intent must be present.
        Intent next = shadowOf(pp).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        idle();
        return chat;
    }

    /**
     * Builds the activity that from started last, after checking that it is of the given type; it
     * fails with a NullPointerException if from started nothing.
     */
    static <T extends Activity> T follow(Activity from, java.lang.Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }
}
