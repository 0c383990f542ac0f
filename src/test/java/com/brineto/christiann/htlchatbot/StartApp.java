/*
 * Launches PrivacyPolicy the way a launcher would, then follows each activity it starts until one
 * starts nothing. It prints the last screen's name and every visible non-empty text, then draws
 * that screen at 480×800 into target/screen.png. The main looper is idled after each setup so
 * posted work, including any forwarding, has run before the next start is read.
 */
package com.brineto.christiann.htlchatbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a launcher would: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each started intent's component name is loaded as an Activity class and built with that
        // intent. The loop ends when an activity starts nothing, for example after the gate
        // forwards to the chat.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(
                    java.lang.Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        View v = activity.getWindow().getDecorView();
        // Same fixed 480×800 size as the bitmap, so the drawing fills it exactly.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View v) {
        // Walks depth-first and skips whole subtrees that are not VISIBLE. It prints any non-empty
        // text, which includes buttons and edit fields, since they are TextViews.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
