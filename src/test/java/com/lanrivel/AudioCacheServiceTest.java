/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that serves a
 * fixed 50000-byte body, with /slow.mp3 held behind a latch. Each test binds a fresh service
 * through newService or connect, sends action intents through start, then runs whichever helper
 * service that command queued (FileDownloader, AudioCacheSaver, AudioCacheLoader) with run, which
 * builds it from its recorded start intent. Results are observed as local broadcasts collected in
 * received, which awaitBroadcast polls while idling the main looper, consuming each match as it
 * returns it. The java.io.tmpdir property and the registered cache map are set per test and reset
 * in tearDown.
 */
package com.lanrivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven as the screens drive it: bound, its cache selected, then DOWNLOAD,
 * DELETE and SAVE_CACHE / LOAD_CACHE intents and binder calls. The services it starts are run
 * here from the intents it started them with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache name that connect selects and tearDown unregisters; it is also the file name
     * LOAD_CACHE reads back.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Body sent for every served track; setUp fills it with (byte) i, which wraps every 256 bytes,
     * so a truncated, shifted or zeroed copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[50000];

    /**
     * Released only by a test or by tearDown; until then the /slow.mp3 handler blocks its server
     * thread and so keeps the downloader busy.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every broadcast heard; awaitBroadcast removes the one it returns, so waiting twice for the
     * same action needs two broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String oldTmpDir;
    /**
     * start delivers commands through this controller, while binder calls such as selectCache and
     * getCacheItem go to cache.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Incremented by each start so every command to the service has its own start id; helpers run
     * by run always use 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache dir; AudioCacheMap keeps downloads there.
        oldTmpDir = System.getProperty("java.io.tmpdir");
        // Set before any service is created, and put back in tearDown so the directory does not
        // carry over to other tests.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;

        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than one thread, so the blocked /slow.mp3 handler cannot stop /track.mp3
        // from being served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", this::sendAudio);
        server.createContext("/slow.mp3", exchange -> {
            try {
                slowRelease.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interruption is wrapped in one.
                throw new IOException(e);
            }
            sendAudio(exchange);
        });
        server.start();

        IntentFilter filter = new IntentFilter("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.lanrivel.AudioCache.broadcast.DELETED");
        filter.addAction("com.lanrivel.AudioCache.broadcast.ERROR");
        filter.addAction("com.lanrivel.AudioCache.broadcast.SAVED");
        filter.addAction("com.lanrivel.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still parked in /slow.mp3 before the server is stopped with no
        // delay.
        slowRelease.countDown();
        server.stop(0);
        // Unregisters the map so the next test's connect finds none and has to run the loader.
        AudioCacheService.registerCache(CACHE, null);
        System.setProperty("java.io.tmpdir", oldTmpDir);
    }

    @Test
    public void downloadStoresTheFileAndMarksTheItemDownloaded() throws Exception {
        connect();
        String uri = url("/track.mp3");
        Intent downloaded = download(uri);

        String path = downloaded.getStringExtra("com.lanrivel.extra.TO_PATH");
        assertEquals(uri, downloaded.getStringExtra("com.lanrivel.extra.FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getCacheItem(uri);
        // A fresh download leaves the item both DOWNLOADED and pinned, with the broadcast's path
        // as its path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(path, item.path);
    }

    @Test
    public void downloadingACachedTrackAgainLeavesTheServiceOutOfTheForeground() throws Exception {
        connect();
        String uri = url("/track.mp3");
        download(uri);

        // The track is already cached, so the service answers ALREADY_IN_CACHE with no
        // FileDownloader to run, and the test checks it has left the foreground.
        start(downloadIntent(uri));
        awaitBroadcast("com.lanrivel.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        connect();
        String uri = url("/track.mp3");
        File file = new File(download(uri).getStringExtra("com.lanrivel.extra.TO_PATH"));

        // DELETE is keyed by the URI; the DELETED broadcast carries the path of the file removed.
        start(new Intent("com.lanrivel.AudioCache.action.DELETE").putExtra("com.lanrivel.extra.FROM_URI", uri));
        assertEquals(file.getPath(), awaitBroadcast("com.lanrivel.AudioCache.broadcast.DELETED").getStringExtra("com.lanrivel.extra.TO_PATH"));

        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).pinned);
        // After a delete the item returns to READY and loses its pin rather than being dropped.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void cancellingAQueuedDownloadLeavesNoFile() throws Exception {
        connect();
        String uri = url("/track.mp3");
        // The first download holds the downloader until released, so the second one waits queued.
        start(downloadIntent(url("/slow.mp3")));
        // The downloader blocks inside the slow request, so the next command reaches it while it
        // is busy.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        start(downloadIntent(uri));
        // The service started FileDownloader again for the second URI; that intent goes to the
        // same downloader instance with start id 2, queueing the job behind the slow one.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        cache.cancelDownload(uri);
        // cancelDownload starts one more downloader command; it is delivered with start id 3
        // before the slow request is released, so it reaches the still-queued job.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        slowRelease.countDown();

        // This DOWNLOADED broadcast is the slow track's; the cancelled one must leave neither its
        // final file nor its ".part" file.
        awaitBroadcast("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        String path = cache.getCacheItem(uri).path;
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadOfAMissingUrlEndsInError() throws Exception {
        connect();
        String uri = url("/missing.mp3");
        // No server context matches /missing.mp3, so the JDK server answers 404, which the ERROR
        // broadcast's FILE extra must mention.
        start(downloadIntent(uri));
        run(FileDownloader.class);

        assertTrue(awaitBroadcast("com.lanrivel.AudioCache.broadcast.ERROR").getStringExtra("com.lanrivel.extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getCacheItem(uri).path).exists());
    }

    @Test
    public void saveCacheThenLoadCacheInANewServiceRestoresTheItems() throws Exception {
        connect();
        // Items are set directly through binder calls: one QUEUED, one pinned and DOWNLOADED.
        cache.setItemStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
        cache.setItemPinned("http://a/2.mp3", true);
        cache.setItemStatus("http://a/2.mp3", CacheItem.CacheState.DOWNLOADED);
        start(new Intent("com.lanrivel.AudioCache.action.SAVE_CACHE"));
        // SAVE_CACHE only starts AudioCacheSaver; the file is written when run performs that
        // queued start.
        run(AudioCacheSaver.class);
        awaitBroadcast("com.lanrivel.AudioCache.broadcast.SAVED");

        // As in a new process: no map registered, a new service instance.
        AudioCacheService.registerCache(CACHE, null);
        newService();
        // LOAD_CACHE names the saved file; the service starts AudioCacheLoader with it, which run
        // then performs.
        start(new Intent("com.lanrivel.AudioCache.action.LOAD_CACHE").putExtra("com.lanrivel.extra.FILENAME", CACHE));
        run(AudioCacheLoader.class);
        // The loader registers the map from its own thread, so the test polls getCache before
        // selecting it.
        await(() -> AudioCacheService.getCache(CACHE) != null);
        cache.selectCache(CACHE);

        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://a/1.mp3").state);
        assertTrue(cache.getCacheItem("http://a/2.mp3").pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("http://a/2.mp3").state);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedByTheNextSaveIfChanged() throws Exception {
        connect();
        start(new Intent("com.lanrivel.AudioCache.action.SAVE_CACHE"));
        // A change in a later millisecond, while the saver has not yet run.
        Thread.sleep(5);
        cache.setItemStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
        run(AudioCacheSaver.class);
        awaitBroadcast("com.lanrivel.AudioCache.broadcast.SAVED");
        // The services of earlier tests relay the saver's reply too.
        received.clear();

        // With ONLY_IF_CHANGED the save must still start, because the change above came after the
        // first save began; peekNextStartedService checks this without consuming the intent that
        // run needs.
        start(new Intent("com.lanrivel.AudioCache.action.SAVE_CACHE").putExtra("com.lanrivel.extra.ONLY_IF_CHANGED", true));
        assertNotNull("no save started", shadowOf(app).peekNextStartedService());
        run(AudioCacheSaver.class);
        awaitBroadcast("com.lanrivel.AudioCache.broadcast.SAVED");
    }

    private void sendAudio(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A fixed Content-Length of AUDIO.length, so the body is not sent chunked.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO);
        }
    }

    private String url(String path) {
        // Builds the address from the port the server was actually given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void newService() {
        // The same START intent both builds the service and is passed to onBind.
        Intent bind = new Intent("com.lanrivel.AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, bind).create();
        // onBind returns a ServiceBinder whose serviceRef holds the instance the tests call.
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
    }

    /**
     * Binds and selects the cache as a screen does; its loader finds no file yet.
     */
    private void connect() throws Exception {
        newService();
        cache.selectCache(CACHE);
        run(AudioCacheLoader.class);
        // No cache file exists yet, so the loader reports ERROR; waiting here also consumes it, so
        // no later wait in a test can match it.
        awaitBroadcast("com.lanrivel.AudioCache.broadcast.ERROR");
    }

    private Intent downloadIntent(String uri) {
        return new Intent("com.lanrivel.AudioCache.action.DOWNLOAD").putExtra("com.lanrivel.extra.FROM_URI", uri);
    }

    private Intent download(String uri) throws Exception {
        start(downloadIntent(uri));
        run(FileDownloader.class);
        return awaitBroadcast("com.lanrivel.AudioCache.broadcast.DOWNLOADED");
    }

    private void start(Intent intent) {
        // setClass makes the intent explicit for AudioCacheService, and each command gets the next
        // start id.
        controller.withIntent(intent.setClass(app, AudioCacheService.class)).startCommand(0, ++startId);
    }

    /**
     * Runs the next service started, checking its class, from the intent it was started with.
     */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        // getNextStartedService consumes the queued intent, so run calls must follow the order in
        // which the services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails at once if the next started service is not of the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Each helper is a new instance, so start id 1 is enough.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // A one-element array lets the lambda pass the match out.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found[0] = intent;
                    // Returning straight after the remove means the loop never continues over the
                    // changed list.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Runs the main looper until the condition holds; the services work on their own threads.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about 10 s, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling delivers the broadcasts and callbacks that worker threads posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
