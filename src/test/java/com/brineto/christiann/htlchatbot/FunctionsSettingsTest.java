/*
 * Robolectric tests for the functions list and the settings screen: the dark theme, the read-aloud
 * switch, the dark-mode switch, the text size dialog and the class dialog. The helpers detect the
 * theme from a resolved colour and write bot messages as ChatMessage objects. They lay out the
 * chat list to bind its newest row and open SettingsActivity from the intent the chat starts.
 * Preference dialogs are found by the tag the support preference fragment shows them under.
 * Several tests change a setting and then return to the chat, asserting that the new value shows
 * there.
 */
package com.brineto.christiann.htlchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class FunctionsSettingsTest extends AppTestBase {

    /**
     * This is the tag PreferenceFragmentCompat uses for the DialogFragment of a clicked dialog
     * preference; it is looked up to reach that dialog.
     */
    private static final String DIALOG_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The theme an activity runs in, told by the colour that differs between the two. */
    private static boolean isDark(Activity a) {
        TypedValue v = new TypedValue();
        // With resolveRefs true, v.data holds the final colour value; any colour other than the
        // dark one is taken as the light theme.
        a.getTheme().resolveAttribute(R.attr.colorFocused, v, true);
        return v.data == a.getResources().getColor(R.color.colorFocusedDark);
    }

    /** Puts a bot TEXT message into the database as the server does. */
    private static void botSays(String text) {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // push().getKey() only creates a key on the client; the message is then written under that
        // key, and the key is also stored inside it.
        String key = FirebaseDatabase.getInstance().getReference("userMessage").child(uid).push().getKey();
        FirebaseDatabase.getInstance().getReference("userMessage").child(uid).child(key).setValue(
                new ChatMessage(new Content(text), "TEXT", String.valueOf(System.currentTimeMillis()), "GMT+0100", "bot", key));
        idle();
    }

    private static TextView lastMessageText(ChatActivity chat) {
        RecyclerView rv = chat.findViewById(R.id.recycler_view);
        // Only the RecyclerView is laid out, at 1080x1920, which is enough to bind the newest row
        // at the last adapter position; if that row is not laid out, the holder is null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1);
        return h.itemView.findViewById(R.id.txt_msg);
    }

    private static ActivityController<SettingsActivity> openSettings(ChatActivity chat) {
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the settings screen through create, start, postCreate, resume and visible,
        // so its preference fragment exists before it is used.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        idle();
        return c;
    }

    private static PreferenceFragmentCompat fragment(Activity settings) {
        return (PreferenceFragmentCompat) ((SettingsActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    /** Clicks a dialog preference as the user does and returns the dialog it opens. */
    private static Dialog openPreferenceDialog(SettingsActivity settings, String key) {
        // The click opens the dialog through a fragment transaction; idle lets it commit before
        // the dialog is looked up by tag.
        fragment(settings).findPreference(key).performClick();
        idle();
        DialogFragment df = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertTrue(df.getDialog().isShowing());
        return df.getDialog();
    }

    @Test
    public void functionsListShowsTheSevenFunctionsExpandsAndCopiesAnExampleOnLongPress() {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.btn_welcome).performClick();
        FunctionsActivity functions = follow(chat, FunctionsActivity.class);
        // The app starts in the dark theme, so the functions screen shows it before anything is
        // switched.
        assertTrue(isDark(functions));

        ExpandableListView lv = functions.findViewById(R.id.lvExp);
        android.widget.ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // The list has seven groups, and the first group's header shows an icon, the test
        // description and the first test example.
        assertEquals(7, adapter.getGroupCount());
        View group = lv.getChildAt(0);
        assertNotNull(((android.widget.ImageView) group.findViewById(R.id.imgListHeader)).getDrawable());
        assertEquals(functions.getString(R.string.functions_description_test),
                ((TextView) group.findViewById(R.id.lblListHeader)).getText().toString());
        assertEquals(functions.getString(R.string.functions_test_example_1),
                ((TextView) group.findViewById(R.id.lblListExample)).getText().toString());

        // Tap on the first group: its three further examples follow it in the list.
        lv.performItemClick(group, 0, lv.getItemIdAtPosition(0));
        idle();
        assertTrue(lv.isGroupExpanded(0));
        // Expanding the first group adds its three child rows to the flat list: 7 + 3 = 10.
        assertEquals(7 + 3, lv.getCount());

        // Long press on the second example of the group (flat position 2).
        String example = functions.getString(R.string.functions_test_example_3);
        // The long-click listener returns true for a child row it handled, copying that example
        // and reporting it in a toast.
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, lv.getItemIdAtPosition(2)));
        ClipboardManager cb = (ClipboardManager) functions.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(example, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("'" + example + "' in Zwischenablage kopiert", ShadowToast.getTextOfLatestToast());
        // A long press on a group row copies nothing and is left to the list.
        assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, lv.getItemIdAtPosition(0)));
    }

    @Test
    public void settingsOpenWithTheFourPreferencesInTheThemeUpGoesBackAndReadOutSpeaks() {
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = follow(chat, SettingsActivity.class);
        assertTrue(isDark(settings));
        PreferenceFragmentCompat f = fragment(settings);
        for (String key : new String[]{"pref_darkmode", "pref_read_out", "class", "size"}) {
            assertNotNull(key, f.findPreference(key));
        }
        // A click on the read-aloud preference turns it on and stores the boolean, so it was off
        // before.
        f.findPreference("pref_read_out").performClick();
        assertTrue(prefs().getBoolean("pref_read_out", false));
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        // With read-out on, an unread bot message is spoken when its row is shown.
        botSays("Guten Morgen");
        // Laying out the list binds the new row, which is where the unread message is spoken.
        lastMessageText(chat);
        assertEquals("Guten Morgen", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void darkModeSwitchRecreatesSettingsAndChatInTheOtherTheme() {
        ChatActivity chat = openChat();
        assertTrue(isDark(chat));
        ActivityController<ChatActivity> chatCtl = ReflectionHelpers.getField(shadowOf(chat), "controller");
        // Paused before Settings stores the switch's default, as on a phone; not stopped, so AppCompat's
        // night-mode check at onStart does not recreate it: onResume has to see the switch.
        chatCtl.pause();
        ActivityController<SettingsActivity> c = openSettings(chat);

        // The click applies light mode through AppCompatDelegate at once; the stored preference
        // becomes false after idling, and settings is recreated in the light theme with its
        // preferences still present.
        fragment(c.get()).findPreference("pref_darkmode").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        idle();
        assertFalse(prefs().getBoolean("pref_darkmode", true));
        assertFalse(isDark(c.get()));
        assertNotNull(fragment(c.get()).findPreference("size"));

        c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Resuming the paused chat is where it sees the changed switch; the chat is read through
        // its controller rather than through the earlier reference.
        chatCtl.resume();
        idle();
        assertFalse(isDark(chatCtl.get()));
    }

    @Test
    public void textSizeDialogShowsTheStoredSizeStoresTheChoiceAndTheChatUsesIt() {
        ChatActivity chat = openChat();
        SettingsActivity settings = openSettings(chat).get();
        Dialog d = openPreferenceDialog(settings, "size");
        // With no size stored, the dialog starts on the medium option.
        assertTrue(((RadioButton) d.findViewById(R.id.radioMedium)).isChecked());

        ((RadioButton) d.findViewById(R.id.radioHuge)).performClick();
        idle();
        // Choosing the huge option stores the size as the String "20" and closes the dialog.
        assertEquals("20", prefs().getString("size", null));
        assertFalse(d.isShowing());

        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        botSays("Hallo");
        TextView msg = lastMessageText(chat);
        assertEquals("Hallo", msg.getText().toString());
        // getTextSize returns pixels; dividing by scaledDensity turns it back into sp, so 20 sp is
        // expected within 0.01.
        assertEquals(20f, msg.getTextSize() / chat.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void classDialogAcceptsOnlyAClassFromTheDatabaseAndStoresIt() {
        UserClass known = new UserClass(true, 3, 42, "4. Jahrgang Informatik", "4AHIF", 7);
        // A known class is written under webUntis/classes before the chat opens, so that it can be
        // found once the class list loads.
        FirebaseDatabase.getInstance().getReference("webUntis").child("classes").child("42").setValue(known);
        ChatActivity chat = openChat();
        SettingsActivity settings = openSettings(chat).get();
        // The dialog is shown before the class list has arrived from the database.
        fragment(settings).findPreference("class").performClick();
        // executePendingTransactions shows the dialog without idling the looper, so the class list
        // is still unloaded at the first OK.
        settings.getSupportFragmentManager().executePendingTransactions();
        AlertDialog d = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(DIALOG_TAG)).getDialog();
        AutoCompleteTextView input = d.findViewById(R.id.auto_txt_class);
        TextView status = d.findViewById(R.id.txt_class_status);
        input.setText("4AHIF");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checking before the list has arrived gives a general error, and the dialog stays open.
        assertEquals("Ein Fehler ist aufgetreten!", status.getText().toString());
        assertTrue(d.isShowing());

        idle();
        input.setText("9ZZZ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the list has loaded, an unknown name gets its own message, and the dialog still
        // stays open.
        assertEquals("Diese Klasse gibt es nicht!", status.getText().toString());
        assertTrue(d.isShowing());

        input.setText("4AHIF");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A known class closes the dialog and is stored twice: in the preferences by name, and
        // under userInfo with its name and id.
        assertFalse(d.isShowing());
        assertEquals("4AHIF", prefs().getString("class", null));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> stored = readValue(FirebaseDatabase.getInstance().getReference("userInfo").child(uid));
        assertEquals("4AHIF", stored.get("name"));
        // The id is read as a Number because the database hands whole numbers back as Long, not
        // Integer.
        assertEquals(42, ((Number) stored.get("id")).intValue());
    }

    /**
     * Attaches a one-shot listener and idles so it fires. The result is null if nothing is stored
     * at the path, and the cast fails if the value is not a map.
     */
    private static Map<?, ?> readValue(com.google.firebase.database.DatabaseReference ref) {
        final Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot s) {
                out[0] = s.getValue();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError e) {
            }
        });
        idle();
        return (Map<?, ?>) out[0];
    }
}
