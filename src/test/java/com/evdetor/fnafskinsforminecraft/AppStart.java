/*
 * Drives the app from its launcher intent through every screen it opens, printing each screen's
 * title and visible texts and saving the last screen as a PNG. A screen counts as done when no new
 * activity start is recorded within the polling window. The intent it started, if any, becomes the
 * next screen. The system property country picks the country that OutsideServers report, with US
 * as the default.
 */
package com.evdetor.fnafskinsforminecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.OutsideServers;

/**
 * The app's start here, as its host would run it (see the README): the launcher activity from the
 * manifest, then each screen that it opens, with the outside servers served by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        OutsideServers servers = new OutsideServers(System.getProperty("country", "US"));
        servers.start();
        Application app = RuntimeEnvironment.getApplication();
        // A phone has an ANDROID_ID, which the consent screen hashes.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            // The class is loaded by name from the recorded intent's component, and that intent is
            // passed in so the screen sees what it was started with.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // Polls up to 60 times. Each round advances the main looper by 100 ms of Robolectric
            // time and sleeps 50 ms of real time so that work on other threads, such as server
            // replies, can finish. That allows at most 6 s of looper time and 3 s of real time per
            // screen.
            for (int i = 0; i < 60 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                // getNextStartedActivity removes the intent it returns, so each start is seen
                // once.
                intent = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            printTexts(screen.getWindow().getDecorView());
        }
        // After the loop, screen is the last one built: the one that started nothing within its
        // window.
        View decor = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and draw renders the whole window
        // into it.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen saved to " + file.getAbsolutePath());
        servers.stop();
    }

    private static void printTexts(View view) {
        // Buttons are TextViews, so their labels print too; hidden or empty views are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // The walk is depth-first, so texts print in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

}
