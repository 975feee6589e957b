package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens a screen through AppHost for a test, with the stand-in stream server on the arrays' port
 * 8930, and works its list: rows, a row's context menu, the track-info dialog, the shared text.
 */
final class ScreenDriver
{
    static final String STREAM = "http://127.0.0.1:8930/stream";

    final AppHost host;
    final Activity screen;
    private final ActivityController<? extends Activity> controller;

    ScreenDriver(Class<? extends Activity> screenClass) throws IOException
    {
        try {
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // A stand-in (another test's or a running one) already serves the arrays' port.
        }
        // An hour long, so the shadow player plays on through the test (-1 would complete at once).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new AppHost();
        controller = host.launch(screenClass);
        screen = controller.get();
    }

    /** Closes the screen, then ends the services, so nothing outlives the test. */
    void close()
    {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** The list's items so far (none before the list arrives). */
    int count()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return (list.getAdapter() != null) ? list.getAdapter().getItemCount() : 0;
    }

    AudioItem item(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    View row(final int position)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("row " + position + " laid out", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu item with this title. */
    void contextMenu(int position, int titleResId)
    {
        assertTrue(row(position).performLongClick());
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(titleResId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                host.runFor(0);
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(titleResId));
    }

    /** Waits for the track-info dialog that replaces the "getting track info" one. */
    Dialog trackInfoDialog()
    {
        host.runUntil("track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText()
    {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The song the stand-in's status page names now. */
    static String song() throws IOException
    {
        try (InputStream in = new URL("http://127.0.0.1:8930/7.html").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7)[6];
        }
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
