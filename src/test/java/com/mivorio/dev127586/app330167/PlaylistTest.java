/*
 * Drives the playlist manager service with intents and checks the local broadcasts it sends back,
 * then tests the playlist model's stepping rules and the AudioItem parcel round trip directly.
 * setUp registers one receiver for the manager's five broadcast actions and clears the static
 * current playlist. Each service test starts the manager and calls await once for each broadcast
 * it expects, in order, because await consumes the received list through the awaited counter.
 * Results are read through the manager's static current playlist, its saved status and the file it
 * writes. Network cases bind port 8765 through RadioScreenTest.on8765 and stop their server in
 * finally, so the port is free for the next run.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev127586.app330167.Playlist.AdvanceReason;
import com.mivorio.dev127586.app330167.Playlist.RepeatMode;
import com.mivorio.dev127586.app330167.Playlist.ShuffleMode;

import com.mivorio.dev127586.stationserver.StationServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Radio113699's playlist manager (expand with remote playlists from the station stand-in server,
 * save, load fresh / stale / missing, cancel, a failing URL) and the playlist model's rules: play
 * order in the repeat and shuffle modes, the age check, the parcel round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Action names and extra keys are built by appending a suffix to these prefixes; the
     * broadcasts the receiver listens for use a separate "broadcast." prefix, set in setUp.
     */
    private static final String ACTION = "com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev127586.app330167.PlaylistManager.extra.";
    private static final String FILE = "Radio113699_playlist.json";

    private final ContextWrapper context = (ContextWrapper) org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * Every broadcast is kept in arrival order, and awaited is the index of the next one await
     * returns; each test gets a fresh instance, so both start empty and at zero.
     */
    private final List<Intent> received = new ArrayList<>();
    private int awaited;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Starts each test with no current playlist, so getCurrentPlaylist shows only what this
        // test's intents produced.
        Radio113699_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Starts the manager as startService does; its worker thread handles the intent. */
    private ServiceController<Radio113699_PlaylistManager> start(Intent intent) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1; the cancel test
        // later passes start id 2 by hand.
        return Robolectric.buildService(Radio113699_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the manager's next broadcast and gives its action's last part. */
    private String await() throws InterruptedException {
        // Polls every 5 ms for up to 20 seconds. Idling the main looper is needed because
        // LocalBroadcastManager posts deliveries to the main thread, which Robolectric runs only
        // when idled. If nothing arrives in time, the get below throws and the test fails.
        for (long end = System.currentTimeMillis() + 20000; received.size() == awaited && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String action = received.get(awaited++).getAction();
        // For example, an action ending in "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, context, Radio113699_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // The template set as the current playlist supplies the name and title the expanded list
        // keeps. SAVE_AFTER_EXPANDING makes a successful expand send two broadcasts: EXPANDED,
        // then SAVED.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "Radio113699/radio_playlist_17";
        template.title = "Tones";
        Radio113699_PlaylistManager.setCurrentPlaylist(template.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio113699_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio113699_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio113699_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio113699_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(int broadcast) {
        // The index counts every broadcast received so far, including those from saveAssets, not
        // only the ones await has returned.
        return received.get(broadcast).getStringExtra(Radio113699_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandFetchesTheRemotePlaylistsAndSaves() throws Exception {
        StationServer server = RadioScreenTest.on8765(() -> StationServer.start(8765));
        try {
            start(expandIntent());
            assertEquals("PLAYLIST_EXPANDED", await());
            assertEquals("PLAYLIST_SAVED", await());
        } finally {
            server.stop();
        }
        Playlist p = Radio113699_PlaylistManager.getCurrentPlaylist();
        // Six items come from the four resource arrays after the remote playlists are replaced by
        // their tracks; the title "Tones" comes from the template, not from the server.
        assertEquals(6, p.size());
        assertEquals("Tone Radio", p.getItem(0).title);
        assertTrue(p.getItem(0).type.isLiveStream());
        assertEquals("http://localhost:8765/files/tone-a.wav", p.getUri(1));
        assertEquals("Tone A", p.getItem(1).title);
        assertEquals("Three short tones", p.getItem(1).description);
        assertEquals(AudioItem.Type.FILE, p.getItem(3).type);
        assertEquals("Tone B", p.getItem(4).title);
        assertEquals("http://localhost:8765/files/tone-c.wav", p.getUri(5));
        assertEquals("Tones", p.title);
        assertEquals(PlaylistStatus.SAVED, Radio113699_PlaylistManager.readStatus(context));
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    /**
     * Saves a two-asset playlist in folder "sounds" and clears the current playlist afterwards, so
     * a later LOAD has to read the file. It consumes one broadcast.
     */
    private Playlist saveAssets() throws InterruptedException {
        String[] files = {"a.wav", "b.wav"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Radio113699/radio_playlist_17";
        expander.folder = "sounds";
        Playlist saved = expander.expand(files, new String[]{"A", "B"}, new String[]{"", ""},
                new String[]{"asset", "asset"}).build();
        Radio113699_PlaylistManager.setCurrentPlaylist(saved);
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", await());
        Radio113699_PlaylistManager.setCurrentPlaylist(null);
        return saved;
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist saved = saveAssets();
        // A 60-second limit means the file saved moments earlier counts as fresh.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("PLAYLIST_LOADED", await());
        Playlist loaded = Radio113699_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals(2, loaded.size());
        assertEquals("B", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).isAsset());
        assertEquals("sounds", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Radio113699_PlaylistManager.readStatus(context));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // With no file written yet, broadcast 0 reports NOT_FOUND. saveAssets then adds broadcast
        // 1 (SAVED), and the 20 ms sleep makes the file older than the 10 ms limit, so broadcast 2
        // reports STALE.
        assertEquals("PLAYLIST_NOT_LOADED", await());
        assertEquals("NOT_FOUND", status(0));
        saveAssets();
        Thread.sleep(20);
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED", await());
        assertEquals("STALE", status(2));
        assertNull(Radio113699_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.STALE, Radio113699_PlaylistManager.readStatus(context));
    }

    @Test
    public void ageCheckCountsAFutureSaveAsStaleUnlessTurnedOff() throws Exception {
        saveAssets();
        // The "\\A" delimiter makes the scanner return the whole file as one token, which is
        // parsed, given a save time one hour ahead and written back.
        JSONObject json = new JSONObject(new Scanner(context.getFileStreamPath(FILE), "UTF-8").useDelimiter("\\A").next());
        json.put("timestamp", System.currentTimeMillis() + 3600000L);
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(FILE))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // Broadcast 0 is the SAVED from saveAssets, so the STALE status is at index 1. The intent
        // from buildLoadIntent then loads the same file despite the future save time.
        assertEquals("PLAYLIST_NOT_LOADED", await());
        assertEquals("STALE", status(1));
        start(Radio113699_PlaylistManager.buildLoadIntent(context, FILE));
        assertEquals("PLAYLIST_LOADED", await());
        assertNotNull(Radio113699_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelDuringExpandGivesCancelledExpanding() throws Exception {
        // A server that takes the playlist request and never answers.
        try (ServerSocket silent = RadioScreenTest.on8765(() -> new ServerSocket(8765, 5, InetAddress.getLoopbackAddress()))) {
            // The accept times out after 10 seconds, so the test fails instead of hanging if the
            // manager never connects.
            silent.setSoTimeout(10000);
            ServiceController<Radio113699_PlaylistManager> manager = start(expandIntent());
            try (Socket request = silent.accept()) {
                // CANCEL is delivered while the manager's request is still open and unanswered;
                // the await stays inside the socket's try so the connection lasts until the ERROR
                // broadcast arrives.
                manager.get().onStartCommand(intent("CANCEL"), 0, 2);
                assertEquals("ERROR", await());
            }
        }
        assertEquals("CANCELLED_EXPANDING", status(0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio113699_PlaylistManager.readStatus(context));
    }

    @Test
    public void failingPlaylistUrlGivesErrorExpanding() throws Exception {
        HttpServer missing = RadioScreenTest.on8765(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0));
        missing.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body, for every path.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
        try {
            start(expandIntent());
            assertEquals("ERROR", await());
        } finally {
            missing.stop(0);
        }
        assertEquals("ERROR_EXPANDING", status(0));
        // Only the ERROR broadcast arrives, so a failed expand is not followed by a save.
        assertEquals(1, received.size());
    }

    private static Playlist fourTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        // The file names are reused as titles and descriptions; this builder takes an owner and a
        // name instead of a context.
        return new Playlist.PlaylistExpander("Owner", "list")
                .expand(files, files, files, new String[]{"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void repeatModesGiveTheNextAndPreviousTrack() {
        Playlist p = fourTracks();
        // Traced case by case: a new list steps MANUAL to 0. At index 3 with repeat off, COMPLETED
        // gives -1 and keeps index 3. ALL_TRACKS wraps 3 to 0 and previous wraps 0 back to 3.
        // ONE_TRACK repeats track 3 only on COMPLETED: previous still moves to 2, MANUAL moves to
        // 3, and MANUAL past the last track gives -1.
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        p.setCurrentIndex(3);
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(AdvanceReason.COMPLETED));
        assertEquals(3, p.previous());
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(3, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());
        assertEquals(3, p.next(AdvanceReason.MANUAL));
        assertEquals(-1, p.next(AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = fourTracks();
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // Starting at index 2, the three COMPLETED steps must each return a new index, which
        // covers all four tracks; the fourth step gives -1. After one step back under ALL_TRACKS,
        // MANUAL returns the last track again and then wraps to 2, the track the shuffle started
        // from.
        p.setCurrentIndex(2);
        Set<Integer> played = new HashSet<>();
        played.add(2);
        for (int i = 0; i < 3; i++) {
            assertTrue(played.add(p.next(AdvanceReason.COMPLETED)));
        }
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        int last = p.getCurrentIndex();
        p.previous();
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(last, p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/live/tones", "Tone Radio", "Live", AudioItem.Type.LIVE_STREAM);
        item.artist = "Tones";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it must be rewound before reading;
        // album was never set and reads back as null.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameAs(item));
        assertEquals("Tone Radio", back.title);
        assertEquals("Live", back.description);
        assertEquals("Tones", back.artist);
        assertNull(back.album);
        assertEquals("2024", back.year);
        assertTrue(back.type.isLiveStream());
    }
}
