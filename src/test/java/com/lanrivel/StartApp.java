/*
 * Launches one screen, named by the "screen" system property, in AppHost as a runnable tool rather
 * than a check. It waits for the first list rows, gives the screen another second, prints the
 * title, every row and whichever control texts and buttons exist, then lays the window out at
 * 480x800 and writes it to a PNG. NATIVE graphics mode is what makes the drawn bitmap hold real
 * pixels.
 */
package com.lanrivel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen in its host here (Robolectric through AppHost), not a test of it:
 * {@code mvn -B -q test -Dtest=StartApp -Dscreen=Radio240458 -Dsurefire.failIfNoSpecifiedTests=false}.
 * Expects the stand-in stream server on port 8930. Prints the list rows and the control texts and
 * saves the window as target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Defaults to Radio240458 when no property is given.
        String screen = System.getProperty("screen", "Radio240458");
        AppHost host = new AppHost();
        // The name is prefixed with the package; a class that is not an Activity fails at
        // asSubclass.
        Activity activity = host.launch(Class.forName("com.lanrivel." + screen).asSubclass(Activity.class)).get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // At least one row has to arrive; the extra second lets the controls settle before they
        // are printed.
        host.runUntil("the list's rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        host.runFor(1000);

        System.out.println(screen + ": " + activity.getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  row " + i + ": " + item.title + " | " + item.description + " | " + item.uri);
        }
        for (int id : new int[] { R.id.track_title, R.id.time_current }) {
            // A missing view is skipped rather than treated as a failure, so screens without these
            // views still print.
            if (activity.findViewById(id) == null) {
                continue; // a screen without the controls bar (Radio241015)
            }
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next }) {
            View button = activity.findViewById(id);
            if (button == null) {
                continue;
            }
            // Buttons are identified by their content description and reported as shown only when
            // VISIBLE.
            System.out.println("  " + button.getContentDescription() + " button: "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }

        View window = activity.getWindow().getDecorView();
        // Both dimensions are EXACTLY, so the window is sized to 480x800 whatever its content asks
        // for, matching the bitmap below.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder has to exist there.
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  window: target/" + screen + ".png");
    }
}
