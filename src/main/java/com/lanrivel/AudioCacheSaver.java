/*
 * Persists a registered cache map. The intent names the file, the map comes from AudioCacheService
 * by that name, and the outcome returns as a local broadcast. It enters the foreground in
 * onStartCommand before queueing the intent for the worker.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app file of that name, on a
 * worker thread, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService. The notification shares AudioCacheService's id and
        // channel, so it replaces its download notice instead of adding one.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        // super queues the intent; onHandleIntent then runs on the IntentService worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "ERROR";
        // When no map is registered under the name, nothing is written and the reply is ERROR.
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents, and write holds the map's lock while it
            // streams.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                event = "SAVED";
            } catch (IOException ignore) {
            }
        }
        Intent reply = new Intent("com.lanrivel.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the file name so a receiver can match it to its request.
        reply.putExtra("com.lanrivel.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
