/*
 * onStartCommand maps the action intents onto play, pause, stop, next and previous, and every
 * track starts through startTrack, which builds a fresh MediaPlayer and prepares it
 * asynchronously. The MediaPlayer callbacks first check that they come from the current player,
 * then start playback, advance through the Playlist, or schedule a retry on the main Handler.
 * Every state change goes through setState, which mirrors the state into the playlist, broadcasts
 * it and updates the foreground notification. A receiver tracks downloaded files by uri so
 * startTrack prefers them, and the static instance lets PlaylistManager threads hand lists back.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the players' playlists with one MediaPlayer: assets under the playlist's folder, tracks
 * the audio cache has downloaded, and URLs. It takes the actions PLAY (with TRACK_INDEX), PAUSE,
 * STOP, NEXT and PREVIOUS as start commands, moves on at a track's end as the repeat and shuffle
 * modes say, and reports its state in local broadcasts. While a track is loaded it runs in the
 * foreground, its notification reopening the player that owns the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.ixlerel.dev9333.app1051329.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    /** Attempts after a failure, counted over a list until a player hands over another. */
    private static final int MAX_RETRIES = 3;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the statics that the PlaylistManagers call from their threads. */
    private static volatile AudioService instance;

    /** Failed attempts so far; a player resets it when it hands over a list. */
    public int retryCount;

    /**
     * Bound to the main looper, where onStartCommand also runs, so retries and offered playlists
     * touch the fields on the same thread as the commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    /** A download-then-play request waiting for its playlist to be loaded again. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /** The files the audio cache holds, by the uri they were downloaded from. */
    private final Map<String, String> cachedFiles = new HashMap<>();

    /**
     * DELETED drops the uri's entry, while DOWNLOADED and ALREADY_IN_CACHE both record TO_PATH
     * under FROM_URI; intents without FROM_URI are ignored.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && intent.getAction().endsWith(".DELETED")) {
                cachedFiles.remove(uri);
            } else if (uri != null) {
                cachedFiles.put(uri, intent.getStringExtra(EXTRA_TO_PATH));
            }
        }
    };

    /**
     * Retries whatever item the playlist currently points at.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            startTrack();
        }
    };

    /** A PlaylistManager has loaded a list; a waiting download-then-play request takes it. */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** A PlaylistManager has expanded a list; a waiting request takes it if its track is there. */
    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * The check runs on the main thread, where onStartCommand set the pending fields. A list is
     * taken only while a request waits, its id matches and it contains the pending index. A load
     * whose list is too short therefore leaves the request waiting, and a later expansion can
     * still fulfil it.
     */
    private static void offerPlaylist(final Playlist offered) {
        final AudioService service = instance;
        if (service != null && offered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && offered.id != null && offered.id.equals(service.pendingPlaylistId)
                            && offered.isValidIndex(service.pendingTrackIndex)) {
                        service.autoPlay = false;
                        service.setPlaylist(offered);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receiver.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(cacheReceiver, filter);
        // Notification channels exist from API 26; low importance keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Pending retries are removed first so that none can run startTrack after the player is
        // released.
        handler.removeCallbacks(retry);
        releasePlayer();
        broadcaster.unregisterReceiver(cacheReceiver);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not
        // to recreate the service after killing it unless new start intents are pending.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // When the extra is absent, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A finished download wants to play a track of a list the service no longer
                // holds: it asks the list's PlaylistManager to load the saved list, which comes
                // back through onPlaylistLoaded.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        // The request is marked pending only after send succeeds; a cancelled
                        // PendingIntent instead clears any older pending request.
                        load.send();
                        autoPlay = true;
                        pendingPlaylistId = playlistId;
                        pendingTrackIndex = index;
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing, so a command that arrives during Preparing is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    // startTrack then plays whichever item the list points at after moving.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the list's track at the index, or its current track (the first if none) for an index
     * outside the list. The paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with index -1 and the list's current index at 4, track 4 plays; a negative
            // current index gives track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resume happens only when the same item is still at the paused index, since the list may
        // have changed under that index.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Loads the list's current track into a new player, which starts once prepared. */
    private void startTrack() {
        // Releasing and replacing the player first makes late callbacks from the old one fail
        // their mp == player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        nowPlayingText = title;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
        setState(PlaybackState.Preparing);
        try {
            // streaming is reset for every track and is set only when a web uri is opened directly
            // rather than from the cache.
            String cached = cachedFiles.get(currentItem.uri);
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/uri when the playlist has a folder, otherwise the uri
                // alone; the descriptor can be closed once setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cached != null && new File(cached).exists()) {
                player.setDataSource(cached);
            } else {
                player.setDataSource(currentItem.uri);
                streaming = currentItem.hasWebLink();
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            // Setup failures go through the same retry path as player errors; player is already
            // the new instance, so onError's check passes.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the list moves on, or playback stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // next with TRACK_END returning false, for example at the end of a list that does not
            // repeat, stops playback.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
                startTrack();
            } else {
                stop();
            }
        }
    }

    /** A failed track is tried again while retries are left; then playback stops with an error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Example: with MAX_RETRIES 3 and retryCount at 0, the first three failures each post
            // a retry of the same track, and the fourth stops playback and broadcasts ERROR.
            if (retryCount < MAX_RETRIES) {
                retryCount++;
                handler.post(retry);
            } else {
                // The message is built before stop, because stop clears nowPlayingText.
                String message = getString(R.string.unable_to_play_track, nowPlayingText);
                stop();
                broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Stopped leaves the foreground and removes the notification. Every other state posts or
        // updates the notification under the same id.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // Without an owner class the notification opens LauncherActivity.
        String owner = playlist.ownerClassName != null ? playlist.ownerClassName : LauncherActivity.class.getName();
        Intent open = new Intent().setClassName(getPackageName(), owner).putExtra("fromNotification", true);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and refresh its extras;
        // FLAG_IMMUTABLE is added from API 23.
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(content)
                .build());
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that play, next, previous and the end of a track work on from now on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track loaded or being loaded, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether a track is loaded: playing or paused. */
    public boolean hasTrack() {
        // Preparing is excluded, so position, duration and seek are never asked of a player that
        // has not finished preparing.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The position in ms, -1 without a loaded track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 without a loaded track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    /** The current track's title, or its uri; empty when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes over the network rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list the mode is dropped, and the getters then report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a download-then-play request may still start its track; false drops it. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * These getters let other classes build start intents without reaching the private action
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
