/*
 * Drives the Radio241004 screen, whose list holds a stream and an mp3 file served over HTTP. Its
 * first test checks both row titles, the expanded stream, playing a station, server track info and
 * the menu share. The remote-file test registers tags with the shadow metadata retriever before
 * opening the dialog. The dialog should then list artist, album and year and hide the shoutcast
 * row. The indicator cycle closes the file.
 */
package com.lanrivel;

import static com.lanrivel.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import java.io.IOException;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio241004 as the app joins it, through AppHost and the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241004Test
{
    private ScreenDriver d;

    @Before
    public void openScreen() throws IOException
    {
        d = new ScreenDriver(Radio241004.class);
        d.awaitStations(2);
    }

    @After
    public void closeScreen()
    {
        d.close();
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);
        assertEquals("Radio 241004 One", text(d.row(0), R.id.title_text));
        assertEquals("Radio 241004 Two", text(d.row(1), R.id.title_text));

        // Station 0 is played first, so the menu share names it.
        d.play(0, "Radio 241004 One");
        d.assertTrackInfoFromTheServer(0, "Radio 241004 One");

        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241004 One " + ScreenDriver.STREAM, d.sharedText());
    }

    /** Item 1 is a file on the server: its info is the file's tags, read by MetadataFetchTask. */
    @Test
    public void trackInfoOfTheRemoteFileShowsItsTags()
    {
        // The shadow keys its metadata by DataSource, so this URL and the empty header map must
        // equal what the app passes to the retriever, or no tags come back.
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8930/track.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // The tags are registered before the dialog opens because the fetch reads them when it
        // runs.
        Dialog info = d.trackInfo(1);
        assertEquals("Radio 241004 Two", text(info, R.id.title_text));
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
        assertEquals("Quiet", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // A plain file has no shoutcast data, so that row stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycle()
    {
        d.assertIndicatorsCycle();
    }
}
