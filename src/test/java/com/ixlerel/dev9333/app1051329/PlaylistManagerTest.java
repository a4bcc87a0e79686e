/*
 * Tests every player's PlaylistManager the same way, looping over PLAYERS. Manager reaches each
 * one by reflection: it loads the class by name, creates the IntentService and records its local
 * broadcasts. It also runs onHandleIntent on the test thread and reads the static playlist and the
 * stored status. twoTracks provides a small playlist to save and load, and startServer serves the
 * remote entries the expand test reads. A Manager's list is cleared by each handle call, so only
 * the broadcasts of the last intent are checked.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev9333.app1051329.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Names of the players whose classes are named player plus _PlaylistManager.
     */
    static final String[] PLAYERS = {"Audioplayer_1607056160_9b777c1dec", "Audioplayer_1607056163_04c1cd0ddf",
            "Audioplayer_1607056163_2c7cb364b9", "Audioplayer_1607056163_8601e7f628", "Audioplayer_1607056163_94d47f7376",
            "Audioplayer_1607056163_9e922af9a4", "Audioplayer_1607056163_f53aa6fe09"};
    /**
     * Prefix of the extra names every manager reads and writes.
     */
    private static final String EXTRA = "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** One player's PlaylistManager, run through its own methods, and the broadcasts it sent. */
    static class Manager {
        final Class<?> type;
        /**
         * Created but never started; intents reach it only through handle or direct onStartCommand
         * calls.
         */
        final IntentService service;
        /**
         * The manager's action prefix; actions are prefix plus action. plus a name, and broadcasts
         * prefix plus broadcast. plus a name.
         */
        final String prefix;
        final String file;
        /**
         * Filled by the receiver that record registers once in the constructor; handle clears it.
         */
        final List<Intent> sent;

        Manager(String player) throws Exception {
            type = Class.forName("com.ixlerel.dev9333.app1051329." + player + "_PlaylistManager");
            service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            // getActionPrefix is static, hence the null receiver.
            prefix = (String) type.getMethod("getActionPrefix").invoke(null);
            file = player + "_playlist.json";
            String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
            for (int i = 0; i < actions.length; i++) {
                actions[i] = prefix + "broadcast." + actions[i];
            }
            sent = record(service, actions);
        }

        /** Handles the intent on this thread, as the worker thread would, and returns its broadcasts. */
        List<Intent> handle(Intent intent) throws Exception {
            sent.clear();
            // onHandleIntent is protected, so it is called by reflection; an exception it throws
            // arrives wrapped in InvocationTargetException.
            Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(service, intent);
            // LocalBroadcastManager delivers on the main looper, so idling here moves the
            // broadcasts into sent before it is returned.
            shadowOf(Looper.getMainLooper()).idle();
            return sent;
        }

        Intent action(String action) {
            return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", file);
        }

        /** The manager's static playlist: getCurrentPlaylist. */
        Playlist playlist() throws Exception {
            return (Playlist) staticMethod("get").invoke(null);
        }

        void setPlaylist(Playlist playlist) throws Exception {
            staticMethod("set").invoke(null, playlist);
        }

        private Method staticMethod(String verb) {
            for (Method m : type.getDeclaredMethods()) {
                // The first declared method whose name starts with the verb and ends in Playlist
                // is used, such as getCurrentPlaylist for get; if none matches, an AssertionError
                // names the class.
                if (m.getName().startsWith(verb) && m.getName().endsWith("Playlist")) {
                    m.setAccessible(true);
                    return m;
                }
            }
            throw new AssertionError(verb + "…Playlist in " + type);
        }

        PlaylistStatus status() {
            // Preferences are named after the prefix without its last character, so a prefix of
            // a.b. gives a.b; a missing STATUS key makes valueOf(null) throw.
            return PlaylistStatus.valueOf(service.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                    Context.MODE_PRIVATE).getString("STATUS", null));
        }

        /** Asserts one broadcast of the kind, with the status extra when given, and returns it. */
        Intent only(List<Intent> broadcasts, String kind, PlaylistStatus status) {
            // Exactly one broadcast is allowed per handled intent in these checks.
            assertEquals(1, broadcasts.size());
            Intent b = broadcasts.get(0);
            assertEquals(prefix + "broadcast." + kind, b.getAction());
            if (status != null) {
                assertEquals(status.name(), b.getStringExtra(EXTRA + "STATUS"));
            }
            return b;
        }
    }

    static Playlist twoTracks(String id) {
        // An asset track and a remote file track, two types the loaded copy must keep.
        return new Playlist.PlaylistBuilder(id, "Two").addTracks(new String[]{"a.ogg", "http://127.0.0.1:8642/remote_tone.ogg"},
                new String[]{"A", "Remote"}, new String[]{"", ""}, new String[]{"asset", "file"}).build();
    }

    @Test
    public void savesLoadsFreshStaleMissingAndCancelled() throws Exception {
        for (String player : PLAYERS) {
            Manager m = new Manager(player);
            Playlist saved = twoTracks(player + "/playlist_0");
            m.setPlaylist(saved);
            Intent b = m.only(m.handle(m.action("SAVE")), "PLAYLIST_SAVED", null);
            // The saved broadcast names the file written.
            assertEquals(m.file, b.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, m.status());

            // Clearing the static playlist makes the load read the file back.
            m.setPlaylist(null);
            b = m.only(m.handle(m.action("LOAD")), "PLAYLIST_LOADED", null);
            assertEquals(saved.id, b.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status());
            Playlist loaded = m.playlist();
            // The loaded playlist equals the saved one in content and order but is a new object.
            assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved) && loaded != saved);
            assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).type);

            // Older than the age asked for, the file is stale, but not for the load a service sends.
            Thread.sleep(5);
            // Five ms of sleep make the file older than the 1 ms age allowed.
            m.only(m.handle(m.action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            // createLoadIntent builds the intent a service sends, without a maximum age, so the
            // same file loads.
            Intent anyAge = (Intent) m.type.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                    .invoke(null, app, m.file);
            m.only(m.handle(anyAge), "PLAYLIST_LOADED", null);

            m.only(m.handle(m.action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            // A file holding only an empty JSON array cannot be loaded as a playlist, giving
            // ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput("headless.json", Context.MODE_PRIVATE)) {
                out.write("[]\n".getBytes());
            }
            m.only(m.handle(m.action("LOAD").putExtra(EXTRA + "FILENAME", "headless.json")),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            m.setPlaylist(null);
            // Expanding with no playlist set is an error.
            m.only(m.handle(m.action("EXPAND")), "ERROR", PlaylistStatus.ERROR_EXPANDING);

            // A cancel is acted on as it arrives, and every later load or expand of the instance ends cancelled.
            m.setPlaylist(loaded);
            // The cancel goes through onStartCommand, not handle. Afterwards load and expand leave
            // the static playlist the same object, and the expand still carries the playlist id.
            m.service.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
            m.only(m.handle(m.action("LOAD")), "ERROR", PlaylistStatus.CANCELLED_LOADING);
            assertSame(loaded, m.playlist());
            b = m.only(m.handle(m.action("EXPAND")), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            assertEquals(saved.id, b.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertSame(loaded, m.playlist());
            // The stored status records the last cancellation.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status());
        }
    }

    @Test
    public void expandsTheResourceArraysAndSavesWhenAsked() throws Exception {
        StubServer server = startServer();
        // A created AudioService whose playlist the expanded list must reach.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The stream source gets default media info so MediaPlayer accepts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8642/stream"), new ShadowMediaPlayer.MediaInfo());
        try {
            for (String player : PLAYERS) {
                Manager m = new Manager(player);
                String id = player + "/playlist_0";
                // Each player is expanded twice from an empty playlist, first without then with
                // saving.
                for (boolean save : new boolean[]{false, true}) {
                    m.setPlaylist(new Playlist.PlaylistBuilder(id, "Expandable").build());
                    // A finished download waits to play a track that only the expanded list has.
                    audio.setPlaylist(null);
                    // With no playlist, AudioService cannot play track 3 yet; the request carries
                    // the playlist id and a pending intent to this player's manager.
                    audio.onStartCommand(new Intent(audio.getPlayAction())
                            .putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", 3)
                            .putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_ID", id)
                            .putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    app, 1, new Intent(app, m.type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
                    List<Intent> sent = m.handle(m.action("EXPAND")
                            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1607056160_9b777c1dec_track_files)
                            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1607056160_9b777c1dec_track_titles)
                            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607056160_9b777c1dec_track_descriptions)
                            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1607056160_9b777c1dec_track_types)
                            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
                    // The expanded broadcast comes first, followed by one more when saving.
                    assertEquals(save ? 2 : 1, sent.size());
                    assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
                    assertEquals(id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
                    assertEquals(save ? PlaylistStatus.SAVED : PlaylistStatus.EXPANDED, m.status());
                    // The file exists only in the saving round, as each test starts with empty
                    // storage.
                    assertEquals(save, new File(app.getFilesDir(), m.file).exists());
                    // The remote playlist's two entries follow the file and the stream, before the asset.
                    Playlist expanded = m.playlist();
                    List<AudioItem.TrackType> types = new ArrayList<>();
                    for (AudioItem item : expanded.tracks) {
                        types.add(item.type);
                    }
                    assertEquals(Arrays.asList(AudioItem.TrackType.FILE, AudioItem.TrackType.STREAM,
                            AudioItem.TrackType.FILE, AudioItem.TrackType.STREAM, AudioItem.TrackType.ASSET), types);
                    // Track 3 takes its title from the server's remote playlist.
                    assertEquals("Stub Server - Stream", expanded.getItem(3).title);
                    assertEquals(id, expanded.folder);
                    // The waiting AudioService was handed the same expanded object.
                    assertSame(expanded, audio.getPlaylist());
                }
                m.only(m.handle(m.action("LOAD")), "PLAYLIST_LOADED", null);
                // The saved expansion reloads with all five tracks.
                assertEquals(5, m.playlist().size());
            }
            // A remote playlist that cannot be read leaves the builder without a result.
            assertNull(new Playlist.PlaylistBuilder("x", null).addTracks(new String[]{"http://127.0.0.1:8642/none.m3u"},
                    new String[]{"None"}, new String[]{""}, new String[]{""}).build());
        } finally {
            // server is null when another process already serves the port, which is then left
            // running.
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Collects the local broadcasts of the actions (category DEFAULT) as they arrive. */
    static List<Intent> record(Context context, String... actions) {
        // The list is returned live and grows as matching broadcasts with category DEFAULT are
        // delivered on the main looper.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts the stub server; null if the port is taken, which then serves the same files. */
    static StubServer startServer() throws Exception {
        try {
            // The files folder is a path relative to the working directory the tests run in.
            return new StubServer(StubServer.PORT, new File("stubs/server/files")).start();
        } catch (BindException alreadyServed) {
            return null;
        }
    }
}
