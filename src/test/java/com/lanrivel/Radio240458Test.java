package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio240458 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio240458Test
{
    private static final String STREAM = "http://127.0.0.1:8930/stream";

    private AppHost host;
    private ActivityController<Radio240458> controller;
    private Radio240458 screen;

    @Before
    public void openScreen() throws IOException
    {
        try {
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // A stand-in (this class's or another test run's) already serves the arrays' port.
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        host = new AppHost();
        launch();
    }

    @After
    public void closeScreen()
    {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    private void launch()
    {
        controller = host.launch(Radio240458.class);
        screen = controller.get();
        host.runUntil("two stations listed", () -> adapter() != null && adapter().getItemCount() == 2 && !busy());
    }

    private boolean busy()
    {
        return Radio240458_PlaylistManager.isLoading(RuntimeEnvironment.getApplication())
                || Radio240458_PlaylistManager.isSaving(RuntimeEnvironment.getApplication());
    }

    private PlaylistAdapter adapter()
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int position)
    {
        return (AudioItem) adapter().getItem(position);
    }

    private View row(final int position)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("row " + position + " laid out", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    /** Long-presses the row and picks the context menu item with this title. */
    private void contextMenu(int position, int titleResId)
    {
        assertTrue(row(position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = find(menu.getWindow().getDecorView(), ListView.class);
        String title = screen.getString(titleResId);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                host.runFor(0);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    private MenuItem refreshItem()
    {
        return find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.refresh);
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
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

    private String sharedText()
    {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsStationsExpandedAndSaved() throws Exception
    {
        assertEquals("Radio 240458 One", item(0).title);
        assertEquals("Second station", item(1).description);
        // The .pls entry is expanded by the manager to the address it lists.
        assertEquals(STREAM, item(0).uri);
        assertEquals("Radio 240458 One", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
        JSONArray saved = new JSONObject(new String(Files.readAllBytes(
                screen.getFileStreamPath("Radio240458_playlist.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
        assertEquals(STREAM, saved.getJSONObject(0).getString("uri"));
        assertEquals("Radio 240458 Two", saved.getJSONObject(1).getString("title"));
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitle()
    {
        row(1).performClick();
        host.runUntil("playing", () -> player().isPlaying());
        assertEquals("Radio 240458 Two", player().getCurrentItem().title);
        host.runUntil("title shown", () -> text(R.id.track_title).equals("Radio 240458 Two"));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pausePlayAndStopButtons()
    {
        row(0).performClick();
        host.runUntil("playing", () -> player().isPlaying());

        screen.findViewById(R.id.pause).performClick();
        host.runUntil("paused", () -> player().isPaused() && shown(R.id.play));
        assertFalse(shown(R.id.pause));

        screen.findViewById(R.id.play).performClick();
        host.runUntil("playing again", () -> player().isPlaying() && shown(R.id.pause));
        assertEquals("Radio 240458 One", player().getCurrentItem().title);

        screen.findViewById(R.id.stop).performClick();
        host.runUntil("stopped", () -> player().isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStationsListenersAndSong() throws IOException
    {
        String page;
        try (InputStream in = new URL("http://127.0.0.1:8930/7.html").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String song = page.replaceAll("<[^>]*>", "").split(",", 7)[6];

        contextMenu(0, R.string.audio_context_menu_track_info);
        host.runUntil("track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(title, title.startsWith("Radio 240458 One") && title.endsWith(song));
        assertTrue(station, station.startsWith("Station is online")
                && station.matches("(?s).*Listeners: \\d+ \\(unique: \\d+\\).*Maximum listeners: \\d+.*"));
    }

    @Test
    public void sharesTheStationFromTheMenuAndFromARow()
    {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 240458 One " + STREAM, sharedText());

        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 240458 Two " + STREAM, sharedText());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner()
    {
        final MenuItem refresh = refreshItem();
        File saved = screen.getFileStreamPath("Radio240458_playlist.json");
        assertTrue(saved.delete());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil("expanded and saved again", () -> !refresh.isActionViewExpanded() && !busy() && saved.exists());
        assertEquals(STREAM, item(0).uri);
    }

    @Test
    public void shuffleAndRepeatMenuItems()
    {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        android.content.SharedPreferences prefs =
                screen.getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player().getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrack()
    {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relaunchLoadsTheSavedListInsteadOfExpanding() throws IOException
    {
        final boolean[] savedOnStop = { false };
        BroadcastReceiver saved = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                savedOnStop[0] = true;
            }
        };
        IntentFilter filter = new IntentFilter(Radio240458_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(saved, filter);
        controller.pause().stop().destroy();
        host.runUntil("saved on stop", () -> savedOnStop[0]);
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(saved);
        File file = screen.getFileStreamPath("Radio240458_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace("Radio 240458 Two", "Saved Two").getBytes(StandardCharsets.UTF_8));

        launch();
        assertEquals("Saved Two", item(1).title);
    }
}
