/*
 * Opens the 8601e7f628 player screen against a stub server, long-presses track rows to open the
 * Track info dialog and checks its cover image, also across a recreate. A shadow of
 * MediaMetadataRetriever answers getEmbeddedPicture from a static map keyed by data source, and
 * the test maps every file descriptor source to the single key "asset", so any asset track gets
 * the registered 16 px wide PNG. tearDown undoes the executor override, the map, DataSource's
 * state and the LocalBroadcastManager singleton, so no test sees what an earlier one left behind.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ixlerel.dev9333.app1051329.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The 8601e7f628 player's info dialog shows the track's embedded picture, which it loads off the
 * main thread (here run at once), and keeps it hidden for a track without one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioPlayerTest.ManagedDialogs.class, CoverArtTest.EmbeddedPictures.class})
public class CoverArtTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private StubServer server;

    /** The retriever as the host answers it: the pictures registered for each data source. */
    @Implements(MediaMetadataRetriever.class)
    public static class EmbeddedPictures extends ShadowMediaMetadataRetriever {
        /**
         * Static because Robolectric creates the shadow instances itself; the test fills it before
         * the screen opens and tearDown clears it.
         */
        static final Map<DataSource, byte[]> pictures = new HashMap<>();

        @Implementation
        protected byte[] getEmbeddedPicture() {
            // Looks up the shadow's private dataSource field, set when a source was given; an
            // unregistered source yields null, meaning no picture.
            return pictures.get(ReflectionHelpers.<DataSource>getField(this, "dataSource"));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.startServer();
        host = new Host(app, 30000);
        // Each AsyncTask's background work then runs on the calling thread as soon as it is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        ShadowPausedAsyncTask.reset();
        EmbeddedPictures.pictures.clear();
        // Also clears the file descriptor transform the test installs.
        DataSource.reset();
        // As AudioPlayerTest does: the process's LocalBroadcastManager keeps the receivers of the
        // screen and services left running.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aTracksPictureShowsAndStaysOnRotationAndATrackWithoutOneLeavesItHidden() throws Exception {
        // Every descriptor-backed source becomes "asset", so one registered key covers every asset
        // track whatever its file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16 x 8 bitmap; its width of 16 is what assertPicture checks to recognise it.
        Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        EmbeddedPictures.pictures.put(DataSource.toDataSource("asset"), png.toByteArray());
        ActivityController<Audioplayer_1607056163_8601e7f628> controller =
                Robolectric.buildActivity(Audioplayer_1607056163_8601e7f628.class).setup();
        settle();

        assertPicture(trackInfo(controller.get(), 0), 16);
        // Recreate stands for a rotation; the latest dialog afterwards must be the info dialog
        // shown again, still holding the picture.
        Activity screen = controller.recreate().get();
        settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertPicture(info, 16);
        close(info);

        // The live stream's status and the remote file's tags come with no picture.
        info = trackInfo(screen, 2);
        assertPicture(info, 0);
        close(info);
        assertPicture(trackInfo(screen, 1), 0);
    }

    /** A shown picture of that width, or for 0 none. */
    private static void assertPicture(Dialog info, int width) {
        ImageView cover = info.findViewById(R.id.cover_art);
        // A width of 0 expects the image view to be GONE, and its drawable is then not checked.
        assertEquals(width > 0 ? View.VISIBLE : View.GONE, cover.getVisibility());
        if (width > 0) {
            assertEquals(width, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        }
    }

    private void settle() throws Exception {
        // Runs the services the screen started, then the main looper, so their results reach the
        // screen.
        host.runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the track's row, picks Track info and returns the dialog it shows. */
    private Dialog trackInfo(Activity screen, int position) throws Exception {
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The looper is idled first so the list is laid out and the row's view holder exists;
        // performLongClick returns true only if the press was handled.
        assertTrue(recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu item is found by its title, so the test does not depend on the menu's
            // order.
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
