package com.ixlerel.dev9333.app1051329;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.ixlerel.dev9333.app1051329.PhotoGalleryTest.clickDialogButton;
import static com.ixlerel.dev9333.app1051329.PhotoGalleryTest.pickFromContextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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
 * Each audio player's jobs, started from the launcher: through its views, menus and the intents it
 * sends, with the host running the services (Host) and the stub server standing in for the web.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String P = "com.ixlerel.dev9333.app1051329.";
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {{"Audioplayer_1607056163_04c1cd0ddf"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private Activity player;

    public AudioPlayerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // Waits a while for the port when another run serves it, as this test stops its server.
        for (int i = 0; i < 600 && (server = PlaylistManagerTest.startServer()) == null; i++) {
            Thread.sleep(200);
        }
        host = new Host(app, 30000);
        // The host reads the same tags from every asset track, and these from the remote one.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addMetadata(track("file"), METADATA_KEY_ALBUM, "Test Tones");
    }

    @After
    public void tearDown() {
        // Players and services leave no receivers behind for the next test.
        for (ActivityController<? extends Activity> screen : opened) {
            screen.pause().stop().destroy();
        }
        host.stop();
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsPausesSeeksAndSkipsShowingTheTimesAndWhatPlays() throws Exception {
        open();
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        List<String> rows = rowTitles();
        String[] types = app.getResources().getStringArray(array("types"));
        for (int i = 0; i < types.length; i++) {
            // a remote playlist's row is its entries
            assertTrue(types[i].equals("playlist") || rows.contains(app.getResources().getStringArray(array("titles"))[i]));
        }
        int asset = rows.indexOf(title("asset"));
        row(asset).performClick();
        settle();
        assertEquals(title("asset"), text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertPlaying(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertPlaying(false);
        click(R.id.play);
        assertPlaying(true);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar bar = player.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        settle();
        assertEquals("0:12", text(R.id.time_current));
        assertEquals(12000, host.service(AudioService.class).getCurrentPosition());

        click(R.id.next);
        assertEquals(rows.get((asset + 1) % rows.size()), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title("asset"), text(R.id.track_title));
        assertEquals(View.VISIBLE, row(asset).findViewById(R.id.row_play_state).getVisibility());

        shadowOf(player).clickMenuItem(R.id.stop);
        settle();
        assertPlaying(false);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // The play button plays the list's current track.
        click(R.id.play);
        assertEquals(title("asset"), text(R.id.track_title));
        assertPlaying(true);

        // Up returns to the launcher.
        assertTrue((((android.support.v7.app.AppCompatActivity) player).getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuStayAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_off));
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(checked(items[i]));
        }

        shadowOf(player).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
        opened.remove(controller.pause().stop().destroy());
        open();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
    }

    /**
     * Robolectric's activity keeps its dialogs itself: it prepares one only when it makes it and
     * does not save it with the screen, so the test, as the host, removes a closed info dialog and
     * shows again the dialog that was open when the screen turned, as Android does.
     */
    @Test
    public void showsTrackInfoForEachKindOfTrackAndKeepsItOverARotation() throws Exception {
        open();
        pick(row("asset"), R.string.audio_context_menu_track_info);
        assertInfo(title("asset"), R.id.artist_text, "Placeholder");
        assertEquals("2026", infoText(R.id.year_text));
        closeInfo();
        pick(row("file"), R.string.audio_context_menu_track_info);
        assertInfo(title("file"), R.id.album_text, "Test Tones");
        closeInfo();
        pick(row("stream"), R.string.audio_context_menu_track_info);
        String status = app.getString(R.string.metadata_status_online);
        String lines = System.lineSeparator() + System.lineSeparator();
        assertInfo(title("stream") + lines + "stream", R.id.description_text, description("stream"));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(status));

        controller.recreate();
        player = controller.get();
        player.showDialog(2);
        assertInfo(title("stream") + lines + "stream", R.id.description_text, description("stream"));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(status));
        closeInfo();

        // Without the stream's status, the info falls back to what the playlist says.
        if (server != null) {
            server.stop();
            server = null;
        }
        pick(row("stream"), R.string.audio_context_menu_track_info);
        assertInfo(title("stream"), R.id.description_text, description("stream"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // The screen turns as the lookup ends: the turned screen's lookup has failed.
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        pick(row("stream"), R.string.audio_context_menu_track_info);
        lookups.get(0).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller = Robolectric.buildActivity(player.getClass(), player.getIntent()).setup(state);
        opened.add(controller);
        player = controller.get();
        player.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsThroughTheSettingsAndStoragePermissionsButNotALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(row("asset"), R.string.audio_context_menu_ringtone);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        int code = shadowOf(player).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(WRITE);
        player.onRequestPermissionsResult(code, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitMain(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);

        // With both permissions held a sound is set at once.
        pick(row("file"), R.string.audio_context_menu_notification_sound);
        awaitMain(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
        pick(row("stream"), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesCachesAndRefreshesFromTheMenus() throws Exception {
        open();
        shadowOf(player).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        pick(row("stream"), R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, title("stream") + " " + track("stream")), shared());

        // Downloaded to the cache, the track can be deleted from it; downloaded and played, it plays.
        pick(row("file"), R.string.audio_context_menu_add_to_cache);
        awaitMain(() -> menuOf(row("file")).contains(app.getString(R.string.audio_context_menu_delete_download)));
        pick(row("file"), R.string.audio_context_menu_delete_download);
        awaitMain(() -> menuOf(row("file")).contains(app.getString(R.string.audio_context_menu_download_and_play)));
        pick(row("file"), R.string.audio_context_menu_download_and_play);
        awaitMain(() -> host.service(AudioService.class).isPlaying());
        assertFalse(host.service(AudioService.class).isStreaming());
        assertEquals(title("file"), text(R.id.track_title));
        shadowOf(player).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, title("file") + " " + track("file")), shared());

        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Only an expandable list can be refreshed.
        assertEquals(Playlist.isExpandable(app, array("types"), array("files")), optionsMenu().findItem(R.id.refresh) != null);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Starts the launcher, taps the player's row and builds the player it starts. */
    private void open() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(P + name);
        ListView list = launcher.findViewById(R.id.list);
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
                list.getItemAtPosition(position));
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        opened.add(controller);
        player = controller.get();
        settle();
    }

    /** Runs the main looper and the services started so far. */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for work off the main thread until the condition holds, running the host meanwhile. */
    private void awaitMain(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            if (i % 10 == 9) {
                settle();
            }
        }
        fail("timed out");
    }

    private int array(String kind) {
        return app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
    }

    private String of(String kind, String type) {
        int index = Arrays.asList(app.getResources().getStringArray(array("types"))).indexOf(type);
        return app.getResources().getStringArray(array(kind))[index];
    }

    private String title(String type) {
        return of("titles", type);
    }

    private String description(String type) {
        return of("descriptions", type);
    }

    private String track(String type) {
        return of("files", type);
    }

    private List<String> rowTitles() {
        RecyclerView recycler = player.findViewById(R.id.recycler);
        String[] titles = new String[recycler.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    private View row(int position) {
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) player.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the first track of the type in the player's arrays. */
    private View row(String type) {
        return row(rowTitles().indexOf(title(type)));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        player.findViewById(id).performClick();
        settle();
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, player.findViewById(R.id.pause).getVisibility());
    }

    private Menu optionsMenu() {
        Menu menu = new PopupMenu(player, player.findViewById(R.id.recycler)).getMenu();
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        return menu;
    }

    private boolean checked(int id) {
        return optionsMenu().findItem(id).isChecked();
    }

    private void pick(View row, int title) throws Exception {
        pickFromContextMenu(row, title);
        settle();
    }

    /** The titles of the row's context menu. */
    private static List<String> menuOf(View row) {
        assertTrue(row.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        menu.dismiss();
        return titles;
    }

    private void closeInfo() {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        player.removeDialog(2);
    }

    /** Waits for the info dialog and checks its title and the text of one of its fields. */
    private void assertInfo(String title, int field, String value) throws Exception {
        awaitMain(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(title, infoText(R.id.title_text));
        assertEquals(value, infoText(field));
    }

    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String shared() {
        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
