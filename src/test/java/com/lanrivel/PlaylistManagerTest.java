/*
 * Tests the per-screen playlist manager services: EXPAND builds a playlist from resource arrays
 * and can save it, LOAD reads a saved JSON file back subject to a maximum age, and CANCEL stops a
 * load in progress; a last test checks how the expander resolves .pls and .m3u documents fetched
 * over HTTP. Each manager broadcasts under its own action prefix; listen registers a recorder for
 * one prefix and await idles the main looper until the worker thread's broadcast of a given name
 * shows up. The ten screens' managers are reached by class name through reflection, so one loop
 * covers them all, and each manager's current playlist is set through its static
 * setCurrentPlaylist before EXPAND.
 */
package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every manager's extras share this prefix, whatever its action prefix.
     */
    private static final String EXTRA = "com.lanrivel.PlaylistManager.extra.";
    private static final String FOLDER = "Radio240458/radio_playlist_838999_700909_240458";
    /**
     * Each screen must have a class com.lanrivel.<screen>_PlaylistManager and R.array entries
     * <screen>_track_files, _titles, _descriptions and _types.
     */
    private static final String[] SCREENS = {"Radio240457", "Radio240458", "Radio241003", "Radio241004", "Radio241005",
            "Radio241006", "Radio241015", "Radio241330", "Radio241331", "Radio241332"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * await does not remove what it finds, so tests clear this list before waiting for a later
     * broadcast of a name already seen.
     */
    private final List<Intent> received = new ArrayList<>();

    /** Records the manager's broadcasts, registered as the screens do. */
    private void listen(String prefix)
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the main looper until the worker thread's broadcast arrives. */
    private Intent await(String prefix, String name) throws InterruptedException
    {
        // A 30 s wall-clock deadline, checked between 10 ms sleeps.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if ((prefix + "broadcast." + name).equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached; the message lists everything
        // received.
        fail("no " + name + " broadcast, got " + received);
        return null;
    }

    private Intent loadIntent(String prefix, Class<?> manager, String fileName)
    {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // 86400000 ms is one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    private static Class<? extends Service> manager(String screen) throws ClassNotFoundException
    {
        // asSubclass throws if the class found is not a Service.
        return Class.forName("com.lanrivel." + screen + "_PlaylistManager").asSubclass(Service.class);
    }

    private static String prefix(String screen)
    {
        return "com.lanrivel." + screen + ".PlaylistManager.";
    }

    @Test
    public void expandBuildsAndSavesTheListAndLoadBringsItBack() throws Exception
    {
        String prefix = Radio240458_PlaylistManager.getActionPrefix();
        listen(prefix);
        // The screen's type and file arrays must describe an expandable list.
        assertTrue(Playlist.isExpandable(app, R.array.Radio240458_track_types, R.array.Radio240458_track_files));

        // The screen hands over a template with its settings, then sends EXPAND with the arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = FOLDER;
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        template.ownerClassName = "com.lanrivel.Radio240458";
        // The template becomes the current playlist, from which the manager takes the folder,
        // modes and owner.
        Radio240458_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, Radio240458_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio240458_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio240458_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio240458_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio240458_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Radio240458_playlist.json");
        // Saving after expanding is what produces PLAYLIST_SAVED and the file that LOAD reads
        // later.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildService(Radio240458_PlaylistManager.class, expand).create().startCommand(0, 1);

        // Both broadcasts stay in received, so waiting for SAVED first does not lose EXPANDED.
        await(prefix, "PLAYLIST_SAVED");
        assertEquals("com.lanrivel.Radio240458", await(prefix, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Radio240458_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        // The list is shuffled, yet its current index starts at 0.
        assertEquals(0, expanded.getCurrentIndex());
        assertEquals("Radio 240458 One", expanded.getItem(0).title);
        assertEquals("Second station", expanded.getItem(1).description);
        assertEquals("http://127.0.0.1:8930/stream", expanded.getItemUri(1));
        assertEquals(FOLDER, expanded.folder);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, expanded.playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // On the next start the screen sends LOAD for the saved file.
        received.clear();
        // With no current playlist, the one that appears must come from the file.
        Radio240458_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildService(Radio240458_PlaylistManager.class,
                loadIntent(prefix, Radio240458_PlaylistManager.class, "Radio240458_playlist.json")).create().startCommand(0, 1);

        assertEquals("com.lanrivel.Radio240458", await(prefix, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio240458_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        // A new object equal to the saved one: isSameAs holds, each item matches, and descriptions
        // are compared as well.
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            AudioItem a = expanded.getItem(i);
            AudioItem b = loaded.getItem(i);
            assertTrue(a.matches(b));
            assertEquals(a.description, b.description);
        }
        assertEquals(FOLDER, loaded.folder);
        assertEquals(Playlist.ExpandMode.AUTOMATIC, loaded.expandMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(0, loaded.getCurrentIndex());
    }

    @Test
    public void everyManagerHandsTheExpandedListToAWaitingAudioService() throws Exception
    {
        // One AudioService waits in turn for every screen's list and is destroyed at the end.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        AudioService service = audio.get();
        // Nothing handles this LOAD intent here; the service only needs it to wait for the list.
        PendingIntent load = PendingIntent.getService(app, 1, new Intent("LOAD", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        for (String screen : SCREENS) {
            Class<? extends Service> manager = manager(screen);
            listen(prefix(screen));
            // A station is played before the manager has the list, so the service waits for it.
            Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
            play.putExtra("com.lanrivel.extra.PLAYLIST_ID", "com.lanrivel." + screen);
            play.putExtra("com.lanrivel.extra.PLAYLIST_LOAD_INTENT", load);
            // The playlist id names the screen whose list the service waits for.
            service.onStartCommand(play, 0, 1);

            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
            template.ownerClassName = "com.lanrivel." + screen;
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template.build());
            Intent expand = new Intent(prefix(screen) + "action.EXPAND", null, app, manager);
            // Pairs each extra's name part with the suffix of its R.array field, whose int value
            // getField reads by reflection.
            String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
            for (String[] array : arrays) {
                expand.putExtra(EXTRA + array[0] + "_RES_ID", R.array.class.getField(screen + "_track_" + array[1]).getInt(null));
            }
            // No FILENAME or save flag, so the manager only expands.
            Robolectric.buildService(manager, expand).create().startCommand(0, 1);

            await(prefix(screen), "PLAYLIST_EXPANDED");
            // An extra idle lets the hand-off of the list to AudioService run on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals(screen, 2, expanded.size());
            // The service holds the very object the manager built.
            assertSame(screen, expanded, service.getPlaylist());
        }
        audio.destroy();
    }

    @Test
    public void loadOfMissingOrStaleFileIsNotLoaded() throws Exception
    {
        String prefix = Radio241331_PlaylistManager.getActionPrefix();
        listen(prefix);
        Intent load = loadIntent(prefix, Radio241331_PlaylistManager.class, "Radio241331_playlist.json");
        Robolectric.buildService(Radio241331_PlaylistManager.class, load).create().startCommand(0, 1);
        // No file has been saved yet, so the status is NOT_FOUND.
        assertEquals("NOT_FOUND", await(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Saved 25 hours ago: older than the one-day max age.
        received.clear();
        // 25 hours is 90000000 ms, more than the 86400000 ms maximum age passed to LOAD.
        long saved = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        try (OutputStream out = app.openFileOutput("Radio241331_playlist.json", Context.MODE_PRIVATE)) {
            // Minimal saved form: a timestamp, the owner id and an empty items array.
            out.write(("{\"timestamp\":" + saved + ",\"id\":\"com.lanrivel.Radio241331\",\"items\":[]}").getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.buildService(Radio241331_PlaylistManager.class, load).create().startCommand(0, 1);
        assertEquals("STALE", await(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file: the loader fails without an exception.
        for (String screen : SCREENS) {
            received.clear();
            listen(prefix(screen));
            // Creates a zero-length file for this screen.
            app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE).close();
            Robolectric.buildService(manager(screen), loadIntent(prefix(screen), manager(screen), screen + "_playlist.json")).create().startCommand(0, 1);
            assertEquals(screen, "ERROR_LOADING", await(prefix(screen), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** Holds its worker inside the file read until the test lets it go, so CANCEL lands mid-load. */
    public static class HeldManager extends Radio241331_PlaylistManager
    {
        /**
         * Counted down once the worker has entered the file read.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        /**
         * Holds the worker inside the read until the test counts it down.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException
        {
            reading.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Once released, the read goes on as usual.
            return super.openFileInput(name);
        }
    }

    @Test
    public void cancelWhileLoadingReportsCancelledLoading() throws Exception
    {
        String prefix = Radio241331_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.ownerClassName = "com.lanrivel.Radio241331";
        // Saves a list first so the load has a file to open.
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio241331_playlist.json");

        ServiceController<HeldManager> controller = Robolectric.buildService(HeldManager.class,
                loadIntent(prefix, Radio241331_PlaylistManager.class, "Radio241331_playlist.json")).create().startCommand(0, 1);
        // Waits until the worker is blocked inside openFileInput.
        assertTrue(controller.get().reading.await(30, TimeUnit.SECONDS));
        // CANCEL goes to the same instance with start id 2 while the load is held.
        controller.withIntent(new Intent(prefix + "action.CANCEL", null, app, Radio241331_PlaylistManager.class)).startCommand(0, 2);
        // Released only after CANCEL, so the load resumes already cancelled.
        controller.get().release.countDown();

        // A cancelled load reports CANCELLED_LOADING in an ERROR broadcast, and no broadcast of
        // any other kind arrives.
        assertEquals("CANCELLED_LOADING", await(prefix, "ERROR").getStringExtra(EXTRA + "STATUS"));
        for (Intent intent : received) {
            assertEquals(prefix + "broadcast.ERROR", intent.getAction());
        }
    }

    @Test
    public void expanderResolvesPlaylistDocumentsAndKeepsAddressOnFailure() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = null;
            if (path.equals("/radio.pls")) {
                // The .pls lists File2 before File1 and gives a Title1.
                body = "[playlist]\nNumberOfEntries=2\nFile2=" + base + "/second\nFile1=" + base + "/stream\nTitle1=One\n";
            } else if (path.equals("/list.m3u")) {
                // The .m3u has a blank line and an EXTINF line before its one address.
                body = "#EXTM3U\n\n#EXTINF:-1,One\n" + base + "/m3u-stream\n";
            }
            byte[] bytes = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths get 404 with length -1, meaning no body.
            exchange.sendResponseHeaders((body == null) ? 404 : 200, (bytes.length == 0) ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        try {
            // Built with an owner name and no Context.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.lanrivel.Radio240458", null);
            // A .pls, a .pls that 404s, an .m3u with a query string and a plain .mp3.
            String[] files = {base + "/radio.pls", base + "/gone.pls", base + "/list.m3u?x=1", base + "/track.mp3"};
            Playlist playlist = expander.expand(files, new String[] {"A", "B", "C", "D"},
                    new String[] {"a", "b", "c", "d"}, new String[] {"live", "live", "remote", "remote"}).build();

            // File1 is taken although File2 comes first, and the title from the arrays is kept
            // rather than Title1.
            assertEquals(base + "/stream", playlist.getItemUri(0));
            assertEquals("A", playlist.getItem(0).title);
            // The document cannot be fetched, so the item keeps the address it was given.
            assertEquals(base + "/gone.pls", playlist.getItemUri(1));
            // The .m3u is recognised despite its query string and resolves to its one stream.
            assertEquals(base + "/m3u-stream", playlist.getItemUri(2));
            // A remote track can be downloaded.
            assertTrue(playlist.getItem(2).isDownloadable());
            // A plain audio address is left as it is.
            assertEquals(base + "/track.mp3", playlist.getItemUri(3));
        } finally {
            server.stop(0);
        }
    }
}
