/*
 * Exercises the info tasks directly. StreamInfoTask runs against a StreamServer or a small
 * HttpServer, and its callbacks are logged in order into calls. MetadataFetchTask and
 * AssetInfoTask run against tags or exceptions registered with the shadow metadata retriever, and
 * their results go into tracks. finish waits for a task's background part and then idles the main
 * looper, so callbacks are seen only after it returns. One test leaves out the idle to check that
 * a cancel in between suppresses every callback.
 */
package com.lanrivel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The same silence.wav asset the Radio241003 playlist uses, opened as a file descriptor below.
     */
    private static final String ASSET = "Radio241003/radio_playlist_838999_700909_241003/silence.wav";

    /** What a StreamInfoTask called back, in order: "info" or "code:text". */
    private final List<String> calls = new ArrayList<>();
    /**
     * The last StationInfo handed to onStationInfo, or null after a test resets it.
     */
    private StationInfo info;
    private final StreamInfoTask.StationInfoListener listener = new StreamInfoTask.StationInfoListener() {
        @Override
        public void onStationInfo(StationInfo stationInfo) {
            calls.add("info");
            info = stationInfo;
        }

        @Override
        public void onError(String text, int code) {
            calls.add(code + ":" + text);
        }
    };
    /**
     * Filled by the metadata tasks' callbacks, including the nulls they hand back on failure.
     */
    private final List<TrackInfo> tracks = new ArrayList<>();

    /** Waits for an executed task's background work, then runs its main-thread part. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 10 seconds for the background part; the main-thread callback has been
        // posted but runs only once the looper idles.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReadsTheStandInStatusPage() throws Exception {
        // 50 and 64 come back below as maxListeners and bitrate; start(0) picks a free port and
        // returns it.
        StreamServer server = new StreamServer(50, 64, "Artist - Song, live & loud");
        int port = server.start(0);
        try (Socket stream = new Socket("127.0.0.1", port)) {
            stream.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // Reading one byte proves the stream is open, so the server counts exactly one
            // listener while the socket stays open during the task.
            stream.getInputStream().read();  // the stream is open: one listener
            // The path differs from the one the status page is served at; the results show the
            // task reaches that page from this URI anyway.
            finish(new StreamInfoTask(listener).execute("http://127.0.0.1:" + port + "/;stream.mp3"));
        } finally {
            server.stop();
        }
        assertEquals(asList("info"), calls);
        assertEquals(asList(1, 1, 1, 1, 50, 64), asList(info.online, info.currentListeners,
                info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
        // The comma and the ampersand in the song survive the parsing intact.
        assertEquals("Artist - Song, live & loud", info.getDescription());
    }

    @Test
    public void streamInfoErrorsComeWithTheirCodeThenEmptyInfo() throws Exception {
        // One-element arrays let the handler lambda see the status and body changed between
        // requests.
        String[] body = new String[1];
        int[] status = new int[1];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, answering with whatever status and body are set at that moment.
        http.createContext("/7.html", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        String uri = "http://127.0.0.1:" + http.getAddress().getPort() + "/stream";
        try {
            status[0] = 200;
            body[0] = "<html><body>Server is busy</body></html>";
            finish(new StreamInfoTask(listener).execute(uri));
            // A 200 whose body is not the expected status line gives onError with code -1 and the
            // body, and then the empty info.
            assertEquals(asList("-1:" + body[0], "info"), calls);
            // assertSame shows that every failure hands back the one shared empty instance.
            assertSame(StationInfo.empty(), info);

            calls.clear();
            info = null;
            status[0] = 503;
            body[0] = "Service unavailable";
            finish(new StreamInfoTask(listener).execute(uri));
            // A 503 gives code -3 with the response body as its text, again followed by the empty
            // info.
            assertEquals(asList("-3:Service unavailable", "info"), calls);
            assertSame(StationInfo.empty(), info);
        } finally {
            http.stop(0);
        }

        calls.clear();
        info = null;
        // With the server stopped, the connection fails; the code is -2, and the message is
        // checked only by prefix.
        finish(new StreamInfoTask(listener).execute(uri));  // nothing listens there now
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("-2:"));
        assertSame(StationInfo.empty(), info);
    }

    @Test
    public void cancelledTaskCallsBackNothing() throws Exception {
        StreamServer server = new StreamServer(50, 128, "Song");
        int port = server.start(0);
        StreamInfoTask task = new StreamInfoTask(listener);
        try {
            task.execute("http://127.0.0.1:" + port + "/stream");
            // The background part is done, but its result waits on the main looper, which has not
            // been idled yet.
            task.get(10, TimeUnit.SECONDS);  // the result is waiting for the main thread
        } finally {
            server.stop();
        }
        // The cancel comes after the background work but before the main-thread part, and idling
        // afterwards delivers neither info nor error.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(), calls);
    }

    @Test
    public void metadataTasksHandTheRetrieverTags() throws Exception {
        String remote = "http://127.0.0.1:8930/track.mp3";
        // Tags are registered under the URI string, which is the data source the task gives the
        // retriever.
        addMetadata(remote, METADATA_KEY_ARTIST, "The Artist");
        addMetadata(remote, METADATA_KEY_ALBUM, "The Album");
        finish(new MetadataFetchTask(tracks::add).execute(remote));

        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The asset is read through its descriptor, offset and length, so the data source has to
        // be built from those same three values.
        addMetadata(toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                METADATA_KEY_YEAR, "1999");
        finish(new AssetInfoTask(tracks::add).execute(fd));

        assertEquals(2, tracks.size());
        // Tags that were never registered come back as empty strings, not null.
        assertEquals(asList("The Artist", "The Album", ""),
                asList(tracks.get(0).artist, tracks.get(0).album, tracks.get(0).year));
        assertEquals(asList("", "", "1999"),
                asList(tracks.get(1).artist, tracks.get(1).album, tracks.get(1).year));
    }

    @Test
    public void metadataTasksHandNullOnFailure() throws Exception {
        // An exception registered for the data source makes the task hand null to its callback.
        addException(toDataSource("/sdcard/missing.mp3"), new IllegalArgumentException("no file"));
        finish(new MetadataFetchTask(tracks::add).execute("/sdcard/missing.mp3"));

        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        addException(toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("unreadable"));
        finish(new AssetInfoTask(tracks::add).execute(fd));

        assertEquals(2, tracks.size());
        // Each failure still produces exactly one callback, with null.
        assertNull(tracks.get(0));
        assertNull(tracks.get(1));
    }
}
