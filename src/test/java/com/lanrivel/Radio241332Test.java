package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Radio241332 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241332Test
{
    private ScreenDriver d;

    @After
    public void closeScreen()
    {
        if (d != null) {
            d.close();
        }
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        d = new ScreenDriver(Radio241332.class);
        final Application app = RuntimeEnvironment.getApplication();
        d.host.runUntil("two stations listed and saved", () -> d.count() == 2
                && !Radio241332_PlaylistManager.isLoading(app) && !Radio241332_PlaylistManager.isSaving(app));
        assertEquals("Radio 241332 Two", d.item(1).title);
        // The .pls entry is expanded by the manager to the stream it lists.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);
        assertNotNull(d.host.service(AudioCacheService.class));

        d.row(1).performClick();
        final AudioService player = d.host.service(AudioService.class);
        d.host.runUntil("playing", () -> player.isPlaying() && d.text(R.id.track_title).equals("Radio 241332 Two"));

        d.contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = d.trackInfoDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(title, title.startsWith("Radio 241332 One") && title.endsWith(ScreenDriver.song()));
        assertTrue(station, station.startsWith("Station is online") && station.contains("Bitrate: 128"));
        dialog.dismiss();

        shadowOf(d.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241332 Two " + ScreenDriver.STREAM, d.sharedText());
        d.contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 241332 One " + ScreenDriver.STREAM, d.sharedText());
    }
}
