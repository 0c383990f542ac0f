/*
 * Checks bot rows that show text or fetch files: class pictures, test picture strips, test PDFs,
 * and the chained test chooser. Before each test a local HTTP server starts on a free port. It
 * serves a small PNG, a PDF body held back until pdfGate opens, and the same body sent without a
 * length; link builds message links that point at it. botSays writes messages under the user's
 * path, and row forces a layout before looking a row up. Downloads run on background threads, so
 * await polls for their result while running the main looper.
 */
package com.brineto.christiann.htlchatbot;

import static java.util.List.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Bot rows as the chat shows them: texts, class pictures, test pictures, test PDFs and the test chooser. */
@SuppressWarnings("unchecked")
public class BotFileRowsTest extends AppTestBase {

    private static final long TS = 1700000000000L; // 23:13 at GMT+0100
    private HttpServer server;
    /**
     * Holds the /test.pdf handler back, keeping a download in flight long enough to see its
     * progress bar and cancel it.
     */
    private final CountDownLatch pdfGate = new CountDownLatch(1);
    /**
     * 3000 bytes of 'p', served as the PDF body and compared byte for byte with the saved file.
     */
    private final byte[] pdf = new byte[3000];

    @Before
    public void startServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG encoded in memory, served at /pic.png.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Arrays.fill(pdf, (byte) 'p');
        // Port 0 lets the system choose a free port, which link reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", ex -> send(ex, png.toByteArray()));
        server.createContext("/test.pdf", ex -> {
            // Waits at most ten seconds and then answers anyway, so a test that never opens the
            // gate still ends.
            try { pdfGate.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            send(ex, pdf);
        });
        server.createContext("/chunked.pdf", ex -> { // no content-length: a chunked answer
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) { out.write(pdf); }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opens the gate first, so a handler still blocked in /test.pdf can finish before the
        // server stops.
        pdfGate.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        // Sends the exact body length as the content length, unlike /chunked.pdf.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private List<Map<String, String>> link(String path) {
        // A single-entry list whose img is the full URL on this server; a path with no handler,
        // such as /missing.pdf, is answered with 404.
        return of(Map.of("img", "http://127.0.0.1:" + server.getAddress().getPort() + path));
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Writes a bot message into userMessage/<uid>/<key> as the server does. */
    static void botSays(String key, long ts, String mediaType, Map<String, Object> content) {
        // Built with Map.of, so no key or value may be null.
        FirebaseDatabase.getInstance().getReference("userMessage").child(uid()).child(key).setValue(Map.of("userId", "bot",
                "mediaType", mediaType, "content", content, "timestamp", String.valueOf(ts), "timezone", "GMT+0100", "key", key));
        idle();
    }

    /** Lays the list out and returns the row at the adapter position (row 0 is the date). */
    private static View row(ChatActivity chat, int pos) {
        RecyclerView rv = chat.findViewById(R.id.recycler_view);
        // Lays out again on every call, 6000 pixels tall, so rows added since the last call are
        // bound too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Downloads run as real AsyncTasks: wait for them, running what they post to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 25 ms each, about ten seconds, running the main looper each
        // round so results posted by the background task reach the views.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Fails with a message if the condition still does not hold after the last round.
        assertTrue("background work did not finish", done.getAsBoolean());
    }

    private static String text(View row, int id) {
        // Throws if the row has no TextView with that id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static File storage(int folder) {
        String root = RuntimeEnvironment.getApplication().getString(R.string.folder_root);
        // Resolves <external storage>/<folder_root>/<folder> from string resources; the tests look
        // for saved files there.
        return new File(new File(Environment.getExternalStorageDirectory(), root), RuntimeEnvironment.getApplication().getString(folder));
    }

    static void grantStorage() {
        // Only grants the permission; tests that need an open chat to react also call
        // onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void botTextAndNoBotTextAreLeftRowsWithTheTimeOfDay() {
        ChatActivity chat = openChat();
        botSays("k1", TS, "TEXT", Map.of("text", "Hallo"));
        botSays("k2", TS + 60000, "NOBOTTEXT", Map.of("text", "Servus"));
        botSays("k3", TS + 120000, "VIDEO", Map.of("text", "Neu")); // types without a row of their own show as text
        // TEST with contentType docx is drawn as a plain text row as well.
        botSays("k4", TS + 180000, "TEST", Map.of("text", "Skript", "contentType", "docx"));
        List<String> texts = of("Hallo", "Servus", "Neu", "Skript"), times = of("23:13", "23:14", "23:15", "23:16");
        for (int i = 1; i <= 4; i++) {
            View row = row(chat, i);
            assertEquals(texts.get(i - 1), text(row, R.id.txt_msg));
            // Each row shows its timestamp at GMT+0100, so the four messages one minute apart show
            // consecutive minutes.
            assertEquals(times.get(i - 1), text(row, R.id.myTime));
            assertNull(row.findViewById(R.id.img_status)); // item_chat_left, not the user's row
            // getRules holds a nonzero entry for each rule set, so this checks that the bubble is
            // aligned to the left edge.
            assertTrue(((RelativeLayout.LayoutParams) row.findViewById(R.id.bubble).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        }
        // The same NOBOTTEXT content with the user's own id as userId is drawn as the user's row
        // instead.
        FirebaseDatabase.getInstance().getReference("userMessage").child(uid()).child("k5").setValue(Map.of("userId", uid(), "mediaType", "NOBOTTEXT",
                "content", Map.of("text", "Einstellungen", "descript", "OPENPREF"), "timestamp", String.valueOf(TS), "timezone", "GMT+0100", "key", "k5"));
        idle();
        assertEquals("Einstellungen", text(row(chat, 5), R.id.txt_msg));
        assertNotNull(row(chat, 5).findViewById(R.id.img_status)); // the user's own row
    }

    @Test
    public void pictureAsksForStorageThenIsDownloadedSavedAndOpensFullScreen() throws Exception {
        File dir = storage(R.string.folder_classimages);
        dir.mkdirs();
        Files.write(new File(dir, "a_alt.jpg").toPath(), new byte[]{1}); // an older class picture, sorted first
        ChatActivity chat = openChat();
        botSays("k1", TS, "PICTURE", Map.of("text", "4A", "fileName", "klasse_4a.jpg", "link", link("/pic.png")));
        View row = row(chat, 1);
        // Without storage permission the picture row shows the permission text, and its first
        // button leads to the app settings.
        assertEquals(chat.getString(R.string.permission_calender_bot_answer), text(row, R.id.txt_msg));
        ((ViewGroup) row.findViewById(R.id.btns)).getChildAt(0).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(chat).getNextStartedActivity().getAction());
        row.findViewById(R.id.column).performClick(); // no file while the permission is missing: the first picture
        assertEquals(0, shadowOf(chat).getNextStartedActivity().getIntExtra("Number", -1));

        grantStorage();
        // Sends the grant result for the storage request code, after which the row shows the
        // caption and fetches the picture.
        chat.onRequestPermissionsResult(ChatActivity.PERMISSION_REQUEST_CODE_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Fetches the row again after the rebind instead of reusing the earlier view.
        View bound = row(chat, 1);
        File saved = new File(dir, "klasse_4a.jpg");
        // Done once the file has data and the loading spinner has gone.
        await(() -> saved.length() > 0 && bound.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        assertEquals("4A", text(bound, R.id.txt_msg));
        assertEquals(View.VISIBLE, bound.findViewById(R.id.img).getVisibility());
        // The permission button is removed once the picture is shown.
        assertEquals(0, ((ViewGroup) bound.findViewById(R.id.btns)).getChildCount());

        bound.findViewById(R.id.img).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageFullScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("PICTURE", open.getStringExtra("MediaType"));
        // Number 1: the saved klasse_4a.jpg comes after a_alt.jpg in the folder, so the picture
        // opens at index 1.
        assertEquals(1, open.getIntExtra("Number", -1));
        bound.findViewById(R.id.column).performClick(); // the caption opens the same picture
        assertEquals(1, shadowOf(chat).getNextStartedActivity().getIntExtra("Number", -1));
    }

    @Test
    public void testPicturesAreSavedInTheTestFolderAndOpenAtTheirIndex() throws Exception {
        grantStorage();
        ChatActivity chat = openChat();
        // Two links to the same picture give a strip of two entries.
        List<Map<String, String>> links = new ArrayList<>(link("/pic.png"));
        links.addAll(link("/pic.png"));
        botSays("k1", TS, "TEST", Map.of("text", "Mathe Test 1", "contentType", "image", "link", links));
        ViewGroup strip = row(chat, 1).findViewById(R.id.imgs_scrool_view);
        assertEquals(2, strip.getChildCount());
        // The test title becomes the folder name with spaces as underscores (Mathe Test 1 becomes
        // Mathe_Test_1). Each picture is saved as <name>S.<index>.jpg.
        File dir = new File(storage(R.string.folder_testimages), "Mathe_Test_1");
        ViewGroup second = (ViewGroup) strip.getChildAt(1); // the picture and its progress bar
        // The second entry's progress bar hiding shows that its download has been applied to the
        // view.
        await(() -> new File(dir, "Mathe_Test_1S.0.jpg").length() > 0 && new File(dir, "Mathe_Test_1S.1.jpg").length() > 0
                && second.getChildAt(1).getVisibility() == View.GONE);

        second.getChildAt(0).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageFullScreen.class.getName(), open.getComponent().getClassName());
        // The tapped second picture opens at index 1, with its folder passed as Path.
        assertEquals(1, open.getIntExtra("Number", -1));
        assertEquals(dir.toString(), open.getStringExtra("Path"));
        assertEquals("TEST", open.getStringExtra("MediaType"));
    }

    @Test
    public void testPdfDownloadsWithProgressCancelsOpensAndNeedsInternet() throws Exception {
        grantStorage();
        ChatActivity chat = openChat();
        botSays("k1", TS, "TEST", Map.of("text", "Test 3: Physik", "contentType", "pdf", "link", link("/test.pdf")));
        View row = row(chat, 1), bubble = row.findViewById(R.id.bubble), cancel = row.findViewById(R.id.btn_cancel);
        ProgressBar progress = row.findViewById(R.id.progress);
        // The title Test 3: Physik drops the colon and joins the words with underscores.
        File file = new File(storage(R.string.folder_testimages), "Test_3_Physik.pdf");

        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a tap shows the no-internet toast and creates no file.
        shadowOf(cm).setActiveNetworkInfo(null);
        bubble.performClick();
        assertEquals(chat.getString(R.string.msg_no_inet_download), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        shadowOf(cm).setActiveNetworkInfo(online);

        bubble.performClick(); // the server holds the answer back until the gate opens
        // While the gate holds the answer back, both the progress bar and the cancel button are
        // visible.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancel comes before the gate opens, and the download that was cut off must leave no file
        // behind.
        cancel.performClick();
        pdfGate.countDown();
        await(() -> progress.getVisibility() != View.VISIBLE);
        assertFalse(file.exists());

        bubble.performClick();
        await(() -> progress.getVisibility() != View.VISIBLE);
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        // A finished download leaves the bar at 100.
        assertEquals(100, progress.getProgress());

        shadowOf(cm).setActiveNetworkInfo(null); // a saved PDF opens without a connection
        bubble.performClick();
        // Opening goes through a chooser that wraps an ACTION_VIEW of the file URI with type
        // application/pdf.
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
    }

    @Test
    public void testPdfFromAServerThatSendsNoLengthIsSavedWholeAndAFailedOneLeavesNoFile() throws Exception {
        grantStorage();
        ChatActivity chat = openChat();
        botSays("k1", TS, "TEST", Map.of("text", "Test 4", "contentType", "pdf", "link", link("/chunked.pdf")));
        View row = row(chat, 1);
        row.findViewById(R.id.bubble).performClick();
        await(() -> row.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        // Even without a content length, all 3000 bytes must be written.
        assertArrayEquals(pdf, Files.readAllBytes(new File(storage(R.string.folder_testimages), "Test_4.pdf").toPath()));

        botSays("k2", TS, "TEST", Map.of("text", "Test 5", "contentType", "pdf", "link", link("/missing.pdf"))); // the server answers 404
        View failed = row(chat, 2);
        failed.findViewById(R.id.bubble).performClick();
        await(() -> failed.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertFalse(new File(storage(R.string.folder_testimages), "Test_5.pdf").exists()); // so the next tap downloads again
    }

    /**
     * Builds a TESTCHOOSE message for class 4AHIF. testNr holds one list per subject, and student
     * one list per subject and test number, so the same indices walk all three lists.
     */
    private static void chooser(String key, String startAt, List<?> subject, List<?> testNr, List<?> student) {
        botSays(key, TS, "TESTCHOOSE", Map.of("text", "Welcher Test?", "startAt", startAt, "testClass", "4AHIF",
                "subject", subject, "testNr", testNr, "student", student));
    }

    /** Labels of the row's current buttons, then a tap on the one at index tap. */
    private static List<String> buttonsThenTap(View row, int tap) {
        // Labels are read before the tap, because the tap replaces the buttons with those of the
        // next level.
        ViewGroup btns = row.findViewById(R.id.btnsSub);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < btns.getChildCount(); i++) labels.add(((TextView) btns.getChildAt(i)).getText().toString());
        btns.getChildAt(tap).performClick();
        idle();
        return labels;
    }

    /** Texts of the user's TEXT messages stored under userMessage/<uid>, in key order. */
    private static List<String> sentTexts() {
        List<String> sent = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("userMessage").child(uid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                // getValue must be a map, which holds once the chat has stored messages under this
                // user.
                for (Object o : ((Map<String, Object>) s.getValue()).values()) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    // Keeps only TEXT entries written with the user's own id, skipping bot
                    // messages.
                    if ("TEXT".equals(m.get("mediaType")) && uid().equals(m.get("userId")))
                        sent.add((String) ((Map<String, Object>) m.get("content")).get("text"));
                }
            }
            @Override public void onCancelled(DatabaseError e) { }
        });
        // The list fills only once idle has run the callback.
        idle();
        return sent;
    }

    @Test
    public void testChooserWalksSubjectNumberStudentAndSendsTheUsersText() {
        ChatActivity chat = openChat();
        // Choosing index 1 at every level walks Deutsch, then testNr[1] = [3, 4] where it takes 4,
        // then student[1][1] = [D, E] where it takes E.
        chooser("k1", "subject", of("Mathe", "Deutsch"), of(of(1, 2), of(3, 4)), of(of(of("A"), of("B")), of(of("C"), of("D", "E"))));
        View row = row(chat, 1);
        assertEquals(of("Mathe", "Deutsch"), buttonsThenTap(row, 1));
        assertEquals(of("3", "4"), buttonsThenTap(row, 1));
        assertEquals(of("D", "E"), buttonsThenTap(row, 1));
        // txt_level shows the chosen path with -> between the levels.
        assertEquals("Deutsch->4->E", text(row, R.id.txt_level));
        // The sent text is Test, the subject, the number and the student, with the class appended
        // without a space.
        assertEquals(of("Test Deutsch 4 E4AHIF"), sentTexts());
    }

    @Test
    public void testChooserStartingAtTestNrOrStudentOffersEveryEntryOfThatLevel() {
        ChatActivity chat = openChat();
        // Starting at testNr skips the subject level and uses the only subject, Mathe; tapping 2
        // and then C sends Test Mathe 2 C4AHIF.
        chooser("k1", "testNr", of("Mathe"), of(of(1, 2)), of(of(of("A"), of("B", "C"))));
        // Starting at student skips both levels above it and uses test 2 directly.
        chooser("k2", "student", of("Mathe"), of(of(2)), of(of(of("Anna", "Ben"))));
        View byNr = row(chat, 1);
        assertEquals(of("1", "2"), buttonsThenTap(byNr, 1));
        assertEquals(of("B", "C"), buttonsThenTap(byNr, 1));
        assertEquals(of("Anna", "Ben"), buttonsThenTap(row(chat, 2), 1));
        assertEquals(of("Test Mathe 2 C4AHIF", "Test Mathe 2 Ben4AHIF"), sentTexts());
    }
}
