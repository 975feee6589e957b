/*
 * Plays playlists on the main thread with one MediaPlayer at a time. A PLAY intent either starts a
 * track from the held Playlist or, for another list id, sends the list manager's load
 * PendingIntent and waits for the static onPlaylistLoaded hook. startTrack prepares
 * asynchronously, onPrepared starts playback, and completion advances by the list's repeat mode
 * and order. Every state change goes through setState, which mirrors it into the Playlist,
 * broadcasts it and enters or leaves the foreground.
 */
package com.lanrivel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer. The screens bind it in onStart, hand it their
 * Playlist and send PLAY, PAUSE, STOP, PREV and NEXT intents; it answers with local broadcasts and
 * runs in the foreground with a notification while it is not Stopped.
 */
public class AudioService extends Service {

    /**
     * Stopped means there is no player. Preparing lasts from startTrack until onPrepared. Paused
     * keeps the prepared player for resuming.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.lanrivel.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lanrivel.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lanrivel.audio.action.STOP";
    private static final String ACTION_PREV = "com.lanrivel.audio.action.PREV";
    private static final String ACTION_NEXT = "com.lanrivel.audio.action.NEXT";

    private static final String EXTRA_PLAYER_TYPE = "com.lanrivel.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.lanrivel.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lanrivel.extra.PLAYLIST_ID";

    /** The running instance, for the static hooks that the playlist managers call. */
    private static volatile AudioService instance;

    /**
     * Taken from EXTRA_PLAYER_TYPE of each bind or start intent, keeping the last value when
     * absent, and echoed in STATE_CHANGED.
     */
    public int playerType;

    /**
     * Main-thread handler for the static hooks' work, which arrives on worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener playerListener = new PlayerListener();
    private LocalBroadcastManager broadcastManager;
    /**
     * Used for every foreground notification of this instance, so each startForeground replaces
     * the previous one.
     */
    private int notificationId;

    /**
     * Held by reference: the service writes playerState, the current index and repeatMode into it,
     * and whoever holds the same object sees them.
     */
    private Playlist playlist;
    /**
     * The item being prepared or played; kept after stopPlayback, so its title stays.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;

    // A PLAY for a list the service does not hold waits here until a manager hook delivers it.
    private boolean autoPlay;
    /**
     * Id of the list a PLAY is waiting for; null when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * Track index of that PLAY; -1 when none was given.
     */
    private int pendingIndex;
    /**
     * Listens for the manager's failure broadcasts while a request waits.
     */
    private BroadcastReceiver pendingReceiver;

