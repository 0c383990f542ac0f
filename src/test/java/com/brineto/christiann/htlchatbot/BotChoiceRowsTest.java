/*
 * Drives the chat with bot messages of the types ALARM, TERMIN, USERINFO, NOBOTTEXT, TIMETABLE and
 * MENU. bot writes each message under the signed-in user's message path, and the tests then read
 * the rows back from the RecyclerView. tap finds an answer button by its label, and effects are
 * checked through the next started intent, content-resolver inserts, preferences and values
 * fetched with read. Each write or tap must be followed by layout, so the adapter has bound fresh
 * view holders before row looks one up by position.
 */
package com.brineto.christiann.htlchatbot;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The bot's choice rows (alarm, calendar, class, settings, timetable, menu) as the chat shows them. */
public class BotChoiceRowsTest extends AppTestBase {

    /**
     * Pairs alternating key and value arguments: map("a", 1, "b", 2) gives {a=1, b=2}. Keys must
     * be Strings and the argument count must be even, or the cast or kv[i + 1] throws.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static DatabaseReference ref(String path) { return FirebaseDatabase.getInstance().getReference(path); }

    /**
     * getCurrentUser must be non-null here, so the uid-based helpers are only usable after
     * openChat.
     */
    static String uid() { return FirebaseAuth.getInstance().getCurrentUser().getUid(); }

    /**
     * Prefixes the user's message root: mine("/a1") is userMessage/<uid>/a1, and mine("") is the
     * whole root.
     */
    static String mine(String path) { return "userMessage/" + uid() + path; }

    /** Writes a bot message into userMessage/<uid>/<key> as the server does and lets the chat show it. */
    static void bot(ChatActivity chat, String key, String mediaType, Map<String, Object> content) {
        // The message is stored with userId bot and a current timestamp; mediaType selects the
        // kind of row the chat draws for it.
        ref(mine("/" + key)).setValue(map("userId", "bot", "mediaType", mediaType, "key", key,
                "timestamp", String.valueOf(System.currentTimeMillis()), "timezone", "GMT+0100", "content", content));
        layout(chat);
    }

    static void layout(ChatActivity chat) {
        idle();
        RecyclerView rv = chat.findViewById(R.id.recycler_view);
        // Forces a 1080 by 20000 pixel layout, which is tall enough for every row in these tests
        // to be bound; a row outside the laid-out area has no view holder, and row would fail on
        // null.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        // The second idle runs whatever the layout pass posted.
        idle();
    }

    /**
     * Works only for positions that are currently bound, which is why callers lay out first.
     */
    static View row(ChatActivity chat, int i) { return ((RecyclerView) chat.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView; }

    /**
     * Returns "" when the view has no TextView with that id. For example, position 0 has no
     * txt_msg, and texts reports it as an empty string.
     */
    static String text(View v, int id) {
        TextView tv = v.findViewById(id);
        return tv == null ? "" : tv.getText().toString();
    }

    /** The message texts of rows from..to-1. */
    static List<String> texts(ChatActivity chat, int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < to; i++) out.add(text(row(chat, i), R.id.txt_msg));
        return out;
    }

