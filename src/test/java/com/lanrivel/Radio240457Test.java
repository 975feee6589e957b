package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;
import java.io.IOException;
import org.junit.After;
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

    @After
    public void closeScreen()
    {
        if (d != null) {
            d.close();
        }
        // The cache registry is static, so unlike in a real process it would outlive the test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        d = new ScreenDriver(Radio240457.class);
        d.host.runUntil("two stations listed", () -> d.count() == 2);
        assertEquals("Radio 240457 One", ((TextView) d.row(0).findViewById(R.id.title_text)).getText().toString());
        // The .pls entry is expanded by the manager to the stream it lists.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);

        d.row(1).performClick();
        final AudioService player = d.host.service(AudioService.class);
        d.host.runUntil("playing", () -> player.isPlaying() && d.text(R.id.track_title).equals("Radio 240457 Two"));

        d.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = d.trackInfoDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(title, title.startsWith("Radio 240457 One") && title.endsWith(ScreenDriver.song()));
        assertTrue(station, station.startsWith("Station is online") && station.contains("Bitrate: 128"));
        dialog.dismiss();

        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 240457 Two " + ScreenDriver.STREAM, d.sharedText());
        d.contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 240457 One " + ScreenDriver.STREAM, d.sharedText());
    }

    @Test
    public void progressDialogWithoutAPendingItemJustCloses() throws IOException
    {
        d = new ScreenDriver(Radio240457.class);

        d.screen.showDialog(3);
        d.host.runFor(0);

        // Radio240458 toasts unable_to_get_track_info here; this screen only removes the dialog.
        assertNull(shadowOf(d.screen).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
