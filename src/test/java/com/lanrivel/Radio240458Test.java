/*
 * Drives the Radio240458 screen against its real manager and services. Every test starts only
 * after both stations are listed. Some state outlives a single screen: the playlist JSON file and
 * the shared preferences. The save-order and relaunch tests rely on this by closing the screen and
 * opening it again on the same driver. The two helpers read view visibility and the running
 * AudioService, so the assertions can join what the screen shows with what the player holds.
 */
package com.lanrivel;

import static com.lanrivel.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Radio240458 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio240458Test
{
    private ScreenDriver d;

    @Before
    public void openScreen() throws IOException
    {
        d = new ScreenDriver(Radio240458.class);
        // Waiting here means each test begins with the list already expanded, shown and saved.
        d.awaitStations(2);
    }

    @After
    public void closeScreen()
    {
        d.close();
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden. An id missing from the
     * layout makes findViewById return null, and this line then throws.
     */
    private boolean shown(int id)
    {
        return d.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The service is looked up through the host on every call, so no test keeps a reference from
     * before a reopen.
     */
    private AudioService player()
    {
        return d.host.service(AudioService.class);
    }

    @Test
    public void opensWithItsStationsExpandedAndSaved() throws Exception
    {
        assertEquals("Radio 240458 One", d.item(0).title);
        assertEquals("Second station", d.item(1).description);
        // The .pls entry is expanded by the manager to the address it lists.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);
        assertEquals("Radio 240458 One", text(d.row(0), R.id.title_text));
        // The saved file is read as UTF-8 JSON. Its items array keeps the list order: index 0
        // holds the expanded stream address and index 1 the second station's title.
        JSONArray saved = new JSONObject(new String(Files.readAllBytes(
                d.screen.getFileStreamPath("Radio240458_playlist.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
        assertEquals(ScreenDriver.STREAM, saved.getJSONObject(0).getString("uri"));
        assertEquals("Radio 240458 Two", saved.getJSONObject(1).getString("title"));
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitle()
    {
        d.play(1, "Radio 240458 Two");
        assertEquals("Radio 240458 Two", player().getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pausePlayAndStopButtons()
    {
        d.play(0, "Radio 240458 One");

        d.screen.findViewById(R.id.pause).performClick();
        // The condition needs both the service state and the swapped button, so the wait cannot
        // end on just one of them.
        d.host.runUntil("paused", () -> player().isPaused() && shown(R.id.play));
        assertFalse(shown(R.id.pause));

        d.screen.findViewById(R.id.play).performClick();
        d.host.runUntil("playing again", () -> player().isPlaying() && shown(R.id.pause));
        assertEquals("Radio 240458 One", player().getCurrentItem().title);

        d.screen.findViewById(R.id.stop).performClick();
        d.host.runUntil("stopped", () -> player().isStopped() && shown(R.id.play));
        // After a stop, the elapsed-time label is back to 0:00.
        assertEquals("0:00", d.text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStationsListenersAndSong() throws IOException
    {
        d.assertTrackInfoFromTheServer(0, "Radio 240458 One");
    }

    @Test
    public void sharesTheStationFromTheMenuAndFromARow()
    {
        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 240458 One " + ScreenDriver.STREAM, d.sharedText());

        d.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 240458 Two " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner()
    {
        // The item is taken from the Toolbar's own menu so that the state of its action view can
        // be checked.
        final MenuItem refresh = ScreenDriver.find(d.screen.getWindow().getDecorView(), Toolbar.class).getMenu()
                .findItem(R.id.refresh);
        File saved = d.screen.getFileStreamPath("Radio240458_playlist.json");
        // The saved file is deleted first, so its return proves that refresh saved the list again.
        // The delete must succeed, or the later exists check could pass on the old file.
        assertTrue(saved.delete());

        shadowOf(d.screen).clickMenuItem(R.id.refresh);
        // The spinner's action view is already expanded when the click returns, before the
        // expansion work finishes.
        assertTrue(refresh.isActionViewExpanded());
        // The wait ends only when the spinner has collapsed and the file has been written again.
        d.host.runUntil("expanded and saved again", () -> !refresh.isActionViewExpanded() && saved.exists());
        d.awaitStations(2);
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuItems()
    {
        d.assertIndicatorsCycle();
        // Clicking an indicator sets the playlist mode directly and shows a toast: shuffle gives
        // SHUFFLE order, and repeat gives ONE_TRACK.
        assertTrue(d.screen.findViewById(R.id.indicator_shuffle).performClick());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaylist().playbackOrder);
        assertEquals(d.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen.findViewById(R.id.indicator_repeat).performClick());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        assertEquals(d.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The menu items set the same modes. They are stored as enum names under PLAYLIST_MODE and
        // REPEAT_MODE in the preferences file named com.lanrivel.AudioActivity.
        shadowOf(d.screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(d.screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        android.content.SharedPreferences prefs =
                d.screen.getSharedPreferences("com.lanrivel.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Shuffle off maps to SEQUENTIAL and repeat single maps to ONE_TRACK.
        shadowOf(d.screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(d.screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player().getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);

        // The saved order is kept when the screen loads its list again.
        shadowOf(d.screen).clickMenuItem(R.id.shuffle_mode_on);
        d.closeScreen();
        d.open();
        // The stations are awaited again because the order is checked only after the reopened
        // screen has its list.
        d.awaitStations(2);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaylist().playbackOrder);
    }

    @Test
    public void goToCurrentTrack()
    {
        // Nothing has been played yet, so there is no current track and the menu item only shows a
        // toast.
        shadowOf(d.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(d.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relaunchLoadsTheSavedListInsteadOfExpanding() throws IOException
    {
        // A one-element array lets the anonymous receiver set a flag that the test can read, since
        // captured locals must be effectively final.
        final boolean[] savedOnStop = { false };
        BroadcastReceiver saved = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                savedOnStop[0] = true;
            }
        };
        // The action is the manager's prefix plus broadcast.PLAYLIST_SAVED, and the DEFAULT
        // category is added to the filter as well.
        IntentFilter filter = new IntentFilter(Radio240458_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(d.screen).registerReceiver(saved, filter);
        // The receiver is registered before the close because the save happens on stop. Waiting
        // for it keeps the file edit below from racing the save.
        d.closeScreen();
        d.host.runUntil("saved on stop", () -> savedOnStop[0]);
        LocalBroadcastManager.getInstance(d.screen).unregisterReceiver(saved);
        File file = d.screen.getFileStreamPath("Radio240458_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Only the second title in the file is changed. A relaunch that expanded again would bring
        // back the original title, so finding "Saved Two" proves the file was read.
        Files.write(file.toPath(), json.replace("Radio 240458 Two", "Saved Two").getBytes(StandardCharsets.UTF_8));

        d.open();
        d.awaitStations(2);
        assertEquals("Saved Two", d.item(1).title);
    }
}
