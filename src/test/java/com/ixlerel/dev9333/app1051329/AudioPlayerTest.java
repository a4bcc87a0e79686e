package com.ixlerel.dev9333.app1051329;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each audio player's jobs, as a user starts them from the launcher, through what all players
 * share: their views, menus, dialogs, intents, broadcasts and strings. The test is the host
 * ({@link Host}): it runs the services the player starts and binds; the stub server serves the
 * remote tracks, the stream and its status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String P = "com.ixlerel.dev9333.app1051329.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][]{{"Audioplayer_1607056160_9b777c1dec"}});
    }

    private final String player;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioPlayerTest(String player) {
        this.player = player;
    }

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.startServer();
        host = new Host(app, 3000);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        host.destroy();
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsFromARowAndTheControlsShowingTimesAndNowPlayingThenGoesUp() throws Exception {
        launch();
        PlaylistAdapter list = (PlaylistAdapter) rows().getAdapter();
        for (int i = 0; i < list.getItemCount(); i++) {
            assertEquals(list.getItem(i).title, ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        int file = index(AudioItem.TrackType.FILE);
        AudioService service = host.service(AudioService.class);
        row(file).performClick();
        await(service::isPlaying);
        assertEquals(list.getItem(file).title, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        activity.findViewById(R.id.pause).performClick();
        await(() -> service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        activity.findViewById(R.id.play).performClick();
        await(service::isPlaying);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        activity.findViewById(R.id.next).performClick();
        String next = list.getItem((file + 1) % list.getItemCount()).title;
        await(() -> service.isPlaying() && next.equals(text(R.id.track_title)));
        activity.findViewById(R.id.prev).performClick();
        await(() -> service.isPlaying() && list.getItem(file).title.equals(text(R.id.track_title)));
        menu(R.id.stop);
        await(service::isStopped);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        activity.findViewById(R.id.play).performClick();
        await(() -> service.isPlaying() && list.getItem(file).title.equals(text(R.id.track_title)));

        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossRestarts() throws Exception {
        launch();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        launch();
        MenuBuilder options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfAnAssetAUrlAndAStreamKeptOnRotationWithItsFallbackAndFailure() throws Exception {
        // The tags the host reads from any asset and from the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata("asset", METADATA_KEY_ARTIST, "Placeholder");
        addMetadata("http://127.0.0.1:8642/remote_tone.ogg", METADATA_KEY_ARTIST, "Stub Server");
        launch();
        int asset = index(AudioItem.TrackType.ASSET);
        String title = item(asset).title;
        context(asset, R.string.audio_context_menu_track_info);
        await(() -> "Placeholder".equals(info(R.id.artist_text)));
        assertEquals(title, info(R.id.title_text));

        rotate();
        await(this::loaded);
        assertEquals(title, info(R.id.title_text));
        assertEquals("Placeholder", info(R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        context(index(AudioItem.TrackType.FILE), R.string.audio_context_menu_track_info);
        await(() -> "Stub Server".equals(info(R.id.artist_text)));
        int stream = index(AudioItem.TrackType.STREAM);
        context(stream, R.string.audio_context_menu_track_info);
        await(() -> info(R.id.shoutcast_text) != null
                && info(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(info(R.id.title_text).startsWith(item(stream).title));

        // An asset that cannot be opened shows what the playlist knows.
        item(asset).uri = "missing.ogg";
        context(asset, R.string.audio_context_menu_track_info);
        await(() -> info(R.id.title_text).equals(title) && info(R.id.artist_text) == null);

        // The status comes in as the screen turns: the restored lookup has lost it.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        context(stream, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        rotate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsThroughThePermissionsSharesRefreshesAndCaches() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        launch();
        int file = index(AudioItem.TrackType.FILE);
        int stream = index(AudioItem.TrackType.STREAM);

        // A ringtone asks for the system settings, then for the storage.
        context(file, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSound(file, 1);
        context(file, R.string.audio_context_menu_notification_sound);
        assertSound(file, 2);
        context(file, R.string.audio_context_menu_alarm_sound);
        assertSound(file, 4);
        context(stream, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        menu(R.id.share);
        assertTrue(shared().contains(app.getString(R.string.app_name)));
        context(stream, R.string.audio_context_menu_share);
        assertTrue(shared().contains(item(stream).title));
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // An expandable list offers a refresh, which expands it again.
        MenuBuilder options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        boolean expandable = Arrays.asList(array("types")).contains("playlist");
        assertEquals(expandable, options.findItem(R.id.refresh) != null);
        if (expandable) {
            menu(R.id.refresh);
            assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".action.EXPAND"));
            await(() -> shadowOf(app).peekNextStartedService() == null);
            assertEquals(item(file).title, ((TextView) row(file).findViewById(R.id.row_title)).getText().toString());
        }

        // Cached, then deleted; then downloaded and played.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = item(file).uri;
        context(file, R.string.audio_context_menu_add_to_cache);
        await(() -> cache.isCached(uri) && row(file).findViewById(R.id.row_cache_state).isShown());
        context(file, R.string.audio_context_menu_delete_download);
        await(() -> !cache.isCached(uri));
        context(file, R.string.audio_context_menu_download_and_play);
        AudioService service = host.service(AudioService.class);
        await(() -> cache.isCached(uri) && service.isPlaying());
        assertEquals(uri, service.getCurrentItem().uri);

        // Back on screen, the cache is synced with the player: a stale playing row is stopped, a
        // cached file kept.
        menu(R.id.stop);
        await(service::isStopped);
        cache.setItemState(uri, CacheItem.CacheState.PLAYING);
        controller.pause().stop().start().resume();
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.STOPPED);
        assertTrue(cache.isCached(uri));
    }

    /** Starts the player from its row in the launcher and waits for its playlist to show. */
    private void launch() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView titles = launcher.findViewById(R.id.list);
        String title = app.getString(app.getResources().getIdentifier(player + "_activity_title", "string",
                app.getPackageName()));
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItemAtPosition(i))) {
                shadowOf(titles).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        assertEquals(title, activity.getTitle().toString());
        await(this::loaded);
    }

    /** Whether the playlist shows: its arrays' tracks, a remote playlist's two expanded. */
    private boolean loaded() {
        return rows().getAdapter() != null && rows().getAdapter().getItemCount() == array("files").length
                + (Arrays.asList(array("types")).contains("playlist") ? 1 : 0);
    }

    /**
     * Turns the screen: the player is made anew from its saved state, and the host shows again
     * the managed dialogs that were open (2 the track info, 3 the lookup's progress), as Android
     * does and Robolectric does not.
     */
    private void rotate() {
        List<Integer> open = new ArrayList<>();
        for (int id : new int[]{3, 2}) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                open.add(id);
            }
        }
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(saved);
        activity = controller.get();
        for (int id : open) {
            activity.showDialog(id);
        }
    }

    /** One of the player's track arrays, by its name's end. */
    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(player + "_track_" + name,
                "array", app.getPackageName()));
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int index) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(index);
    }

    /** The first row of a track of the type. */
    private int index(AudioItem.TrackType type) {
        for (int i = 0; ; i++) {
            if (item(i).type == type) {
                return i;
            }
        }
    }

    /** The row's view, scrolled to and laid out. */
    private View row(int index) {
        RecyclerView rows = rows();
        rows.scrollToPosition(index);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the item of its context menu with the title. */
    private void context(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (app.getString(title).equals(item.getTitle().toString())) {
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        fail("no " + app.getString(title) + " in " + item(index).title + "'s menu");
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** A text of the showing track-info dialog, null if hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The player asked SetRingtoneService to set the row's track as the sound type. */
    private void assertSound(int index, int type) {
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(type, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(item(index).uri, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    /** Runs the host's services and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
