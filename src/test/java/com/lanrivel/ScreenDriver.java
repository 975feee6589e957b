/*
 * Drives one screen for a test. The constructor makes sure a StreamServer answers on port 8930,
 * registers STREAM with the shadow media player, builds an AppHost and launches the screen. open,
 * recreate and closeScreen replace controller and screen, so callers must read screen only after
 * the last of these. Waits go through host.runUntil, which lets queued work run until a condition
 * holds. The row, dialog, share and status-page helpers build on those waits. close must come
 * last, because it shuts down the host's services.
 */
package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
    /**
     * The URL that the shadow player is told about and that expanded .pls entries resolve to.
     */
    static final String STREAM = "http://127.0.0.1:8930/stream";

    final AppHost host;
    /**
     * Replaced on every open and recreate, so a reference held across those calls points at the
     * old activity.
     */
    Activity screen;
    private final Class<? extends Activity> screenClass;
    private ActivityController<? extends Activity> controller;

    /** Starts the stand-in (or reuses the one on the port), makes the AppHost and opens the screen. */
    ScreenDriver(Class<? extends Activity> screenClass) throws IOException
    {
        try {
            // The 128 is the bitrate that assertTrackInfoFromTheServer expects as "128 kbps", and
            // the text is the song the status page reports. A BindException means the port is
            // already served, so all drivers in the JVM share one server, which is never stopped
            // here.
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // A stand-in (another test's or a running one) already serves the arrays' port.
        }
        // An hour long, so the shadow player plays on through the test (-1 would complete at once).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new AppHost();
        this.screenClass = screenClass;
        open();
    }

    /** Opens the screen (again, after {@link #closeScreen}). */
    void open()
    {
        open(null);
    }

    /** Opens the screen with this launch intent. */
    void open(Intent intent)
    {
        // With a null intent, as open() passes, the launch intent is whatever AppHost.launch
        // chooses.
        controller = host.launch(screenClass, intent);
        screen = controller.get();
    }

    /** Recreates the screen, as a rotation does: the new one gets the saved state and the same intent. */
    void recreate()
    {
        controller.recreate();
        // Runs the work queued by the recreation before the new activity is read.
        host.runFor(0);
        screen = controller.get();
    }

    /** Closes the screen; the services run on. */
    void closeScreen()
    {
        // The lifecycle has to go down in this order: pause, then stop, then destroy.
        controller.pause().stop().destroy();
    }

    /** Closes the screen, then ends the services, so nothing outlives the test. */
    void close()
    {
        closeScreen();
        host.shutDown();
    }

    /** Waits for the list's stations and for the screen's playlist manager to neither load nor save. */
    void awaitStations(int stations)
    {
        // Every manager keeps its status in the prefs "com.lanrivel.<screen>.PlaylistManager", key STATUS.
        final SharedPreferences manager =
                screen.getSharedPreferences("com.lanrivel." + screenClass.getSimpleName() + ".PlaylistManager", 0);
        // A status key that is missing reads as "UNKNOWN", which matches none of the three busy
        // states, so a manager that never wrote a status counts as idle once the count matches.
        host.runUntil(stations + " stations listed", () -> count() == stations
                && !manager.getString("STATUS", "UNKNOWN").matches("LOADING|EXPANDING|SAVING"));
    }

    /** The list's items so far (none before the list arrives). */
    private int count()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Before the adapter is set, the count is 0 rather than a failure, so awaitStations can
        // keep polling.
        return (list.getAdapter() != null) ? list.getAdapter().getItemCount() : 0;
    }

    AudioItem item(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    View row(final int position)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView keeps view holders only for rows that have been laid out, so this waits
        // until the row exists before returning its view.
        host.runUntil("row " + position + " laid out", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row and waits until AudioService plays and the controls show this title. */
    void play(int position, String title)
    {
        row(position).performClick();
        final AudioService player = host.service(AudioService.class);
        // Waiting on the title as well as on isPlaying keeps a station that was already playing
        // from passing for the one just tapped.
        host.runUntil("playing", () -> player.isPlaying() && text(R.id.track_title).equals(title));
    }

    String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the view with this id in a row or a dialog's window. */
    static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id)
    {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Long-presses the row and picks the context menu item with this title. */
    void contextMenu(int position, int titleResId)
    {
        // The long press has to be handled, and it opens the context menu as the latest dialog;
        // its ListView holds one entry per menu item.
        assertTrue(row(position).performLongClick());
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            // Each entry is compared through its string form against the resolved title string.
            if (screen.getString(titleResId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                // Lets the work posted by the item click run before the caller checks its effect.
                host.runFor(0);
                return;
            }
        }
        // Reached only when no entry's text equals the title.
        throw new AssertionError("no context menu item " + screen.getString(titleResId));
    }

    /** Picks Track info from the row's context menu; returns the dialog that replaces the progress one. */
    Dialog trackInfo(int position)
    {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // A progress dialog comes up first, so this waits for an AppCompat AlertDialog that is
        // actually showing.
        host.runUntil("track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The row's track info shows the station's status line from the stand-in, song included; then it is closed. */
    void assertTrackInfoFromTheServer(int position, String stationTitle) throws IOException
    {
        Dialog info = trackInfo(position);
        // The title view holds the station title, a blank line, and then the song that the status
        // page names at this moment.
        assertEquals(stationTitle + "\n\n" + song(), text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        // Listener counts can be any number, but the bitrate must be the 128 the server was built
        // with.
        assertTrue(station, station.matches("Station is online\nListeners: \\d+ \\(unique: \\d+\\)\n"
                + "Peak listeners: \\d+\nMaximum listeners: \\d+\nBitrate: 128 kbps"));
        // Dismissed so that the next latest-dialog lookup does not find this one.
        info.dismiss();
    }

    /** Taps shuffle on and off, then repeat through one track, all tracks and off; the player's list follows. */
    void assertIndicatorsCycle()
    {
        // The list is read from AudioService, so the checks below prove the player's playlist
        // follows the screen's taps.
        Playlist list = host.service(AudioService.class).getPlaylist();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // The expected order assumes the list starts SEQUENTIAL with repeat OFF; two shuffle taps
        // and three repeat taps bring it back to that state.
        for (Playlist.PlaybackOrder order : new Playlist.PlaybackOrder[] {Playlist.PlaybackOrder.SHUFFLE, Playlist.PlaybackOrder.SEQUENTIAL}) {
            assertTrue(shuffle.performClick());
            assertEquals(order, list.playbackOrder);
        }
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            assertTrue(repeat.performClick());
            assertEquals(mode, list.repeatMode);
        }
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText()
    {
        // Taking the next started activity consumes it, so two shares in a row are read one after
        // the other.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The song the stand-in's status page names now. */
    static String song() throws IOException
    {
        try (InputStream in = new URL("http://127.0.0.1:8930/7.html").openStream()) {
            // Tags are stripped, and the split is capped at seven parts, so the seventh keeps any
            // commas in the song. For example, "1,1,1,1,32,128,A, B" gives "A, B".
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7)[6];
        }
    }

    /** The first view of this type in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type)
    {
        // Depth first: the view itself is checked, then each child's subtree in child order, and
        // the first match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
