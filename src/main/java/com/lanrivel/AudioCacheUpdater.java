/*
 * Marks one item downloaded in a named cache file other than the selected one. It prefers the map
 * AudioCacheService holds under that name, so users of that map see the change. Otherwise it reads
 * the file, or starts empty when there is none. The result is written back, and a broadcast
 * returns the key, path and autoplay extras to the caller.
 */
package com.lanrivel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download finished for a cache file other than the selected one: in that file's
 * registered map, or else in the file itself, item KEY becomes downloaded at PATH, and the file is
 * saved. Replies SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, like the saver.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanrivel.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.lanrivel.extra.KEY");
        String path = intent.getStringExtra("com.lanrivel.extra.PATH");
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Without a registered map or a file, the new file holds only this item.
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        map = AudioCacheMap.read(in);
                    }
                }
            }
            // Each setter creates the item if needed and notifies the map's status listener, if
            // any; maps built by read have none.
            map.setPinned(uri, true);
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            map.setPath(uri, path);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Both an IO failure and a bad state name in the file end as ERROR; the reply is sent
            // either way.
            event = "ERROR";
        }
        Intent reply = new Intent("com.lanrivel.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lanrivel.extra.KEY", uri);
        reply.putExtra("com.lanrivel.extra.PATH", path);
        reply.putExtra("com.lanrivel.extra.AUTOPLAY", intent.getBooleanExtra("com.lanrivel.extra.AUTOPLAY", false));
        // The autoplay PendingIntent is passed on in the reply for the receiver to fire.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanrivel.extra.AUTOPLAY_INTENT");
        reply.putExtra("com.lanrivel.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
