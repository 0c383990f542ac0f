/*
 * Robolectric tests that drive ChatActivity against the Firebase database: sending, date rows,
 * read-aloud, search, edit mode, deleting and the menu actions. The helpers write bot messages in
 * the same shape the server uses and read database paths by attaching a one-shot listener and
 * idling. They also force a layout of the whole window so RecyclerView rows exist and can be
 * inspected. Each test follows the same order: write to the database, idle so the chat's listener
 * delivers the change, lay the list out, then assert on rows, toasts, started intents or stored
 * values.
 */
package com.brineto.christiann.htlchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ChatScreenTest extends AppTestBase {

    /**
     * Assumes a user is already signed in; getCurrentUser returns null otherwise, and the call
     * would throw a NullPointerException.
     */
    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Arguments alternate key, value, key, value; for example map("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws at pairs[i + 1], and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Puts a bot message into the database as the server does; returns its key. */
    private static String bot(String mediaType, String text, long time, String contentType) {
        // push() creates a new chronologically ordered child key, so messages written one after
        // another keep their write order even when their timestamps are equal.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("userMessage").child(uid()).push();
        // The timestamp is stored as a String of epoch milliseconds, and the push key is copied
        // into the message's own key field, matching what the send test checks for user messages.
        ref.setValue(map("content", map("text", text, "contentType", contentType), "mediaType", mediaType,
                "timestamp", String.valueOf(time), "timezone", "GMT+0100", "userId", "bot", "key", ref.getKey()));
        return ref.getKey();
    }

    @SuppressWarnings("unchecked")
    private static <T> T db(String path) {
        // A one-element array lets the anonymous listener hand its result back, because captured
        // locals must be effectively final.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        // The value is read only after idle(); if the listener has not fired by then, or nothing
        // is stored at the path, the result is null. The unchecked cast fails at the caller if T
        // does not match the stored shape.
        idle();
        return (T) out[0];
    }

    private static RecyclerView list(Activity chat) {
        // Advances the main looper by two seconds of fake time so pending scroll animations settle
        // before the list is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // lets smooth scrolls finish
        View decor = chat.getWindow().getDecorView();
        // Measures and lays out the whole window at a fixed 480x800 so the RecyclerView binds
        // holders for the rows that fit. Binding is also where per-row side effects happen, such
        // as reading messages aloud.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return chat.findViewById(R.id.recycler_view);
    }

    private static View row(Activity chat, int position) {
        // Works only for positions laid out on screen; a row that is scrolled away has no holder,
        // and this throws a NullPointerException.
        return list(chat).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity chat, int position, int id) {
        return ((TextView) row(chat, position).findViewById(id)).getText().toString();
    }

    private static int shown(Activity chat, int id) {
        return chat.findViewById(id).getVisibility();
    }

    private static void menu(ChatActivity chat, int id) {
        chat.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static void assertShown(Activity chat, int position) {
        LinearLayoutManager lm = (LinearLayoutManager) list(chat).getLayoutManager();
        // The row must be completely visible, not just partly, for the assertion to pass.
        assertTrue(lm.findFirstCompletelyVisibleItemPosition() <= position && position <= lm.findLastCompletelyVisibleItemPosition());
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Midnight at the start of the day daysAgo days back. */
    private static long day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so a day-of-month of zero or below rolls back into earlier months;
        // for example, on March 3 of a non-leap year, day(10) is February 21 at 00:00:00.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) - daysAgo, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void sendsTypedTextAndSpokenTextAndRefusesWithoutNetwork() {
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.msg_type);
        input.setText("Hallo\nWelt");
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle();
        Map<String, Map<String, Object>> stored = db("userMessage/" + uid());
        assertEquals(1, stored.size());
        String key = stored.keySet().iterator().next();
        assertEquals("TEXT", stored.get(key).get("mediaType"));
        assertEquals(key, stored.get(key).get("key"));
        Map<String, Object> content = (Map<String, Object>) stored.get(key).get("content");
        // The typed line break comes back from the database as a space.
        assertEquals("Hallo Welt", content.get("text"));
        assertEquals(true, content.get("send"));
        View right = row(chat, 1);
        assertEquals("Hallo Welt", ((TextView) right.findViewById(R.id.txt_msg)).getText().toString());
        assertNotNull(((ImageView) right.findViewById(R.id.img_status)).getDrawable()); // only item_chat_right has it

        // The input is empty after a send, so the same button now starts speech recognition
        // instead of sending.
        chat.findViewById(R.id.btn_chat_send).performClick();
        Intent speech = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(chat).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Gesprochen"))));
        idle();
        stored = db("userMessage/" + uid());
        assertEquals(2, stored.size());
        assertEquals("Gesprochen", text(chat, 2, R.id.txt_msg));

        // With no active network info the chat counts as offline; it shows a toast and stores
        // nothing, so the count stays at 2.
        shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("Offline");
        chat.findViewById(R.id.btn_chat_send).performClick();
        idle();
        assertEquals(chat.getString(R.string.toast_msg_no_inet), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((Map<?, ?>) db("userMessage/" + uid())).size());
    }

    @Test
    public void putsADateRowBeforeEachDayAndReadsUnreadBotMessagesAloudOnce() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_read_out", true).commit();
        ChatActivity chat = openChat();
        // Noon ten days back, the last millisecond of yesterday and today's midnight fall on three
        // different days.
        bot("TEXT", "Alt", day(10) + 43200000, null);
        bot("TEXT", "Spät", day(0) - 1, null); // the last millisecond of yesterday
        String key = bot("TEXT", "Neu", day(0), null);
        idle();
        // Each message is on its own day, so every message gets its own date row: 3 + 3 = 6 rows.
        assertEquals(6, list(chat).getAdapter().getItemCount());
        // A day older than yesterday shows as dd.MM.yyyy, while yesterday and today get words.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(day(10)), text(chat, 0, R.id.txt_date));
        assertEquals("Gestern", text(chat, 2, R.id.txt_date));
        assertEquals("Heute", text(chat, 4, R.id.txt_date));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // All three unread messages are spoken once the rows are bound; a set is compared because
        // the test does not fix the order of speaking.
        assertEquals(new HashSet<>(Arrays.asList("Alt", "Spät", "Neu")), new HashSet<>(shadowOf(tts).getSpokenTextList()));
        // After it is spoken, a message is marked read in the database, which is what keeps a
        // later bind from speaking it again.
        assertEquals(true, db("userMessage/" + uid() + "/" + key + "/content/read"));
        list(chat).getAdapter().notifyDataSetChanged(); // binds again: no second reading
        list(chat);
        assertEquals(3, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void aDestroyedChatShutsDownSpeechAndTakesNoMoreMessages() {
        ChatActivity chat = openChat();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Takes the controller the shadow already holds so the lifecycle is driven on this same
        // activity instance.
        ActivityController<ChatActivity> ctl = ReflectionHelpers.getField(shadowOf(chat), "controller");
        ctl.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        bot("TEXT", "Hallo", System.currentTimeMillis(), null);
        idle();
        // After destroy, a new database message adds no row, so the chat's listener is no longer
        // feeding the list.
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void searchFindsForwardsAndBackwardsHighlightsAndLeavesWithBack() {
        ChatActivity chat = openChat();
        bot("TEXT", "Hallo Welt", day(0), null);
        // Rows: 0 date, 1 "Hallo Welt", then "Nachricht i" at row i + 2, which puts i = 12 ("Noch
        // eine WELT") at row 14 and i = 39 at row 41.
        for (int i = 0; i < 40; i++) { // more rows than the screen shows
            bot("TEXT", i == 12 ? "Noch eine WELT" : "Nachricht " + i, day(0), null);
        }
        LinearLayoutManager lm = (LinearLayoutManager) list(chat).getLayoutManager();
        // The chat opens scrolled to the bottom, so row 14 is off screen before the search starts.
        assertTrue(lm.findFirstVisibleItemPosition() > 14);
        menu(chat, R.id.action_search);
        assertEquals(View.VISIBLE, shown(chat, R.id.toolbar_search));
        assertEquals(View.GONE, shown(chat, R.id.toolbar_home));
        menu(chat, R.id.action_search_forward);
        // Searching with an empty field shows a toast; this is the first toast of the test.
        assertEquals("Bitte geben Sie einen Text ein", ShadowToast.getTextOfLatestToast());

        ((EditText) chat.findViewById(R.id.toolbar_txt_search)).setText("welt");
        menu(chat, R.id.action_search_forward); // upwards from the bottom: "Noch eine WELT" (row 14)
        assertShown(chat, 14);
        Spanned hit = (Spanned) ((TextView) row(chat, 14).findViewById(R.id.txt_msg)).getText();
        BackgroundColorSpan span = hit.getSpans(0, hit.length(), BackgroundColorSpan.class)[0];
        // The match ignores case: "welt" finds "WELT", which starts after the 10 characters of
        // "Noch eine " and ends at 14.
        assertEquals(10, hit.getSpanStart(span));
        assertEquals(14, hit.getSpanEnd(span));
        menu(chat, R.id.action_search_forward); // on to "Hallo Welt" (row 1)
        list(chat);
        // Reaching row 1 scrolls the list to the very top, so the date row at 0 is fully visible.
        assertEquals(0, lm.findFirstCompletelyVisibleItemPosition());
        menu(chat, R.id.action_search_backward); // back down to row 14
        assertShown(chat, 14);
        // A found hit shows no toast, so the count still holds only the empty-search toast.
        assertEquals(1, ShadowToast.shownToastCount());

        ((EditText) chat.findViewById(R.id.toolbar_txt_search)).setText("Mond");
        menu(chat, R.id.action_search_forward);
        assertEquals("Es wurde nichts gefunden!", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.toolbar_txt_search)).setText("Nachricht 39");
        menu(chat, R.id.action_search_backward); // the newest message, in the last row
        assertShown(chat, 41);
        // The second toast is the "nothing found" for "Mond"; jumping to row 41 added none.
        assertEquals(2, ShadowToast.shownToastCount());
        bot("PICTURE", "Klassenfoto 4AHIT", day(0), null); // the newest row a picture: the walk stops there
        idle();
        ((EditText) chat.findViewById(R.id.toolbar_txt_search)).setText("Chemie");
        menu(chat, R.id.action_search_backward);
        assertEquals("Es wurde nichts gefunden!", ShadowToast.getTextOfLatestToast());
        // The new picture row is the third toast's cause: a backward search from there finds
        // nothing.
        assertEquals(3, ShadowToast.shownToastCount());

        // Back leaves search mode and brings back the home toolbar and the message input.
        chat.onBackPressed();
        assertEquals(View.VISIBLE, shown(chat, R.id.toolbar_home));
        assertEquals(View.GONE, shown(chat, R.id.toolbar_search));
        assertEquals(View.VISIBLE, shown(chat, R.id.msg_type));
    }

    @Test
    public void editModeCopiesSharesDeletesAndEndsWithTheLastDeselection() throws Exception {
        ChatActivity chat = openChat();
        // The files are created where the chat looks for saved test images, because sharing sends
        // file URIs only for files that exist.
        File tests = new File(Environment.getExternalStorageDirectory(), chat.getString(R.string.folder_root) + "/" + chat.getString(R.string.folder_testimages));
        File pic = new File(tests, "Bio_Test/Bio_TestS.0.jpg");
        File pdf = new File(tests, "Mathe_Test_3.pdf"); // the name MessageAdapter saves "Mathe Test: 3" under
        pic.getParentFile().mkdirs();
        assertTrue(pic.createNewFile() && pdf.createNewFile());
        String alt = bot("TEXT", "Alt", day(1), null);
        String eins = bot("TEXT", "Eins", day(0), null);
        bot("TEXT", "Zwei", day(0), null);
        bot("PICTURE", "Bild", day(0), null);
        bot("TEST", "Bio Test", day(0), "image");
        bot("TEST", "Mathe Test: 3", day(0), "pdf");
        idle(); // rows: 0 date, 1 Alt, 2 date, 3 Eins, 4 Zwei, 5 Bild, 6 Bio Test, 7 Mathe Test: 3

        // A long press starts edit mode with that row selected; later plain clicks add rows to the
        // selection or remove them.
        row(chat, 3).findViewById(R.id.column).performLongClick();
        assertEquals(View.VISIBLE, shown(chat, R.id.toolbar_edit));
        assertEquals(View.GONE, shown(chat, R.id.toolbar_home));
        row(chat, 4).findViewById(R.id.column).performClick();
        menu(chat, R.id.action_edit_copy);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied texts are joined in row order, each followed by a line break, and the copy ends
        // edit mode.
        assertEquals("Eins\nZwei\n", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, shown(chat, R.id.toolbar_home));

        row(chat, 5).findViewById(R.id.column).performLongClick();
        menu(chat, R.id.action_edit_copy);
        // A selection holding a picture is not copied and shows a toast instead.
        assertEquals("Bilder können nicht kopiert werden", ShadowToast.getTextOfLatestToast());

        row(chat, 6).findViewById(R.id.column).performLongClick();
        row(chat, 7).findViewById(R.id.column).performClick();
        menu(chat, R.id.action_edit_send);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both test rows are shared in one ACTION_SEND_MULTIPLE, wrapped in a chooser, with their
        // file URIs in row order.
        assertEquals(Arrays.asList(Uri.fromFile(pic), Uri.fromFile(pdf)), streams);
        // Sharing keeps edit mode open; it ends only when the last selected row is deselected.
        row(chat, 6).findViewById(R.id.column).performClick();
        assertEquals(View.GONE, shown(chat, R.id.toolbar_home));
        row(chat, 7).findViewById(R.id.column).performClick();
        assertEquals(View.VISIBLE, shown(chat, R.id.toolbar_home));

        // Scrolls to the top so rows 1 and 3 are laid out and have holders.
        list(chat).scrollToPosition(0);
        row(chat, 1).findViewById(R.id.column).performLongClick();
        row(chat, 3).findViewById(R.id.column).performClick();
        menu(chat, R.id.action_edit_delete);
        confirm(); // Alt's day loses its date row with it
        // Left are the "Heute" date row, Zwei, Bild, Bio Test and Mathe Test: 3, which is 5 rows;
        // the deleted rows are also gone from the database.
        assertEquals(5, list(chat).getAdapter().getItemCount());
        assertEquals("Heute", text(chat, 0, R.id.txt_date));
        assertEquals("Zwei", text(chat, 1, R.id.txt_msg));
        assertNull(db("userMessage/" + uid() + "/" + alt));
        assertNull(db("userMessage/" + uid() + "/" + eins));
        assertEquals(View.VISIBLE, shown(chat, R.id.toolbar_home));
    }

    @Test
    public void deleteAllEmptiesListDatabaseAndFoldersOrSaysTheHistoryIsEmpty() throws Exception {
        ChatActivity chat = openChat();
        menu(chat, R.id.action_delete_all);
        // With no messages, delete-all shows a toast instead of asking for confirmation.
        assertEquals("Der Verlauf ist leer", ShadowToast.getTextOfLatestToast());

        File root = new File(Environment.getExternalStorageDirectory(), chat.getString(R.string.folder_root));
        File tests = new File(root, chat.getString(R.string.folder_testimages));
        File classes = new File(root, chat.getString(R.string.folder_classimages));
        new File(tests, "Bio_Test").mkdirs();
        classes.mkdirs();
        assertTrue(new File(tests, "Bio_Test/a.jpg").createNewFile() && new File(classes, "b.jpg").createNewFile());
        bot("TEXT", "Eins", day(0), null);
        idle();
        menu(chat, R.id.action_delete_all);
        confirm();
        assertEquals(0, list(chat).getAdapter().getItemCount());
        assertNull(db("userMessage/" + uid()));
        // Delete-all also removes both image folders on external storage, together with the files
        // in them.
        assertFalse(tests.exists());
        assertFalse(classes.exists());
    }

    @Test
    public void rateOpensTheStoreAndBackTwiceClosesTheScreen() {
        ChatActivity chat = openChat();
        menu(chat, R.id.action_evaluate);
        // Rating opens the store page addressed by this app's package name.
        assertEquals(Uri.parse("market://details?id=" + chat.getPackageName()), shadowOf(chat).getNextStartedActivity().getData());

        chat.onBackPressed();
        idle();
        // The first back press only shows a snackbar; a second press finishes the activity.
        assertFalse(chat.isFinishing());
        assertNotNull(chat.findViewById(android.support.design.R.id.snackbar_text));
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }
}
