/*
 * Runs SetRingtoneService under Robolectric against a ContentProvider registered under the
 * MediaStore authority, which records each inserted row and the bytes written to it. Replies come
 * back as local broadcasts, RINGTONE_SET or ERROR, which the receiver collects by action. setSound
 * starts the service for one playlist item and polls the main looper until a reply arrives.
 * assertDefault then follows the system default URI to the recorded row and checks its flag,
 * folder, title and file content against the silence.wav asset.
 */
package com.lanrivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** Stands in for the MediaStore provider: keeps the rows and what is written to each. */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Keyed by the URI that insert returns; files uses the same keys.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        final Map<Uri, ByteArrayOutputStream> files = new HashMap<>();
        /**
         * Starts at 1 and grows with every insert, so inserts on the same URI return it with /1
         * appended, then /2, and so on.
         */
        long nextId = 1;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            Uri row = ContentUris.withAppendedId(uri, nextId++);
            // A copy, so later changes to the caller's values leave the recorded row as it was
            // inserted.
            rows.put(row, new ContentValues(values));
            files.put(row, new ByteArrayOutputStream());
            // Makes an openOutputStream on the new row write into the buffer kept in files, which
            // assertDefault compares with the asset.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(row));
            return row;
        }

        @Override
        public String getType(Uri uri)
        {
            ContentValues values = rows.get(uri);
            // An unknown URI gives null, as does a row without a MIME type.
            return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            // Reports 1 only when the row existed; the written bytes stay in files.
            return rows.remove(uri) == null ? 0 : 1;
        }
    }

    private Application app;
    private MediaProvider media;
    private Playlist playlist;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Resolver calls to MediaStore URIs reach this provider instance, which the tests then
        // inspect directly.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.lanrivel.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lanrivel.SetRingtoneService.ERROR");
        // Without this category, replies that carry the default category would not match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is recorded; setSound clears the list before each start.
                replies.add(intent.getAction());
            }
        }, filter);

        // Radio241003's list as the screen builds it: item 0 live, item 1 the asset silence.wav.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // This asset directory holds silence.wav, which assertDefault opens through
        // playlist.folder.
        builder.path = "Radio241003/radio_playlist_838999_700909_241003";
        playlist = builder.withResources(app, R.array.Radio241003_track_files, R.array.Radio241003_track_titles,
                R.array.Radio241003_track_descriptions, R.array.Radio241003_track_types).build();
    }

    /** Starts the service as startSetRingtoneService does and waits for its reply. */
    private String setSound(int index, int type) throws Exception
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra("com.lanrivel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lanrivel.SetRingtoneService.RINGTONE_TYPE", type);
        replies.clear();
        // Creates the service, then delivers the intent with flags 0 and start ID 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 1000 rounds of 10 ms, about 10 seconds. Idling the main looper on each round lets
        // the work the service posted there run, so its broadcast can arrive.
        for (int i = 0; i < 1000 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one reply is allowed; a second would mean the service reported both success and
        // error.
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    private void assertDefault(int type, String column, String directory) throws Exception
    {
        // This is the setting the service wrote; the lookup finds a row only if that URI is one
        // that insert returned.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues row = media.rows.get(uri);
        assertEquals(Boolean.TRUE, row.getAsBoolean(column));
        assertEquals(directory, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Radio 241003 Two", row.getAsString(MediaStore.MediaColumns.TITLE));
        try (InputStream in = app.getAssets().open(playlist.folder + "/silence.wav")) {
            // The bytes written to the row must equal the asset's bytes exactly.
            assertArrayEquals(in.readAllBytes(), media.files.get(uri).toByteArray());
        }
    }

    @Test
    public void assetTrackBecomesDefaultRingtoneAndAlarm() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertEquals("com.lanrivel.SetRingtoneService.RINGTONE_SET", setSound(1, RingtoneManager.TYPE_RINGTONE));
        // The ringtone default must point at a row flagged IS_RINGTONE and filed under the
        // Ringtones directory.
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);

        assertEquals("com.lanrivel.SetRingtoneService.RINGTONE_SET", setSound(1, RingtoneManager.TYPE_ALARM));
        // The alarm default must carry IS_ALARM and be filed under the Alarms directory.
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void liveStreamOrMissingStorageEndsWithError() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 0 is the live entry; it ends with ERROR and a toast even though storage is mounted.
        assertEquals("com.lanrivel.SetRingtoneService.ERROR", setSound(0, RingtoneManager.TYPE_RINGTONE));
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the asset item fails as well, and the toast names the alarm type
        // that was asked for.
        assertEquals("com.lanrivel.SetRingtoneService.ERROR", setSound(1, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        // Neither failure left a row in the provider.
        assertTrue(media.rows.isEmpty());
    }
}
