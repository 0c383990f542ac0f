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
        PrivacyPolicy pp = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        pp.findViewById(R.id.next_button).performClick();
        assertEquals("Sie müssen die Bestimmungen akzeptieren", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pp).getNextStartedActivity());
        assertFalse(pp.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pp).getBoolean("PP_ACCEPTED", false));

        ((CheckBox) pp.findViewById(R.id.my_checkbox)).setChecked(true);
        pp.findViewById(R.id.next_button).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pp).getBoolean("PP_ACCEPTED", false));
        assertEquals(ChatActivity.class.getName(), shadowOf(pp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pp.isFinishing()); // the gate leaves the back stack

        PrivacyPolicy again = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
