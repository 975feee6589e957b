/*
 * Checks the Radio241331 screen through ScreenDriver. A @Before opens the screen and waits for its
 * two stations, and the @After closes the screen and its services, so every test starts from a
 * listed, idle screen. Beyond rows, play, track info, share and indicators, one test checks that a
 * launch intent's AutoPlayTrack is not honoured a second time when the screen is recreated.
 */
package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Radio241331 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241331Test
{
    private ScreenDriver d;

    @Before
    public void openScreen() throws IOException
    {
        d = new ScreenDriver(Radio241331.class);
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
        assertEquals("Radio 241331 Two", d.item(1).title);
        // The .pls entry is expanded by the manager to the stream it lists.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);
        // By the time the stations are listed, the screen has started AudioCacheService inside
        // AppHost.
        assertNotNull(d.host.service(AudioCacheService.class));

        // Row 1 plays while track info is read for row 0, so the dialog is tied to the row that
        // was picked, not to the station that plays.
        d.play(1, "Radio 241331 Two");
        d.assertTrackInfoFromTheServer(0, "Radio 241331 One");

        // The options menu names the playing station, "Two", and the context menu on row 0 names
        // "One".
        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241331 Two " + ScreenDriver.STREAM, d.sharedText());
        d.contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 241331 One " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycle()
    {
        d.assertIndicatorsCycle();
    }

    @Test
    public void aRecreatedScreenDoesNotPlayItsLaunchTrackAgain()
    {
        // Closes only the screen that @Before opened; the services keep running, so the next
        // launch finds the same AudioService.
        d.closeScreen();
        // AutoPlayTrack 1 asks the screen to start row 1 on launch; the wait below checks this by
        // its title, "Radio 241331 Two".
        d.open(new Intent(d.screen, Radio241331.class).putExtra("AutoPlayTrack", 1));
        AudioService player = d.host.service(AudioService.class);
        d.host.runUntil("the launch track plays", () -> player.isPlaying() && player.getCurrentItem().title.equals("Radio 241331 Two"));
        // Stopping first means that any second start of the launch track after recreation would
        // show up as the player no longer being stopped.
        d.screen.findViewById(R.id.stop).performClick();
        d.host.runUntil("stopped", player::isStopped);

        // The recreated screen receives the same intent, AutoPlayTrack extra included, together
        // with the saved state.
        d.recreate();
        d.awaitStations(2);
        // Half a second gives the recreated screen time to start playback if it were going to;
        // still being stopped proves it did not.
        d.host.runFor(500);
        assertTrue(player.isStopped());
    }
}
