package com.mivorio.dev127586.app330167;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player that the radio screens bind and send action intents: it plays the current item of
 * its playlist through a MediaPlayer, moves on by the playlist's repeat and shuffle modes, shows
 * the now-playing text in a notification and tells the screens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { NoFocus, Focused }

    private static final String ACTION = "com.mivorio.dev127586.app330167.audio.action.";
    private static final String EXTRA = "com.mivorio.dev127586.app330167.extra.";
    private static final String BROADCAST = "com.mivorio.dev127586.app330167.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 113;

    /** The running service, which the playlist managers' calls reach. */
    private static AudioService instance;

    /** Set by the screens and by the PLAYER_TYPE extra; sent back with each state change. */
    public int playerType;

    protected Player player;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState focusState = FocusState.NoFocus;
    protected AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private String currentTitle;
    private String nowPlayingText = "";
    private boolean autoPlay = true;
    private Intent pendingPlay;
    private AudioFocusRequest audioFocusRequest;
    private boolean pauseWhenPrepared;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);

    /**
     * The MediaPlayer of the service; a stream has no position to seek to.
     */
    class Player extends MediaPlayer implements PlayerFeatures {

        @Override
        public boolean supports(PlayerFeature feature) {
            return feature == PlayerFeature.SEEK_TO && !isStreaming();
        }
    }

    /**
     * Asks the AudioManager for audio focus and hears when another app takes it.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                return;
            }
            // Another app plays: this one pauses, keeping a transient focus to get it back.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                focusState = FocusState.NoFocus;
            pause(false);
        }
    }

    /** The player starts as soon as it is ready; onPrepared then tells the new state. */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                setPlaybackState(PlaybackState.Paused);
                updateNotification();
                onPlaybackPause();
                return;
            }
            mediaPlayer.start();
            AudioService.this.onPrepared(mediaPlayer);
        }
    };

    /** While playing, the position goes out every second. */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                onPlaybackProgress(getTrackTitle(), getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents, START (the action the screens bind with) and unknown actions are ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.startsWith(ACTION)) {
            switch (action.substring(ACTION.length())) {
            case "PLAY":
                play(intent);
                break;
            case "PAUSE":
                pause(true);
                break;
            case "SKIP":
                skip();
                break;
            case "STOP":
                stop();
                break;
            case "REWIND":
                rewind();
                break;
            default:
                break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's item at TRACK_INDEX, or its current item without one. The item that is
     * already playing goes on, a paused one resumes.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

        // A play sent when a download finished may name a playlist this service does not hold:
        // its manager loads it from the saved file, and onPlaylistLoaded plays it.
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }

        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (playlist.getCurrentIndex() == -1)
            playlist.setCurrentIndex(0);

        AudioItem item = playlist.getCurrentItem();
        if (player != null && playbackState != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused)
                resume();
            else if (playbackState == PlaybackState.Preparing) {
                pauseWhenPrepared = false;
                requestAudioFocus();
            }
            return;
        }
        playItem(item, intent.getStringExtra(EXTRA + "TITLE"));
    }

    /**
     * Pauses playback; abandonFocus gives up the audio focus too, as a user's pause does.
     */
    void pause(boolean abandonFocus) {
        if (player != null && playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
        }
        else if (player != null && playbackState == PlaybackState.Preparing)
            pauseWhenPrepared = true;
        if (abandonFocus)
            abandonAudioFocus();
    }

    /** Plays the next item of the playlist. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1)
            playItem(playlist.getCurrentItem(), null);
    }

    /** Plays the previous item of the playlist. */
    void rewind() {
        if (playlist != null && playlist.previous() != -1)
            playItem(playlist.getCurrentItem(), null);
    }

    /**
     * Stops playback and releases the player; the notification goes.
     */
    public void stop() {
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStop();
        }
        abandonAudioFocus();
        stopForeground(true);
    }

    /** Plays the intent's data URI, a stream outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            playItem(new AudioItem(url, intent.getStringExtra(EXTRA + "TITLE"), null, AudioItem.Type.STREAM), null);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    private void resume() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStart();
    }

    /**
     * Prepares a new player for the item; title, when given, stands for the item's own.
     */
    private void playItem(AudioItem item, String title) {
        releasePlayer();
        currentItem = item;
        currentTitle = title;
        requestAudioFocus();
        player = new Player();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(getTrackTitle());
        setNotificationText(getTrackTitle());
        updateNotification();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else
                player.setDataSource(item.uri);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTicker);
        pauseWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
        onPlaybackStart();
    }

    /**
     * At the end of an item the playlist names the next one by its repeat and shuffle modes; at
     * the end of the playlist playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1)
            playItem(playlist.getCurrentItem(), null);
        else
            stop();
    }

    /**
     * A source that can't be played stops playback and tells the screens.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the now-playing text in the notification of the service, which keeps it running. */
    void updateNotification() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .build());
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Playback events; subclasses replace them. The position goes out while playing.
     */
    protected void onPlaybackStart() {
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    protected void onPlaybackPause() {
        onPlaybackProgress(getTrackTitle(), getPosition());
    }

    protected void onTrackChanged(String title) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    protected void onPlaybackProgress(String title, long position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        broadcastManager.sendBroadcast(intent);
    }

    protected void onPlaybackStop() {
        onPlaybackProgress(getTrackTitle(), 0);
    }

    protected void onPlaybackComplete() {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest createFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(createFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
            focusState = FocusState.Focused;
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(createFocusRequest())
                        : audioFocusHelper.abandonFocus()))
            focusState = FocusState.NoFocus;
    }

    /**
     * A playlist manager has loaded a playlist from its file: a play that waits for it goes on,
     * unless a screen has taken over the playlist (setAutoPlay(false)).
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || service.pendingPlay == null || loaded == null
                        || loaded.id == null || !loaded.id.equals(service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID")))
                    return;
                Intent play = service.pendingPlay;
                service.pendingPlay = null;
                if (service.autoPlay) {
                    service.setPlaylist(loaded);
                    service.play(play);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded the playlist source. The expanded playlist reaches the
     * service from the screen (setPlaylist); a play still waiting for the saved file of that
     * playlist is dropped, since the file was not there.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlay != null && source != null && source.id != null
                        && source.id.equals(service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID")))
                    service.pendingPlay = null;
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a play that waits for its playlist's file plays once it is loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The item that is playing, paused or was played last; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The playback position in milliseconds, -1 without a prepared player. */
    public int getPosition() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** The title of the item being played (the TITLE extra, its own, else its URI). */
    public String getTrackTitle() {
        if (currentTitle != null && currentTitle.length() > 0)
            return currentTitle;
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** The kind of playback and of controls a subclass offers; this player's are 0. */
    int getPlaybackKind() {
        return 0;
    }

    int getControlKind() {
        return 0;
    }
}
