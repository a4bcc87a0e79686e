/*
 * Drives the audio cache the way a player does. Intents sent to AudioCacheService make it start
 * helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. The
 * test must run each of these itself through next or run, in the order the service started them.
 * Every broadcast the receiver hears is kept in received. await takes the first one of an action
 * and removes it, while states reads the STATUS_CHANGE ones and leaves them in place. idleUntil
 * runs the main looper with short sleeps, so the helpers' worker threads and the broadcasts they
 * post can make progress. Each test gets a fresh service and a fresh stub server.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev9333.app1051329.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs through AudioCacheService's intents and PlaybackCache calls, as the
 * players make them. The test is the host: it runs each service the app starts and listens for
 * the AudioCache broadcasts; downloads come from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name used here, for example P + "extra.TO_PATH".
     */
    private static final String P = "com.ixlerel.dev9333.app1051329.";
    /**
     * The cache key used by most tests; appending a query such as "?1" gives a distinct key for
     * the same served file.
     */
    private static final String URL = "http://127.0.0.1:" + StubServer.PORT + "/remote_tone.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast heard, in arrival order; await removes the ones it takes, states only reads
     * them.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Runs on the main looper, so nothing lands in received until idleUntil idles that looper.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private StubServer server;
    /**
     * Replaced by startCacheService, which also runs again after a simulated restart; tearDown
     * destroys whichever is current.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.startServer();
        // The downloader's PROGRESS broadcast is heard too; the AudioCache, saver and updater
        // actions are added below.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "STATUS_CHANGE", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        for (String action : new String[] {"AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.CANCELLED"})
            filter.addAction(P + action);
        // An intent with no categories still matches this filter, and adding DEFAULT lets
        // broadcasts that carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service exists before each test body, so tests can call its methods such as
        // setItemState directly.
        startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The receiver is unregistered after the destroy, so broadcasts sent while the service
        // shuts down are still heard.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadFillsTheCacheUnderItsNotificationAndASecondRequestFindsIt() throws Exception {
        // A DOWNLOAD intent puts the service in the foreground with the downloading title until
        // the download ends.
        send("DOWNLOAD", URL);
        assertEquals(app.getString(R.string.status_downloading), shadowOf(service)
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isForegroundStopped());
        // The service only queues the FileDownloader start; nothing downloads until the test runs
        // it here.
        run(FileDownloader.class);
        String path = await("DOWNLOADED", "TO_PATH");

        // The cached file must equal, byte for byte, the file the stub server serves from
        // stubs/server/files.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_tone.ogg").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        // STATUS_CHANGE broadcasts for this key arrive as QUEUED, then DOWNLOADING, then
        // DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(URL));
        assertTrue(service.isCached(URL));
        // The foreground state ends once no download remains.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached key is answered with ALREADY_IN_CACHE and the same path,
        // and no downloader is started.
        send("DOWNLOAD", URL);
        assertEquals(path, await("ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // The stub server answers this path with an HTML page, which the downloader reports as an
        // ERROR.
        String page = "http://127.0.0.1:" + StubServer.PORT + "/page.html";
        send("DOWNLOAD", page);
        run(FileDownloader.class);
        await("ERROR", "FILE");

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states(page));
        // getFilePath gives the path the track would have had; no file may be left there.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsCancelledMidwayOrWhileQueuedLeaveNoFile() throws Exception {
        // The two queries give two distinct cache keys for the same served file.
        String slow = URL + "?rate=1000";
        String queued = URL + "?rate=1001";
        send("DOWNLOAD", slow);
        send("DOWNLOAD", queued);
        // The first download intent starts the FileDownloader; the queued one's intent is
        // delivered below to the same running instance with start id 2.
        ServiceController<? extends Service> downloader = run(FileDownloader.class);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // A full action name containing dots is used as it stands, so this waits for the
        // downloader's PROGRESS broadcast and proves the first download has begun.
        await(P + "FileDownloader.broadcast.PROGRESS", "FROM_URI");
        String path = service.getFilePath(slow);
        // The progress notification, posted under audio_download_notification, names the file
        // being written.
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(new File(path).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        // The queued key is cancelled before the running one; each cancel makes the service start
        // FileDownloader again.
        service.cancelDownload(queued);
        service.cancelDownload(slow);
        // Those restart intents go to the same downloader with start ids 3 and 4, so it sees both
        // cancels while the first download is running.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 4);
        idleUntil(() -> states(slow).contains("CANCELLED") && states(queued).contains("CANCELLED"));

        // The running download reaches DOWNLOADING before CANCELLED; the queued one goes straight
        // from QUEUED to CANCELLED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(slow));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), states(queued));
        assertFalse(new File(path).exists());
        // Neither the finished file nor its ".part" file may remain.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastItsSizeTheCacheDropsItsOldestTrackWithItsFile() throws Exception {
        // After the one real download, getDefaultCacheSize more READY keys are added, for example
        // 10 keys on top of 1 gives 11. That takes the map one past its size, so the oldest key,
        // URL, is evicted.
        String path = download();
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemState(URL + "?" + i, CacheItem.CacheState.READY);

        // The eviction deletes the track's file and reports its path with DELETED.
        assertEquals(path, await("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(URL));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // A DELETE intent removes the file, but the key stays in the map.
        String path = download();
        send("DELETE", URL);

        assertEquals(path, await("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URL));
        // The kept item is READY, yet no longer counts as cached.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(URL).state);
    }

    @Test
    public void saveCacheWritesTheFileThatIsLoadedAgainAfterARestart() throws Exception {
        String file = "saved_cache.dat";
        useNewCacheFile(file);
        String path = download();
        // The end of the last download saves the current file on its own.
        run(AudioCacheSaver.class);
        // The first SAVED is consumed here, so the next await waits for the save that SAVE_CACHE
        // requests.
        assertEquals(file, await("SAVED", "FILENAME"));
        // A PLAYING state is saved, so the reload can show that states survive the file.
        service.setItemState(URL, CacheItem.CacheState.PLAYING);
        send("SAVE_CACHE", null);
        run(AudioCacheSaver.class);
        assertEquals(file, await("SAVED", "FILENAME"));

        // A new process: no map in memory until the player names the file again.
        controller.destroy();
        // Registering null under the name drops the in-memory map, so what is checked after the
        // restart can only come from the saved file.
        AudioCacheService.registerCache(file, null);
        startCacheService();
        // Naming the file starts an AudioCacheLoader, as a player does on binding.
        service.setCurrentFile(file);
        run(AudioCacheLoader.class);
        assertEquals(file, await("LOADED", "FILENAME"));
        assertEquals(path, service.getFilePath(URL));
        assertTrue(service.isCached(URL));
        assertEquals(CacheItem.CacheState.PLAYING, service.getCacheItem(URL).state);

        // An explicit LOAD_CACHE intent starts another loader, which reports LOADED again.
        send("LOAD_CACHE", null);
        run(AudioCacheLoader.class);
        assertEquals(file, await("LOADED", "FILENAME"));
    }

    @Test
    public void aPreloadedCacheFileIsMergedInThenDeleted() throws Exception {
        // Another player's cache file, holding a downloaded track.
        String other = "other_cache.dat";
        // The map is saved under a different name, so it plays the part of another player's cache
        // holding one downloaded track.
        AudioCacheMap stored = new AudioCacheMap();
        stored.setItemPath(URL, "/other.ogg");
        stored.setItemDownloaded(URL, true);
        stored.save(app, other, new CancelFlag());

        useNewCacheFile("main_cache.dat");
        // Preloading starts a loader that merges the other file into the current map.
        service.preloadCacheFile(other);
        run(AudioCacheLoader.class);
        assertEquals(other, await("LOADED", "FILENAME"));

        assertTrue(service.isCached(URL));
        // The merged item keeps the other file's path, not a path of this cache.
        assertEquals("/other.ogg", service.getFilePath(URL));
        // The preloaded file is deleted after the merge, and that can happen only after LOADED, so
        // the test waits for it.
        idleUntil(() -> !app.getFileStreamPath(other).exists());
        // With the file gone, a second preload starts no service.
        service.preloadCacheFile(other);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        // The download is asked for while first_cache.dat is current.
        useNewCacheFile("first_cache.dat");
        send("DOWNLOAD", URL);
        // The downloader's intent is taken but held, so the download ends only after the switch.
        Intent download = next(FileDownloader.class);
        // Switching files starts a saver for the old map and then a loader for the new file, which
        // does not exist yet and reports ERROR.
        service.setCurrentFile("second_cache.dat");
        run(AudioCacheSaver.class);
        await("SAVED", "FILENAME");
        run(AudioCacheLoader.class);
        await("ERROR", "FILE");
        // Run after the switch, the download's end makes the service start another helper; peeking
        // leaves that intent in the queue for run below.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // The current map, that of second_cache.dat, never gets the key.
        assertFalse(service.containsItem(URL));

        // AudioCacheUpdater records the download in the file the download began under.
        run(AudioCacheUpdater.class);
        String path = await("DOWNLOADED", "TO_PATH");
        // Loading first_cache.dat from disk shows that the key was written there as DOWNLOADED,
        // with the downloaded path.
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first_cache.dat", new CancelFlag());
        assertTrue(first.isCached(URL));
        assertEquals(path, first.getFilePath(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(URL));
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSaveCancelledAndStoppedMidwayReportsCancelledAndACancelIsNoSave() throws Exception {
        // The file was never saved before, so its absence at the end shows that no save was
        // written.
        String file = "cancelled_cache.dat";
        useNewCacheFile(file);
        // One READY item gives the save something to write.
        service.setItemState(URL, CacheItem.CacheState.READY);
        send("SAVE_CACHE", null);
        // A CANCEL delivered as start id 1, before any save runs, must cause no save of its own.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                new Intent(P + "AudioCacheSaver.action.CANCEL")).create().startCommand(0, 1);
        // Holding the map keeps the save from writing until the cancel and the service's end.
        synchronized (AudioCacheService.getCache(file)) {
            // The save runs on the IntentService worker thread, which blocks on the map held
            // above; the wait below ends once that thread shows as BLOCKED.
            saver.withIntent(next(AudioCacheSaver.class)).startCommand(0, 2);
            idleUntil(() -> blocked("IntentService[AudioCacheSaver]"));
            // The cancel and the service's destroy both happen while the save is still blocked,
            // and the lock is released only afterwards.
            saver.withIntent(new Intent(P + "AudioCacheSaver.action.CANCEL")).startCommand(0, 3);
            saver.destroy();
        }

        // The save reports CANCELLED with the file name, writes no file and sends no ERROR.
        assertEquals(file, await("CANCELLED", "FILENAME"));
        assertFalse(app.getFileStreamPath(file).exists());
        for (Intent intent : received)
            assertFalse((P + "AudioCacheSaver.broadcast.ERROR").equals(intent.getAction()));
    }

    @Test
    public void theUpdaterReportsARequestWithoutExtrasAndALoadCancelledAndStoppedMidway() throws Exception {
        // SET_DOWNLOADED without the file name, key and path extras is refused with an ERROR.
        Robolectric.buildService(AudioCacheUpdater.class, new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED"))
                .create().startCommand(0, 1);
        // A request without extras has no key to report, so KEY is null.
        assertNull(await(P + "AudioCacheUpdater.broadcast.ERROR", "KEY"));

        // The cache file is a pipe, so the load waits until the test writes it.
        String file = "piped_cache.dat";
        File pipe = app.getFileStreamPath(file);
        // mkfifo must succeed, with exit code 0, for the blocking read below to work.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<AudioCacheUpdater> updater = Robolectric.buildService(AudioCacheUpdater.class,
                new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", file)
                        .putExtra(P + "extra.KEY", URL).putExtra(P + "extra.PATH", "/remote_tone.ogg"))
                .create().startCommand(0, 1);
        // Opening the pipe returns once the updater has opened it to load.
        FutureTask<FileOutputStream> opened = new FutureTask<>(() -> new FileOutputStream(pipe));
        // Opening a FIFO for writing blocks until a reader opens it, so this runs on its own
        // thread and waits at most 10 seconds.
        new Thread(opened).start();
        try (DataOutputStream out = new DataOutputStream(opened.get(10, TimeUnit.SECONDS))) {
            // Cancel and destroy happen while the loader is still waiting for data.
            updater.withIntent(new Intent(P + "AudioCacheUpdater.action.CANCEL")).startCommand(0, 2);
            updater.destroy();
            // Writing an int lets the loader's read return, so it can notice the cancel.
            out.writeInt(0);
        }

        // The cancel is reported with the key of the request.
        assertEquals(URL, await(P + "AudioCacheUpdater.broadcast.CANCELLED", "KEY"));
        // The FIFO was not replaced by a regular file, so nothing was saved in its place.
        assertFalse(pipe.isFile());
    }

    /** Whether the named thread waits for a lock. */
    private static boolean blocked(String thread) {
        // Thread.getAllStackTraces covers every live thread, including the IntentService worker
        // named after its service.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (thread.equals(t.getName()) && t.getState() == Thread.State.BLOCKED)
                return true;
        return false;
    }

    private void startCacheService() {
        // Only create is called, so the service runs no command until send delivers one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Sends the service an AudioCache action, as a player that has not bound it does. */
    private void send(String action, String uri) {
        // An explicit intent for AudioCacheService, with the action built from the short name, for
        // example "DOWNLOAD".
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The uri may be null, as it is for SAVE_CACHE; every command uses start id 1.
        controller.withIntent(intent.putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    /** Names the current cache file as a player does on binding; the file does not exist yet. */
    private void useNewCacheFile(String file) throws Exception {
        // Setting the file starts a loader, and a file that does not exist makes it report ERROR.
        service.setCurrentFile(file);
        run(AudioCacheLoader.class);
        // That ERROR is consumed here, so later awaits for ERROR see only new ones.
        await("ERROR", "FILE");
    }

    /** Downloads URL into the cache and returns the cached file's path. */
    private String download() throws Exception {
        send("DOWNLOAD", URL);
        run(FileDownloader.class);
        return await("DOWNLOADED", "TO_PATH");
    }

    /** Takes the next intent the app started a service with, which must be of the given class. */
    private Intent next(Class<? extends Service> type) {
        // Taking the intent removes it from the queue; null means no service was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(type.getSimpleName() + " not started", intent);
        // Started services must come in the expected order, or this fails at once.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next service the app started, which must be of the given class. */
    private ServiceController<? extends Service> run(Class<? extends Service> type) {
        // Returning the controller lets a test deliver more intents to the same running instance.
        return Robolectric.buildService(type, next(type)).create().startCommand(0, 1);
    }

    /**
     * Waits for the broadcast (an AudioCache one when the action is short), takes it and returns
     * its extra.
     */
    private String await(String action, String extra) throws Exception {
        // For example "DOWNLOADED" becomes P + "AudioCache.broadcast.DOWNLOADED", while a name
        // with a dot is used whole.
        String name = action.contains(".") ? action : P + "AudioCache.broadcast." + action;
        // A one-element array lets the lambda keep the match, because it can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent intent : received)
                if (found[0] == null && name.equals(intent.getAction()))
                    found[0] = intent;
            return found[0] != null;
        });
        // Removing it means a second await for the same action, such as SAVED twice in a row,
        // waits for a new broadcast.
        received.remove(found[0]);
        // The extra is read by its prefixed name, for example "TO_PATH" becomes P +
        // "extra.TO_PATH".
        return found[0].getStringExtra(P + "extra." + extra);
    }

    /** The states the service reported for the key, in order. */
    private List<String> states(String key) {
        // Only STATUS_CHANGE broadcasts whose FILE extra equals the key count; they are not
        // removed, so repeated calls see the same list.
        List<String> states = new ArrayList<>();
        for (Intent intent : received)
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && key.equals(intent.getStringExtra(P + "extra.FILE")))
                states.add(intent.getStringExtra(P + "extra.STATUS"));
        return states;
    }

    /** Runs the main looper, as the host does, until the condition holds. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with 10 ms sleeps, about ten seconds plus the idling time, before
        // the wait fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            // Idling the main looper delivers the broadcasts that background threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives worker threads time to move between checks.
            Thread.sleep(10);
        }
    }
}
