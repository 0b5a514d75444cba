/*
 * Each test resolves the app's launcher activities and opens one of them by its index in the list
 * the package manager returns. start builds that activity, lets it settle, then builds whichever
 * activity it started, and so on until one starts nothing. The last screen is drawn and saved, and
 * collectTexts walks its view tree for the texts that are shown.
 */
package com.melbera.me;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs each launcher entry of the manifest as Android starts it, follows the
 * activities it opens until the screen settles, then writes a PNG of that screen under target/
 * and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcher() throws Exception {
        start(0, "launcher");
    }

    @Test
    public void navigationLauncher() throws Exception {
        start(1, "navigation-launcher");
    }

    private void start(int entry, String name) throws Exception {
        // The query is limited to this package, so only the app's own launcher entries are listed.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // The entry index picks from the resolved list; an index past its end throws, and the test
        // fails before any activity is built.
        launch.setClassName(launchers.get(entry).activityInfo.packageName, launchers.get(entry).activityInfo.name);

        Activity activity = null;
        // next is the intent the previously built activity started; the chain ends at the first
        // activity that starts no other.
        for (Intent next = launch; next != null; next = shadowOf(activity).getNextStartedActivity()) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Twenty rounds of 50 ms sleep plus a main-looper idle, about one second per screen.
            // This lets work from other threads post back before the next intent is read.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println(activity.getClass().getSimpleName() + " (" + png + "): " + texts);
        // Passes only if the PNG has content and the final screen shows at least one non-empty
        // text.
        assertTrue(png.length() > 0 && !texts.isEmpty());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so blank labels don't count towards the assertion.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
