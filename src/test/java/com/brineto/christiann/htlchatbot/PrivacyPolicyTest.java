/*
 * Checks the privacy gate. A chat opened first hands over to PrivacyPolicy. The next button is
 * refused until the checkbox is ticked, and then it stores PP_ACCEPTED in the default shared
 * preferences and starts the chat. A later gate reads that stored flag and forwards at once. Both
 * PrivacyPolicy instances finish, so the gate does not stay on the back stack.
 */
package com.brineto.christiann.htlchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PrivacyPolicyTest extends AppTestBase {

    @Test
    public void gateNeedsTheBoxThenOpensTheChatLeavesTheStackAndIsSkippedLater() {
        // A chat opened before the policy is accepted hands over to the gate and leaves.
        ChatActivity early = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(early).getNextStartedActivity().getComponent().getClassName());
        assertTrue(early.isFinishing());

        // With the box unticked, next shows the toast, starts nothing, stays open and leaves
        // PP_ACCEPTED false.
        PrivacyPolicy pp = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        pp.findViewById(R.id.next_button).performClick();
        assertEquals("Sie müssen die Bestimmungen akzeptieren", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pp).getNextStartedActivity());
        assertFalse(pp.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pp).getBoolean("PP_ACCEPTED", false));

        ((CheckBox) pp.findViewById(R.id.my_checkbox)).setChecked(true);
        // Ticking the box makes next store true and start ChatActivity.
        pp.findViewById(R.id.next_button).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pp).getBoolean("PP_ACCEPTED", false));
        assertEquals(ChatActivity.class.getName(), shadowOf(pp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pp.isFinishing()); // the gate leaves the back stack

        // The preference persists for the rest of the test, so a fresh gate forwards to the chat
        // without any click.
        PrivacyPolicy again = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
