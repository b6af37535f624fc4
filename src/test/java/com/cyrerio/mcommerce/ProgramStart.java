/*
 * Runs the app the way a launcher would, under Robolectric on a fixed-size screen, and records
 * what its first screen shows. TestServers.start brings up the shop and payment servers before
 * anything else. The launcher activity is then resolved through the package manager and driven
 * through its lifecycle. The test waits for the AsyncTask serial queue and the main looper to go
 * quiet, then prints the title and every visible text and draws the window's decor view into a PNG
 * under target.
 */
package com.cyrerio.mcommerce;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): starts the stand-in servers, launches the activity of the
 * manifest's launcher intent, prints what its first screen shows and writes a picture of it to
 * target/home.png. Run with: mvn test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        TestServers.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Asks the package manager for activities matching MAIN plus LAUNCHER in this package and
        // takes the first; with no match get(0) throws IndexOutOfBoundsException before any
        // activity is built.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so the decor view is attached and laid out at the qualifier size.
        final Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        final View screen = activity.getWindow().getDecorView();
        // the catalogue refresh runs on AsyncTask's serial queue: wait until it has drained
        final boolean[] drained = new boolean[1];
        // The serial executor runs its tasks one after another, so this marker runs only once
        // every task queued before it has finished; waitFor idles the main looper each round,
        // delivering what those tasks posted there.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
        TestServers.waitFor(() -> drained[0]);

        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println(texts(screen, new StringBuilder()));
        // Width and height come from the layout pass that setup() ran; a new ARGB_8888 bitmap
        // starts fully transparent, so anything the view does not paint stays clear in the PNG.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home.png");
        // The path has a parent, so getParentFile is non-null; mkdirs creates target when it is
        // missing and does nothing otherwise, so the stream can open on a clean tree.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Collects texts depth first in child order, one per line; a view that is not VISIBLE cuts off
     * its whole subtree, and a TextView with empty text adds nothing.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
