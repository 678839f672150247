/*
 * Tests the cache service and the child services it starts (downloader, loader, saver and updater)
 * against one StationServer on a free loopback port, shared by all tests. Each test binds a new
 * service through its binder and records, in order, every cache broadcast the service sends.
 * Started child services are driven by runServices, which idles the main looper, hands each
 * started intent to one controller per child class and drains the worker loopers until nothing
 * more is started. tearDown destroys the service and its children and resets both static cache
 * entries, so no state carries into the next test.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev127586.app330167.CacheItem.CacheState;
import com.mivorio.dev127586.stationserver.StationServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key; tests append names such as FROM_URI or TO_PATH.
     */
    private static final String X = "com.mivorio.dev127586.app330167.extra.";
    private static final String ACTION = "com.mivorio.dev127586.app330167.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev127586.app330167.AudioCache.broadcast.";
    /**
     * Used both as a file in the app's files directory and as a key of the service's static cache.
     */
    private static final String STATE_FILE = "Radio113699_cache.dat";

    private static StationServer server;
    private static String base;

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per child class, created on its first intent and reused after that, so later
     * intents reach the same running instance.
     */
    private final Map<Class<?>, ServiceController<?>> children = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 asks the system for a free port. The socket is closed before the station server
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        server = StationServer.start(port);
        base = "http://localhost:" + port + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One entry for each cache broadcast the tests inspect. The default category is added
        // because an intent that carries a category matches only a filter that lists it.
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<?> c : children.values()) c.destroy();
        // The entries are set to null for both file names the tests use, since the static cache
        // outlives the service instance.
        AudioCacheService.putCache(STATE_FILE, null);
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private AudioCacheService startCacheService() {
        // The service is created but never started. The binder's serviceRef is the instance every
        // test calls into.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // A screen binds the service and uses it through the binder's reference.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.serviceRef.get();
    }

    /**
     * Runs the child services that the code started, as Android does (onStartCommand on the main
     * thread, onHandleIntent on the service's worker), and delivers the local broadcasts, until no
     * service is left to run. Returns the started intents of other services.
     */
    private List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        int startId = 0;
        while (true) {
            // Idling first delivers pending broadcasts and main-thread posts, which may start more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // The loop ends only when the started-service queue is empty, so a child that starts
            // another child keeps it going.
            if (intent == null) return others;
            Class<? extends Service> cls = childClass(intent);
            // Intents for services that are not children, such as an autoplay start of
            // AudioService, are collected and not run.
            if (cls == null) {
                others.add(intent);
                continue;
            }
            ServiceController<?> child = children.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
            // Start ids count up from 1 across all children within one call.
            child.withIntent(intent).startCommand(0, ++startId);
            // onHandleIntent runs on each child's worker looper, so those loopers are drained
            // after every start.
            idleWorkers();
        }
    }

    private static Class<? extends Service> childClass(Intent intent) {
        for (Class<? extends Service> c : List.of(FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class)) {
            if (c.getName().equals(intent.getComponent().getClassName())) return c;
        }
        return null;
    }

    private static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is left to the caller. Only loopers whose thread is still alive are
            // idled.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Strips the prefix, so entries read like "DOWNLOADED".
        for (Intent b : broadcasts) list.add(b.getAction().substring(BROADCAST.length()));
        return list;
    }

    private Intent last(String action) {
        Intent found = null;
        // Later matches overwrite earlier ones, so the latest broadcast wins. The result is null
        // if none arrived.
        for (Intent b : broadcasts) if (b.getAction().equals(BROADCAST + action)) found = b;
        return found;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the same bytes straight from the server, for comparison with the cached file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] read(File file) throws Exception {
        try (InputStream in = new java.io.FileInputStream(file)) {
            return in.readAllBytes();
        }
    }

    // ---- the jobs ----

    @Test
    public void downloadActionFetchesTheTrackIntoTheCacheThenStartsTheAutoplayIntent() throws Exception {
        String url = base + "files/tone-a.wav";
        Intent play = new Intent("com.mivorio.dev127586.app330167.audio.action.PLAY")
                .setClassName(app, "com.mivorio.dev127586.app330167.AudioService");
        // The service starts this through runServices once the download ends, and it comes back in
        // the list of other services.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);

        // A direct start puts the service in the foreground with the downloading notification and
        // marks the item QUEUED before any download runs.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);

        List<Intent> others = runServices();

        File file = new File(service.getPath(url));
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertArrayEquals(fetch(url), read(file));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertTrue(service.contains(url));
        // indexOf gives -1 for a missing action, so the first check requires DOWNLOADING and the
        // second requires it to come before DOWNLOADED.
        assertTrue(actions().indexOf("DOWNLOADING") >= 0 && actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        assertFalse(actions().contains("ERROR"));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(1, others.size());
        assertEquals(play.getAction(), others.get(0).getAction());
        // After the job, the foreground notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void queueDownloadFetchesWithoutAutoplayAndAKnownFileIsNotFetchedAgain() throws Exception {
        String url = base + "files/tone-b.wav";
        // queueDownload starts only child services here, so runServices returns an empty list.
        assertTrue(service.queueDownload(url));
        assertTrue(runServices().isEmpty());
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertArrayEquals(fetch(url), read(new File(service.getPath(url))));

        broadcasts.clear();
        assertTrue(service.download(url, false, true, null));
        // A cached file is not fetched again. No service is started, ALREADY_IN_CACHE carries the
        // existing path and the item goes back to READY.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getPath(url), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
        // Nothing is downloaded, so no downloading notification is left showing.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        // requested opens once the server has sent half the body. release lets it send the rest,
        // so the cancel arrives while the download is mid-stream.
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // Content-Length is 8 but only 4 bytes are sent at first, so the reader blocks for the
            // last 4.
            ex.sendResponseHeaders(200, 8);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[4]);
            out.flush();
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(new byte[4]);
            ex.close();
        });
        slow.start();
        try {
            String url = "http://localhost:" + slow.getAddress().getPort() + "/files/slow.wav";
            assertTrue(service.download(url, false, false, null));
            Intent download = shadowOf(app).getNextStartedService();
            // Built by hand so each start can be sent one at a time.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
            children.put(FileDownloader.class, downloader);
            downloader.withIntent(download).startCommand(0, 1);
            // This confirms that the download has begun on the worker while the test thread goes
            // on.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            // Another track is queued behind the running download.
            String next = base + "files/tone-a.wav";
            assertTrue(service.queueDownload(next));
            // Start 2 is the queued track, delivered to the same downloader behind the running
            // download.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

            service.cancelDownload(url);
            Intent cancel = shadowOf(app).getNextStartedService();
            // The cancel is the third start for the same downloader.
            downloader.withIntent(cancel).startCommand(0, 3);
            // The downloader does not stop itself (Android would then drop the queued download).
            assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
            // Releasing the server lets the cancelled stream end and the queued download run.
            // Draining the workers and then the main looper delivers the results.
            release.countDown();
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
            // No partial file is left at the path the download was writing to.
            assertFalse(new File(download.getStringExtra(X + "TO_PATH")).exists());
            assertFalse(service.getCacheItem(url).cached);
            assertNull(last("ERROR"));
            // The download queued behind the cancelled one still completes.
            assertEquals(CacheState.DOWNLOADED, service.getCacheItem(next).state);
            assertArrayEquals(fetch(next), read(new File(service.getPath(next))));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheCachedFileBoundOrThroughItsAction() throws Exception {
        String a = base + "files/tone-a.wav", b = base + "files/tone-c.wav";
        service.queueDownload(a);
        service.queueDownload(b);
        runServices();
        File fileA = new File(service.getPath(a)), fileB = new File(service.getPath(b));
        assertTrue(fileA.exists() && fileB.exists());
        broadcasts.clear();

        assertTrue(service.delete(a));
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", b), 0, 2);
        // Deletion finishes off the test thread. This polls every 10 ms, for at most 200 rounds
        // (about 2 s), until four broadcasts have arrived.
        for (int i = 0; i < 200 && actions().size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(fileA.exists());
        assertFalse(fileB.exists());
        // The DELETED broadcast for a carries the path of the removed file.
        assertEquals(fileA.getPath(), broadcasts.stream().filter(i -> i.getAction().endsWith("DELETED"))
                .filter(i -> a.equals(i.getStringExtra(X + "FROM_URI"))).findFirst().get().getStringExtra(X + "TO_PATH"));
        // Deleting through the action leaves b tracked as READY but no longer cached.
        assertEquals(CacheState.READY, service.getCacheItem(b).state);
        assertFalse(service.getCacheItem(b).cached);
    }

    @Test
    public void saveAndLoadKeepTheScreenStateFileThatTheSyncTaskChanges() throws Exception {
        String url = base + "files/tone-b.wav";
        service.setCacheFile(STATE_FILE);
        runServices();
        // Setting the cache file tries to load it, and with no file yet the first broadcast is
        // ERROR.
        assertEquals("ERROR", actions().get(0)); // no state file yet
        // What a screen's CacheSyncTask does with a track of its list.
        service.setState(url, CacheState.PLAYING);
        service.setCached(url, true);
        service.setPriority(url, 2);
        // Idling delivers STATUS_CHANGE with the state name and the item's URL.
        shadowOf(Looper.getMainLooper()).idle();
        Intent status = last("STATUS_CHANGE");
        assertEquals("PLAYING", status.getStringExtra(X + "STATUS"));
        assertEquals(url, status.getStringExtra(X + "FILE"));

        // ONLY_IF_CHANGED still leads to a write, because the setters above changed the state.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        runServices();
        assertEquals(STATE_FILE, last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath(STATE_FILE).exists());

        // A new service process knows nothing until the screen's state file is loaded again.
        controller.destroy();
        // With the instance destroyed and the static entry cleared, nothing of the state is left
        // in memory, so the later values can only come from the file.
        AudioCacheService.putCache(STATE_FILE, null);
        runServices();
        broadcasts.clear();
        service = startCacheService();
        // The state file is loaded explicitly before the service is pointed at it again.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", STATE_FILE), 0, 1);
        service.setCacheFile(STATE_FILE);
        runServices();
        assertEquals(STATE_FILE, last("LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.PLAYING, item.state);
        assertTrue(item.cached);
        assertEquals(2, item.priority);
    }

    // ---- the rules they rest on ----

    @Test
    public void theSharedIndexIsMergedIntoTheScreenCacheOnceAndDeleted() throws Exception {
        String url = base + "files/tone-a.wav";
        service.setState(url, CacheState.QUEUED);
        // The state is saved under the shared index name, so that file exists for the merge below.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 1);
        runServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        runServices();

        service = startCacheService();
        // Setting the index file and then the screen cache file starts the merge. The poll below
        // runs up to about 2 s, until the index file is deleted.
        service.setIndexFile("audio_cache.dat");
        service.setCacheFile(STATE_FILE);
        runServices();
        for (int i = 0; i < 200 && app.getFileStreamPath("audio_cache.dat").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        // With the index file gone, setting it again starts no service.
        service.setIndexFile("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedUrlGivesTheErrorBroadcastAndLeavesNoFile() {
        // One path the server lacks and one HTML page. Each must end in ERROR with no file left
        // behind.
        for (String url : new String[] {base + "files/missing.wav", base + "live/tones/7.html"}) {
            broadcasts.clear();
            service.queueDownload(url);
            // The downloader's target path is peeked before runServices takes the intent.
            String path = shadowOf(app).peekNextStartedService().getStringExtra(X + "TO_PATH");
            runServices();
            assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
            assertTrue(last("ERROR").getStringExtra(X + "FILE").length() > 0);
            // The item's key goes in FILE and the downloader's message in ERROR_MESSAGE.
            assertEquals(url, last("ERROR").getStringExtra(X + "FILE"));
            String message = last("ERROR").getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message != null && message.length() > 0);
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void aDownloadFinishedAfterTheScreenSwitchedCachesIsRecordedInItsOwnFile() throws Exception {
        String url = base + "files/tone-c.wav";
        service.setCacheFile(STATE_FILE);
        runServices();
        service.queueDownload(url);
        // The screen of another list binds before the download has finished.
        service.setCacheFile("Radio113700_cache.dat");
        broadcasts.clear();
        runServices();

        // After the switch the URL is not tracked in the new cache. The finished download is still
        // written to the first file, which a fresh AudioCacheMap reads back.
        assertFalse(service.isTracked(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, STATE_FILE, new CancelSignal());
        assertEquals(CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(saved.getItem(url).cached);
        assertTrue(new File(saved.getPath(url)).exists());
        // tearDown does not reset this second name, so it is cleared here.
        AudioCacheService.putCache("Radio113700_cache.dat", null);
    }

    @Test
    public void aCancelledSaveKeepsTheIndexFileAndACorruptOneGivesTheErrorBroadcast() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setState("a", CacheState.QUEUED);
        map.save(app, "index.dat", new CancelSignal());
        byte[] before = read(app.getFileStreamPath("index.dat"));
        map.setState("b", CacheState.QUEUED);
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        // A save with an already cancelled signal must leave the earlier file byte for byte.
        map.save(app, "index.dat", cancelled);
        assertArrayEquals(before, read(app.getFileStreamPath("index.dat")));

        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(STATE_FILE))) {
            // A five-byte file that the loader rejects gives exactly one broadcast, ERROR.
            out.write(new byte[] {0, 0, 0, 3, 0});
        }
        service.setCacheFile(STATE_FILE);
        runServices();
        assertEquals(List.of("ERROR"), actions());

        // A cancel sent to the saver keeps the save queued behind it: the saver does not stop
        // itself (Android would then drop the queued save) and sends no ERROR for the cancel.
        List<String> saver = new ArrayList<>();
        BroadcastReceiver saverRecorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saver.add(intent.getAction() + " " + intent.getStringExtra(X + "FILENAME"));
            }
        };
        IntentFilter saverFilter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
        saverFilter.addAction(AudioCacheSaver.BROADCAST_ERROR);
        saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(saverRecorder, saverFilter);
        // The map is placed in the static cache so the saver has something to write under
        // index.dat.
        AudioCacheService.putCache("index.dat", map);
        ServiceController<AudioCacheSaver> saverController = Robolectric.buildService(AudioCacheSaver.class).create();
        children.put(AudioCacheSaver.class, saverController);
        // The IntentService's private worker looper is read by reflection and paused, so both
        // starts are queued before either runs.
        Looper worker = ReflectionHelpers.getField(saverController.get(), "mServiceLooper");
        shadowOf(worker).pause();
        saverController.withIntent(new Intent(AudioCacheSaver.ACTION_CANCEL_SAVE)).startCommand(0, 1);
        assertFalse(shadowOf(saverController.get()).isStoppedBySelf());
        // The save for index.dat is queued behind the cancel.
        saverController.withIntent(new Intent().putExtra(X + "FILENAME", "index.dat")).startCommand(0, 2);
        shadowOf(worker).unPause();
        idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(saverRecorder);
        AudioCacheService.putCache("index.dat", null);
        // Only SAVED for index.dat arrives. The earlier cancel neither dropped the save nor sent
        // ERROR.
        assertEquals(List.of(AudioCacheSaver.BROADCAST_SAVED + " index.dat"), saver);
    }
}
