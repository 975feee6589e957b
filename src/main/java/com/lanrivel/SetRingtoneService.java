/*
 * onHandleIntent maps the type extra to a MediaStore flag column, a public directory and a label.
 * It refuses live items and unmounted storage with a toast, then lets store() pull bytes through
 * open() and copy() into a new MediaStore entry. The entry becomes the default only after store()
 * returns. Each handled outcome ends in one broadcast. Toasts go through showError because
 * onHandleIntent runs on the IntentService worker thread.
 */
package com.lanrivel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an asset track or downloads a remote file into the shared sound directory of the
 * requested type, adds it to MediaStore as that kind of sound and makes it the default. Replies
 * with a local RINGTONE_SET or ERROR broadcast. Requests run one at a time on the worker thread.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra gives 0, which matches none of the three RingtoneManager types, so it
        // ends in the default branch.
        int type = intent.getIntExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", 0);

        String typeColumn;
        String directory;
        int typeNameResId;
        // Each type picks three things: the MediaStore flag column, the shared directory and the
        // label used in messages. For example, TYPE_ALARM gives IS_ALARM, DIRECTORY_ALARMS and
        // R.string.alarm_sound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                directory = Environment.DIRECTORY_RINGTONES;
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeColumn = MediaStore.Audio.Media.IS_ALARM;
                directory = Environment.DIRECTORY_ALARMS;
                typeNameResId = R.string.alarm_sound;
                break;

            // An unknown type only logs and broadcasts ERROR; no toast is shown.
            default:
                Log.e(TAG, "Unknown ringtone type " + type);
                broadcast("com.lanrivel.SetRingtoneService.ERROR");
                return;
        }
        // These two checks come before any storage or network work. Their toast names the sound
        // kind through typeNameResId.
        if (item.type.isLive()) {
            showError(getString(R.string.unable_to_set_live_stream, getString(typeNameResId)));
            broadcast("com.lanrivel.SetRingtoneService.ERROR");
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showError(getString(R.string.unable_to_set_no_external_storage, getString(typeNameResId)));
            broadcast("com.lanrivel.SetRingtoneService.ERROR");
            return;
        }

        // Failures from here on only log and broadcast ERROR, with no toast. RuntimeException is
        // caught too, so a refusal from MediaStore or from setting the default ends the same way.
        try {
            Uri uri = store(item, folder, typeColumn, directory);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.lanrivel.SetRingtoneService.RINGTONE_SET");
        }
        catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set " + item.uri, e);
            broadcast("com.lanrivel.SetRingtoneService.ERROR");
        }
    }

    /**
     * Writes the track to the shared directory and returns its MediaStore entry. From API 29 the
     * entry is made first (RELATIVE_PATH) and the track is written through its uri; before that the
     * file is written first and entered by its path.
     */
    private Uri store(AudioItem item, String folder, String typeColumn, String directory) throws IOException
    {
        // The name is the uri's last path segment, e.g. "bell.ogg" for "sounds/bell.ogg". When
        // there is none, it falls back to "sound".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = "sound";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
        // The MIME type is guessed from the extension. For an unknown one it is null and the
        // column is left unset.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // The flag marks the entry as the chosen kind of sound, e.g. IS_RINGTONE true.
        values.put(typeColumn, true);

        ContentResolver resolver = getContentResolver();
        // The source is opened before any entry or file is made, so a failed download or missing
        // asset leaves nothing behind. The finally below closes it on both branches.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From API 29 the entry is created first. RELATIVE_PATH places it in the type's
                // directory, and the bytes are then written through its uri.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Unable to write " + uri);
                    }
                    copy(in, out);
                }
                catch (IOException e) {
                    // If the write fails, the half-made entry is deleted before the error is
                    // passed on, so no empty sound is left in MediaStore.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored. If the directory still does not exist, the
            // FileOutputStream below throws FileNotFoundException, which is an IOException.
            dir.mkdirs();
            File file = new File(dir, fileName);
            // A file of the same name in that directory is overwritten.
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An earlier entry for the same path would make the insert fail.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            // Before API 29 the entry points at the written file by its absolute path.
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            return uri;
        }
        finally {
            in.close();
        }
    }

    /**
     * Opens an asset track as folder + "/" + uri (uri alone when there is no folder), any other
     * track by downloading its uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset()) {
            // For an asset with folder "sounds" and uri "bell.ogg", the opened path is
            // "sounds/bell.ogg".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // The connect limit is 15 s and each read may wait up to 30 s.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        // Only 2xx passes: 404 / 100 is 4, so it throws. A response code of -1, which
        // getResponseCode gives for an invalid reply, gives 0 and throws too.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies everything and closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try {
            // The data is copied in 8 KB chunks until read returns -1. The input stays open for
            // the caller to close.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    private void showError(final String message)
    {
        // A Toast needs a looper thread, so it is posted to the main looper. It uses the
        // application context, which outlives this service, because an IntentService may stop
        // before the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(String action)
    {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches intent categories against a receiver's filter, so a
        // receiver's IntentFilter must include CATEGORY_DEFAULT to get these replies. They are
        // delivered only within this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