    /**
     * Called on a manager's worker thread after a saved playlist was read. A pending auto-play for
     * a list with the same id adopts this list and plays the pending index on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so a concurrent onDestroy clearing it cannot change the
        // service mid-call.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting moves the list onto the main thread, where all other player and state work
            // runs.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.completePendingPlay(loaded);
                }
            });
        }
    }

    /**
     * An expanded list takes the same path as a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.next();

        // The same "audio_cache" channel that AudioCacheService creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all actions and only reaches the stop check.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE is ignored unless playing, so a track still preparing cannot be paused.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREV.equals(action)) {
                // PREV on an empty or missing list is ignored. Otherwise the new current track
                // starts from 0, even if one was paused.
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                // A manual NEXT, which never repeats the same track.
                next(false);
            }
        }
        // Nothing to play and nothing pending: the started state ends, bound clients keep it alive.
        if (state == PlayerState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Dropping auto-play also unregisters a waiting receiver, which would otherwise stay
        // registered with LocalBroadcastManager.
        setAutoPlay(false);
        releasePlayer();
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        // Removes hook work already posted, so it does not run after destruction.
        handler.removeCallbacksAndMessages(null);
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Stores the very instance handed over; playback is left as it is. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the service's current state at once.
            playlist.playerState = state;
        }
    }

    /** false also drops a pending auto-play. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            if (pendingReceiver != null) {
                broadcastManager.unregisterReceiver(pendingReceiver);
                pendingReceiver = null;
            }
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /** Milliseconds into the current item; -1 without a player or while preparing. */
    public int getPosition() {
        if (player == null || state == PlayerState.Preparing) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current item plays from a remote uri rather than from the assets. */
    public boolean isStreaming() {
        // An item with a null type also counts as streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Stops and releases the player so the next play starts at 0; the item and the list stay. */
    public void stopPlayback() {
        // The position broadcast tells screens playback is back at 0.
        releasePlayer();
        setState(PlayerState.Stopped);
        sendPosition(0);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while holding list "A", a PLAY with id "B" defers to requestPlaylist; no id, or
        // id "A", plays from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        // Resume rather than restart when paused and the index is absent or is the paused track's.
        // Example: paused on index 2, PLAY 2 resumes, while PLAY 3 starts index 3 from 0.
        if (state == PlayerState.Paused && (index == -1 || isCurrentTrack(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // With no list and no list id, PLAY does nothing.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // With no index, the list's current track plays, or the first one when the current
            // index is invalid.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        startTrack(index);
    }

    /** The paused track is the list's item at this index, which is the list's current index. */
    private boolean isCurrentTrack(int index) {
        // Comparing items too keeps a different list, set with the same current index, from
        // resuming the old player.
        return playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem);
    }

    /**
     * Asks the list's manager to load the saved list; onPlaylistLoaded then plays the index. The
     * manager's PLAYLIST_NOT_LOADED or ERROR drops the request.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Clearing first unregisters an older waiting receiver and forgets an older request.
        // Setting the id before this call would wipe it.
        setAutoPlay(false);
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        setAutoPlay(true);

        // The title shows as now-playing text while the list loads.
        String title = intent.getStringExtra("com.lanrivel.extra.TITLE");
        if (title != null) {
            sendNowPlayingText(title);
        }
        String prefix = intent.getStringExtra("com.lanrivel.extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // Example: prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR"; either one drops the request.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    dropPendingPlay();
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                // Once the intent is sent, the request stays pending until onPlaylistLoaded or a
                // failure broadcast.
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // Dropped below.
            }
        }
        // No load intent, or a cancelled one, fails at once with error_no_playlist.
        dropPendingPlay();
    }

    private void dropPendingPlay() {
        setAutoPlay(false);
        fail(getString(R.string.error_no_playlist));
    }

    private void completePendingPlay(Playlist loaded) {
        // Loads nobody waits for are ignored, for example a list with id "B" while "A" is pending,
        // or any list after the request was dropped.
        if (!autoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = pendingIndex;
        setAutoPlay(false);
        setPlaylist(loaded);
        // An invalid index, such as -1 from a PLAY without TRACK_INDEX, falls back to the list's
        // current index; startTrack ignores it if that is invalid too.
        startTrack(loaded.isValidIndex(index) ? index : loaded.getCurrentIndex());
    }

    /**
     * Completion (completed) follows the repeat mode: ONE_TRACK plays the item again. Both ways,
     * OFF stops after the last item of a sequential list; otherwise the list advances and wraps.
     */
    private void next(boolean completed) {
        // With an empty or missing list, a completion stops and a manual NEXT does nothing.
        if (playlist == null || playlist.size() == 0) {
            if (completed) {
                stopPlayback();
            }
            return;
        }
        int index = playlist.getCurrentIndex();
        // Example with 5 items, OFF and sequential order: at index 4, both completion and NEXT
        // stop; at index 2, the list advances to 3. With ONE_TRACK, completion restarts the same
        // index while NEXT advances.
        if (completed && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
        } else if (playlist.repeatMode == Playlist.RepeatMode.OFF
                && playlist.playbackOrder != Playlist.PlaybackOrder.SHUFFLE
                && index == playlist.size() - 1) {
            stopPlayback();
        } else {
            // Both completion and NEXT advance with AdvanceMode.MANUAL.
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
    }

    /** Makes the item at index the current one and starts preparing it. */
    private void startTrack(int index) {
        // An invalid index changes nothing, not even the current item.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, so its late callbacks fail the mp == player check.
        releasePlayer();
        AudioItem previousItem = currentItem;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED is sent only for a different item; replaying the same item sends none.
        if (!AudioItem.areSame(previousItem, currentItem)) {
            send(new Intent("com.lanrivel.broadcast.TRACK_CHANGED"));
        }
        sendNowPlayingText(getNowPlayingText());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        // Preparing is set before prepareAsync, so getPosition returns -1 until onPrepared.
        setState(PlayerState.Preparing);
        sendPosition(0);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && !playlist.folder.isEmpty()) {
                    // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // onPrepared later starts playback; errors during preparation come through onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset or a bad uri stops playback and broadcasts no_current_track.
            fail(getString(R.string.no_current_track));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Player or load failure: Stopped first, so the message stays as the screens' title line. */
    private void fail(String message) {
        stopPlayback();
        Intent intent = new Intent("com.lanrivel.broadcast.ERROR");
        intent.putExtra("com.lanrivel.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirroring into the list lets holders of it read the state without a broadcast.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.lanrivel.broadcast.STATE_CHANGED");
        intent.putExtra("com.lanrivel.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);

        if (newState == PlayerState.Stopped) {
            // Leaving the foreground removes the notification, and stopSelf ends the started
            // state.
            stopForeground(true);
            stopSelf();
        } else {
            // Each state other than Stopped reposts the notification under the same id, refreshing
            // its title.
            startForeground(notificationId, buildNotification());
        }
    }

    /** The content intent reopens the screen that owns the list (its class name is the list id). */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText())
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            // A fresh request code keeps this PendingIntent distinct, so FLAG_UPDATE_CURRENT does
            // not rewrite another notification's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, NotificationIds.next(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.lanrivel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lanrivel.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent("com.lanrivel.broadcast.POSITION_CHANGED");
        intent.putExtra("com.lanrivel.extra.SEEK_POSITION", position);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Only the current player may change state.
            if (mp == player) {
                mp.start();
                setState(PlayerState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                next(true);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(getString(R.string.no_current_track));
            }
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
