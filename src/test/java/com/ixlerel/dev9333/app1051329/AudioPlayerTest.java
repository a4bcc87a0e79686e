/*
 * Runs once for each player activity in players(), driving it from the launcher the way a person
 * would. open builds a new launcher, taps the player's row and builds the activity it starts.
 * settle and settleUntil run the Host's started services and the main looper, so intents, services
 * and broadcasts move forward. Tests that simulate a restart call newProcess, which drops the
 * process-wide LocalBroadcastManager and creates a new Host. The ManagedDialogs shadow keeps
 * managed dialogs across recreation. Helpers find rows by uri, open context menus and build
 * options menus, so every player is checked through the same steps.
 */
package com.ixlerel.dev9333.app1051329;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerel.dev9333.app1051329.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each audio player's jobs, started from the launcher as a person starts them, through the views,
 * menus and intents all players share. The test is the host ({@link Host}); remote tracks come
 * from the stub server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.ManagedDialogs.class)
public class AudioPlayerTest {
    /**
     * Prefix of each player's class name, as built in open.
     */
    private static final String P = "com.ixlerel.dev9333.app1051329.";
    private static final String REMOTE = "http://127.0.0.1:8642/remote_tone.ogg";
    private static final String STREAM = "http://127.0.0.1:8642/stream";
    /**
     * Seeds Playlist's shuffle so a test can rely on a fixed shuffled order.
     */
    private static final long SEED = 5;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        // Each name is a player class under P and also the prefix of that player's resources in
        // res.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1607056163_8601e7f628"},
                {"Audioplayer_1607056163_2c7cb364b9"},
                {"Audioplayer_1607056163_9e922af9a4"},
                {"Audioplayer_1607056163_94d47f7376"},
                {"Audioplayer_1607056160_9b777c1dec"},
                {"Audioplayer_1607056163_04c1cd0ddf"},
                {"Audioplayer_1607056163_f53aa6fe09"}});
    }

    private final String player;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by newProcess, so settle only runs services started under the current Host.
     */
    private Host host;
    private StubServer server;

    public AudioPlayerTest(String player) {
        this.player = player;
    }

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.startServer();
        host = new Host(app, 30000);
        // Code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the file descriptor transform and metadata set by the track info test.
        DataSource.reset();
        dropBroadcastManager();
        if (server != null) {
            server.stop();
        }
    }

    /** Closing the app: its services and receivers go, and the next screen starts a new process. */
    private void newProcess() throws Exception {
        // Receivers of the old screens and services are dropped before the new Host replaces the
        // old one.
        dropBroadcastManager();
        host = new Host(app, 30000);
    }

    private void dropBroadcastManager() throws Exception {
        // The support library keeps one LocalBroadcastManager in the process, which outlives the
        // test: the receivers of the screens and services left running are dropped with it, so
        // that work still running sends to no one.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // mReceivers is a private map keyed by receiver; reflection is the only way the test can
        // reach it.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // The keys are copied to an array first, because unregisterReceiver changes the map while
        // this loops.
        for (Object receiver : ((java.util.Map<?, ?>) receivers.get(manager)).keySet().toArray()) {
            manager.unregisterReceiver((android.content.BroadcastReceiver) receiver);
        }
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance create a new manager.
        instance.set(null, null);
    }

    @Test
    public void playsFromARowAndTheControlsAndUpGoesBackToTheLauncher() throws Exception {
        Activity screen = open().get();
        // The title comes from the player's own string resource, found through res.
        assertEquals(app.getString(res("string", "_activity_title")), screen.getTitle().toString());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        // The first asset track; the tests below also expect at least three rows.
        int asset = position(screen, null);
        assertTrue(adapter(screen).getItemCount() >= 3);

        row(screen, asset).performClick();
        settle();
        assertPlaying(screen, true);
        assertEquals(adapter(screen).getItem(asset).title, text(screen, R.id.track_title));
        // The total time of the tone track shows as 0:30.
        assertEquals("0:30", text(screen, R.id.time_total));
        Notification playing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The playback notification's content intent reopens this player's own class.
        assertEquals(P + player, shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        // Advancing the main looper 2.5 seconds shows 0:02, so the display drops the fraction of a
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertPlaying(screen, false);
        click(screen, R.id.play);
        assertPlaying(screen, true);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Progress 20000 with fromUser true acts as a seek to 20 seconds, shown as "0:20".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        settle();
        assertEquals("0:20", text(screen, R.id.time_current));

        click(screen, R.id.next);
        // Next wraps around: from the last row, the modulo leads to row 0.
        assertEquals(adapter(screen).getItem((asset + 1) % adapter(screen).getItemCount()).title,
                text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(adapter(screen).getItem(asset).title, text(screen, R.id.track_title));
        select(screen, R.id.stop);
        assertPlaying(screen, false);
        // Stop resets the shown position to 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));

        // After Stop there is no current track, so going to it only shows a toast.
        select(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Up starts the launcher and finishes the player.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossRestarts() throws Exception {
        ActivityController<? extends Activity> controller = open();
        Activity screen = controller.get();
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_off).isChecked());
        // The shuffle indicator turns shuffle on, and the repeat indicator goes from off to
        // repeating one song, each with its toast.
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
        // The menu then moves repeat on to all, the mode that must survive the restart.
        select(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        // After the destroy and a new process, the modes shown on reopening can only come from
        // saved settings.
        newProcess();

        // The draws of the reopened list's shuffle are fixed, so its order is known to differ
        // from the rows' order.
        Field random = Playlist.class.getDeclaredField("RANDOM");
        // RANDOM is a static field of Playlist, so seeding it here fixes the draws of the list
        // opened next.
        random.setAccessible(true);
        ((java.util.Random) random.get(null)).setSeed(SEED);
        screen = open().get();
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse("Next plays the rows in order", playsRowsInOrder(screen));
        // The indicator moves repeat from all to off.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        select(screen, R.id.shuffle_mode_off);
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        // Turning shuffle off from the menu leaves repeat off as the indicator set it.
        assertTrue(menu(screen).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusStaysOnRotationAndFallsBackOrFails() throws Exception {
        // The retriever answers as the host would for the tracks' tags; any asset is the tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Asset tracks are keyed by "asset", while the remote track is keyed by its url.
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Asset Artist");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2026");
        addMetadata(REMOTE, METADATA_KEY_ALBUM, "Remote Album");
        ActivityController<? extends Activity> controller = open();
        Activity screen = controller.get();

        // The asset's tags hold no album, so that row is hidden.
        Dialog info = trackInfo(screen, position(screen, null));
        assertEquals("Asset Artist 2026", text(info, R.id.artist_text) + " " + text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        close(info);
        // The remote track has only an album, so the artist row is hidden.
        info = trackInfo(screen, position(screen, REMOTE));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        close(info);
        AudioItem stream = adapter(screen).getItem(position(screen, STREAM));
        info = trackInfo(screen, position(screen, STREAM));
        // A stream's title has "stream" added after a blank line; its first status line reads
        // online, and the description comes from its item.
        assertEquals(stream.title + "\n\nstream", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online), text(info, R.id.shoutcast_text).split("\n")[0]);
        assertEquals(stream.description, text(info, R.id.description_text));

        // The dialog is still showing after recreation, because ManagedDialogs keeps managed
        // dialogs through the saved state.
        Activity recreated = controller.recreate().get();
        settleUntil(() -> adapter(recreated) != null && adapter(recreated).getItemCount() > 0);
        screen = recreated;
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(stream.title + "\n\nstream", text(info, R.id.title_text));
        close(info);

        // A lookup still running when the screen is rebuilt starts again. An asset that cannot be
        // opened then shows what its item holds, and a lookup whose item is lost fails.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        pick(screen, position(screen, null), R.string.audio_context_menu_track_info);
        // Later tasks run normally again.
        ShadowPausedAsyncTask.reset();
        Bundle state = new Bundle();
        shadowOf(Looper.getMainLooper()).idle();
        // The pending lookup is saved with the screen's state under "GettingTrackInfo".
        controller.saveInstanceState(state).pause().stop().destroy();
        // The saved item is replaced with an asset named gone.ogg, which cannot be opened, so the
        // restarted lookup can only show what the item holds.
        state.putParcelable("GettingTrackInfo", new AudioItem("Gone", "Its file is gone.", "gone.ogg",
                AudioItem.TrackType.ASSET));
        // A new screen built from that state restarts the lookup.
        Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
        settle();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Gone Its file is gone.", text(info, R.id.title_text) + " " + text(info, R.id.description_text));
        // With no tags read, the year row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        // Without the saved item, the restarted lookup has nothing to look up and fails with a
        // toast and no dialog.
        state.remove("GettingTrackInfo");
        Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlowsButNotFromALiveStream() throws Exception {
        // With write settings refused, the player must send the person to the system settings
        // screen first.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // A rationale is due, so the storage request is preceded by a confirm dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Activity screen = open().get();

        // The player first sends the person to the write-settings screen, then asks for storage.
        pick(screen, position(screen, null), R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is granted before the result arrives, so the player finds it allowed when
        // it checks again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the screen's callback as PERMISSION_GRANTED with the request's
        // own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Setting the ringtone ends off the main thread, so this waits for the setting to appear.
        settleUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);

        // With both permissions held, the remote track becomes the notification sound without any
        // dialogs.
        pick(screen, position(screen, REMOTE), R.string.audio_context_menu_notification_sound);
        settleUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
        // A live stream is refused with a toast that names the alarm sound, and ALARM_ALERT stays
        // unset.
        pick(screen, position(screen, STREAM), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void downloadsAndPlaysDeletesAndCachesARemoteTrackFromItsContextMenu() throws Exception {
        ActivityController<? extends Activity> controller = open();
        Activity first = controller.get();
        int remote = position(first, REMOTE);
        // Download-and-play ends only when the row shows the done icon and the remote track is the
        // one playing.
        pick(first, remote, R.string.audio_context_menu_download_and_play);
        settleUntil(() -> cacheIcon(first, remote) == android.R.drawable.stat_sys_download_done
                && text(first, R.id.track_title).equals(adapter(first).getItem(remote).title));
        assertPlaying(first, true);

        // Reopened in a new process, the screen shows the download once the cache map is read back.
        controller.pause().stop().destroy();
        newProcess();
        Activity screen = open().get();
        settleUntil(() -> cacheIcon(screen, remote) == android.R.drawable.stat_sys_download_done);
        // Deleting the download hides the row's cache icon, which cacheIcon reports as 0.
        pick(screen, remote, R.string.audio_context_menu_delete_download);
        settleUntil(() -> cacheIcon(screen, remote) == 0);
        // Adding to the cache downloads the track again without playing it.
        pick(screen, remote, R.string.audio_context_menu_add_to_cache);
        settleUntil(() -> cacheIcon(screen, remote) == android.R.drawable.stat_sys_download_done);
        // A stream cannot be cached, so its menu lacks that item.
        assertFalse(titles(screen, position(screen, STREAM)).contains(app.getString(R.string.audio_context_menu_add_to_cache)));
    }

    @Test
    public void sharesFromTheMenusAndRefreshesAnExpandableListWhereThePlayerOffersThem() throws Exception {
        Activity screen = open().get();
        int remote = position(screen, REMOTE);
        row(screen, remote).performClick();
        settle();
        String title = adapter(screen).getItem(remote).title;
        // Players without a share item in the options menu skip this check.
        if (menu(screen).findItem(R.id.share) != null) {
            select(screen, R.id.share);
            assertTrue(shared(screen).contains(title));
        }
        // Players without a share item in the context menu skip this check.
        if (titles(screen, remote).contains(app.getString(R.string.audio_context_menu_share))) {
            pick(screen, remote, R.string.audio_context_menu_share);
            assertTrue(shared(screen).contains(title));
        }

        int files = app.getResources().getStringArray(res("array", "_track_files")).length;
        // A list is expandable according to its track types and files; only then does the player
        // offer Refresh and show more rows than files.
        boolean expandable = Playlist.isExpandable(app, res("array", "_track_types"), res("array", "_track_files"));
        assertEquals(expandable, menu(screen).findItem(R.id.refresh) != null);
        assertEquals(expandable, adapter(screen).getItemCount() > files);
        if (expandable) {
            // A list expanded again with Shuffle on is shuffled; its order is random, so it is
            // tried a few times.
            select(screen, R.id.shuffle_mode_on);
            boolean inOrder = true;
            // Up to three tries, because one shuffle could keep the rows' order by chance.
            for (int i = 0; i < 3 && inOrder; i++) {
                AudioItem first = adapter(screen).getItem(0);
                select(screen, R.id.refresh);
                // Refresh builds new items, so the wait compares item 0 by identity.
                settleUntil(() -> adapter(screen).getItem(0) != first);
                assertTrue(adapter(screen).getItemCount() > files);
                inOrder = playsRowsInOrder(screen);
            }
            assertFalse("Next after Refresh plays the rows in order", inOrder);
        }
    }

    /** Plays row 0, then presses Next once per other row, and tells whether they played in order. */
    private boolean playsRowsInOrder(Activity screen) throws Exception {
        // Row 0 starts playing, then each Next is compared with the following row: 4 rows means 3
        // presses, compared with rows 1 to 3.
        row(screen, 0).performClick();
        settle();
        List<String> rows = new ArrayList<>();
        List<String> played = new ArrayList<>();
        for (int i = 1; i < adapter(screen).getItemCount(); i++) {
            rows.add(adapter(screen).getItem(i).title);
            click(screen, R.id.next);
            played.add(text(screen, R.id.track_title));
        }
        return rows.equals(played);
    }

    /**
     * The host's managed dialogs as Android keeps them: Robolectric's own prepare a dialog only
     * when they make it, and are not saved with the screen's state. It shadows AppCompatActivity,
     * whose screens then take it over Activity's shadow even after other tests made theirs.
     */
    @Implements(AppCompatActivity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands for, whose real dialog methods are called below.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Through the reflector, @Direct calls Activity's own implementation and bypasses any
            // shadow, so the dialog is prepared and saved as Android does.
            return reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Dialogs.class, activity).removeDialog(id);
        }

        /**
         * The reflector binds these methods to Activity's real ones.
         */
        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /** Taps the player's row in a new launcher and builds the player it starts. */
    private ActivityController<? extends Activity> open() throws Exception {
        // A new launcher each time, so the started-activity queue holds only this tap.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        ListAdapter titles = list.getAdapter();
        int position = -1;
        for (int i = 0; i < titles.getCount(); i++) {
            // The row whose title is the player's title resource is the one tapped.
            if (titles.getItem(i).equals(app.getString(res("string", "_activity_title")))) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The launcher must start exactly this player class.
        assertEquals(P + player, intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(P + player).asSubclass(Activity.class), intent).setup();
        // An expandable list shows once its manager has expanded it.
        settleUntil(() -> adapter(controller.get()) != null && adapter(controller.get()).getItemCount() > 0);
        return controller;
    }

    /** A resource of the player's own, named by its prefix and the given suffix. */
    private int res(String type, String suffix) {
        // For example, a suffix of "_activity_title" joined to the player name gives the string
        // resource's name; getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(player + suffix, type, app.getPackageName());
    }

    /** Runs the services started so far, as the host does, and then the main looper. */
    private void settle() throws Exception {
        // Services run both before and after the looper, because work on the main thread can start
        // new services.
        host.runStartedServices();
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
    }

    /** Runs the host until the condition holds, for work done off the main thread. */
    private void settleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // At most 3000 rounds with 10 ms sleeps, about thirty seconds before the wait fails.
            assertTrue("timed out", i < 3000);
            Thread.sleep(10);
            settle();
        }
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row of the track at the uri, or of the first asset track for null. */
    private static int position(Activity screen, String uri) {
        // A null uri matches the first asset track; otherwise the uri must match exactly.
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            AudioItem item = adapter(screen).getItem(i);
            if (uri == null ? item.isAsset() : uri.equals(item.uri)) {
                return i;
            }
        }
        throw new AssertionError("no track " + uri);
    }

    private static View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Scrolling and then idling lets the recycler lay out and bind the row, so its view holder
        // exists.
        recycler.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private void assertPlaying(Activity screen, boolean playing) {
        // Play shows only while paused or stopped, and Pause only while playing.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Long-presses the row and picks the item of that title from the context menu shown. */
    private void pick(Activity screen, int position, int titleId) throws Exception {
        View row = row(screen, position);
        // The long click must be handled, which opens the row's context menu as an AlertDialog
        // listing MenuItems.
        assertTrue(row.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by title, because players list different items.
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(titleId));
    }

    /** The titles of the row's context menu, which is then closed. */
    private List<String> titles(Activity screen, int position) {
        // Same steps as pick, but the menu is dismissed, so the next long click opens a fresh one.
        assertTrue(row(screen, position).performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        menu.dismiss();
        ShadowLooper.idleMainLooper();
        return titles;
    }

    /** The text of the share intent the screen started. */
    private static String shared(Activity screen) {
        // Consumes the started activity, so a second share check reads a new one.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The drawable the row shows for its cache state, or 0 for none. */
    private static int cacheIcon(Activity screen, int position) {
        ImageView icon = row(screen, position).findViewById(R.id.row_cache_state);
        // A hidden icon counts as 0, and a shown one gives the drawable's resource id.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Says yes in the confirm dialog showing the message. */
    private void confirm(int messageId) throws Exception {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must show exactly this message before Yes is pressed.
        assertEquals(app.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens the track's info from its row and waits for the info dialog. */
    private Dialog trackInfo(Activity screen, int position) throws Exception {
        pick(screen, position, R.string.audio_context_menu_track_info);
        // The context menu dialog has no title_text, so this waits until the info dialog itself is
        // showing.
        settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The options menu as the screen makes and prepares it. */
    private static Menu menu(Activity screen) {
        // A new menu built on each call reflects the screen's current state, since
        // onPrepareOptionsMenu sets the checked items.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(Activity screen, int id) throws Exception {
        // The item chosen comes from that new menu, so it fails here if the player lacks the id.
        screen.onOptionsItemSelected(menu(screen).findItem(id));
        settle();
    }
}
