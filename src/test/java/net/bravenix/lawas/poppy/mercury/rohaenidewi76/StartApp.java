/*
 * Finds every launcher screen the app declares, starts each under Robolectric and waits for its
 * track list to fill. It then prints every non-empty text in the window and renders the window
 * into a PNG under target. All screens share one Host, which is closed after the last one.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (not part of the test run; mvn -B -Pstart test):
 * launches each player screen as Android's launcher would, prints the text it shows and saves it
 * as target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Walks the view tree depth-first and prints only TextViews with text; it never descends into
     * a TextView, and other leaf views print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // Fails at once unless the manifest exposes exactly two launcher screens.
        assertEquals(2, screens.size());
        for (ResolveInfo screen : screens) {
            String name = screen.activityInfo.name;
            // A fresh copy of the launcher intent, aimed at this one screen, becomes the
            // activity's starting intent; setup then creates, starts and resumes it.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(host.app, name)).setup().get();
            ListView tracks = activity.findViewById(R.id.tracks);
            // The condition needs both adapter items and laid-out rows, since a list with data but
            // no child views would show no tracks.
            host.await(() -> tracks.getCount() > 0 && tracks.getChildCount() > 0);
            View window = activity.getWindow().getDecorView();
            System.out.println(name + " shows:");
            printTexts(window);
            // The bitmap takes the decor view's laid-out size, and createBitmap throws if the
            // width or height is zero.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The file is named by the simple class name, so each screen gets its own PNG.
            String file = "target/" + activity.getClass().getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file);
        }
        host.close();
    }
}
