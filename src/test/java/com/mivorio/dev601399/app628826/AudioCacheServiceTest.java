/*
 * Exercises the audio download cache end to end under Robolectric. A local HttpServer serves a
 * 3000-byte patterned body, and AudioCacheService is driven through onStartCommand or its public
 * methods. The FileDownloader intents it starts are collected from the shadow application and
 * replayed into one downloader instance. Results are observed through local broadcasts recorded by
 * a receiver, then checked against the service's cache state and the files under the app cache
 * directory. setUp must redirect java.io.tmpdir before the service is created, runDownloader must
 * follow any call that starts or cancels a download, and await pumps the main looper so broadcasts
 * are delivered.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache: AudioCacheService with FileDownloader, the cache map services and a file
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name, so intent strings are built as P +
     * "AudioCache.action." + name or P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev601399.app628826.";
    /**
     * The response body every served file returns; a test compares the downloaded file against it
     * byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    static {
        // Each byte is the low byte of its index (0, 1, ... 255, 0, 1 ...), so a truncated,
        // doubled or reordered download fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as broadcasts are delivered on the main looper; received() filters it
     * by action suffix and URL.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every controller built through create(), kept so tearDown can destroy each service and
     * remove it from the shared broadcast manager.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Hit count per request path; a concurrent map because server pool threads write it while the
     * test thread reads it.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Holds the slow.wav response after its first 1000 bytes until counted down, so that download
     * stays running while a test cancels it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Started-service intents drained from the shadow queue but not yet claimed by take(), so
     * intents for one class are not lost while looking for another.
     */
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private String tmpdir;
    private AudioCacheService service;
    private FileDownloader downloader;
    /**
     * Incremented for each intent handed to the downloader, numbering start requests the way the
     * system would.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; url() reads the chosen port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default single thread, so a slow.wav handler parked on the latch
        // does not block next.wav.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // Length -1 sends a 404 with no body, which is what drives the downloader's error path
            // in the HTTP error test.
            if (path.endsWith("missing.wav")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                // The full 3000-byte Content-Length is declared before any data, so the two writes
                // below reach the client as one response.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                // The first 1000 bytes are flushed before the optional wait, so the transfer is
                // already under way while the handler waits on the latch.
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.endsWith("slow.wav")) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the remaining bytes are still
                        // written.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            }
            exchange.close();
        });
        server.start();
        // Android points java.io.tmpdir at the app's cache directory
        tmpdir = System.getProperty("java.io.tmpdir");
        // The previous value is kept in tmpdir so tearDown can restore it for later tests in the
        // same JVM; the service is created only after this line.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());

        IntentFilter filter = new IntentFilter();
        // The receiver takes every cache broadcast plus the downloader's CANCELLED, which is named
        // under FileDownloader rather than AudioCache.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // A filter must list every category an intent carries to match it, so broadcasts sent with
        // the default category are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = create(AudioCacheService.class);
    }

    /** Created services are destroyed after the test, so they leave the shared broadcast manager. */
    private <T extends Service> T create(Class<T> type) {
        // Only onCreate runs here; tests call onStartCommand themselves with the intents they
        // build.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        // Frees any handler still parked on slow.wav, so it finishes instead of waiting out its
        // 10-second timeout.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * An explicit intent for AudioCacheService whose action is P + "AudioCache.action." + action,
     * with the URL in the FROM_URI extra.
     */
    private Intent request(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /** Takes the first intent started for the service class; null if there is none. */
    private Intent take(Class<?> service) {
        // The whole shadow queue is drained into started first; then the first intent whose
        // component class name matches is removed and returned.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                // Removing inside the loop is fine only because the method returns immediately
                // after.
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** Hands the started FileDownloader intents to the one downloader, as the system would. */
    private void runDownloader() {
        // One downloader is created lazily and reused, so its queue and its running download
        // persist across calls, which the cancel tests rely on.
        if (downloader == null) {
            downloader = create(FileDownloader.class);
        }
        for (Intent intent; (intent = take(FileDownloader.class)) != null; ) {
            // Each take() removes one intent, so the loop ends once no FileDownloader intent is
            // left.
            downloader.onStartCommand(intent, 0, ++startId);
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds; each round idles the main looper so posted broadcasts run,
        // then sleeps 5 ms to let the server and download threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<Intent> received(String action, String url) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the action suffix and, when url is non-null, on the FROM_URI extra; for
            // example received("AudioCache.broadcast.ERROR", null) returns every error broadcast.
            if (intent.getAction().endsWith(action) && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent await(String action, String url) throws InterruptedException {
        await(() -> !received(action, url).isEmpty());
        return received(action, url).get(0);
    }

    private PendingIntent playIntent(int code) {
        // The action "play" + code lets take(AudioService.class) tell which PendingIntent was
        // sent.
        return PendingIntent.getService(app, code, new Intent("play" + code, null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheFolder() throws Exception {
        String url = url("track.wav");
        service.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runDownloader();

        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED", url);
        // Exactly one DOWNLOADING broadcast is expected for the whole transfer.
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADING", url).size());
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(file.getPath(), service.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // Foreground state must have ended once the only download is finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("track.wav");
        AudioCacheMap cache = service.cache;
        // Seeds the map directly with a generated file name and the downloaded flag, then writes
        // the file, so DELETE has both an entry and a file to remove.
        cache.setFileName(url, cache.generateFileName(url));
        cache.setDownloaded(url, true);
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        service.onStartCommand(request("DELETE", url), 0, 1);

        await("AudioCache.broadcast.DELETED", url);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // After deletion the item returns to READY rather than keeping a downloaded state.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void autoplayFiresAfterTheDownloadAndForACachedFile() throws Exception {
        String url = url("track.wav");
        // The PendingIntent passed in is sent once the file is ready; it shows up as a started
        // AudioService intent.
        assertTrue(service.download(url, false, true, playIntent(1)));
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADED", url);
        assertEquals("play1", take(AudioService.class).getAction());

        // Already cached: no new download, the intent fires at once and the notification is gone
        assertTrue(service.download(url, false, true, playIntent(2)));
        // The second request finds the file cached, so it reports ALREADY_IN_CACHE and starts no
        // downloader.
        await("AudioCache.broadcast.ALREADY_IN_CACHE", url);
        assertEquals("play2", take(AudioService.class).getAction());
        assertNull(take(FileDownloader.class));
        // The server saw exactly one request, so the cached case did not fetch again.
        assertEquals(1, (int) requests.get("/track.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningAndAQueuedDownloadButNotTheOthers() throws Exception {
        String running = url("slow.wav");
        String next = url("next.wav");
        String cancelled = url("cancelled.wav");
        // All three are queued; slow.wav runs first and holds on the latch while next.wav and
        // cancelled.wav wait behind it.
        service.downloadFile(running);
        service.downloadFile(next);
        service.downloadFile(cancelled);
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADING", running);

        // Cancels go out as downloader intents, so runDownloader must run again; the latch is
        // released only afterwards, so the running transfer is cancelled before the rest of its
        // body arrives.
        service.cancelDownload(running);
        service.cancelDownload(cancelled);
        runDownloader();
        release.countDown();

        await("AudioCache.broadcast.DOWNLOADED", next);
        await("FileDownloader.broadcast.CANCELLED", cancelled);
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED", running).size());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(running).state);
        // The partial file of the cancelled running download is removed.
        assertFalse(new File(service.getFilePath(running)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(cancelled).state);
        // The queued download was cancelled before it ever reached the server.
        assertNull(requests.get("/cancelled.wav"));
        // A cancel must not also report an error.
        assertTrue(received("AudioCache.broadcast.ERROR", null).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelWithNoExtrasStopsTheRunningDownload() throws Exception {
        String running = url("slow.wav");
        service.downloadFile(running);
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADING", running);

        // A CANCEL with no FROM_URI extra is sent straight to the downloader; the test expects it
        // to stop the running download.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, ++startId);
        release.countDown();

        await("FileDownloader.broadcast.CANCELLED", running);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(running).state);
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgain() throws Exception {
        String url = url("track.wav");
        // Setting the active file starts an AudioCacheLoader; take() discards it so the later
        // take() finds the new instance's loader.
        service.setActiveFile("test_cache.dat");
        take(AudioCacheLoader.class);
        service.cache.setFileName(url, "saved.wav");
        service.setDownloaded(url, true);
        service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setProgress(url, 1234);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        // The saver is built with the captured intent and run once; it broadcasts SAVED when the
        // file is written.
        Robolectric.buildService(AudioCacheSaver.class, take(AudioCacheSaver.class)).create().startCommand(0, 1);
        await(() -> !received("AudioCache.broadcast.SAVED", null).isEmpty());

        // A new service instance with nothing registered reads the file, keeping what it noted before
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService loaded = create(AudioCacheService.class);
        String noted = url("noted.wav");
        // Set before the load, so the assertion below proves loaded entries are merged with it
        // rather than replacing it.
        loaded.setDownloaded(noted, true);
        loaded.setActiveFile("test_cache.dat");
        Intent load = take(AudioCacheLoader.class);
        assertNotNull(load);
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        await(() -> !received("AudioCache.broadcast.LOADED", null).isEmpty());

        assertTrue(loaded.isDownloaded(url) && loaded.isDownloaded(noted));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem(url).state);
        assertEquals(1234, loaded.getItem(url).progress);
        // The saved file name is rebuilt into a path under cache/audio on load.
        assertEquals(new File(new File(app.getCacheDir(), "audio"), "saved.wav").getPath(), loaded.getFilePath(url));
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedWhenTheServiceEnds() throws Exception {
        String first = url("first.wav");
        String second = url("second.wav");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "test_cache.dat");
        service.setActiveFile("test_cache.dat");
        take(AudioCacheLoader.class);
        service.setDownloaded(first, true);
        service.setStatus(first, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(save, 0, 1);
        Intent firstSave = take(AudioCacheSaver.class);
        // Lets the service's posted work run before the saver is started by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The saver writes the first change; the second lands before its SAVED arrives.
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
        // The saver runs synchronously on the test thread, writing only the first change.
        saver.onHandleIntent(firstSave);
        service.setDownloaded(second, true);
        service.setStatus(second, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(save, 0, 2);
        // A save requested while another is in flight starts no new saver.
        assertNull(take(AudioCacheSaver.class));
        await(() -> !received("AudioCache.broadcast.SAVED", null).isEmpty());

        // Index 0 is the service from setUp; destroying it starts the pending save, which the
        // saver then runs so the second change reaches the file.
        services.remove(0).destroy();
        saver.onHandleIntent(take(AudioCacheSaver.class));
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService loaded = create(AudioCacheService.class);
        loaded.setActiveFile("test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, take(AudioCacheLoader.class)).create().startCommand(0, 1);
        await(() -> !received("AudioCache.broadcast.LOADED", null).isEmpty());
        assertTrue(loaded.isDownloaded(first) && loaded.isDownloaded(second));
    }

    @Test
    public void httpErrorGivesTheErrorBroadcastWithItsMessage() throws Exception {
        String url = url("missing.wav");
        service.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runDownloader();

        await(() -> !received("AudioCache.broadcast.ERROR", null).isEmpty());
        Intent error = received("AudioCache.broadcast.ERROR", null).get(0);
        // The error message names the requested file.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.wav"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
