/*
 * Robolectric tests for the gallery, imprint and upload screens, each opened from the chat's menu
 * and fed with real files under the app's external storage folders. Helpers turn folder string
 * resources into paths, write small files, find a tab's GridView among the gallery's fragments,
 * and tap or long-press a cell by position. Files are written only after WRITE_EXTERNAL_STORAGE is
 * granted, and the gallery is then opened or reopened so the new instance lists them. Where the
 * gallery is recreated or receives a result, an ActivityController is kept so that
 * controller.get() returns the instance in use.
 */
package com.brineto.christiann.htlchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class GalleryScreensTest extends AppTestBase {

    /**
     * Builds the path from external storage, then the folder_root string, then the string whose
     * resource id is passed. For example, folder(R.string.folder_testimages) gives
     * <external>/<folder_root>/<folder_testimages>.
     */
    static File folder(int name) {
        String root = RuntimeEnvironment.getApplication().getString(R.string.folder_root);
        return new File(new File(Environment.getExternalStorageDirectory(), root), RuntimeEnvironment.getApplication().getString(name));
    }

    static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    /**
     * Returns the grid of the first attached fragment that is an instance of tab, and throws an
     * AssertionError with the tab's class name if none is attached. The fragment's view must
     * already exist, or getView() is null.
     */
    static GridView grid(GalleryActivity gallery, java.lang.Class<? extends Fragment> tab, int gridId) {
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return (GridView) f.getView().findViewById(gridId);
        }
        throw new AssertionError(tab.getName());
    }

    /**
     * getChildAt counts visible cells, so i is relative to the first visible row, not the adapter
     * start.
     */
    static String label(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.txt_pic)).getText().toString();
    }

    static void tap(GridView grid, int i) {
        // Passes i as both position and id, which assumes the adapter's ids equal positions.
        grid.performItemClick(grid.getChildAt(i), i, i);
    }

    static void press(GridView grid, int i) {
        // Calls the long-click listener directly instead of simulating a touch, so it fails if no
        // listener is set.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
    }

    @Test
    public void galleryListsOpensMarksSharesAndDeletes() throws Exception {
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_gallery);
        GalleryActivity gallery = follow(chat, GalleryActivity.class);
        GridView tests = grid(gallery, Tab1Tests.class, R.id.gridViewTest);
        View empty = (View) tests.getEmptyView();
        // Without the storage permission the empty view shows the permission message, and its
        // settings button opens the app details screen.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(gallery.getString(R.string.permission_calender_bot_answer),
                ((TextView) empty.findViewById(R.id.empty_txt_view)).getText().toString());
        empty.findViewById(R.id.btn_settings).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(gallery).getNextStartedActivity().getAction());

        // Test layout: one picture folder holding a single picture, a PDF directly in the test
        // folder, and two class pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File testDir = new File(folder(R.string.folder_testimages), "Mathe_Test");
        File testPic = file(testDir, "Mathe_TestS.0.jpg");
        File pdf = file(folder(R.string.folder_testimages), "Deutsch.pdf");
        File pic1 = file(folder(R.string.folder_classimages), "4AHIT.jpg");
        file(folder(R.string.folder_classimages), "5BHIT.jpg");
        // Up finishes this gallery; the next one, opened from the chat, sees the files written
        // above.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
        shadowOf(chat).clickMenuItem(R.id.action_gallery);
        // kept as a controller: deleting recreates the activity
        ActivityController<GalleryActivity> controller =
                Robolectric.buildActivity(GalleryActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        gallery = controller.get();
        tests = grid(gallery, Tab1Tests.class, R.id.gridViewTest);
        GridView pics = grid(gallery, Tab2Classpics.class, R.id.gridViewClasspic);
        // The PDF is listed before the picture folder. Captions take a kind prefix and drop the
        // extension, and underscores show as spaces. Class pictures are lowercased with no
        // extension, so "4AHIT.jpg" becomes "4ahit".
        assertEquals(2, tests.getChildCount());
        assertEquals("PDF:\nDeutsch", label(tests, 0));
        assertEquals("BILD:\nMathe Test", label(tests, 1));
        // a picture folder after a PDF still gets the picture layout
        assertEquals(android.widget.ImageView.ScaleType.CENTER_CROP,
                ((android.widget.ImageView) tests.getChildAt(1).findViewById(R.id.image)).getScaleType());
        assertEquals("4ahit", label(pics, 0));
        assertEquals("5bhit", label(pics, 1));

        // A picture folder opens ImageFullScreen with the folder's path in the "Path" extra. A PDF
        // starts an outer intent that carries an ACTION_VIEW for the file URI under EXTRA_INTENT.
        tap(tests, 1);
        Intent full = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageFullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(testDir.getPath(), full.getStringExtra("Path"));
        tap(tests, 0);
        Intent view = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());

        View edit = gallery.findViewById(R.id.toolbar_edit);
        // The long-press enters mark mode and shows the edit toolbar. Taps then toggle marks: cell
        // 1 on, cell 1 off, cell 0 off. With nothing marked, the toolbar hides.
        press(tests, 0);
        assertEquals(View.VISIBLE, edit.getVisibility());
        tap(tests, 1);
        tap(tests, 1);
        tap(tests, 0);
        assertEquals(View.GONE, edit.getVisibility());
        // Marks cells 0 and 1. The shared URIs follow grid order, and for a picture folder the
        // share carries the picture inside it, not the folder.
        press(tests, 0);
        tap(tests, 1);
        shadowOf(gallery).clickMenuItem(R.id.action_edit_send);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> sent = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(java.util.Arrays.asList(Uri.fromFile(pdf), Uri.fromFile(testPic)), sent);
        // In mark mode, up only leaves mark mode; the gallery stays open.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(gallery.isFinishing());

        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        // After switching to the class pictures tab, the first picture (4AHIT.jpg) is long-pressed
        // and deleted.
        press(pics, 0);
        shadowOf(gallery).clickMenuItem(R.id.action_edit_delete);
        idle();
        assertFalse(pic1.exists());
        // The delete recreates the gallery, so both the activity and its grid are fetched again;
        // only 5bhit is left.
        gallery = controller.get();
        pics = grid(gallery, Tab2Classpics.class, R.id.gridViewClasspic);
        assertEquals(1, pics.getChildCount());
        assertEquals("5bhit", label(pics, 0));
        // Outside mark mode, up finishes the gallery.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void scrolledRowsKeepTheirKindAlsoForAFolderEmptiedMeanwhile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File last = null;
        // Six PDFs and six picture folders give twelve rows, more than fit on screen, so the grid
        // must scroll. last is the only picture in the sixth folder.
        for (int i = 0; i < 6; i++) {
            file(folder(R.string.folder_testimages), "Deutsch" + i + ".pdf");
            last = file(new File(folder(R.string.folder_testimages), "Mathe" + i), "Mathe" + i + "S.0.jpg");
        }
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_gallery);
        ActivityController<GalleryActivity> controller =
                Robolectric.buildActivity(GalleryActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        GridView tests = grid(controller.get(), Tab1Tests.class, R.id.gridViewTest);
        // the last folder's picture is deleted while the gallery is in the background
        controller.pause();
        assertTrue(last.delete());
        controller.resume();
        idle();
        // scrolling down hands the PDF rows on to the picture folders
        while (tests.getLastVisiblePosition() < tests.getCount() - 1) tests.scrollListBy(100);
        // After scrolling, each visible cell must have the scale type of its own row: CENTER for
        // PDF rows, CENTER_CROP otherwise. This catches a recycled cell keeping the layout of a
        // row it showed earlier.
        for (int i = 0; i < tests.getChildCount(); i++) {
            // Child i on screen pairs with adapter position firstVisible + i.
            GalleryItem item = (GalleryItem) tests.getItemAtPosition(tests.getFirstVisiblePosition() + i);
            assertEquals(item.getFormat().equals("PDF") ? android.widget.ImageView.ScaleType.CENTER : android.widget.ImageView.ScaleType.CENTER_CROP,
                    ((android.widget.ImageView) tests.getChildAt(i).findViewById(R.id.image)).getScaleType());
        }
    }

    @Test
    public void grantingFromTheSettingsOrTheDialogListsTheSavedFolders() throws Exception {
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_gallery);
        ActivityController<GalleryActivity> controller =
                Robolectric.buildActivity(GalleryActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        GalleryActivity gallery = controller.get();
        ((View) grid(gallery, Tab1Tests.class, R.id.gridViewTest).getEmptyView()).findViewById(R.id.btn_settings).performClick();
        // The settings screen is started for a result. Meanwhile a picture folder is written and
        // the permission granted. The gallery lists it even though the result code is
        // RESULT_CANCELED.
        Intent settings = shadowOf(gallery).getNextStartedActivityForResult().intent;
        file(new File(folder(R.string.folder_testimages), "Mathe_Test"), "Mathe_TestS.0.jpg");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(gallery).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        GridView tests = grid(controller.get(), Tab1Tests.class, R.id.gridViewTest);
        assertEquals(1, tests.getChildCount());
        assertEquals("BILD:\nMathe Test", label(tests, 0));

        file(folder(R.string.folder_testimages), "Deutsch.pdf");
        // The permission callback is called directly with request code 3 and a grant; the relisted
        // grid also shows the new PDF.
        controller.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(2, grid(controller.get(), Tab1Tests.class, R.id.gridViewTest).getChildCount());
    }

    @Test
    public void markModeOffersDeleteOnlyOnTheClassPicturesTab() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        file(folder(R.string.folder_testimages), "Deutsch.pdf");
        file(folder(R.string.folder_classimages), "4AHIT.jpg");
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_gallery);
        GalleryActivity gallery = follow(chat, GalleryActivity.class);
        // The edit toolbar's menu is the same object in both checks below.
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) gallery.findViewById(R.id.toolbar_edit)).getMenu();
        // On the tests tab, mark mode offers send but hides delete.
        press(grid(gallery, Tab1Tests.class, R.id.gridViewTest), 0);
        idle();
        assertTrue(menu.findItem(R.id.action_edit_send).isVisible());
        assertFalse(menu.findItem(R.id.action_edit_delete).isVisible());

        // Up leaves mark mode before the tab is switched.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        // On the class pictures tab, mark mode offers both send and delete.
        press(grid(gallery, Tab2Classpics.class, R.id.gridViewClasspic), 0);
        idle();
        assertTrue(menu.findItem(R.id.action_edit_send).isVisible());
        assertTrue(menu.findItem(R.id.action_edit_delete).isVisible());
    }

    @Test
    public void fullScreenShowsTheClassPicturesOrTheFolderFromTheTappedOneAndSwipes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File testDir = new File(folder(R.string.folder_testimages), "Mathe_Test");
        // Two pictures go in one test folder, and three class pictures in the class folder.
        for (int i = 0; i < 2; i++) file(testDir, "Mathe_TestS." + i + ".jpg");
        for (String name : new String[]{"1A.jpg", "2B.jpg", "3C.jpg"}) file(folder(R.string.folder_classimages), name);
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_gallery);
        GalleryActivity gallery = follow(chat, GalleryActivity.class);

        // Tapping the second class picture opens a viewer over all three class pictures at index
        // 1, captioned "2b".
        tap(grid(gallery, Tab2Classpics.class, R.id.gridViewClasspic), 1);
        ImageFullScreen full = follow(gallery, ImageFullScreen.class);
        ViewPager pager = (ViewPager) full.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2b", ((TextView) full.findViewById(R.id.txt_descript)).getText().toString());
        // arrowScroll returns true when the page changed, here from 1 to 2.
        assertTrue(pager.arrowScroll(View.FOCUS_RIGHT));
        assertEquals(2, pager.getCurrentItem());

        // Tapping the picture folder opens a viewer over just that folder's two pictures, starting
        // at 0.
        tap(grid(gallery, Tab1Tests.class, R.id.gridViewTest), 0);
        full = follow(gallery, ImageFullScreen.class);
        pager = (ViewPager) full.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void imprintShowsItsTextAndUpGoesBack() {
        ChatActivity chat = openChat();
        // The imprint shows the imprint_text resource, and up finishes it.
        shadowOf(chat).clickMenuItem(R.id.action_impressum);
        ImprintActivity imprint = follow(chat, ImprintActivity.class);
        assertEquals(imprint.getString(R.string.imprint_text),
                ((TextView) imprint.findViewById(R.id.txt_imprint)).getText().toString());
        shadowOf(imprint).clickMenuItem(android.R.id.home);
        assertTrue(imprint.isFinishing());
    }

    /** Picks the file in the activity's picker and saves it under the name. */
    static void upload(UploadActivity upload, File picked, String name) {
        // The pick button must start ACTION_GET_CONTENT for a result. The result returns the
        // picked file's URI, then the name is typed and save is pressed.
        upload.findViewById(R.id.btn_upload_pick).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((TextView) upload.findViewById(R.id.txt_upload_name)).setText(name);
        upload.findViewById(R.id.btn_upload_save).performClick();
    }

    @Test
    public void uploadSavesAPictureOrPdfUnderItsNameWhereTheGalleryListsIt() throws Exception {
        // A folder under the cache dir stands in for the files the user picks.
        File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "phone");
        ChatActivity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.action_upload);
        UploadActivity upload = follow(chat, UploadActivity.class);
        // A name of only spaces is refused with a toast. The activity stays open and no test
        // folder is created.
        upload(upload, file(tmp, "foto.png"), "  ");
        assertEquals(upload.getString(R.string.upload_msg_no_name), ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing());
        assertFalse(folder(R.string.folder_testimages).exists());

        ((TextView) upload.findViewById(R.id.txt_upload_name)).setText("Mathe Test");
        // Typing a name on the same activity and saving again succeeds and finishes it.
        upload.findViewById(R.id.btn_upload_save).performClick();
        assertTrue(upload.isFinishing());
        shadowOf(chat).clickMenuItem(R.id.action_upload);
        // The second upload picks a PDF named "Physik 2".
        upload(follow(chat, UploadActivity.class), file(tmp, "plan.pdf"), "Physik 2");

        // Spaces in the name become underscores. A picture goes into its own folder as <name>S.0
        // with the picked extension (.png here). A PDF is stored directly as <name>.pdf. Both keep
        // the three picked bytes.
        File testDir = folder(R.string.folder_testimages);
        File pic = new File(testDir, "Mathe_Test/Mathe_TestS.0.png");
        File pdf = new File(testDir, "Physik_2.pdf");
        assertEquals(3, pic.length());
        assertEquals(3, pdf.length());
        // Utils lists the picture folder's path before the PDF's path.
        assertEquals(java.util.Arrays.asList(pic.getParent(), pdf.getPath()), new Utils(chat).getAllTestpicDirPaths());
        // DatabaseHelper maps each saved path back to the name as typed, with spaces.
        assertEquals("Mathe Test", new DatabaseHelper(chat).getDescriptofKey(pic.getPath()));
        assertEquals("Physik 2", new DatabaseHelper(chat).getDescriptofKey(pdf.getPath()));
    }
}
