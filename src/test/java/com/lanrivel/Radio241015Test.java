/*
 * Drives the Radio241015 screen. There is no common setup, so each test calls launch itself and a
 * test can first write the playlist the screen will load. One test seeds a saved list with a
 * single station whose local HTTP server always answers 500. Its track info must then fall back to
 * the item's own title and description, and the error body must be recorded on the screen. The
 * teardown stops that server only when it was created.
 */
package com.lanrivel;

import static com.lanrivel.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Radio241015 as the app joins it: its manager and AudioService run through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241015Test
{
    private ScreenDriver d;
    // A station server that answers 500.
    private HttpServer failingServer;

    @After
    public void closeScreen()
    {
        d.close();
        // Only the failing-station test creates the server. stop(0) closes it without waiting for
        // open exchanges.
        if (failingServer != null) {
            failingServer.stop(0);
        }
    }

    /**
     * The count to wait for depends on the list: 2 for the expanded default stations, 1 for the
     * seeded file.
     */
    private void launch(int stations) throws IOException
    {
        d = new ScreenDriver(Radio241015.class);
        d.awaitStations(stations);
    }

    /** The saved list holds one station on a server that fails; the screen loads it instead of expanding. */
    private void launchWithFailingStation() throws IOException
    {
        // Port 0 lets the system pick a free port. The port is read back below to build the
        // station address.
        failingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failingServer.createContext("/", exchange -> {
            byte[] body = "Server failure".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, so the client receives the whole
            // 500 body.
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        failingServer.start();
        String uri = "http://127.0.0.1:" + failingServer.getAddress().getPort() + "/stream";
        // Builds a one-item list from parallel arrays of uri, title, description and "live". It is
        // saved under the screen's playlist file name before launch, so the screen loads it
        // instead of expanding.
        Playlist list = new Playlist.PlaylistExpander(Radio241015.class.getName(), null)
                .expand(new String[] { uri }, new String[] { "Failing station" }, new String[] { "Its server fails" },
                        new String[] { "live" })
                .build();
        new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "Radio241015_playlist.json");
        // Only one station is awaited because the seeded list, not the default pair, is what
        // loads.
        launch(1);
    }

    @Test
    public void opensItsStationsPlaysOneAndShowsItsStationInfo() throws IOException
    {
        launch(2);
        assertEquals("Radio 241015 One", d.item(0).title);
        // The manager expanded the .pls entry to the address it lists and saved the list.
        assertEquals(ScreenDriver.STREAM, d.item(0).uri);
        assertTrue(d.screen.getFileStreamPath("Radio241015_playlist.json").exists());

        // A plain row click is used here; the wait then asks the service whether it is playing.
        d.row(1).performClick();
        d.host.runUntil("playing", () -> d.host.service(AudioService.class).isPlaying());
        assertEquals("Radio 241015 Two", d.host.service(AudioService.class).getCurrentItem().title);

        d.assertTrackInfoFromTheServer(0, "Radio 241015 One");
    }

    @Test
    public void aFailingStationServerGivesTheTitleAloneAndIsRecorded() throws IOException
    {
        launchWithFailingStation();

        // The server answers 500, so the dialog shows only the item's title and description, and
        // the body text ends up in lastBadHtml.
        Dialog dialog = d.trackInfo(0);
        assertEquals("Failing station", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Its server fails", text(dialog, R.id.description_text));
        assertEquals("Server failure", ((Radio241015) d.screen).lastBadHtml);
    }

    @Test
    public void trackInfoWithoutAnItemEndsInTheUnableToast() throws IOException
    {
        launch(2);
        // As when the progress dialog comes back with a new screen, which does not keep the item.
        d.screen.showDialog(3);
        d.host.runFor(0);
        // With no item, this screen shows the unable_to_get_track_info toast rather than closing
        // silently.
        assertEquals(d.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
