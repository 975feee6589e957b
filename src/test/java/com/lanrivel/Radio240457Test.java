package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.net.BindException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio240457Test
{
    private AppHost host;
    private ActivityController<Radio240457> controller;
    private Radio240457 screen;

    /** The stand-in server on the arrays' port; one already there (another run's) is reused. */
    static void startStreamServer() throws Exception
    {
        try {
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // Already running: reused.
        }
    }

    @Before
    public void setUp() throws Exception
    {
        startStreamServer();
        // Both stations end up on the server's /stream; the shadow player plays it for 100 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8930/stream"),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        host = new AppHost();
        controller = host.launch(Radio240457.class);
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        host.shutDown();
        // The cache registry is static, so unlike in a real process it would outlive the test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Long-presses the row and picks the context menu's entry at the index. */
    static void pickFromRowMenu(AppHost host, RecyclerView list, int row, int entry)
    {
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        host.runFor(0);
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String sharedText()
    {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsPlaysDescribesAndSharesItsStations()
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.runUntil("the expanded stations", () -> list.getChildCount() == 2);
        assertEquals("Radio 240457 One", text(list.getChildAt(0), R.id.title_text));
        assertEquals("Second station", text(list.getChildAt(1), R.id.description_text));

        list.getChildAt(1).performClick();
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying());
        assertEquals("Radio 240457 Two", text(screen.getWindow().getDecorView(), R.id.track_title));

        pickFromRowMenu(host, list, 0, 0);
        host.runUntil("the track info dialog", () -> screen.showingTrackInfo
                && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        // The title goes on with the song from the server's status page, the station block with its
        // counters.
        assertTrue(text(info, R.id.title_text).matches("Radio 240457 One\n\n.+"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online\nListeners: "));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 240457 Two http://127.0.0.1:8930/stream", sharedText());
        pickFromRowMenu(host, list, 0, 1);
        assertEquals("Listening to Radio 240457 One http://127.0.0.1:8930/stream", sharedText());
    }

    @Test
    public void progressDialogWithoutAPendingItemJustCloses()
    {
        // Unlike Radio240458, which then toasts unable_to_get_track_info, this screen's no-item
        // path only removes the progress dialog.
        screen.showDialog(3);
        host.runFor(0);

        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
