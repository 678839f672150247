/*
 * An AudioService for soundboard playback. It maps string action intents onto the inherited
 * playback methods and manages audio focus with the platform API that suits the running SDK level.
 * It also pauses when audio output becomes noisy. onCreate registers the noisy-audio receiver on
 * the application context and onDestroy unregisters it, so those two calls must stay paired. The
 * focus methods update the inherited focusState only when the focus helper reports success. The
 * playback callback hooks are left empty.
 */
package com.mivorio.dev127586.app330167;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily and cached, so the request and the later abandon call on API 26+ pass the same
     * object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final AudioFocusRequest createFocusRequest() {
        if (focusRequest == null) {
            // Asks for transient focus that lets other audio duck. setWillPauseWhenDucked routes
            // duck events to the listener instead of the system ducking this app. Delayed focus
            // gain is accepted.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing when focus is already held or there is no helper. A failed request
            // leaves focusState unchanged, so the next call tries again.
            if ((focusState != AudioService.FocusState.Focused) && (audioFocusHelper != null)) {
                boolean hasAudioFocus = audioFocusHelper.requestFocus(createFocusRequest());

                if (hasAudioFocus) {
                    focusState = AudioService.FocusState.Focused;
                }
            }
        }
        else {
            if ((focusState != AudioService.FocusState.Focused) && (audioFocusHelper != null)) {
                // Before API 26 focus is requested by stream type, here the music stream.
                boolean hasAudioFocus = audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);

                if (hasAudioFocus) {
                    focusState = AudioService.FocusState.Focused;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is only given up when it is held. focusState drops to NoFocus only when the
            // helper confirms the abandon.
            if ((focusState == AudioService.FocusState.Focused) && (audioFocusHelper != null)) {
                boolean hasAbandonedFocus = audioFocusHelper.abandonFocus(createFocusRequest());

                if (hasAbandonedFocus) {
                    focusState = AudioService.FocusState.NoFocus;
                }
            }
        }
        else {
            if ((focusState == AudioService.FocusState.Focused) && (audioFocusHelper != null)) {
                boolean hasAbandonedFocus = audioFocusHelper.abandonFocus();

                if (hasAbandonedFocus) {
                    focusState = AudioService.FocusState.NoFocus;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registration failures are swallowed, so the service still finishes creating.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // If registration never succeeded, the exception from unregistering is swallowed here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unrecognised action do nothing except return the start mode.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev127586.app330167.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev127586.app330167.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause is sent through onStartCommand directly, not through startService, so
                // it runs at once on this service. The PAUSE action leads to pause(true).
                Intent i = new Intent("com.mivorio.dev127586.app330167.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.mivorio.dev127586.app330167.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Marks playback as Playing once the player is prepared. The notification then shows the
        // track title followed by the localized "playing" text in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);

        String title = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";

        setNotificationText(title);
        updateNotification();
    }

    @Override
    final void play(Intent intent) {
        // Pressing play while a track is already playing rewinds it to the start first, when the
        // player can seek, before the normal play path runs.
        if ((playbackState == AudioService.PlaybackState.Playing) && (player != null) && (player.supports(PlayerFeatures.PlayerFeature.SEEK_TO))) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    /**
     * The playback hooks are left empty here; the service relies on the notification updates shown
     * above.
     */
    @Override
    protected final void onPlaybackStart() {}

    @Override
    protected final void onPlaybackPause() {}

    @Override
    protected final void onTrackChanged(String title) {}

    @Override
    protected final void onPlaybackProgress(String title, long position) {}

    @Override
    protected final void onPlaybackStop() {}

    @Override
    protected final void onPlaybackComplete() {}

    @Override
    public final String getPlayAction() {
        // Each action getter returns the same string that onStartCommand matches, so the two must
        // change together.
        return "com.mivorio.dev127586.app330167.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev127586.app330167.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev127586.app330167.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev127586.app330167.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev127586.app330167.soundboard.action.REWIND";
    }

    @Override
    final int getPlaybackKind() {
        return 1;
    }

    @Override
    final int getControlKind() {
        return 2;
    }

}
