/*
 * Tests playback in AudioService and SoundboardService under Robolectric's ShadowMediaPlayer, with
 * no network: both track URLs are registered as 3000 ms media. Each test binds a service as the
 * screens do and gives it a two-track playlist. Commands are sent by calling onStartCommand and
 * idling the main looper. Results are read from the service state, the shadow player, the
 * foreground notification and the local broadcasts recorded in order. Advancing main-looper time
 * moves playback to a position or to the end of a track.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.mivorio.dev127586.app330167.audio.action.";
    private static final String EXTRA = "com.mivorio.dev127586.app330167.extra.";
    private static final String BROADCAST = "com.mivorio.dev127586.app330167.broadcast.";
    /**
     * These are never fetched. The shadow player serves them from the media info registered in
     * setUp.
     */
    private static final String[] URLS = {"http://localhost:8765/files/a.wav", "http://localhost:8765/files/b.wav"};
    /**
     * Track length in ms. playToEnd advances 10 ms past it, so completion fires.
     */
    private static final int DURATION = 3000;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Playlist playlist() {
        // Built anew on each call, so every setPlaylist gets its own instance.
        return new Playlist.PlaylistExpander("Radio113699", "Radio113699/radio_playlist_17")
                .expand(URLS, new String[]{"Track A", "Track B"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
    }

    /** A service bound as the screens bind it, holding a playlist of two tracks. */
    private <S extends AudioService> S bound(Class<S> serviceClass) {
        S created = Robolectric.buildService(serviceClass).create().get();
        // PLAYER_TYPE 3 is also sent with each play and is checked again in STATE_CHANGED.
        Intent bind = new Intent(ACTION + "START", null, app, serviceClass).putExtra(EXTRA + "PLAYER_TYPE", 3);
        @SuppressWarnings("unchecked")
        S service = (S) ((ServiceBinder<?>) created.onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist());
        return service;
    }

    private static void send(AudioService service, String action) {
        send(service, new Intent(action, null, service, service.getClass()));
    }

    private static void send(AudioService service, Intent intent) {
        // The start id is always 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The action comes from the service itself, so the same helper drives SoundboardService with
     * its own action names.
     */
    private static void play(AudioService service, int index) {
        send(service, new Intent(service.getPlayAction(), null, service, service.getClass())
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts)
            if ((BROADCAST + "STATE_CHANGED").equals(i.getAction()))
                states.add(i.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : broadcasts)
            if ((BROADCAST + broadcast).equals(i.getAction()))
                found = i;
        return found;
    }

    private static void playToEnd() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    @Test
    public void playGoesPreparingThenPlayingWithNotification() {
        AudioService service = bound(AudioService.class);

        play(service, 1);

        // Exactly two states, with no others between them.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(3, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals("Track B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertTrue(service.isPlaying());
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertTrue(shadowOf(service.player).isReallyPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track B", shadowOf(notification).getContentText());
    }

    @Test
    public void pauseAndPlayAgainResumesTheSamePlayer() {
        AudioService service = bound(AudioService.class);
        play(service, 0);
        // One second is played, so the paused position lies inside the 3000 ms track.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        AudioService.Player player = service.player;

        send(service, service.getPauseAction());
        assertTrue(service.isPaused());
        assertFalse(shadowOf(player).isReallyPlaying());
        int paused = service.getPosition();
        assertEquals(paused, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        play(service, 0);
        assertTrue(service.isPlaying());
        // Resuming reuses the same Player and keeps the paused position.
        assertSame(player, service.player);
        assertEquals(paused, service.getPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        // A pause while the next item still prepares holds once it is prepared.
        service.onStartCommand(new Intent(service.getSkipAction(), null, service, AudioService.class), 0, 1);
        send(service, service.getPauseAction());
        assertTrue(service.isPaused());
        assertFalse(shadowOf(service.player).isReallyPlaying());
        // A play sent before it is prepared takes that pause back.
        service.onStartCommand(new Intent(service.getRewindAction(), null, service, AudioService.class), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction(), null, service, AudioService.class), 0, 1);
        play(service, 0);
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(service.player).isReallyPlaying());
    }

    @Test
    public void stopReleasesThePlayerAndTheNotification() {
        AudioService service = bound(AudioService.class);
        play(service, 0);

        send(service, service.getStopAction());

        assertTrue(service.isStopped());
        assertNull(service.player);
        // -1 is reported once the player is released.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindPlayTheNextAndPreviousItems() {
        AudioService service = bound(AudioService.class);
        play(service, 0);

        send(service, service.getSkipAction());
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service, service.getRewindAction());
        assertEquals(URLS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theEndOfAnItemMovesOnByTheRepeatMode() {
        AudioService service = bound(AudioService.class);
        play(service, 0);

        // Each call passes one 3000 ms track, so two calls run past the last item.
        playToEnd();
        assertEquals("OFF goes on to the next item", URLS[1], service.getCurrentItem().uri);
        playToEnd();
        assertTrue("OFF stops after the last item", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 1);
        playToEnd();
        assertEquals("ALL_TRACKS starts over", URLS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // After the ALL_TRACKS wrap the current item is A, which ONE_TRACK repeats.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals("ONE_TRACK plays it again", URLS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsGivesTheErrorBroadcast() {
        // Makes setting B as the data source throw, so play fails before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("unreachable"));
        AudioService service = bound(AudioService.class);

        play(service, 1);
        assertTrue(service.isStopped());
        assertEquals("Could not play Track B", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // An error while playing does the same.
        broadcasts.clear();
        // Schedules an error 500 ms into A. The 600 ms of idling below passes that point.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URLS[0])).scheduleErrorAtOffset(500, 1, -1004);
        play(service, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isStopped());
        assertEquals("Could not play Track A", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aPlayWithoutPlaylistGivesTheErrorBroadcast() {
        AudioService service = bound(AudioService.class);
        // With no playlist the play cannot start, so the service stays stopped and sends
        // error_no_playlist.
        service.setPlaylist(null);

        play(service, 0);

        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_no_playlist), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() {
        AudioService service = bound(AudioService.class);
        service.setPlaylist(null);
        Intent load = new Intent("com.mivorio.dev127586.app330167.Radio113699.PlaylistManager.action.LOAD")
                .setClassName(app, "com.mivorio.dev127586.app330167.Radio113699_PlaylistManager");
        Intent playIntent = new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Radio113699")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // The service starts the load through the pending intent and stays stopped until the
        // playlist arrives.
        send(service, playIntent);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The playlist arrives through the static callback, and the pending play then starts
        // TRACK_INDEX 1.
        AudioService.onPlaylistLoaded(playlist());
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(URLS[1], service.getCurrentItem().uri);

        // Once a screen manages the playlist, a load no longer starts playback.
        send(service, service.getStopAction());
        service.setPlaylist(null);
        // With autoplay off, the same play and load neither start playback nor set the playlist.
        service.setAutoPlay(false);
        send(service, playIntent);
        AudioService.onPlaylistLoaded(playlist());
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }

    @Test
    public void aLossOfAudioFocusPauses() {
        AudioService service = bound(AudioService.class);
        play(service, 0);
        assertEquals(AudioService.FocusState.Focused, service.focusState);

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss pauses, yet the focus state stays Focused.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        assertTrue(service.isPaused());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
    }

    @Test
    public void soundboardPlaysPausesResumesAndStopsAClip() {
        SoundboardService service = bound(SoundboardService.class);
        String prefix = "com.mivorio.dev127586.app330167.soundboard.action.";

        play(service, 1);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Unlike AudioService, the soundboard adds the state in parentheses to the notification
        // text.
        assertEquals("Track B (Playing)", shadowOf(notification).getContentText());

        send(service, prefix + "PAUSE");
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING while paused and PLAY_IF_PAUSED while playing change nothing.
        send(service, prefix + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(service, prefix + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(service.player).isReallyPlaying());
        send(service, prefix + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(service, prefix + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send(service, prefix + "STOP");
        assertTrue(service.isStopped());
        assertNull(service.player);
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheClip() {
        SoundboardService service = bound(SoundboardService.class);
        play(service, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        AudioService.Player player = service.player;

        // Playing the same clip while it plays restarts it on the same Player, so the position
        // drops back below 1500 ms.
        play(service, 0);
        shadowOf(getMainLooper()).idle();

        assertSame(player, service.player);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1500);
    }

    @Test
    public void soundboardPausesWhenAudioBecomesNoisy() {
        SoundboardService service = bound(SoundboardService.class);
        play(service, 0);

        // A global broadcast, not a local one, so the soundboard's noisy-audio receiver gets it on
        // the main looper.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();

        assertTrue(service.isPaused());
    }

    @Test
    public void networkStateTellsWifiFromOtherNetworks() {
        // A service is bound first. NetworkState is then queried while the shadow connectivity
        // manager's active network is swapped.
        bound(AudioService.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isOnline());
        assertFalse(NetworkState.isWifi());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isWifi());

        // With no active network the device is neither online nor on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isOnline());
        assertFalse(NetworkState.isWifi());
    }
}
