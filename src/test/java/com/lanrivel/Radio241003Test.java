/*
 * Drives the Radio241003 screen, whose list holds a streamed station and an asset file with no
 * tags. The tests check the shown titles and the expanded stream, playback, track info from the
 * station server, and sharing. They also check that the asset plays once the shadow player is
 * given media info, and that the asset's track info comes only from the item itself. Another test
 * edits an item's fields to fix the order of album and artist in shared text. The indicator cycle
 * is checked last.
 */
package com.lanrivel;

import static com.lanrivel.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Radio241003 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241003Test
{
    private ScreenDriver d;

    @Before
    public void openScreen() throws IOException
    {
        d = new ScreenDriver(Radio241003.class);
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
        assertEquals("Radio 241003 One", text(d.row(0), R.id.title_text));
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);

        // Row 0 is played before its track info is read, so the share that follows names this same
        // station.
        d.play(0, "Radio 241003 One");
        d.assertTrackInfoFromTheServer(0, "Radio 241003 One");

        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241003 One " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void playsTheAssetStation()
    {
        // The shadow player knows the asset's file descriptor by no name: every source plays for an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));

        // No assertion of its own follows: the test passes if playing row 1 through the driver
        // goes through without failing.
        d.play(1, "Radio 241003 Two");
    }

    @Test
    public void theAssetsTrackInfoComesFromTheFileItself()
    {
        // Item 1 is the asset station, so its dialog is filled from the file and not from a
        // station server.
        Dialog dialog = d.trackInfo(1);

        // silence.wav carries no tags: the item's own title and description show, nothing else.
        assertEquals("Radio 241003 Two", text(dialog, R.id.title_text));
        assertEquals("A silent file", text(dialog, R.id.description_text));
        // Rows with no data are GONE, not merely left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharedTextNamesTheAlbumBeforeTheArtist()
    {
        // The item returned by the driver is edited in place, so the share has to read these
        // fields from the live item to pick them up.
        AudioItem item = d.item(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";

        d.contextMenu(0, R.string.audio_context_menu_share);

        // Radio240458 writes "(Artist, Album, 1999)".
        assertEquals("Listening to Radio 241003 One (Album, Artist, 1999) " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycle()
    {
        d.assertIndicatorsCycle();
    }
}
