package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio241015 as the app joins it: its manager and AudioService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241015Test
{
    private static final String STREAM = "http://127.0.0.1:8930/stream";

    private AppHost host;
    private ActivityController<Radio241015> controller;
    private Radio241015 screen;
    // A station server that answers 500.
    private HttpServer failingServer;

    @Before
    public void startStandIn() throws IOException
    {
        try {
            new StreamServer(32, 128, "Stand-in Artist - Silence").start(8930);
        } catch (BindException e) {
            // A stand-in (another test's or a running one) already serves the arrays' port.
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        host = new AppHost();
    }

    @After
    public void closeScreen()
    {
        if (controller != null) {
            controller.pause().stop().destroy();
            host.shutDown();
        }
        if (failingServer != null) {
            failingServer.stop(0);
        }
    }

    private void launch(int stations)
    {
        controller = host.launch(Radio241015.class);
        screen = controller.get();
        host.runUntil(stations + " stations listed", () -> adapter().getItemCount() == stations
                && !Radio241015_PlaylistManager.isLoading(screen) && !Radio241015_PlaylistManager.isSaving(screen));
    }

    /** The saved list holds one station on a server that fails; the screen loads it instead of expanding. */
    private void launchWithFailingStation() throws IOException
    {
        failingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failingServer.createContext("/", exchange -> {
            byte[] body = "Server failure".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        failingServer.start();
        String uri = "http://127.0.0.1:" + failingServer.getAddress().getPort() + "/stream";
        Playlist list = new Playlist.PlaylistExpander(Radio241015.class.getName(), null)
                .expand(new String[] { uri }, new String[] { "Failing station" }, new String[] { "Its server fails" },
                        new String[] { "live" })
                .build();
        new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "Radio241015_playlist.json");
        launch(1);
    }

    private PlaylistAdapter adapter()
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int position)
    {
        return (AudioItem) adapter().getItem(position);
    }

    private View row(final int position)
    {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("row " + position + " laid out", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks Track info from its context menu. */
    private void trackInfo(int position)
    {
        assertTrue(row(position).performLongClick());
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String title = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                host.runFor(0);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Dialog trackInfoDialog()
    {
        host.runUntil("track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensItsStationsPlaysOneAndShowsItsStationInfo() throws IOException
    {
        launch(2);
        assertEquals("Radio 241015 One", item(0).title);
        // The manager expanded the .pls entry to the address it lists and saved the list.
        assertEquals(STREAM, item(0).uri);
        assertTrue(screen.getFileStreamPath("Radio241015_playlist.json").exists());

        row(1).performClick();
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying());
        assertEquals("Radio 241015 Two", host.service(AudioService.class).getCurrentItem().title);

        String song;
        try (InputStream in = new URL("http://127.0.0.1:8930/7.html").openStream()) {
            song = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").split(",", 7)[6];
        }
        trackInfo(0);
        Dialog dialog = trackInfoDialog();
        String title = text(dialog, R.id.title_text);
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(title, title.startsWith("Radio 241015 One") && title.endsWith(song));
        assertTrue(station, station.startsWith("Station is online")
                && station.matches("(?s).*Listeners: \\d+ \\(unique: \\d+\\).*Maximum listeners: \\d+.*"));
    }

    @Test
    public void aFailingStationServerGivesTheTitleAloneAndIsRecorded() throws IOException
    {
        launchWithFailingStation();

        trackInfo(0);
        Dialog dialog = trackInfoDialog();
        assertEquals("Failing station", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Its server fails", text(dialog, R.id.description_text));
        assertEquals("Server failure", screen.lastBadHtml);
    }

    @Test
    public void trackInfoWithoutAnItemEndsInTheUnableToast()
    {
        launch(2);
        // As when the progress dialog comes back with a new screen, which does not keep the item.
        screen.showDialog(3);
        host.runFor(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
