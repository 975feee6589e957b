package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio241006 as the app joins it: its manager, AudioService and AudioCacheService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241006Test
{
    private static final String STREAM = "http://127.0.0.1:8930/stream";

    private AppHost host;
    private ActivityController<Radio241006> controller;
    private Radio241006 screen;

    @After
    public void closeScreen()
    {
        if (controller != null) {
            controller.pause().stop().destroy();
            host.shutDown();
        }
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        try {
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // A stand-in (another test's or a running one) already serves the arrays' port.
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new AppHost();
        controller = host.launch(Radio241006.class);
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("two stations listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && !Radio241006_PlaylistManager.isLoading(RuntimeEnvironment.getApplication())
                && !Radio241006_PlaylistManager.isSaving(RuntimeEnvironment.getApplication()));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Radio 241006 Two", ((AudioItem) adapter.getItem(1)).title);
        // The .pls entry is expanded by the manager to the stream it lists.
        assertEquals(STREAM, ((AudioItem) adapter.getItem(0)).uri);

        row(0).performClick();
        final AudioService player = host.service(AudioService.class);
        host.runUntil("playing", () -> player.isPlaying()
                && "Radio 241006 One".equals(((TextView) screen.findViewById(R.id.track_title)).getText().toString()));

        contextMenu(0, R.string.audio_context_menu_track_info);
        host.runUntil("track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(title, title.startsWith("Radio 241006 One") && title.endsWith(song()));
        assertTrue(station, station.startsWith("Station is online") && station.contains("Bitrate: "));
        dialog.dismiss();

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241006 One " + STREAM, sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 241006 Two " + STREAM, sharedText());
    }

    private View row(final int position)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("row " + position + " laid out", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu item with this title. */
    private void contextMenu(int position, int titleResId)
    {
        assertTrue(row(position).performLongClick());
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(titleResId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                host.runFor(0);
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(titleResId));
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The song the stand-in's status page names now. */
    private static String song() throws IOException
    {
        try (InputStream in = new URL("http://127.0.0.1:8930/7.html").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7)[6];
        }
    }

    private String sharedText()
    {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
