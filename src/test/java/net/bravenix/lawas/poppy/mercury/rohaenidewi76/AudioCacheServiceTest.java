/*
 * Robolectric tests that drive AudioCacheService through its binder API and its start commands. A
 * JDK HttpServer on a loopback port serves a fixed audio body, an HTML page and a download held
 * open by a latch. Each test uses its own cache filename so saved maps do not mix. The host object
 * listens for the service's broadcasts, and tests wait on it either for a named broadcast or for a
 * condition on item state. Downloads run over real sockets, so waits poll the API rather than
 * assume timing.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import static net.bravenix.lawas.poppy.mercury.rohaenidewi76.AudioCacheService.BROADCAST_PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import net.bravenix.lawas.poppy.mercury.rohaenidewi76.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService, its helper services and its map; downloads from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 30000 bytes is larger than the downloader's 8192-byte buffer, so a download takes several
     * reads.
     */
    private static final byte[] AUDIO = new byte[30000];
    /**
     * Holds /slow.mp3 after its first 1000 bytes until counted down.
     */
    private final CountDownLatch releaseSlowDownload = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;
    private int startId;

    static {
        // Each byte is its index cast to byte, so a truncated or shifted copy fails
        // assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sending the exact length gives the client a Content-Length, which the progress
        // notification's maximum is checked against.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to form base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the blocked /slow.mp3 handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        // The charset parameter checks that only the bare MIME type is compared against the
        // refused list.
        server.createContext("/page", exchange -> respond(exchange, "text/html; charset=utf-8", "<p>".getBytes()));
        // Announces the full length but sends only 1000 bytes before waiting, so the download
        // stays in DOWNLOADING until it is released.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                releaseSlowDownload.await();
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        host.listen(AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.ACTION_BROADCAST_ERROR);
        // These names, plus the two actions above, are the broadcasts the tests can wait for.
        for (String name : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            host.listen(BROADCAST_PREFIX + name);
        }
        // create() runs onCreate; the binder from onBind hands over the service, which is then
        // used as AudioCacheApi.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        api = (AudioCacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so the slow handler is not left blocked on the latch.
        releaseSlowDownload.countDown();
        server.stop(0);
        controller.destroy();
        host.close();
    }

    /**
     * Every command gets a new startId, as separate starts of a real service would.
     */
    private void command(String action, String filename, boolean onlyIfChanged) {
        controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, onlyIfChanged)).startCommand(0, ++startId);
    }

    private Intent awaitBroadcast(String name) {
        // Clearing first means only broadcasts after this call count, so one that is already
        // delivered cannot satisfy the wait.
        host.broadcasts.clear();
        return host.awaitBroadcast(BROADCAST_PREFIX + name);
    }

    private CacheItemState state(String uri) {
        return api.getCacheItem(uri).state;
    }

    /**
     * Makes cacheFile current, downloads the served song and waits until its item is DOWNLOADED.
     */
    private String downloadSong(String cacheFile) {
        api.setCurrentFile(cacheFile);
        String uri = base + "/song.mp3";
        assertTrue(api.download(uri));
        host.await(() -> state(uri) == CacheItemState.DOWNLOADED);
        return uri;
    }

    @Test
    public void setCurrentFileLoadsItsMapAndKeepsChangesMadeMeanwhile() throws Exception {
        // The map is written to disk before setCurrentFile, so the service has a file to load.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        saved.setPath("http://a/one.mp3", "/music/one.mp3");
        saved.setComplete("http://a/one.mp3", true);
        saved.write(host.app, "c1.json");
        api.setCurrentFile("c1.json");
        // Set before LOADED arrives; the assertions after it show that loading keeps this item
        // alongside the file's items.
        api.setItemState("http://a/two.mp3", CacheItemState.QUEUED);
        assertEquals("c1.json", awaitBroadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(api.isCached("http://a/one.mp3"));
        assertEquals("/music/one.mp3", api.getFilePath("http://a/one.mp3"));
        assertTrue(api.hasItem("http://a/two.mp3"));
    }

    @Test
    public void savesTheCacheAndLoadsItAgain() throws Exception {
        api.setCurrentFile("c2.json");
        api.setItemState("http://a/one.mp3", CacheItemState.ERROR);
        // A null filename saves the current file, c2.json.
        command(AudioCacheService.ACTION_SAVE_CACHE, null, false);
        assertEquals("c2.json", awaitBroadcast("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Read straight from disk, to check that the ERROR state was written before it is loaded
        // back through the service.
        assertEquals(CacheItemState.ERROR, AudioCacheMap.read(host.app, "c2.json").getState("http://a/one.mp3"));

        command(AudioCacheService.ACTION_LOAD_CACHE, "c2.json", false);
        assertEquals("c2.json", awaitBroadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItemState.ERROR, state("http://a/one.mp3"));
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception {
        api.setCurrentFile("c3.json");
        // The file isn't there yet, so its load ends in an error before the first save.
        awaitBroadcast("ERROR");
        command(AudioCacheService.ACTION_SAVE_CACHE, "c3.json", false);
        awaitBroadcast("SAVED");
        command(AudioCacheService.ACTION_SAVE_CACHE, "c3.json", true);
        // Nothing changed since the last save, so no saver service is started.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // The pause puts the change at a later millisecond than the save before it.
        Thread.sleep(2);
        api.setItemState("http://a/one.mp3", CacheItemState.QUEUED);
        command(AudioCacheService.ACTION_SAVE_CACHE, "c3.json", true);
        // A change made while that save runs is still to be saved after it.
        Thread.sleep(2);
        api.setItemState("http://a/two.mp3", CacheItemState.QUEUED);
        awaitBroadcast("SAVED");
        command(AudioCacheService.ACTION_SAVE_CACHE, "c3.json", true);
        // The change made while the earlier save was running leads to a new AudioCacheSaver start.
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadsIntoTheCacheAndStartsTheAutoplayIntent() throws Exception {
        api.setCurrentFile("c4.json");
        String uri = base + "/song.mp3";
        // Records the notification at each progress broadcast, so the first one's maximum can be
        // checked.
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_DOWNLOADER_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // The autoplay request carries this PendingIntent; it shows up among the app's broadcasts
        // once it is sent.
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        assertTrue(api.startDownload(uri, false, true, autoPlay));
        // startDownload queues the item before any bytes arrive.
        assertEquals(CacheItemState.QUEUED, state(uri));
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        String path = api.getFilePath(uri);
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(path.startsWith(api.getCacheDirectory() + "/song"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(api.getTempFilePath(uri)).exists());
        // The temp path is the target plus ".part", and no temp file is left once the rename is
        // done.
        assertEquals(path + ".part", api.getTempFilePath(uri));
        assertTrue(api.isCached(uri));
        // The first progress notification's maximum equals the served Content-Length, 30000.
        assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
    }

    @Test
    public void aCachedFileIsDownloadedAgainOnlyWhenItIsGone() {
        String uri = downloadSong("c5.json");
        // With the file present, download answers ALREADY_IN_CACHE, sets READY and starts no
        // downloader.
        assertTrue(api.download(uri));
        assertEquals(uri, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheItemState.READY, state(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue("no download runs, so the service leaves the foreground", shadowOf(controller.get()).isForegroundStopped());

        // Once the file is gone, the same call queues a real download again.
        assertTrue(new File(api.getFilePath(uri)).delete());
        assertTrue(api.download(uri));
        assertEquals(CacheItemState.QUEUED, state(uri));
        host.await(() -> state(uri) == CacheItemState.DOWNLOADED);
    }

    @Test
    public void cancelStopsARunningDownload() {
        api.setCurrentFile("c6.json");
        String uri = base + "/slow.mp3";
        assertTrue(api.download(uri));
        // Waiting for DOWNLOADING ensures the cancel hits a running download, blocked after its
        // first 1000 bytes.
        host.await(() -> state(uri) == CacheItemState.DOWNLOADING);
        api.cancelDownload(uri);
        // Delivers the started services so the cancel is recorded before the held bytes are
        // released.
        host.runStartedServices();
        // The next read returns, the loop sees the cancel, and the downloader deletes its temp
        // file.
        releaseSlowDownload.countDown();
        host.await(() -> state(uri) == CacheItemState.CANCELLED);
        assertFalse(new File(api.getTempFilePath(uri)).exists());
        assertFalse(new File(api.getFilePath(uri)).exists());
    }

    @Test
    public void failedDownloadsEndInError() {
        api.setCurrentFile("c7.json");
        // /page is refused for its MIME type, and /missing.mp3 has no handler, so the server
        // answers 404.
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            assertTrue(api.download(base + path));
            host.await(() -> state(base + path) == CacheItemState.ERROR);
        }
        List<String> messages = host.all(AudioCacheService.ACTION_BROADCAST_ERROR).stream()
                .map(intent -> intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)).toList();
        // The message carries the bare MIME type, without the charset part.
        assertTrue(messages.toString(), messages.contains("Unacceptable MIME type text/html"));
        assertTrue(messages.toString(), messages.stream().anyMatch(message -> message != null && message.startsWith("HTTP 404")));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = downloadSong("c8.json");
        String path = api.getFilePath(uri);
        host.broadcasts.clear();
        // The delete may end while the command runs, so its broadcast is awaited without clearing.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri))
                .startCommand(0, ++startId);
        Intent deleted = host.awaitBroadcast(BROADCAST_PREFIX + "DELETED");
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri));
        // After the delete the URI is not cached, and its state reads READY.
        assertEquals(CacheItemState.READY, state(uri));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFilesItemsOnce() {
        api.setCurrentFile("other.json");
        // Gives other.json an item that exists only there.
        api.setItemState("http://a/other.mp3", CacheItemState.ERROR);
        api.setCurrentFile("main.json");
        // Switching to main.json is followed by a save, so other.json is on disk when the merge
        // reads it.
        awaitBroadcast("SAVED");
        api.mergeAndDelete("other.json");
        assertEquals("other.json", awaitBroadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItemState.ERROR, state("http://a/other.mp3"));
        // The merge deletes other.json after taking its items.
        host.await(() -> !host.app.getFileStreamPath("other.json").exists());
        // The merged file is marked not found, so it is not read again.
        api.mergeAndDelete("other.json");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        api.setCurrentFile("first.json");
        String uri = base + "/song.mp3";
        assertTrue(api.download(uri));
        // The download started under first.json is still running when the current file changes.
        api.setCurrentFile("second.json");
        assertEquals(uri, awaitBroadcast("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The finished download is recorded in first.json's map and file, not in the current
        // second.json.
        assertFalse(api.hasItem(uri));
        assertTrue(AudioCacheService.getCacheMap("first.json").isCached(uri));
        AudioCacheMap saved = AudioCacheMap.read(host.app, "first.json");
        assertEquals(CacheItemState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
    }

    @Test
    public void itemUpdatesAreBroadcastOnEveryStateChange() {
        api.setCurrentFile("c9.json");
        String uri = "http://a/one.mp3";
        api.setItemState(uri, CacheItemState.QUEUED);
        api.setProgressAndState(uri, 40, CacheItemState.DOWNLOADING);
        // The second DOWNLOADING, the progress update and the completion flag send no status
        // change; only the two real state changes are broadcast.
        api.setItemState(uri, CacheItemState.DOWNLOADING);
        api.setProgress(uri, 50);
        api.setItemComplete(uri, true);
        host.await(() -> true);
        List<String> changes = host.all(AudioCacheService.ACTION_STATUS_CHANGE).stream()
                .map(intent -> intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
                        + intent.getStringExtra(AudioCacheService.EXTRA_STATUS)).toList();
        assertEquals(List.of(uri + " QUEUED", uri + " DOWNLOADING"), changes);
        CacheItem item = api.getCacheItem(uri);
        assertEquals(50, item.progress);
        assertTrue(item.complete);
        assertFalse("no file, so not cached", api.isCached(uri));
        // An item with no file path gives an empty temp path.
        assertEquals("", api.getTempFilePath(uri));
        assertFalse(api.hasItem("http://a/two.mp3"));
        // An unknown URI reads as READY without being added to the map.
        assertEquals(CacheItemState.READY, state("http://a/two.mp3"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(),
                api.getCacheDirectory());
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each evicted key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("audio", ".mp3");
        }
        map.setPath("one", files[0].getPath());
        map.setPath("two", files[1].getPath());
        // Using "one" makes "two" the least recently used, so adding "three" evicts "two" and
        // deletes its file.
        map.getItem("one");
        map.setPath("three", files[2].getPath());
        assertEquals(List.of("two true"), deleted);
        assertFalse(files[1].exists());
        assertFalse(map.hasItem("two"));
        assertTrue(files[0].exists() && map.hasItem("one") && map.hasItem("three"));
    }
}
