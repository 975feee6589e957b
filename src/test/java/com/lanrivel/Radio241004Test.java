package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio241004 as the app joins it, through AppHost and the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241004Test
{
    static final String STREAM = "http://127.0.0.1:8930/stream";

    private AppHost host;
    private ActivityController<Radio241004> controller;
    private RecyclerView list;

    @Before
    public void openScreen() throws IOException
    {
        host = startHost();
        controller = host.launch(Radio241004.class);
        list = awaitStations(host, controller.get());
    }

    @After
    public void closeScreen()
    {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        Radio241004 screen = controller.get();
        assertEquals(STREAM, ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri);
        assertEquals("Radio 241004 One", text(list.getChildAt(0), R.id.title_text));
        assertEquals("Radio 241004 Two", text(list.getChildAt(1), R.id.title_text));

        list.getChildAt(0).performClick();
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying()
                && text(screen.getWindow().getDecorView(), R.id.track_title).equals("Radio 241004 One"));

        assertTrackInfoFromTheServer(host, screen, list.getChildAt(0), "Radio 241004 One");

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241004 One " + STREAM, sharedText(screen));
    }

    /** Item 1 is a file on the server: its info is the file's tags, read by MetadataFetchTask. */
    @Test
    public void trackInfoOfTheRemoteFileShowsItsTags()
    {
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8930/track.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        choose(controller.get(), list.getChildAt(1), R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo(host).getWindow().getDecorView();
        assertEquals("Radio 241004 Two", text(info, R.id.title_text));
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
        assertEquals("Quiet", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A new AppHost, with the stand-in server on the arrays' port (reused if one runs there). */
    static AppHost startHost() throws IOException
    {
        try {
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // A stand-in already serves the port.
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return new AppHost();
    }

    /** The screen's list once its two stations show and its manager is idle. */
    static RecyclerView awaitStations(AppHost host, Activity screen)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final String prefs = "com.lanrivel." + screen.getClass().getSimpleName() + ".PlaylistManager";
        host.runUntil("two stations listed", () -> list.getChildCount() == 2
                && "EXPANDED SAVED FRESH".contains(screen.getSharedPreferences(prefs, 0).getString("STATUS", "UNKNOWN")));
        return list;
    }

    /** Track info of the row shows the station's status line from the server, song included. */
    static void assertTrackInfoFromTheServer(AppHost host, Activity screen, View row, String stationTitle)
            throws IOException
    {
        String song;
        try (InputStream in = new URL("http://127.0.0.1:8930/7.html").openStream()) {
            song = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7)[6];
        }
        choose(screen, row, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo(host).getWindow().getDecorView();
        assertEquals(stationTitle + "\n\n" + song, text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.matches("Station is online\nListeners: \\d+ \\(unique: \\d+\\)\n"
                + "Peak listeners: \\d+\nMaximum listeners: \\d+\nBitrate: \\d+ kbps"));
    }

    /** Long-presses the row and picks the item with this title from the menu it builds. */
    static void choose(Activity screen, View row, int titleResId)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(titleResId).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(titleResId));
    }

    /** The track-info dialog once it has replaced the progress dialog. */
    static Dialog awaitTrackInfo(AppHost host)
    {
        host.runUntil("track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String sharedText(Activity screen)
    {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