    /** The texts of a group's children: the answer buttons of a row or the cells of a grid. */
    static List<String> labels(View row, int id) {
        ViewGroup g = row.findViewById(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(((TextView) g.getChildAt(i)).getText().toString());
        return out;
    }

    static void tap(ChatActivity chat, int position, String label) {
        // Clicks the child at the label's index. If the label is absent, indexOf gives -1,
        // getChildAt returns null, and the click throws.
        View row = row(chat, position);
        ((ViewGroup) row.findViewById(R.id.btnsSub)).getChildAt(labels(row, R.id.btnsSub).indexOf(label)).performClick();
        layout(chat);
    }

    @SuppressWarnings("unchecked")
    static <T> T read(String path) {
        // A one-slot array lets the anonymous listener hand its value out. The value arrives only
        // once idle has run the callback, and it stays null if the path is empty or the read is
        // cancelled.
        final Object[] out = {null};
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        return (T) out[0];
    }

    /** The shown dialog holding the view (a dialog may open another one over itself). */
    static Dialog shown(int viewId) {
        // The isShowing check skips dialogs that were shown earlier and have since been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) return d;
        throw new AssertionError("no dialog with that view");
    }

    static void install(ChatActivity chat, ComponentName c, String action, String category) throws Exception {
        // Registers c together with a filter for the action and category, so an intent with that
        // action resolves to an installed activity.
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void alarmYesSetsTheClockChangeOpensTheDialogNoAnswersAndOldPromptsGo() throws Exception {
        ChatActivity chat = openChat();
        install(chat, new ComponentName("com.example.clock", "com.example.clock.SetAlarm"), AlarmClock.ACTION_SET_ALARM, Intent.CATEGORY_DEFAULT);
        // a0 is already processed and a1 is still unanswered; the newer a2 prompt follows both.
        bot(chat, "a0", "ALARM", map("text", "Schon erledigt", "day", "1", "hour", "6", "minute", "0", "processed", true));
        bot(chat, "a1", "ALARM", map("text", "Alter Wecker?", "day", "1", "hour", "6", "minute", "0"));
        bot(chat, "a2", "ALARM", map("text", "Wecker um 6:30?", "day", "0 4", "hour", "6", "minute", "30"));
        // the older unanswered prompt leaves list and database; the answered one stays, without buttons
        assertEquals(asList("", "Schon erledigt", "Wecker um 6:30?"), texts(chat, 0, 3));
        // The superseded prompt is deleted from the database, not just hidden from the list.
        assertNull(read(mine("/a1")));
        assertTrue(labels(row(chat, 1), R.id.btnsSub).isEmpty());
        assertEquals(asList("Ja", "Ändern", "Nein"), labels(row(chat, 2), R.id.btnsSub));

        tap(chat, 2, "Ändern");
        // The time dialog is located by its picker, since further dialogs may be open over it.
        Dialog dialog = shown(R.id.simpleTimePicker);
        Spinner days = dialog.findViewById(R.id.spinner);
        assertEquals("Montag-Freitag", days.getAdapter().getItem(0).toString());
        assertEquals(5, days.getAdapter().getCount());
        TimePicker time = dialog.findViewById(R.id.simpleTimePicker);
        // The picker starts at the proposal's hour and minute, 6:30.
        assertEquals(asList(6, 30), asList(time.getCurrentHour(), time.getCurrentMinute()));
        dialog.dismiss();

        tap(chat, 2, "Ja");
        Intent alarm = shadowOf(chat).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(asList(6, 30), asList(alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1), alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1)));
        // Bot days count Sunday as 0, while Calendar counts Sunday as 1, so day "0 4" reaches the
        // clock as [1, 5], Sunday and Thursday.
        assertEquals(asList(1, 5), alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        // Answering writes processed true into the message content, the same flag that leaves a0
        // without buttons.
        assertEquals(true, this.<Map<?, ?>>read(mine("/a2/content")).get("processed"));
        // The user's answer and the bot's confirmation are appended as rows 3 and 4.
        assertEquals(asList("Ja, bitte stell den Wecker.", "Der Wecker wurde gestellt."), texts(chat, 3, 5));
        assertTrue(labels(row(chat, 2), R.id.btnsSub).isEmpty());

        bot(chat, "a3", "ALARM", map("text", "Noch ein Wecker?", "day", "1", "hour", "7", "minute", "0"));
        // a3 lands at position 5, after the two rows that the Ja answer added.
        tap(chat, 5, "Nein");
        assertEquals(asList("Nein, danke.", "Alles klar, dann nicht."), texts(chat, 6, 8));
        List<Object> types = new ArrayList<>();
        for (Object m : this.<Map<?, ?>>read(mine("")).values()) types.add(((Map<?, ?>) m).get("mediaType"));
        // Two answered prompts, each storing the user's line and the reply, give four NOBOTTEXT
        // entries.
        assertEquals(4, java.util.Collections.frequency(types, "NOBOTTEXT"));
    }

    /** Ändern on a proposal whose days need "Benutzerdefiniert": its OK takes the ticked days. */
    static String customDays(ChatActivity chat, int position) {
        tap(chat, position, "Ändern");
        // The latest dialog is the day chooser opened over the time dialog. Its OK writes the
        // ticked days into the time dialog's txtDay, which is read back from that dialog's decor
        // view.
        AlertDialog time = (AlertDialog) shown(R.id.simpleTimePicker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text(time.getWindow().getDecorView(), R.id.txtDay);
    }

    @Test
    public void alarmChangeTicksTheProposedDaysAndSaturdayReachesTheClockAsSeven() throws Exception {
        ChatActivity chat = openChat();
        install(chat, new ComponentName("com.example.clock", "com.example.clock.SetAlarm"), AlarmClock.ACTION_SET_ALARM, Intent.CATEGORY_DEFAULT);
        bot(chat, "a1", "ALARM", map("text", "Wecker?", "day", "3 6", "hour", "6", "minute", "0")); // Wednesday and Saturday
        // Days "3 6" tick Wednesday and Saturday; txtDay lists Saturday first, and each
        // abbreviation is followed by a space.
        assertEquals("Sa Mi ", customDays(chat, 1));
        ((AlertDialog) shown(R.id.simpleTimePicker)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This OK belongs to the time dialog itself and starts the alarm intent.
        layout(chat);
        // The order follows txtDay: SATURDAY is 7 and WEDNESDAY is 4.
        assertEquals(asList(Calendar.SATURDAY, Calendar.WEDNESDAY), shadowOf(chat).getNextStartedActivity().getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // bot days: 0 Sunday .. 6 Saturday, today is today - 1
        bot(chat, "a2", "ALARM", map("text", "Wecker?", "day", String.valueOf((today + 2) % 7), "hour", "6", "minute", "0")); // in three days
        // Example: on a Monday, today is 2, so the proposed bot day is (2 + 2) % 7 = 4, which is
        // Thursday. The expected label is index (2 + 3) % 7 = 5 of the list starting at Sa, which
        // is "Do". Position 4 follows a1 and the two answer rows.
        assertEquals(asList("Sa", "So", "Mo", "Di", "Mi", "Do", "Fr").get((today + 3) % 7) + " ", customDays(chat, 4));
    }

    @Test
    public void alarmChangeTodayOnASaturdaySetsSaturday() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is shifted whole days away from UTC until the local day is Saturday. On
        // a UTC Tuesday (3) the shift is four days, and on a UTC Saturday it is zero.
        int utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK);
        TimeZone.setDefault(new SimpleTimeZone((Calendar.SATURDAY - utcDay) * 86400000, "Sa")); // today is a Saturday
        try {
            ChatActivity chat = openChat();
            install(chat, new ComponentName("com.example.clock", "com.example.clock.SetAlarm"), AlarmClock.ACTION_SET_ALARM, Intent.CATEGORY_DEFAULT);
            bot(chat, "a1", "ALARM", map("text", "Wecker?", "day", "1", "hour", "6", "minute", "0"));
            tap(chat, 1, "Ändern");
            AlertDialog time = (AlertDialog) shown(R.id.simpleTimePicker);
            ((Spinner) time.findViewById(R.id.spinner)).setSelection(2); // Heute
            // Choosing Heute on a Saturday shows Sa as the day.
            assertEquals("Sa", text(time.getWindow().getDecorView(), R.id.txtDay));
            time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Today on a Saturday reaches the clock as [7], which is Calendar.SATURDAY.
            assertEquals(asList(Calendar.SATURDAY), shadowOf(chat).getNextStartedActivity().getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        } finally {
            // Restores the zone even when an assertion fails, so later tests see the real date.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void terminAsksForThePermissionThenYesEntersTheEventAndChangeOpensThePickers() {
        ChatActivity chat = openChat();
        bot(chat, "t1", "TERMIN", map("text", "Termin eintragen?", "title", "Elternsprechtag",
                "date", asList("Mon Dec 21 2026 10:00:00 GMT+0100 (CET)")));
        // Without WRITE_CALENDAR, the TERMIN row first shows the permission text and a single
        // button in place of the prompt.
        assertEquals(chat.getString(R.string.permission_calender_bot_answer), text(row(chat, 1), R.id.txt_msg));
        assertEquals(asList(chat.getString(R.string.permission_calender_bot_answer_btn)), labels(row(chat, 1), R.id.btnsSub));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Calls the result callback directly, as the system would after its dialog; the grant
        // above also makes later permission checks pass.
        chat.onRequestPermissionsResult(ChatActivity.PERMISSION_REQUEST_CODE_CALENDAR,
                new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        layout(chat);
        assertEquals("Termin eintragen?", text(row(chat, 1), R.id.txt_msg));
        assertEquals(asList("Ja", "Ändern", "Nein"), labels(row(chat, 1), R.id.btnsSub));

        tap(chat, 1, "Ändern");
        Dialog dialog = shown(R.id.terminTitle);
        assertEquals("Elternsprechtag", text(dialog.getWindow().getDecorView(), R.id.terminTitle));
        dialog.findViewById(R.id.popup_btn_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so December shows as 11.
        assertEquals(asList(2026, 11, 21), asList(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(),
                picker.getDatePicker().getDayOfMonth()));
        picker.dismiss();
        dialog.dismiss();

        tap(chat, 1, "Ja");
        List<InsertStatement> inserts = shadowOf(chat.getContentResolver()).getInsertStatements();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
        assertEquals("Elternsprechtag", inserts.get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        // DTSTART is compared as epoch milliseconds derived from the message's date string.
        assertEquals(1797843600000L, (long) inserts.get(0).getContentValues().getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(asList("Ja, bitte trag den Termin ein.", "Der Termin wurde in Ihren Kalender eingetragen."), texts(chat, 2, 4));
        // Once answered, the prompt row loses its buttons.
        assertTrue(labels(row(chat, 1), R.id.btnsSub).isEmpty());
    }

    @Test
    public void userInfoStoresAKnownClassAndRefusesAnUnknownOneAndOpenPrefOpensTheAppSettings() {
        // Classes are seeded before the chat opens. Typed input is matched against the fifth
        // constructor argument, the class name, and the third argument, 42, is the id that is
        // stored.
        ref("webUntis/classes").setValue(asList(new Class(true, 3, 41, "1. Jahrgang", "1AHEL", 7), new Class(true, 3, 42, "2. Jahrgang", "2AHEL", 8)));
        ChatActivity chat = openChat();
        bot(chat, "u1", "USERINFO", map("text", "In welche Klasse gehen Sie?", "buttonText", "Klasse wählen"));
        tap(chat, 1, "Klasse wählen");
        AlertDialog dialog = (AlertDialog) shown(R.id.auto_txt_class);
        TextView input = dialog.findViewById(R.id.auto_txt_class);
        input.setText("9ZZZ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An unknown class keeps the dialog open and shows the error in txt_class_status.
        assertEquals("Diese Klasse gibt es nicht!", text(dialog.getWindow().getDecorView(), R.id.txt_class_status));
        assertTrue(dialog.isShowing());

        input.setText("2AHEL");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The chosen class goes to default preferences under the key named by pref_name_class.
        assertEquals("2AHEL", PreferenceManager.getDefaultSharedPreferences(chat).getString(chat.getString(R.string.pref_name_class), null));
        Map<?, ?> info = read("userInfo/" + uid());
        // The database returns whole numbers as Long, hence 42L.
        assertEquals(asList("2AHEL", 42L), asList(info.get("name"), info.get("id")));

        // OPENPREF in descript makes the button open this app's system details page.
        bot(chat, "p1", "NOBOTTEXT", map("text", "Bitte erlauben Sie den Zugriff.", "descript", "OPENPREF", "buttonText", "Einstellungen"));
        tap(chat, 2, "Einstellungen");
        Intent settings = shadowOf(chat).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + chat.getPackageName(), settings.getDataString());
    }

    static Map<String, Object> lesson(String code, int date, int start, int end, String subject) {
        // Builds one lesson. date is written as yyyymmdd and times as hhmm integers, so 850 is
        // shown as 8:50. code is left out for a normal lesson and otherwise set to cancelled or
        // irregular.
        Map<String, Object> m = map("activityType", "Unterricht", "date", date, "startTime", start, "endTime", end, "su", asList(map("name", subject)));
        if (code != null) m.put("code", code);
        return m;
    }

    static Intent answerOffer(ChatActivity chat, View row) {
        // Clicking the timetable row opens an offer dialog, and its positive button starts
        // whatever the chat picks.
        row.performClick();
        idle();
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TypedValue accent = new TypedValue(); // dark like the chat: no dark-mode choice is stored
        offer.getContext().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(chat.getResources().getColor(R.color.colorDarkmodeAccent), accent.data);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the intent the positive button started; it depends on whether an activity is
        // installed for the timetable app's package.
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void timetableDrawsTheWeekSwitchesPlansSyncsAndOffersTheTimetableApp() throws Exception {
        ChatActivity chat = openChat();
        // Unit 945 is never used by any lesson, so it gets no time cell below.
        bot(chat, "tt", "TIMETABLE", map("text", "Stundenplan", "classId", 7, "updated", String.valueOf(System.currentTimeMillis()),
                "timetable", asList(lesson(null, 20261221, 800, 850, "AM"), lesson("cancelled", 20261221, 850, 940, "D"),
                        lesson("irregular", 20261222, 800, 850, "E")),
                "timegridUnits", asList(map("startTime", 800), map("startTime", 850), map("startTime", 945))));
        View row = row(chat, 1);
        // The range title runs from the earliest to the latest lesson date, 20261221 to 20261222.
        assertEquals("Stundenplan von 21.12.2026 bis 22.12.2026", text(row, R.id.txt_msg));
        // the original plan shows first, without irregular lessons; the substitution plan strikes cancelled ones
        assertEquals(asList("Tafel", "8:00", "8:50", "Mo", "AM", "D", "Di", "Mi", "Do", "Fr"), labels(row, R.id.timetableOriginal));
        assertEquals(asList("Tafel", "8:00", "8:50", "Mo", "AM", "D", "Di", "E", "Mi", "Do", "Fr"), labels(row, R.id.timetable));
        // Child 5 is D, the cancelled Monday lesson at 8:50, in the cell order listed above.
        TextView cancelled = (TextView) ((ViewGroup) row.findViewById(R.id.timetable)).getChildAt(5);
        assertTrue((cancelled.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The original plan is what shows first, labelled Stammplan.
        assertEquals(asList(View.GONE, View.VISIBLE, "Stammplan"), asList(row.findViewById(R.id.timetable).getVisibility(),
                row.findViewById(R.id.timetableOriginal).getVisibility(), text(row, R.id.plan_status_activ)));
        // rl_change_table swaps which grid is visible and relabels the status.
        row.findViewById(R.id.rl_change_table).performClick();
        assertEquals(asList(View.VISIBLE, View.GONE, "Vertretungsplan"), asList(row.findViewById(R.id.timetable).getVisibility(),
                row.findViewById(R.id.timetableOriginal).getVisibility(), text(row, R.id.plan_status_activ)));

        // Sync writes an updateTimetable request into the message content, holding the classId
        // (read back as 7L) and the text.
        row.findViewById(R.id.btn_sync).performClick();
        layout(chat);
        assertEquals(map("classId", 7L, "text", "Stundenplan"), this.<Map<?, ?>>read(mine("/tt/content")).get("updateTimetable"));
        // Replacing the stored timetable rebinds the row. The grid shrinks to one unit, and the
        // sync button and spinner return to their idle state.
        ref(mine("/tt/content/timetable")).setValue(asList(lesson(null, 20261221, 800, 850, "PH")));
        layout(chat);
        row = row(chat, 1);
        assertEquals(asList("Tafel", "8:00", "Mo", "PH", "Di", "Mi", "Do", "Fr"), labels(row, R.id.timetableOriginal));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_sync).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.progress_loading).getVisibility());

        // With nothing installed for that package, the offer opens its store page.
        assertEquals("market://details?id=com.grupet.web.app", answerOffer(chat, row).getDataString());
        ComponentName untis = new ComponentName("com.grupet.web.app", "com.grupet.web.app.Main");
        install(chat, untis, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // Once a launcher activity exists for the package, the same offer starts it directly.
        assertEquals(untis, answerOffer(chat, row).getComponent());
    }

    @Test
    public void menuShowsTheChosenDaysMealsInTheChosenSize() {
        // Sets size 20 before the chat opens; the menu texts use it as sp.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("size", "20").commit();
        ChatActivity chat = openChat();
        // The menu row takes the meals of whichever day button is chosen.
        bot(chat, "m1", "MENU", map("text", "Speiseplan", "menu", asList(map("date", "20261222", "lunch1", "Gulasch"), // out of date order
                map("date", "20261221", "soup", "Nudelsuppe", "lunch1", "Schnitzel", "lunch2", "Pasta", "lunch3", "Salat", "dessert", "Obst", "dinner", "Brot"))));
        View row = row(chat, 1);
        // The title still spans both days, even though the list is not in date order.
        assertEquals("Speiseplan von 21.12.2026 bis 22.12.2026", text(row, R.id.txt_msg));
        row.findViewById(R.id.meal_btn_tu).performClick();
        // Tuesday lists only lunch1, so the two missing slots show Keine Angabe.
        assertEquals(asList("Gulasch", "Keine Angabe", "Keine Angabe"), asList(text(row, R.id.textMenu1), text(row, R.id.textMenu2), text(row, R.id.textMenu3)));
        // The chosen day's button is disabled, leaving only the other day selectable.
        assertFalse(row.findViewById(R.id.meal_btn_tu).isEnabled());
        row.findViewById(R.id.meal_btn_mo).performClick();
        assertEquals(asList("Schnitzel", "Pasta", "Salat"), asList(text(row, R.id.textMenu1), text(row, R.id.textMenu2), text(row, R.id.textMenu3)));
        assertEquals(asList(false, true), asList(row.findViewById(R.id.meal_btn_mo).isEnabled(), row.findViewById(R.id.meal_btn_tu).isEnabled()));
        // 20 sp is converted to pixels with the test display metrics and compared within 0.01.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, chat.getResources().getDisplayMetrics());
        assertEquals(size, ((TextView) row.findViewById(R.id.textMenu3)).getTextSize(), 0.01f);
    }
}
