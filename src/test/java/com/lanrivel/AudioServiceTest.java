/*
 * Drives AudioService directly with its start-command intents and Robolectric's shadow
 * MediaPlayer, checking the player state it reports, the broadcasts it sends and its foreground
 * notification. setUp registers a receiver for the service's broadcasts, builds the service, takes
 * the instance from its binder and installs a two-item playlist with autoplay off. send passes an
 * action and a track index to onStartCommand and idles the main looper, so the broadcasts it
 * caused are recorded before any assertion; extras and states read them back in the order sent.
 * idleFor advances the clock, which also moves the shadow player's position and fires its
 * scheduled errors.
 */
package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Never contacted: the shadow player's media info and exceptions are registered under these
     * strings as data sources.
     */
    private static final String ONE = "http://127.0.0.1:8930/one";
    private static final String TWO = "http://127.0.0.1:8930/two";
    /**
     * Owner class name put into the playlist; the notification's content intent must point at it.
     */
    private static final String OWNER = "com.lanrivel.Radio240458";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow player prepares each stream at once and plays it for 10 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter("com.lanrivel.broadcast.STATE_CHANGED");
        filter.addAction("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.lanrivel.broadcast.POSITION_CHANGED");
        filter.addAction("com.lanrivel.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent("com.lanrivel.audio.action.START", null, app, AudioService.class);
        // Player type 3 is set both on the intent and on the field, and every STATE_CHANGED
        // broadcast carries it back.
        start.putExtra("com.lanrivel.extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        playlist = twoStations();
        service.playerType = 3;
        // Autoplay is off so setPlaylist does not start playback; only play actions do.
        service.setAutoPlay(false);
        service.setPlaylist(playlist);
    }

    private static Playlist twoStations() {
        // repeatMode OFF makes next on the last item stop instead of wrapping.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER, null);
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Parallel arrays of URIs, titles, descriptions and track types, one entry per station.
        return expander.expand(new String[] {ONE, TWO}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"live", "live"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.lanrivel.extra.TRACK_INDEX", index);
        // Every command uses start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                // String.valueOf turns an int extra into its decimal text and a missing one into
                // "null", so results compare with string literals.
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras("com.lanrivel.broadcast.STATE_CHANGED", "com.lanrivel.extra.STATE");
    }

    @Test
    public void playsTheChosenStationInTheForegroundAndResumesAfterPause() {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertSame(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        // Playing track 1 goes through Preparing to Playing, and it announces the second title.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(List.of("3", "3"), extras("com.lanrivel.broadcast.STATE_CHANGED", "com.lanrivel.extra.PLAYER_TYPE"));
        assertEquals(List.of("Two"), extras("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.lanrivel.extra.NOW_PLAYING_TEXT"));
        // The foreground notification reopens the owner screen with fromNotification set.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        assertEquals(OWNER, reopen.getComponent().getClassName());

        // Two seconds of playback, so the position at pause is at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // -1 as index for actions that choose no track.
        send(service.getPauseAction(), -1);
        int pausedAt = service.getPosition();
        // Play on the paused track resumes: no second Preparing appears and the position does not
        // fall below pausedAt.
        send(service.getPlayAction(), 1);

        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertTrue(pausedAt >= 2000 && service.getPosition() >= pausedAt);
    }

    @Test
    public void nextOnTheLastItemWrapsOnlyUnderAllTracks() {
        send(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Next from index 1 of two items wraps to 0 because the repeat mode is ALL_TRACKS.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service.getNextAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // After going back to index 1 and switching to OFF, next on the last item stops playback
        // and leaves the index at 1.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());

        // A finished track plays again under ONE_TRACK.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Eleven seconds passes the 10 s track end; under ONE_TRACK the same track starts again,
        // so its position is back below 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 2000);
    }

    @Test
    public void playerErrorsSendErrorAndStop() {
        // A failing data source, and a player that fails while playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("gone"));
        // Setting the data source fails, so the service goes from Preparing straight to Stopped
        // and sends one ERROR.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(1, extras("com.lanrivel.broadcast.ERROR", "com.lanrivel.extra.ERROR_MESSAGE").size());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The error is scheduled one second into playback of the replacement media info for ONE.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), failing);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Two seconds passes the scheduled error, which stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isStopped());
        // States from both failures in order: the source error never reached Playing, the playback
        // error did.
        assertEquals(List.of("Preparing", "Stopped", "Preparing", "Playing", "Stopped"), states());
        assertEquals(2, extras("com.lanrivel.broadcast.ERROR", "com.lanrivel.extra.ERROR_MESSAGE").size());
    }

    @Test
    public void stopLeavesTheForeground() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Once stopped, getPosition gives -1 while the last POSITION_CHANGED broadcast carried 0,
        // and the track is still held.
        assertEquals(-1, service.getPosition());
        assertTrue(service.hasTrack());
        List<String> positions = extras("com.lanrivel.broadcast.POSITION_CHANGED", "com.lanrivel.extra.SEEK_POSITION");
        assertEquals("0", positions.get(positions.size() - 1));
    }

    @Test
    public void pendingPlayCompletesWhenTheManagerLoadsTheList() throws Exception {
        // With no playlist the play command cannot run and has to wait for one.
        service.setPlaylist(null);
        Intent load = new Intent("LOAD", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.lanrivel.extra.TRACK_INDEX", 1);
        play.putExtra("com.lanrivel.extra.PLAYLIST_ID", OWNER);
        // The service builds the manager's PLAYLIST_NOT_LOADED action from this prefix.
        play.putExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX", "com.lanrivel.Radio240458.PlaylistManager.");
        play.putExtra("com.lanrivel.extra.TITLE", "Two");
        // The service fires this to get the list loaded; Robolectric records it as a started
        // service with action LOAD.
        play.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());

        // The managers call the hook on their worker thread.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        // join makes sure the hook has finished before idle runs what it posted to the main
        // thread.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        // The pending play is applied to the delivered list with its index of 1.
        assertTrue(service.isPlaying());

        // A list the manager cannot load drops the pending play with an error.
        service.setPlaylist(null);
        service.onStartCommand(play, 0, 2);
        Intent notLoaded = new Intent("com.lanrivel.Radio240458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A NOT_LOADED broadcast under the manager's prefix cancels the waiting play, so the
        // onPlaylistLoaded call after it installs nothing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
        // The first round sent no ERROR, so exactly one here means the dropped play reported one.
        assertEquals(1, extras("com.lanrivel.broadcast.ERROR", "com.lanrivel.extra.ERROR_MESSAGE").size());
    }
}
