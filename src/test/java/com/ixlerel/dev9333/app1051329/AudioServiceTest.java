/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and advancing the
 * paused main looper by set amounts, then checks the broadcasts it sent, its getters, the
 * playlist's state and the foreground notification. setUp starts recording five broadcast actions
 * into sent before the service is created, and broadcasts() turns that list into a string and
 * clears it, so each assertion sees only what happened since the previous one. Every shadow player
 * track lasts 1000 ms and takes 100 ms to prepare, so idling 100 ms finishes a preparation and
 * 1000 ms more reaches a track's end; the assertions depend on that timing and on the order of the
 * steps.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixlerel.dev9333.app1051329.";
    /**
     * The full class name built from PLAYER is the playlist's owner and the notification's target,
     * and PLAYER also prefixes the saved playlist's file name.
     */
    private static final String PLAYER = "Audioplayer_1607056160_9b777c1dec";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> sent;
    private AudioService service;

    @Before
    public void setUp() {
        // The returned list fills as the service sends any of these actions; recording begins
        // before create() so nothing the service sends is missed.
        sent = PlaylistManagerTest.record(app, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Three remote tracks of 1 s that take 100 ms to prepare, as a player of PLAYER builds them. */
    private Playlist threeTracks() {
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = "http://127.0.0.1:8642/track" + i + ".ogg";
            // The shadow player accepts only data sources registered this way; MediaInfo(1000,
            // 100) gives a duration of 1000 ms and a preparation delay of 100 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 100));
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = PLAYER + "/playlist_0";
        // The owner class is what the notification's content intent targets, as checked after
        // playback starts.
        builder.ownerClassName = P + PLAYER;
        return builder.addTracks(files, new String[]{"Track 0", "Track 1", "Track 2"}, new String[3],
                new String[]{"file", "file", "file"}).build();
    }

    private void command(String action, int trackIndex) {
        // Flags 0 and start id 1; idle(0) runs only the tasks already due, so a 100 ms preparation
        // stays pending.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Advances the looper's clock by that span and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The names of the broadcasts since the last call, a state change as its state. */
    private String broadcasts() {
        StringBuilder names = new StringBuilder();
        for (Intent b : sent) {
            String state = b.getStringExtra(P + "extra.STATE");
            // A STATE_CHANGED carrying "Playing" shows as "Playing", while a TRACK_CHANGED without
            // a state shows as "TRACK_CHANGED".
            names.append(state != null ? state : b.getAction().substring((P + "broadcast.").length())).append(' ');
        }
        sent.clear();
        return names.toString().trim();
    }

    @Test
    public void playsPausesSeeksAndFollowsTheListWithItsModes() {
        Playlist list = threeTracks();
        service.setPlaylist(list);
        command(service.getPlayAction(), 1);
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED Preparing", broadcasts());
        // While the track is still preparing the service has no track; after the 100 ms it has
        // one.
        assertFalse(service.hasTrack());
        idle(100);
        assertEquals("Playing", broadcasts());
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", shadowOf(notification).getContentText());
        assertEquals(P + PLAYER, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.seekTo(400);
        // The seek's POSITION_CHANGED is delivered by the looper, so it shows only after idling.
        idle(0);
        assertEquals("POSITION_CHANGED", broadcasts());
        assertEquals(400, service.getCurrentPosition());
        command(service.getPauseAction(), -1);
        assertEquals("Paused", broadcasts());
        command(service.getPlayAction(), 1);
        assertEquals("Playing", broadcasts());
        // Playing the same index after a pause resumes at 400 instead of restarting the track.
        assertEquals(400, service.getCurrentPosition());

        command(service.getNextAction(), -1);
        assertEquals(2, list.getCurrentIndex());
        command(service.getPreviousAction(), -1);
        // Previous starts preparing track 1 again, and the 100 ms lets it finish; the broadcasts
        // of these steps are then discarded.
        idle(100);
        assertEquals("Track 1", service.getCurrentItem().title);
        broadcasts();

        // At a track's end the list moves on; past the last track it stops unless it repeats.
        idle(1000);
        // The first idle plays track 1 to its end and starts track 2; this one finishes track 2's
        // preparation, so all four broadcasts show together.
        idle(100);
        assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED Preparing Playing", broadcasts());
        assertEquals(2, list.getCurrentIndex());
        idle(1000);
        // Track 2 is the last and no repeat mode is set yet, so its end stops playback and leaves
        // the foreground.
        assertEquals("NOW_PLAYING_TEXT_CHANGED Stopped", broadcasts());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2);
        // 1100 ms is 100 ms of preparation plus 1000 ms of play, so track 2 ends and the list
        // wraps to track 0; the further 100 ms prepares it.
        idle(1100);
        idle(100);
        assertEquals("Track 0", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK another full preparation and play keep the index at 0 and playback
        // going.
        idle(1100);
        idle(100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffled, next walks through every track once before coming back.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            command(service.getNextAction(), -1);
            visited.add(list.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        // Three steps over three tracks come back to index 0, where the walk began.
        assertEquals(0, list.getCurrentIndex());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void retriesAFailingTrackThenReportsTheError() {
        // Setting this source on the shadow player throws the IOException, so every attempt to
        // play it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8642/bad.ogg"), new IOException("gone"));
        // This builder takes the id and the owner directly; the owner is null here.
        service.setPlaylist(new Playlist.PlaylistBuilder("bad/playlist_0", null).addTracks(
                new String[]{"http://127.0.0.1:8642/bad.ogg"}, new String[]{"Bad"}, new String[1], new String[]{"file"}).build());
        command(service.getPlayAction(), 0);
        idle(0);
        // The service tries three times before giving up, then stops and sends ERROR as its last
        // broadcast.
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        Intent error = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        // The message is the string resource formatted with the track's title.
        assertEquals(app.getString(R.string.unable_to_play_track, "Bad"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void recoversItsPlaylistWhenADownloadAutoplays() throws Exception {
        Playlist saved = threeTracks();
        // The playlist is saved under PLAYER + "_playlist.json", the name the load intent reads
        // back later.
        new Playlist.PlaylistStorage(saved).write(app, PLAYER + "_playlist.json");
        File download = new File(app.getCacheDir(), "track1.ogg");
        assertTrue(download.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The download broadcast maps track 1's remote URI to the local file, so at the end the
        // current item keeps the remote URI while isStreaming() is false; MediaInfo(1000, 0)
        // prepares with no delay, so idle(0) is enough.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", saved.getUri(1)).putExtra(P + "extra.TO_PATH", download.getPath()));

        // First with auto-play off the loaded playlist is dropped and none stays set; then with it
        // on the service takes the list and plays.
        for (boolean dropped : new boolean[]{true, false}) {
            service.setPlaylist(null);
            Intent load = Audioplayer_1607056160_9b777c1dec_PlaylistManager.createLoadIntent(app, PLAYER + "_playlist.json");
            // With no playlist set, a play command carrying a playlist id and a PendingIntent
            // makes the service start the load intent, which getNextStartedService then returns.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra(P + "extra.TRACK_INDEX", 1)
                    .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            Intent loadSent = shadowOf(app).getNextStartedService();
            assertEquals(load.getAction(), loadSent.getAction());
            // The flag is set after the load is requested and before its result arrives, so the
            // value in force when the result arrives decides.
            service.setAutoPlay(!dropped);
            Audioplayer_1607056160_9b777c1dec_PlaylistManager manager = Robolectric
                    .buildService(Audioplayer_1607056160_9b777c1dec_PlaylistManager.class).create().get();
            // Calling onHandleIntent directly runs the load on the test thread, and idle(0) then
            // delivers its result.
            manager.onHandleIntent(loadSent);
            idle(0);
            assertEquals(dropped, service.getPlaylist() == null);
        }
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(saved.getUri(1), service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
    }
}
