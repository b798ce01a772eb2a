/*
 * Exercises the offline audio cache end to end against a local HttpServer serving a fixed
 * 300000-byte song. setUp fills the song from Random(7) so every run serves the same bytes, runs
 * the server on a thread pool, records the cache's broadcasts in heard, and gets the running
 * AudioCacheService and its AudioCacheController binder through Host. The tests drive the cache by
 * binder calls or by started intents, let Host run the worker threads, and then check item
 * statuses, files on disk, notifications and the order of the replies.
 */
package com.telsaria.docjefffallyipupa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The offline cache's jobs, through AudioCacheService as the app binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra keys and for the cache and loader action and broadcast names; each use
     * appends the last segment.
     */
    private static final String EXTRA = "com.telsaria.docjefffallyipupa.extra.";
    private static final String CACHE = "com.telsaria.docjefffallyipupa.AudioCache.";
    private static final String LOADER = "com.telsaria.docjefffallyipupa.AudioCacheLoader.";
    /**
     * At 300000 bytes a download spans many reads and many progress steps.
     */
    private final byte[] song = new byte[300000];
    private Host host;
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheController cache;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(song);
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The default executor would run exchanges one at a time, so a cached pool lets the slow
        // handler in the cancel test block without holding up /song.mp3.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/song.mp3", "audio/mpeg", song);
        server.start();
        // heard collects these broadcasts in the order they arrive, and actions() and last() read
        // from it.
        heard = host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        service = host.service(AudioCacheService.class);
        // The binder is used as an AudioCacheController, so these calls are plain method calls on
        // the test thread.
        cache = (AudioCacheController) host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        // Each context sends the whole body with an exact Content-Length and the given
        // Content-Type, which FileDownloader compares with the types it refuses.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        // An explicit component plus an action, so startService reaches AudioCacheService with,
        // for example, ...AudioCache.action.DOWNLOAD.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    private void run(Intent intent) {
        // Used where only the end state matters; tests that check intermediate states call
        // startService, deliver and settle separately.
        host.app.startService(intent);
        host.settle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            // Keeps only the last dot-separated segment, so "...broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent last() {
        return heard.get(heard.size() - 1);
    }

    private void setConnected(boolean connected) {
        // EXTRA_NO_CONNECTIVITY, the extra ConnectivityChecker reads, is the inverse of connected.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Idling the main looper delivers the broadcast before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheWithProgressShown() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.telsaria.docjefffallyipupa.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that PROGRESS left.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Each record joins the notification text with its progress and maximum, for
                // example "song.mp3 300000/300000" after the last chunk.
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);
        cache.setCurrentFile("downloads.cache");
        String uri = uri("/song.mp3");
        host.app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // Between deliver and settle the item must already be QUEUED, before the download has run.
        host.deliver();
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(uri).status);
        host.settle();

        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(cache.isDownloaded(uri));
        // The file at item.path must hold exactly the served bytes.
        assertArrayEquals(song, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        assertEquals("song.mp3 300000/300000", shown.get(shown.size() - 1));
        // FileDownloader sends at most one PROGRESS per percent from 0 to 100, which allows at
        // most 101 records.
        assertTrue(shown.size() <= 101);

        // A second request for a file already held is answered with ALREADY_IN_CACHE and leaves
        // the item READY without fetching again.
        assertTrue(cache.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", last().getAction());
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(uri).status);
        // An empty uri is refused outright.
        assertFalse(cache.queueDownload(""));
    }

    @Test
    public void aPageInPlaceOfAudioEndsInError() {
        // An HTML reply is served in place of audio; the ERROR reply must name the content type in
        // ERROR_MESSAGE.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        String uri = uri("/page.mp3");
        cache.queueDownload(uri);
        host.settle();
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(uri).status);
        assertTrue(last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The ERROR reply carries the uri under FILE.
        assertEquals(uri, last().getStringExtra(EXTRA + "FILE"));
        // No partial file may remain at the path the cache chose for this uri.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoForegroundNotification() {
        String uri = uri("/song.mp3");
        // Neither an empty uri nor a request made while offline starts a download, and neither may
        // leave an item or a foreground notification behind.
        assertFalse(cache.queueDownload(""));
        setConnected(false);
        try {
            assertFalse(cache.queueDownload(uri));
        } finally {
            setConnected(true);
        }
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(cache.queueDownload(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.settle();
        // Once the only download has ended, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        // gate holds the slow response after its first 1000 bytes until both cancels have been
        // sent.
        CountDownLatch gate = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, 1000);
                out.flush();
                // The wait is limited to 20 seconds so that a hung case cannot block the server
                // thread indefinitely.
                gate.await(20, TimeUnit.SECONDS);
                out.write(song, 1000, song.length - 1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        String running = uri("/slow.mp3");
        String queued = uri("/song.mp3");
        cache.queueDownload(running);
        cache.queueDownload(queued);
        // Both downloads are queued; the downloader handles one request at a time, so queued waits
        // behind running.
        host.deliver();
        File partial = new File(cache.getFilePath(running));
        // Waiting for DOWNLOADING and a non-empty partial file shows that the worker is inside the
        // read loop, not waiting to connect.
        host.waitFor(() -> cache.getItem(running).status == CacheItem.ItemStatus.DOWNLOADING && partial.length() > 0);
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        // Both cancels are handed over while the slow response is still held at the gate.
        host.deliver();
        // Releasing the gate lets the next read return, where the running download finds its
        // cancel; the queued one is then stopped before it connects.
        gate.countDown();
        host.settle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(running).status);
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(queued).status);
        // The running download's partial file must be deleted, and the queued one must never have
        // created its file.
        assertFalse(partial.exists());
        assertFalse(new File(cache.getFilePath(queued)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = uri("/song.mp3");
        cache.queueDownload(uri);
        host.settle();
        String path = cache.getFilePath(uri);
        run(command("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertFalse(new File(path).exists());
        // After a delete the item stays in the map as READY and no longer downloaded, and the
        // DELETED reply names the removed path under TO_PATH.
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(uri).status);
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CACHE + "broadcast.DELETED", last().getAction());
        assertEquals(path, last().getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
        cache.setCurrentFile("saved.cache");
        host.settle();
        cache.setItemStatus("song", CacheItem.ItemStatus.DOWNLOADED);
        host.app.startService(command("SAVE_CACHE"));
        host.deliver();
        // The saver writes the file, and an item changes before its reply comes.
        shadowOf(Host.workerLooper(host.service(AudioCacheSaver.class))).idle();
        // The short sleep puts the "late" change at a later clock time than the save, so the next
        // conditional save counts it as newer.
        Thread.sleep(5);
        cache.setItemStatus("late", CacheItem.ItemStatus.QUEUED);
        host.settle();
        assertEquals(CACHE + "broadcast.SAVED", last().getAction());
        assertEquals("saved.cache", last().getStringExtra(EXTRA + "FILENAME"));
        heard.clear();
        // The first conditional save writes because "late" changed after the previous save; the
        // second finds nothing new and sends no reply at all.
        run(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of("SAVED"), actions());
        heard.clear();
        run(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(heard.isEmpty());

        // Reading the file through a separate AudioCacheMap checks what reached disk, including
        // "late" from the conditional save.
        AudioCacheMap file = new AudioCacheMap(null);
        file.load(host.app, "saved.cache", new CancelSignalImpl());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, file.getStatus("song"));
        assertEquals(CacheItem.ItemStatus.QUEUED, file.getStatus("late"));
        // A change written straight to the file must be visible in the service after LOAD_CACHE.
        file.setStatus("other", CacheItem.ItemStatus.DOWNLOADED);
        file.save(host.app, "saved.cache", new CancelSignalImpl());
        run(command("LOAD_CACHE"));
        assertEquals(CACHE + "broadcast.LOADED", last().getAction());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem("other").status);
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        cache.setCurrentFile("busy.cache");
        host.settle();
        cache.setItemStatus("song", CacheItem.ItemStatus.DOWNLOADED);
        // Calling onStartCommand directly hands over both commands before any started service has
        // run.
        service.onStartCommand(command("SAVE_CACHE"), 0, 1);
        service.onStartCommand(command("LOAD_CACHE"), 0, 2);
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver has been started; the load of the same file is held back rather than
        // running alongside the write.
        assertNull(shadowOf(host.app).peekNextStartedService());
        heard.clear();
        host.app.startService(saver);
        host.settle();
        // Once the saver runs, the held load follows, so SAVED comes before LOADED.
        assertEquals(List.of("SAVED", "LOADED"), actions());
    }

    @Test
    public void theLoaderRepliesLoadedNotFoundErrorOrCancelled() throws Exception {
        // This list fills as the four loader broadcasts arrive, in the same way as heard.
        List<Intent> replies = host.listen(LOADER + "broadcast.LOADED", LOADER + "broadcast.FILE_NOT_FOUND",
                LOADER + "broadcast.ERROR", LOADER + "broadcast.CANCELLED");
        // An empty map saved as loader.cache gives one readable file, absent.cache does not exist,
        // and "" is the third name tried.
        new AudioCacheMap(null).save(host.app, "loader.cache", new CancelSignalImpl());
        for (String filename : new String[] {"loader.cache", "absent.cache", ""}) {
            run(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", filename));
        }
        // A successful load leaves its map reachable through the static
        // AudioCacheService.getCache.
        assertNotNull(AudioCacheService.getCache("loader.cache"));
        // Until the system destroys a stopped loader, its worker takes what was queued: a request
        // without extras is answered, a CANCEL is no request.
        AudioCacheLoader idle = host.service(AudioCacheLoader.class);
        idle.onStartCommand(new Intent(LOADER + "action.CANCEL", null, host.app, AudioCacheLoader.class), 0, 0);
        idle.onStartCommand(new Intent(host.app, AudioCacheLoader.class), 0, 0);
        host.settle();

        host.slowFile("slow.cache");
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "slow.cache"));
        host.deliver();
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        // cancelSignal becomes non-null once the loader has begun this request, and the cancel is
        // sent only after that so it reaches the running load.
        host.waitFor(() -> ReflectionHelpers.getField(loader, "cancelSignal") != null);
        host.app.startService(new Intent(LOADER + "action.CANCEL", null, host.app, AudioCacheLoader.class));
        host.deliver();
        // The file's contents are written only after the cancel, so the load cannot finish before
        // the cancel is seen.
        try (FileOutputStream out = host.app.openFileOutput("slow.cache", 0)) {
            out.write("{\"directory\":\"/\",\"items\":{}}".getBytes());
        }
        host.settle();
        List<String> names = new ArrayList<>();
        // Each entry is the broadcast's last segment plus its FILENAME, for example "LOADED
        // loader.cache"; a missing extra prints as null.
        for (Intent reply : replies) {
            names.add(reply.getAction().substring(LOADER.length() + "broadcast.".length()) + " " + reply.getStringExtra(EXTRA + "FILENAME"));
        }
        // In order: a success, a missing file, the empty name, the request without extras, and the
        // cancelled slow load; the CANCEL sent to the idle loader gets no reply.
        assertEquals(List.of("LOADED loader.cache", "FILE_NOT_FOUND absent.cache", "ERROR ", "ERROR null", "CANCELLED slow.cache"), names);
        // A cancelled load must not publish its map.
        assertNull(AudioCacheService.getCache("slow.cache"));
    }

    @Test
    public void switchingFilesSavesTheOldMapAndLoadsTheNewOne() {
        cache.setItemStatus("early", CacheItem.ItemStatus.QUEUED);
        cache.setCurrentFile("first.cache");
        host.settle();
        // The first file takes what was collected before it.
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem("early").status);
        cache.setItemStatus("song", CacheItem.ItemStatus.DOWNLOADED);
        heard.clear();
        // Moving to second.cache saves first.cache and loads second.cache, which does not hold
        // "song".
        cache.setCurrentFile("second.cache");
        host.settle();
        // The saver and the loader run side by side, so their replies come in either order.
        Intent saved = heard.stream().filter(i -> i.getAction().equals(CACHE + "broadcast.SAVED")).findFirst().orElseThrow();
        assertEquals("first.cache", saved.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.hasItem("song"));

        // Returning to first.cache starts only the saver for second.cache at once, yet "song" is
        // visible right away, before any loader has run.
        cache.setCurrentFile("first.cache");
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("second.cache", saver.getStringExtra(EXTRA + "FILENAME"));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem("song").status);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileInOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("old", CacheItem.ItemStatus.DOWNLOADED);
        other.save(host.app, "other.cache", new CancelSignalImpl());
        cache.setCurrentFile("merged.cache");
        host.settle();
        cache.setItemStatus("new", CacheItem.ItemStatus.QUEUED);
        // The merge brings the items of other.cache into the current map, keeps the items set
        // here, replies LOADED and deletes the merged file.
        cache.mergeAndDeleteCache("other.cache");
        host.settle();
        assertEquals(CACHE + "broadcast.LOADED", last().getAction());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem("old").status);
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem("new").status);
        assertFalse(host.app.getFileStreamPath("other.cache").exists());

        // A second merge of the now-missing file starts no service.
        cache.mergeAndDeleteCache("other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.setCurrentFile("earlier.cache");
        host.settle();
        String uri = uri("/song.mp3");
        cache.queueDownload(uri);
        // The system starts the downloader only after the app has moved to another file.
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.setCurrentFile("later.cache");
        host.settle();
        heard.clear();
        // The downloader runs only now, while the app is on later.cache; its result must go into
        // earlier.cache on disk and not into the current map.
        host.app.startService(download);
        host.settle();
        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(cache.hasItem(uri));
        AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.load(host.app, "earlier.cache", new CancelSignalImpl());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, earlier.getStatus(uri));
        assertTrue(earlier.isDownloaded(uri));
        assertArrayEquals(song, Files.readAllBytes(new File(earlier.getFilePath(uri)).toPath()));
        // The foreground still ends, even though the finished item is not in the current map.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void setItemAndTheStatusListenerSeeEveryChange() {
        List<String> changes = new ArrayList<>();
        heard = host.listen(CACHE + "broadcast.STATUS_CHANGE");
        // The listener and the STATUS_CHANGE broadcasts must both see the change from the SET_ITEM
        // intent and then the one from the direct call, in that order.
        cache.setStatusListener((key, status) -> changes.add(key + " " + status));
        run(command("SET_ITEM").putExtra(EXTRA + "KEY", "song").putExtra(EXTRA + "STATUS", "QUEUED"));
        cache.setItemStatus("song", CacheItem.ItemStatus.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("song QUEUED", "song DOWNLOADING"), changes);
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), actions());
        // STATUS_CHANGE carries the status name as a string and the key under FILE.
        assertEquals("QUEUED", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("song", heard.get(0).getStringExtra(EXTRA + "FILE"));
    }
}
