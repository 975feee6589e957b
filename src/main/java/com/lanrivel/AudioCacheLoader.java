/*
 * Loads a cache file on demand. The intent's FILENAME names an app-private file, which is parsed
 * and handed to AudioCacheService. The request is then answered with a local broadcast whose
 * action ends in the outcome.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap on a worker thread, registers it with
 * AudioCacheService under that name, and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanrivel.extra.FILENAME");
        // A missing file is not an error: the reply is FILE_NOT_FOUND and nothing is registered.
        String event = "FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
                event = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("com.lanrivel.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.lanrivel.extra.FILENAME", filename);
        // FILENAME and MERGE_AND_DELETE are echoed so the receiver knows which request this
        // answers; MERGE_AND_DELETE defaults to false.
        reply.putExtra("com.lanrivel.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.lanrivel.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
