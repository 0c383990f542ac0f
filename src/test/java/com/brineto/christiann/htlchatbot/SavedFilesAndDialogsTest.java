/*
 * Checks drawn pixels, using Robolectric's native graphics mode. Solid-colour PNGs are saved as
 * class pictures, then tests check that a bot row and the full-screen viewer both show the file
 * named in the message. Another test reads the target SDK the file URIs depend on. The last checks
 * the delete-all dialog's title colour against its background. Helpers give views a fixed 480×800
 * layout and sample the centre pixel of a drawable.
 */
package com.brineto.christiann.htlchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Saved pictures drawn by Glide, files handed to other apps, and the dark dialogs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedFilesAndDialogsTest extends AppTestBase {

    /**
     * Measures exactly and lays out at 480×800 so the views get a real size.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The pager's page in view. */
    private static ImageView shownPage(ViewPager pager) {
        // The page whose left edge equals the pager's scroll offset is the one in view; other
        // children are neighbouring pages. It throws if no page lines up, for example mid-scroll.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ImageView) pager.getChildAt(i);
        }
        throw new AssertionError("no page in view");
    }

    /**
     * Draws d into a 40×40 bitmap and reads pixel (20, 20). For a solid-colour picture this is
     * that colour.
     */
    private static int centre(Drawable d) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 40, 40);
        d.draw(new Canvas(b));
        return b.getPixel(20, 20);
    }

    private static void savePicture(File file, int color) throws Exception {
        // A 16×16 bitmap filled with color, always encoded as PNG whatever the file's extension.
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void savedClassPictureShowsInItsRowAndTheViewerOpensAtIt() throws Exception {
        BotFileRowsTest.grantStorage();
        File dir = BotFileRowsTest.storage(R.string.folder_classimages);
        dir.mkdirs();
        savePicture(new File(dir, "a_alt.jpg"), Color.RED); // an older class picture, sorted first
        savePicture(new File(dir, "klasse_4a.jpg"), Color.BLUE);
        ChatActivity chat = openChat();
        // The message names klasse_4a.jpg, so its row should show blue even though the red file
        // sorts first.
        BotFileRowsTest.botSays("k1", 1700000000000L, "PICTURE", Map.of("text", "4A", "fileName", "klasse_4a.jpg", "link", List.of(Map.of("img", "http://localhost/unused.png"))));
        RecyclerView rv = chat.findViewById(R.id.recycler_view);
        layout(chat.getWindow().getDecorView());
        ImageView img = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img);
        BotFileRowsTest.await(() -> img.getDrawable() != null); // Glide decodes on its own threads
        // Blue shows that the row loaded the file named in the message.
        assertEquals(Color.BLUE, centre(img.getDrawable()));

        // The viewer must open at the tapped picture, so the page in view is blue, not the red
        // first file.
        img.performClick();
        ImageFullScreen viewer = follow(chat, ImageFullScreen.class);
        ViewPager pager = viewer.findViewById(R.id.pager);
        layout(viewer.getWindow().getDecorView());
        BotFileRowsTest.await(() -> shownPage(pager).getDrawable() != null);
        assertEquals(Color.BLUE, centre(shownPage(pager).getDrawable()));
    }

    @Test
    public void sharedAndOpenedFilesLeaveAsFileUrisWhichTheTargetSdkAllows() {
        // Uri.fromFile goes to other apps (share, open a test, the gallery); from target 24 on, Android 7+ refuses it.
        assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 23);
    }

    @Test
    public void darkDeleteAllDialogShowsItsTitleOnADarkPanel() {
        ChatActivity chat = openChat(); // dark mode is the default
        BotFileRowsTest.botSays("k1", 1700000000000L, "TEXT", Map.of("text", "Eins"));
        // The delete-all item is passed straight to onOptionsItemSelected, without opening the
        // menu.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_all));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title view is found by the platform id "alertTitle".
        int title = ((TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"))).getCurrentTextColor();
        // The panel colour is the centre pixel of the dialog window's background drawable.
        int panel = centre(dialog.getWindow().getDecorView().getBackground());
        // Contrast is the gap between the title's and the panel's channel sums, and it must exceed
        // 384, an average of 128 per channel. For example, a white title (765) on a black panel
        // (0) gives 765.
        int contrast = Math.abs(Color.red(title) + Color.green(title) + Color.blue(title) - Color.red(panel) - Color.green(panel) - Color.blue(panel));
        assertTrue("title " + Integer.toHexString(title) + " on " + Integer.toHexString(panel), contrast > 3 * 128);
    }
}
