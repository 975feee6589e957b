/*
 * Checks the Radio241330 screen end to end through ScreenDriver: each test opens the screen, waits
 * until two stations are listed and the playlist manager is idle, then reads rows, plays a
 * station, reads its track info from the local StreamServer, shares, or cycles the indicators. The
 * driver is made inside each test, and the @After closes it, so every test must assign d before
 * anything that can fail.
 */
package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Radio241330 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241330Test
{
    private ScreenDriver d;

    @After
    public void closeScreen()
    {
        // Closes the screen first and then shuts down the AppHost services, so no player or cache
        // service carries over into the next test.
        d.close();
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        d = new ScreenDriver(Radio241330.class);
        d.awaitStations(2);
        assertEquals("Radio 241330 Two", d.item(1).title);
        // The .pls entry is expanded by the manager to the stream it lists.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);

        // Row 0 is the one that plays, so the options-menu share below names "One", while the
        // context menu on row 1 names "Two"; that is how the two share paths are told apart.
        d.play(0, "Radio 241330 One");
        d.assertTrackInfoFromTheServer(0, "Radio 241330 One");

        // The options-menu share sends the playing station; sharedText consumes each sent intent
        // in turn.
        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241330 One " + ScreenDriver.STREAM, d.sharedText());
        d.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 241330 Two " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void sharesARowAsTitleThenAlbumArtistAndYear() throws IOException
    {
        // A saved list with tags; Radio240458 would give "title (artist, album, year)".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Radio241330_track_files,
                        R.array.Radio241330_track_titles, R.array.Radio241330_track_descriptions, R.array.Radio241330_track_types);
        expander.ownerClassName = Radio241330.class.getName();
        Playlist saved = expander.build();
        // Tags are set only on item 0; row 1 keeps none.
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).album = "Album";
        saved.getItem(0).year = "1999";
        // Saved before the screen opens; the share text checked below can carry these tags only if
        // the screen loads this file rather than its resource list.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio241330_playlist.json");

        d = new ScreenDriver(Radio241330.class);
        d.awaitStations(2);
        d.contextMenu(0, R.string.audio_context_menu_share);
        // Worked example: title "Radio 241330 One" with album "Album", artist "Artist" and year
        // "1999" gives "Radio 241330 One (Album, Artist, 1999) " followed by the row's URI. The
        // URI is taken from the saved list itself.
        assertEquals("Listening to Radio 241330 One (Album, Artist, 1999) " + saved.getItemUri(0), d.sharedText());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycle() throws IOException
    {
        d = new ScreenDriver(Radio241330.class);
        d.awaitStations(2);
        // Shuffle taps to SHUFFLE and back, then repeat goes through ONE_TRACK, ALL_TRACKS and OFF
        // on the player's own playlist.
        d.assertIndicatorsCycle();
    }
}
