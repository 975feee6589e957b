/*
 * Drives the Radio241005 screen once both stations are listed. The tests check the shown titles
 * and the expanded stream, and play the second station and read its server track info. They then
 * share from the menu and from a row whose fields are edited in place to fix the
 * album-before-artist order. The indicator cycle is checked last.
 */
package com.lanrivel;

import static com.lanrivel.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Radio241005 as the app joins it, through AppHost and the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241005Test
{
    private ScreenDriver d;

    @Before
    public void openScreen() throws IOException
    {
        d = new ScreenDriver(Radio241005.class);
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
        assertEquals("Radio 241005 One", text(d.row(0), R.id.title_text));
        assertEquals("Radio 241005 Two", text(d.row(1), R.id.title_text));

        // Row 1 is played and then asked for track info, so the menu share that follows names the
        // second station.
        d.play(1, "Radio 241005 Two");
        d.assertTrackInfoFromTheServer(1, "Radio 241005 Two");

        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241005 Two " + ScreenDriver.STREAM, d.sharedText());
    }

    /** Unlike Radio240458's "title (artist, album, year)", a shared row names the album first. */
    @Test
    public void sharedRowNamesTheAlbumBeforeTheArtist()
    {
        // These fields are set on the listed item itself, so the context-menu share builds its
        // text from them.
        AudioItem item = d.item(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";

        d.contextMenu(0, R.string.audio_context_menu_share);
        // Given album, artist and year, the text is "title (album, artist, year)" followed by the
        // stream address.
        assertEquals("Listening to Radio 241005 One (Album, Artist, 1999) " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycle()
    {
        d.assertIndicatorsCycle();
    }
}
