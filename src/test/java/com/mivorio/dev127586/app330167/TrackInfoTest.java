/*
 * Drives the track-info AsyncTasks against a StationServer started on a new local port for each
 * test. Every callback lands in one list in call order. AsyncTask background work runs
 * synchronously inside execute, but delivery to the listeners waits until the test idles the main
 * looper, so a task can still be cancelled between the two. StreamStatusTask is checked on a live
 * mount, on an unknown mount, on a port with no server and on raw status text. The tag tasks read
 * metadata that Robolectric's retriever shadow was given for the same data source.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev127586.stationserver.StationServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track info fetches against the stand-in station server; tasks run on the test thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private StationServer server;
    private String base;
    /**
     * Holds callbacks in arrival order: StreamInfo or TrackInfo objects, or "url code" text from
     * onError, so tests check both content and order.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamStatusTask.DownloadListener streamListener = new StreamStatusTask.DownloadListener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // Folding url and code into one string lets a single assertEquals check both.
            results.add(url + " " + code);
        }
    };

    private final InfoCallback tagCallback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /**
     * Binding port 0 makes the OS pick an unused port; the socket closes on return, leaving the
     * port free for the server, or for nobody in the no-answer test.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Background work now runs on the calling thread during execute, so only the posted result
        // waits for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int port = freePort();
        server = StationServer.start(port);
        base = "http://localhost:" + port + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void deliver() {
        // Runs the messages the tasks posted to the main looper, which is when listeners are
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusReachesListener() {
        new StreamStatusTask(streamListener).execute(base + "live/tones");
        deliver();

        // No one is streaming "tones", so the status shows 0 listeners, status 1 for online, max
        // 32 and bitrate 8000×16/1000 = 128; the title rotates with elapsed time, so only its
        // prefix is checked.
        assertEquals(1, results.size());
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(1, info.status);
        assertEquals(0, info.currentListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Tone Radio - "));
    }

    @Test
    public void streamAnsweringAnErrorGivesEmptyInfoAndCode() {
        String url = base + "live/nosuchmount";
        new StreamStatusTask(streamListener).execute(url);
        deliver();

        // The server answers 404 for an unknown mount. onError comes first with -3, then the
        // listener receives the shared StreamInfo.empty() instance, hence assertSame.
        assertEquals(url + " -3", results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void streamNotAnsweringGivesEmptyInfoAndCode() throws Exception {
        // Nothing listens on this new port, so the connection fails and onError gets -1 before the
        // same empty info.
        String url = "http://localhost:" + freePort() + "/live/tones";
        new StreamStatusTask(streamListener).execute(url);
        deliver();

        assertEquals(url + " -1", results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void assetTagsReachCallback() throws Exception {
        File file = File.createTempFile("track", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor exposes a 32-byte window starting at byte 8 of the 64-byte file.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 32);
        // The shadow looks metadata up by data source, so the key uses the same descriptor, offset
        // and length the task will pass.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 8, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        new AssetInfoTask(tagCallback).execute(asset);
        deliver();

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone Band", info.artist);
        assertEquals("Sines", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void urlFileTagsReachCallback() {
        String url = base + "files/tone-a.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");

        // URL sources are keyed by the URL string; only the artist is registered, so album comes
        // back null.
        new StreamInfoTask(tagCallback).execute(url);
        deliver();

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone Band", info.artist);
        assertNull(info.album);
    }

    @Test
    public void cancelledTaskGivesNoResult() {
        StreamStatusTask task = new StreamStatusTask(streamListener);
        task.execute(base + "live/nosuchmount");
        // Cancelled before the looper runs, the task delivers nothing, not even the onError this
        // mount would otherwise cause.
        task.cancel(true);
        deliver();

        assertTrue(results.isEmpty());
    }

    @Test
    public void unreadableFileGivesNullInfo() {
        String url = base + "files/missing.wav";
        // The registered exception makes setDataSource throw for this URL; the callback gets
        // exactly one null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        new StreamInfoTask(tagCallback).execute(url);
        deliver();

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void statusPageParsing() {
        // Fields follow the status page order: current, status, peak, max, unique, bitrate, title.
        // The title keeps its own comma, so only the first six commas split.
        StreamInfo info = StreamStatusTask.parse("<html><body>3,0,5,16,2,64,Night Air - Dusk, Dawn</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(16, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Night Air - Dusk, Dawn", info.getSongTitle());

        // Text without the body wrapper, a status line of six fields, or a non-numeric field each
        // parse to null.
        assertNull(StreamStatusTask.parse("Not found\n"));
        assertNull(StreamStatusTask.parse("<html><body>3,1,5,16,2,64</body></html>"));
        assertNull(StreamStatusTask.parse("<html><body>3,on,5,16,2,64,Song</body></html>"));
    }
}
