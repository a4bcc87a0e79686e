package com.ixlerel.dev9333.app1051329;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each audio player's jobs, started from the launcher, through the views, menus, intents and
 * broadcasts that all players share. The test is the host ({@link Host}): it binds and runs the
 * services the player starts, and the stub server stands for the remote hosts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String P = "com.ixlerel.dev9333.app1051329.";
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1607056163_94d47f7376"},
        });
    }

    private final String player;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Host host;
    private ActivityController<? extends Activity> controller;

    public AudioPlayerTest(String player) {
        this.player = player;
    }

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.startServer();
        host = new Host(app, 30000);
    }

    @After
    public void tearDown() {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.destroyServices();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsFromARowAndTheControlsWithTimesAndNowPlayingText() throws Exception {
        Activity screen = open();
        AudioService service = host.service(AudioService.class);
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        View remote = row(screen, title("file"));
        int index = recycler(screen).getChildAdapterPosition(remote);

        remote.performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals(title("file"), service.getCurrentItem().title);
        assertPlaying(screen, true);
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        assertEquals("0:30", text(screen, R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(12, service.getCurrentPosition() / 1000);
        assertEquals("0:12", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertPlaying(screen, false);
        tap(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(12, service.getCurrentPosition() / 1000);

        tap(screen, R.id.next);
        assertEquals(adapter(screen).getItem(index + 1).title, service.getNowPlayingText());
        tap(screen, R.id.prev);
        assertEquals(title("file"), text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        // The row's own menu pauses and stops its track; the options menu stops too.
        pick(row(screen, title("file")), R.string.audio_context_menu_pause);
        run();
        assertTrue(service.isPaused());
        pick(row(screen, title("file")), R.string.audio_context_menu_stop);
        run();
        assertTrue(service.isStopped());
        assertPlaying(screen, false);
        assertEquals("0:00", text(screen, R.id.time_current));
        tap(screen, R.id.play);
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossRestarts() throws Exception {
        Activity screen = open();
        AudioService service = host.service(AudioService.class);
        tap(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        screen = open();
        assertChecked(screen, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        tap(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfAnAssetAUrlAndALiveStreamAndKeepsItOnRotation() throws Exception {
        // The retriever answers as the host would: the player opens one file descriptor for tags,
        // the asset's, and the remote track's tags come from its URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2026");
        String url = url("file");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Stub Server");
        Activity screen = open();

        pick(row(screen, title("asset")), R.string.audio_context_menu_track_info);
        Dialog info = awaitInfo();
        assertEquals(title("asset"), text(info, R.id.title_text));
        assertEquals("Placeholder", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ok(info);

        pick(row(screen, title("file")), R.string.audio_context_menu_track_info);
        info = awaitInfo();
        assertEquals("Stub Server", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ok(info);

        pick(row(screen, title("stream")), R.string.audio_context_menu_track_info);
        info = awaitInfo();
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        String description = text(info, R.id.description_text);

        // Android shows the open dialog again after the rotation; Robolectric leaves that to the
        // test, as it does not keep an activity's dialogs.
        screen = controller.recreate().get();
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(status, text(restored, R.id.shoutcast_text));
        assertEquals(description, text(restored, R.id.description_text));
        ok(restored);

        // Tags that cannot be read leave the title and description; with no track to look up,
        // the lookup ends with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException());
        pick(row(screen, title("file")), R.string.audio_context_menu_track_info);
        info = awaitInfo();
        assertEquals(title("file"), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ok(info);
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlowsButNotALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = open();

        pick(row(screen, title("asset")), R.string.audio_context_menu_ringtone);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(WRITE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(WRITE);
        screen.onRequestPermissionsResult(request.requestCode, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetsSound(title("asset"), RingtoneManager.TYPE_RINGTONE);

        pick(row(screen, title("file")), R.string.audio_context_menu_notification_sound);
        assertSetsSound(title("file"), RingtoneManager.TYPE_NOTIFICATION);
        pick(row(screen, title("asset")), R.string.audio_context_menu_alarm_sound);
        assertSetsSound(title("asset"), RingtoneManager.TYPE_ALARM);

        pick(row(screen, title("stream")), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadsAndPlaysFromTheCacheThenDeletesTheDownload() throws Exception {
        Activity screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("file");

        pick(row(screen, title("file")), R.string.audio_context_menu_download_and_play);
        idleUntil(() -> cache.isCached(url) && host.service(AudioService.class).isPlaying());
        assertEquals(title("file"), host.service(AudioService.class).getCurrentItem().title);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists() && cache.getCacheItem(url).downloaded);
        assertEquals(View.VISIBLE, row(screen, title("file")).findViewById(R.id.row_cache_state).getVisibility());

        // Back on the screen, the cache states are brought in line with the files: this one stays.
        controller.pause().stop().restart().start().resume();
        run();
        CountDownLatch synced = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertTrue(cache.getCacheItem(url).downloaded);

        pick(row(screen, title("file")), R.string.audio_context_menu_delete_download);
        idleUntil(() -> !cache.getCacheItem(url).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void menuSharesGoesToTheCurrentTrackRefreshesAnExpandableListAndGoesUp() throws Exception {
        Activity screen = open();
        Menu menu = optionsMenu(screen);
        boolean expandable = Arrays.asList(array("types")).contains("playlist");
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        if (expandable) {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            run();
            assertNotNull(row(screen, title("file")));
        }
        if (menu.findItem(R.id.share) != null) {
            row(screen, title("file")).performClick();
            run();
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url("file")));
        }

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /** Starts the launcher, taps the player's row and builds the screen it starts. */
    private Activity open() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_titles))
                .indexOf(app.getString(resource(player + "_activity_title", "string")));
        ListView list = launcher.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(P + player, intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Class.forName(P + player).asSubclass(Activity.class), intent).setup();
        run();
        return controller.get();
    }

    /** Runs the services the app started, and what they post. */
    private void run() throws Exception {
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
    }

    private void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private int resource(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(resource(player + "_track_" + name, "array"));
    }

    /** The title of the player's first track of the type. */
    private String title(String type) {
        return array("titles")[Arrays.asList(array("types")).indexOf(type)];
    }

    private String url(String type) {
        return array("files")[Arrays.asList(array("types")).indexOf(type)];
    }

    private static RecyclerView recycler(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) recycler(screen).getAdapter();
    }

    /** The row showing the track, scrolled into view. */
    private static View row(Activity screen, String title) {
        RecyclerView list = recycler(screen);
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            if (title.equals(adapter(screen).getItem(i).title)) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                return list.getLayoutManager().findViewByPosition(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertPlaying(Activity screen, boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private static Menu optionsMenu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertChecked(Activity screen, int... ids) {
        Menu menu = optionsMenu(screen);
        for (int id : ids) {
            assertTrue(menu.findItem(id).isChecked());
        }
    }

    /** Long-presses the view and picks the item with the title from its context menu. */
    private void pick(View view, int titleId) throws Exception {
        assertTrue(view.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(titleId));
    }

    private static void clickButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the track-info dialog that follows the lookup's progress dialog. */
    private Dialog awaitInfo() throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user's WRITE_SETTINGS grant, which the system's settings page changes. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void assertSetsSound(String title, int type) {
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        assertEquals(title, item.title);
        assertEquals(type, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    private void idleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            run();
            Thread.sleep(10);
        }
    }
}
