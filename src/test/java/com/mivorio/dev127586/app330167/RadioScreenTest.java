/*
 * Runs every user task and screen rule once for each screen name in SCREENS, driving the screen
 * through a ScreenDriver against the StationServer on port 8765. The server is held in a static
 * field: the first setUp starts it, withoutStations swaps it for a server that answers 404 for one
 * step and then restarts it, and stopStations stops it after the class. Tests check the saved
 * playlist file, the AudioService and AudioCacheService state, the service intents the screen
 * delivers, and the views and toasts it shows. The playlist file is edited between a close and an
 * open to control what the next open loads.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mivorio.dev127586.app330167.CacheItem.CacheState;
import com.mivorio.dev127586.app330167.Playlist.RepeatMode;
import com.mivorio.dev127586.app330167.Playlist.ShuffleMode;
import com.mivorio.dev127586.stationserver.StationServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The jobs of each radio screen, from the dashboard as a user does them, against the station
 * stand-in server on 127.0.0.1:8765, where the screens' station arrays point; then the screen's
 * rules they rest on. Each screen is run by its class name: add it to SCREENS. -Dscreens=A,B runs
 * only those.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreenTest {

    /** The screens under test, one a line. */
    static final String[] SCREENS = {
            "Radio113699",
            "Radio113700",
            "Radio113702",
            "Radio113706",
            "Radio113707",
            "Radio113708",
            "Radio130517",
            "Radio130521",
            "Radio130523",
            "Radio130527",
            "Radio130544",
            "Radio130937",
            "Radio130957",
            "Radio130965",
            "Radio130966",
            "Radio130971",
            "Radio130973",
            "Radio131162",
            "Radio131196",
            "Radio144049",
            "Radio144050",
            "Radio144052",
            "Radio144055",
            "Radio144057",
            "Radio144058",
            "Radio156013",
            "Radio156018",
            "Radio130958",
            "Radio130959",
            "Radio130961",
            "Radio130962",
            "Radio130963",
            "Radio130964",
            "Radio156019",
            "Radio183384",
            "Radio183385",
            "Radio183386",
            "Radio53454",
            "Radio53456",
            "Radio53458",
            "Radio53460",
            "Radio53464",
            "Radio53465",
            "Radio65082",
            "Radio68465",
            "Radio91752",
            "Radio84367",
            "Radio84366",
            "Radio68501",
            "Radio84361",
            "Radio84362",
            "Radio84364",
    };

    /**
     * The "{0}" name labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Splitting an empty property gives a one-element list holding "", so with no property
        // every screen runs. Otherwise names are matched exactly as written between the commas.
        List<String> only = Arrays.asList(System.getProperty("screens", "").split(","));
        List<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS)
            if (only.contains("") || only.contains(screen))
                screens.add(new Object[] {screen});
        return screens;
    }

    /**
     * Shared by every parameter run and every test in the class; null means no server is running.
     */
    private static StationServer server;

    private final String name;
    private ScreenDriver s;

    public RadioScreenTest(String name) {
        this.name = name;
    }

    /** Binds port 8765, where the station arrays point, waiting while another run holds it. */
    static <T> T on8765(Callable<T> bind) throws Exception {
        // Retries only a BindException, up to 1200 times 100 ms apart (about two minutes), then
        // rethrows it; any other exception from the bind ends the loop at once.
        for (int tries = 1; ; tries++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (tries == 1200)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private static StationServer startServer() throws Exception {
        return on8765(() -> StationServer.start(8765));
    }

    /** Runs the step while port 8765 holds a server that has nothing (404), then the stations again. */
    private static void withoutStations(Callable<?> step) throws Exception {
        // The stations must stop first to free the port. The finally block restarts them even if
        // the step fails, so later tests still find a server.
        server.stop();
        HttpServer missing = on8765(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0));
        missing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
        try {
            step.call();
        } finally {
            missing.stop(0);
            server = startServer();
        }
    }

    /** The runner also runs class methods outside Robolectric's class loader, so the server starts with the first test. */
    @AfterClass
    public static void stopStations() {
        if (server != null)
            server.stop();
        // Cleared so that a later setUp starts a new server instead of using a stopped one.
        server = null;
    }

    @Before
    public void setUp() throws Exception {
        // Started lazily in the first test because the class-level methods run outside
        // Robolectric's class loader.
        if (server == null)
            server = startServer();
        s = new ScreenDriver(name);
    }

    @After
    public void tearDown() {
        if (s != null)
            s.finish();
    }

    // ---- helpers ----

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < s.rows(); i++)
            titles.add(s.rowText(i, R.id.row_title));
        return titles;
    }

    private File playlistFile() {
        // For example, screen Radio113699 saves to "Radio113699_playlist.json".
        return s.app.getFileStreamPath(name + "_playlist.json");
    }

    private JSONObject readPlaylist() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
    }

    /** Gives every track of the saved playlist the title prefix + its index, and the save time given. */
    private void rewritePlaylist(String prefix, long timestamp) throws Exception {
        // Only titles and the save time change; a prefix of "Saved " gives the titles "Saved 0",
        // "Saved 1" and so on.
        JSONObject json = readPlaylist();
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            items.getJSONObject(i).put("title", prefix + i);
        json.put("timestamp", timestamp);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isPlaylistType(String type) {
        // Trimming and lower-casing make an entry such as " M3U " count as a playlist type.
        String t = type.trim().toLowerCase(Locale.US);
        return t.equals("m3u") || t.equals("pls");
    }

    /** The rows of distinct files at the server. */
    private List<Integer> fileRows() {
        List<Integer> rows = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < s.rows(); i++)
            if (!s.item(i).type.isStream() && s.item(i).isRemote() && !uris.contains(s.item(i).uri)) {
                rows.add(i);
                uris.add(s.item(i).uri);
            }
        return rows;
    }

    /** The fields of a stream's status page, as its server gives it now. */
    private static String[] status(String streamUrl) throws Exception {
        try (InputStream in = new URL(streamUrl + "/7.html").openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page body is split on commas into at most 7 fields, so field 6 keeps any commas
            // of its own; the tests read field 5 as the bitrate and field 6 as the text added to
            // the title.
            return html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>")).split(",", 7);
        }
    }

    /** The screens ship with the ringtone, notification and alarm entries switched off; a test switches them on. */
    private void switchOnSoundEntries() throws Exception {
        // getDeclaredFields lists only the screen class's own fields, not inherited ones; each
        // boolean field whose name contains one of the three words is set to true.
        for (Field field : s.screen.getClass().getDeclaredFields()) {
            String lower = field.getName().toLowerCase(Locale.US);
            if (field.getType() == boolean.class
                    && (lower.contains("ringtone") || lower.contains("notification") || lower.contains("alarm"))) {
                field.setAccessible(true);
                field.setBoolean(s.screen, true);
            }
        }
    }

    private Intent lastDelivered(Class<?> service) {
        // Keeps the last matching intent in delivery order, or null when the service got none.
        Intent last = null;
        for (Intent intent : s.delivered)
            if (intent.getComponent().getClassName().equals(service.getName()))
                last = intent;
        return last;
    }

    private Intent sent() {
        Intent sent = shadowOf(s.screen).getNextStartedActivity();
        // A share may be wrapped in a chooser; unwrapping gives the tests the inner intent in
        // either case.
        return Intent.ACTION_CHOOSER.equals(sent.getAction()) ? (Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
    }

    // ---- the jobs ----

    @Test
    public void opensWithItsTitleAndUpGoesBackToTheDashboard() throws Exception {
        MivorioActivity screen = s.open();

        // The title comes from the string named after the screen, and the action bar must show the
        // up arrow.
        assertEquals(s.string(name + "_activity_title"), screen.getSupportActionBar().getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(s.rows() > 0);

        // The home item returns to the dashboard and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listIsExpandedSavedLoadedRefreshedAndExpandedAgainWhenStale() throws Exception {
        s.open();
        String[] files = s.strings("track_files"), entryTitles = s.strings("track_titles"), types = s.strings("track_types");
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < s.rows(); i++)
            uris.add(s.item(i).uri);
        int playlists = 0;
        // Each playlist-type entry must be replaced by its tracks and never appear as a row
        // itself; any other entry must appear under its array title. indexOf gives -1 for a
        // missing file, which fails the lookup.
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistType(types[i])) {
                playlists++;
                assertFalse(files[i], uris.contains(files[i]));
            }
            else
                assertEquals(entryTitles[i], s.rowText(uris.indexOf(files[i]), R.id.row_title));
        }
        assertTrue("a remote playlist to expand", playlists > 0);
        // More rows than the entries that are not playlists shows that at least one remote
        // playlist added tracks.
        assertTrue("tracks of the remote playlists", s.rows() > files.length - playlists);
        List<String> expanded = titles();
        assertTrue(playlistFile().exists());

        // loaded: the next open shows the saved file
        s.close();
        // A current save time keeps the file fresh, so "Saved 0" can only appear if the next open
        // loads the file instead of expanding the arrays.
        rewritePlaylist("Saved ", System.currentTimeMillis());
        s.open();
        assertEquals("Saved 0", s.rowText(0, R.id.row_title));

        // refreshed: the spinner runs while the arrays are expanded again
        s.menu().performIdentifierAction(R.id.refresh, 0);
        // One idle lets the refresh start so the spinner can be seen before settle finishes the
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        s.settle();
        assertFalse(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(expanded, titles());

        // stale: a file saved more than a day ago is expanded again, and saved anew
        s.close();
        // 25 hours is more than a day, so the open expands the arrays again; the new save time
        // must be within the last hour.
        rewritePlaylist("Stale ", System.currentTimeMillis() - 25 * 3600 * 1000L);
        s.open();
        assertEquals(expanded, titles());
        assertTrue(System.currentTimeMillis() - readPlaylist().getLong("timestamp") < 3600 * 1000L);
    }

    @Test
    public void tappedRowPlaysAndTheTransportBarDrivesThePlayer() throws Exception {
        s.open();
        AudioService player = s.service(AudioService.class);
        int row = s.rowOf(false);

        s.tap(row);
        assertTrue(player.isPlaying());
        assertEquals(s.item(row).uri, player.getCurrentItem().uri);
        assertEquals(s.item(row).title, s.text(R.id.track_title));
        assertEquals(View.GONE, s.view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());
        // Two seconds of the main looper's clock advance the shown time to "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", s.text(R.id.time_current));

        s.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals(View.GONE, s.view(R.id.pause).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, s.view(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, s.view(R.id.time_current).getVisibility());

        s.click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, s.view(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());

        // Needs a row after the tapped one; next and prev move both the player and the title
        // shown.
        s.click(R.id.next);
        assertEquals(s.item(row + 1).uri, player.getCurrentItem().uri);
        assertEquals(s.item(row + 1).title, s.text(R.id.track_title));
        s.click(R.id.prev);
        assertEquals(s.item(row).uri, player.getCurrentItem().uri);

        s.click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, s.view(R.id.play).getVisibility());
        assertEquals("0:00", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesWithTheirToastsAndGoToTheCurrentTrack() throws Exception {
        s.open();
        AudioService player = s.service(AudioService.class);

        // The indicator toggles shuffle on and off with a toast each time, and the menu items set
        // the mode directly.
        s.click(R.id.indicator_shuffle);
        assertEquals(s.string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, player.getShuffleMode());
        s.click(R.id.indicator_shuffle);
        assertEquals(s.string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        s.select(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        s.select(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Starting from off, each click moves repeat through ONE_TRACK, ALL_TRACKS and OFF, in
        // that order.
        s.click(R.id.indicator_repeat);
        assertEquals(s.string("repeating_current_song"), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        s.click(R.id.indicator_repeat);
        assertEquals(s.string("repeating_all_songs"), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        s.click(R.id.indicator_repeat);
        assertEquals(s.string("repeat_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, player.getPlaylist().repeatMode);
        s.select(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        s.select(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, player.getPlaylist().repeatMode);
        s.select(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        // the list loaded again keeps the repeat mode
        s.close();
        s.open();
        assertEquals(RepeatMode.ONE_TRACK, s.service(AudioService.class).getPlaylist().repeatMode);
        // and in a new run, with a new service, the saved shuffle mode
        s.finish();
        setUp();
        s.open();
        assertEquals(ShuffleMode.SHUFFLE, s.service(AudioService.class).getShuffleMode());

        // With nothing played in this run there is no current track, and only a toast appears.
        s.select(R.id.goto_current_track);
        assertEquals(s.string("no_current_track"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAStreamAFileAFailingStreamAndCancel() throws Exception {
        s.open();
        int live = s.rowOf(true), file = s.rowOf(false);
        String stream = s.item(live).uri, separator = System.getProperty("line.separator");

        // a stream: its server's status, and the song in the title
        String[] before = status(stream);
        assertTrue(s.contextItem(live, 6));
        String[] after = status(stream);
        String title = s.dialogText(R.id.title_text);
        assertTrue(title, title.equals(s.item(live).title + separator + separator + before[6])
                || title.equals(s.item(live).title + separator + separator + after[6]));
        String shoutcast = s.dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.startsWith(s.string("metadata_status_online")));
        // The bitrate text is the metadata_bitrate string formatted with field 5 of the status
        // page.
        assertTrue(shoutcast, shoutcast.contains(s.app.getString(R.string.metadata_bitrate, Integer.parseInt(before[5]))));
        assertEquals(s.item(live).description, s.dialogText(R.id.description_text));
        s.closeDialog();

        // a file: its tags
        DataSource source = DataSource.toDataSource(s.item(file).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertTrue(s.contextItem(file, 6));
        assertEquals(s.item(file).title, s.dialogText(R.id.title_text));
        assertEquals("Tone Band", s.dialogText(R.id.artist_text));
        assertEquals("Sines", s.dialogText(R.id.album_text));
        assertEquals("2020", s.dialogText(R.id.year_text));
        assertEquals("", s.dialogText(R.id.shoutcast_text));
        s.closeDialog();

        // cancel: the progress dialog's cancel stops the fetch, and no info shows
        assertTrue(s.pick(live, 6));
        Dialog progress = s.dialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        s.settle();
        assertNull(s.dialog());

        // a failing stream: title only, and it isn't asked again
        withoutStations(() -> s.contextItem(live, 6));
        assertEquals(s.item(live).title, s.dialogText(R.id.title_text));
        assertEquals("", s.dialogText(R.id.shoutcast_text));
        s.closeDialog();
        // Asked again with the stations back, the stream still shows only its title.
        assertTrue(s.contextItem(live, 6));
        assertEquals(s.item(live).title, s.dialogText(R.id.title_text));
        assertEquals("", s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheTracksTitleAndUrl() throws Exception {
        s.open();
        int file = s.rowOf(false);

        // sent() unwraps a chooser, so the intent checked here is the SEND itself.
        assertTrue(s.contextItem(file, 4));
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(s.item(file).title) && text.contains(s.item(file).uri));

        // the toolbar's share tells of the track playing
        s.tap(file);
        s.select(R.id.share);
        text = sent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(s.item(file).title) && text.contains(s.item(file).uri));
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionsAndAStreamIsRefused() throws Exception {
        s.open();
        switchOnSoundEntries();
        int file = s.rowOf(false), live = s.rowOf(true);
        AppOpsManager appOps = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, the screen must first send the user to the system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        // ringtone: the user lets the app change settings, then write to the storage
        assertTrue(s.contextItem(file, 1));
        ((AlertDialog) s.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        ShadowActivity.IntentForResult settings = shadowOf(s.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(s.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        s.settle();
        ShadowActivity.PermissionsRequest storage = shadowOf(s.screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // Nothing reaches SetRingtoneService until the storage permission is granted and the
        // result is handed back to the screen.
        assertNull(lastDelivered(SetRingtoneService.class));
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        s.settle();
        Intent set = lastDelivered(SetRingtoneService.class);
        assertEquals(s.item(file).uri, ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        assertEquals(1, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

        // notification sound and alarm, with both permissions held
        assertTrue(s.contextItem(file, 2));
        assertEquals(2, lastDelivered(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertTrue(s.contextItem(file, 3));
        assertEquals(4, lastDelivered(SetRingtoneService.class).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

        // a stream has no end to copy
        int sets = s.delivered.size();
        assertTrue(s.contextItem(live, 2));
        assertEquals(s.app.getString(R.string.unable_to_set_live_stream, s.string("notification_sound")),
                ShadowToast.getTextOfLatestToast());
        assertEquals(sets, s.delivered.size());
    }

    @Test
    public void cacheDownloadsQueuesCancelsPrioritizesDeletesAndTheRowsShowIt() throws Exception {
        s.open();
        AudioCacheService cache = s.service(AudioCacheService.class);
        AudioService player = s.service(AudioService.class);
        List<Integer> files = fileRows();
        int first = files.get(0), second = files.get(1);
        String a = s.item(first).uri, b = s.item(second).uri;

        // download and play
        assertTrue(s.contextItem(first, 11));
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(a).state);
        assertTrue(new File(cache.getPath(a)).exists());
        assertEquals(a, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertEquals(s.string("cache_state_downloaded"), s.rowText(first, R.id.row_state));
        s.select(R.id.refresh);
        assertEquals(s.string("cache_state_playing"), s.rowText(first, R.id.row_state));
        // off Wi-Fi the downloaded file stays cached
        s.network(ConnectivityManager.TYPE_MOBILE);
        s.select(R.id.refresh);
        assertTrue(cache.getCacheItem(a).cached);
        s.network(ConnectivityManager.TYPE_WIFI);

        // a queued download called off
        assertTrue(s.pick(second, 12));
        assertEquals(CacheState.QUEUED, cache.getCacheItem(b).state);
        assertTrue(s.contextItem(second, 13));
        Intent cancel = lastDelivered(FileDownloader.class);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(b, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));

        // download without playing
        assertTrue(s.contextItem(second, 12));
        // A download without playing leaves the player on the first file.
        assertTrue(new File(cache.getPath(b)).exists());
        assertEquals(a, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());

        // first in the queue: the player on this list stops on its current track (most screens
        // stop only there), the rows are drawn again
        s.tap(second);
        assertTrue(s.contextItem(second, 18));
        assertEquals(0, cache.getCacheItem(b).priority);
        assertTrue(player.isStopped());
        // The expected label is built from the state's name, for example DOWNLOADED gives
        // "cache_state_downloaded".
        assertEquals(s.string("cache_state_" + cache.getCacheItem(b).state.name().toLowerCase(Locale.US)),
                s.rowText(second, R.id.row_state));

        // delete
        String path = cache.getPath(b);
        assertTrue(s.contextItem(second, 19));
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(b).cached);
        assertNotEquals(CacheState.DOWNLOADED, cache.getCacheItem(b).state);
    }

    // ---- the screen's rules ----

    @Test
    public void failedRefreshStopsTheSpinnerAndKeepsTheList() throws Exception {
        s.open();
        List<String> shown = titles();
        // The refresh runs while the server answers 404; the spinner must stop and the rows stay
        // as they were.
        withoutStations(() -> {
            s.select(R.id.refresh);
            return null;
        });
        assertFalse(s.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(shown, titles());
    }

    @Test
    public void sharedTextNamesTheAlbumArtistAndYear() throws Exception {
        s.open();
        int file = s.rowOf(false);
        s.close();
        JSONObject json = readPlaylist();
        // Assumes the item at the row's index in the saved JSON is that row. The file keeps its
        // current save time, so the next open loads these tags.
        JSONObject item = json.getJSONArray("items").getJSONObject(file);
        item.put("album", "Sines").put("artist", "Tone Band").put("year", "2020");
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        s.open();

        assertTrue(s.contextItem(file, 4));
        String text = sent().getStringExtra(Intent.EXTRA_TEXT);
        // The text must start with the listening_to string formatted with the title, and also name
        // the album, artist, year and URI.
        assertTrue(text, text.startsWith(s.app.getString(R.string.listening_to, s.item(file).title)));
        for (String part : new String[] {"Sines", "Tone Band", "2020", s.item(file).uri})
            assertTrue(text, text.contains(part));
    }

    @Test
    public void anotherListsPlaybackDoesNotDriveTheBar() throws Exception {
        s.open();
        AudioService player = s.service(AudioService.class);
        int row = s.rowOf(false);
        s.tap(row);
        assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());

        // A second list holding the same URI, so only the playlist differs from the one on screen.
        Playlist other = new Playlist.PlaylistExpander("Other", "other").expand(new String[] {s.item(row).uri},
                new String[] {"Other"}, new String[] {""}, new String[] {"file"}).build();
        player.setPlaylist(other);
        // Play and pause go straight to the service as intents, not through the bar; afterwards
        // the bar must still show pause and this screen's title.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev127586.app330167.extra.TRACK_INDEX", 0), 0, 1);
        player.onStartCommand(new Intent(player.getPauseAction()), 0, 2);
        s.settle();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, s.view(R.id.pause).getVisibility());
        assertEquals(s.item(row).title, s.text(R.id.track_title));
    }
}
