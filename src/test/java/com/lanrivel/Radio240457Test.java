/*
 * Drives the Radio240457 screen through a ScreenDriver that is opened before each test and closed
 * after it, so no test inherits another's screen or services. The tests cover the listed stations
 * and their expanded stream, playing a row, track info read from the server, and sharing from the
 * menu and from a row's context menu. They also check what the progress dialog does when no item
 * is waiting, and that the shuffle and repeat indicators cycle.
 */
package com.lanrivel;

import static com.lanrivel.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Radio240457 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio240457Test
{
    private ScreenDriver d;

    @Before
    public void openScreen() throws IOException
    {
        d = new ScreenDriver(Radio240457.class);
    }

    @After
    public void closeScreen()
    {
        d.close();
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        d.awaitStations(2);
        assertEquals("Radio 240457 One", text(d.row(0), R.id.title_text));
        // The .pls entry is expanded by the manager to the stream it lists.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);

        // Playing row 1 makes Two the current station, which is why the menu share below names Two
        // while the row-0 context share names One.
        d.play(1, "Radio 240457 Two");
        d.assertTrackInfoFromTheServer(0, "Radio 240457 One");

        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 240457 Two " + ScreenDriver.STREAM, d.sharedText());
        d.contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 240457 One " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void progressDialogWithoutAPendingItemJustCloses()
    {
        // No item is waiting for the dialog. After the host has run, the two nulls show that the
        // dialog was removed and that no toast was ever shown.
        d.screen.showDialog(3);
        d.host.runFor(0);

        // Radio240458 toasts unable_to_get_track_info here; this screen only removes the dialog.
        assertNull(shadowOf(d.screen).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycle()
    {
        d.awaitStations(2);
        d.assertIndicatorsCycle();
    }
}
