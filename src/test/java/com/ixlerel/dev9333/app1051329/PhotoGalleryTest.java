/*
 * Robolectric tests that walk the photo grid and viewer as a user would, beginning at the launcher
 * each time. openGrid and openViewer reach the screens by tapping, and started turns the activity
 * intent Robolectric recorded into a built, resumed activity, so each step sees only intents not
 * yet taken. cell, page and captionVisibility reach views inside the RecyclerView and the pager's
 * fragments. swipe, pickFromContextMenu and clickDialogButton feed in touches and dialog clicks,
 * then idle the main looper so their effects land. Results are checked against the bundled assets:
 * centre pixels via assetColour and shared bytes via bytes.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** The photo grid and viewer, each job started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    /**
     * Asset folder holding photo_N.jpg and photo_N_thumb.jpg, numbered from 1, so grid position 2
     * matches photo_3.jpg.
     */
    private static final String FOLDER = "Photogallery_1607056160_8bc79883c4/gallery_1/";
    private static final Class<Photogallery_1607056160_8bc79883c4_Content> VIEWER =
            Photogallery_1607056160_8bc79883c4_Content.class;
    /**
     * Kept as an array because it is passed as is to grantPermissions and
     * onRequestPermissionsResult and compared with the requested permissions.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test is a new device with new folders: the public ones go under the storage root as on
     * a device, and FileProvider forgets the folders of the test before, kept in a static cache.
     */
    @Before
    public void newDevice() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
        // The field is found by name, so if FileProvider has no sCache the setup throws
        // NoSuchFieldException before any test runs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void gridShowsTheThumbnailsAndATapOpensTheViewerAtThatPhoto() throws Exception {
        Photogallery_1607056160_8bc79883c4 grid = openGrid();
        assertEquals(4, grid.adapter.getItemCount());
        for (int i = 0; i < 4; i++) {
            ImageView thumbnail = cell(grid, i).findViewById(R.id.thumbnail);
            // Thumbnails are decoded off the main thread, so each one is awaited; cell i shows
            // photo_(i+1)_thumb.jpg.
            assertEquals(assetColour("photo_" + (i + 1) + "_thumb.jpg"), awaitColour(thumbnail));
        }
        cell(grid, 2).performClick();
        // peek, not get, leaves the intent queued for started to take on the next line.
        assertEquals(2, shadowOf(grid).peekNextStartedActivity().getIntExtra("index_position", -1));
        Photogallery_1607056160_8bc79883c4_Content viewer = started(grid, VIEWER).get();
        assertEquals(2, viewer.pager.getCurrentItem());
        // The third photo's title; its full image on the same page is checked below.
        assertEquals("Blue", text(page(viewer), R.id.photo_title));
        assertEquals(assetColour("photo_3.jpg"), awaitColour((ImageView) page(viewer).findViewById(R.id.photo)));
    }

    @Test
    public void swipingTurnsThePages() {
        Photogallery_1607056160_8bc79883c4_Content viewer = openViewer(1).get();
        // A drag from 90% to 10% of the width moves forward one page, from 1 to 2; the two reverse
        // drags then go back to 0.
        swipe(viewer.pager, 0.9f, 0.1f);
        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals("Blue", text(page(viewer), R.id.photo_title));
        swipe(viewer.pager, 0.1f, 0.9f);
        swipe(viewer.pager, 0.1f, 0.9f);
        assertEquals(0, viewer.pager.getCurrentItem());
        assertEquals("The first photo, all red.", text(page(viewer), R.id.photo_caption));
    }

    @Test
    public void captionsToggleForAllPagesAndStaySoAcrossARestart() {
        ActivityController<Photogallery_1607056160_8bc79883c4_Content> controller = openViewer(1);
        assertEquals(View.VISIBLE, captionVisibility(controller.get(), 1));
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        // Pages 0 to 2 all exist here, as the pager at page 1 keeps one neighbour on each side, so
        // the toggle is checked on each of them.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, captionVisibility(controller.get(), i));
        }
        // recreate rebuilds the activity as on a configuration change; idling lets the restored
        // pages attach before their captions are read.
        Photogallery_1607056160_8bc79883c4_Content viewer = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, captionVisibility(viewer, 1));
        // A page made after the restart is made without its caption.
        swipe(viewer.pager, 0.9f, 0.1f);
        swipe(viewer.pager, 0.9f, 0.1f);
        // Page 3 is two swipes from page 1 and was never made before the restart.
        assertEquals(View.GONE, captionVisibility(viewer, 3));
        shadowOf(viewer).clickMenuItem(R.id.captions);
        // Toggling again shows the caption of that new page too.
        assertEquals(View.VISIBLE, captionVisibility(viewer, 3));
    }

    @Test
    public void viewerSharesACopyOfThePhotoThroughTheFileProvider() throws Exception {
        Photogallery_1607056160_8bc79883c4_Content viewer = openViewer(3).get();
        shadowOf(viewer).clickMenuItem(R.id.share);
        assertShares(viewer, "photo_4.jpg", "com.ixlerel.dev9333.app1051329.provider");
        // The photo's context menu shares alike.
        pickFromContextMenu(page(viewer).findViewById(R.id.photo), R.string.photo_context_menu_share);
        // assertShares took the first chooser, so this checks the one the context menu started;
        // both carry a copy whose bytes match photo_4.jpg.
        assertShares(viewer, "photo_4.jpg", "com.ixlerel.dev9333.app1051329.provider");
    }

    @Test
    public void gridSharesThePhotoStraightFromTheAssetsThroughTheFileAssetProvider() throws Exception {
        Photogallery_1607056160_8bc79883c4 grid = openGrid();
        pickFromContextMenu(cell(grid, 1), R.string.photo_context_menu_share);
        // The same bytes come through a different authority from the viewer's.
        assertShares(grid, "photo_2.jpg", "com.ixlerel.dev9333.app1051329.provider.FileAssetProvider");
    }

    @Test
    public void viewerSetsTheWallpaperThroughTheRationaleThePermissionAndTheSetAsChooser() throws Exception {
        Photogallery_1607056160_8bc79883c4_Content viewer = openViewer(1).get();
        // A true rationale makes the menu item show the explanation dialog before any request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        // Request code 2 is the code onRequestPermissionsResult is called with below.
        assertEquals(2, request.requestCode);
        assertArrayEquals(WRITE, request.requestedPermissions);
        shadowOf(viewer).getNextStartedActivity(); // the host's permission screen
        // Refused: nothing happens.
        viewer.onRequestPermissionsResult(2, WRITE, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // Granting first makes the app's own permission check agree with the granted result passed
        // next.
        shadowOf(app).grantPermissions(WRITE);
        viewer.onRequestPermissionsResult(2, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The chosen app can only read the photo's content URI with this read grant.
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The photo, saved to the pictures folder, reaches the chosen app through the FileProvider.
        assertEquals("com.ixlerel.dev9333.app1051329.provider", attach.getData().getAuthority());
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "photo_2.jpg")),
                bytes(app.getContentResolver().openInputStream(attach.getData())));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SURAH HAFAZAN KSSR/wallpaper.jpg");
        // The copy is written to the public pictures folder, which newDevice put under the storage
        // root.
        assertTrue(saved.exists());
        // With the permission held, the next one is set at once, saved under a new name.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
        // wallpaper.jpg already exists, so the second save takes wallpaper1.jpg.
        assertTrue(new File(saved.getParentFile(), "wallpaper1.jpg").exists());
    }

    @Test
    public void gridSetsTheWallpaperDirectlyWhenNoAppTakesItAndToastsTheChange() throws Exception {
        Photogallery_1607056160_8bc79883c4 grid = openGrid();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        pickFromContextMenu(cell(grid, 2), R.string.photo_context_menu_wallpaper);
        // The rationale declined: no request.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(grid).getLastRequestedPermission());
        pickFromContextMenu(cell(grid, 2), R.string.photo_context_menu_wallpaper);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(WRITE);
        // With activity checking on, startActivity throws when no activity resolves the intent, so
        // the set-as chooser finds no taker and the grid sets the wallpaper itself.
        shadowOf(app).checkActivities(true);
        grid.onRequestPermissionsResult(2, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The system wallpaper's centre pixel matches photo_3.jpg, the photo at grid position 2.
        assertEquals(assetColour("photo_3.jpg"),
                wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        // The first change after the grid set the wallpaper yields the success toast.
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // A later change from elsewhere is not toasted.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void upReturnsToTheLauncher() {
        Photogallery_1607056160_8bc79883c4 grid = openGrid();
        cell(grid, 0).performClick();
        Photogallery_1607056160_8bc79883c4_Content viewer = started(grid, VIEWER).get();
        // The viewer is checked first, then the grid under it; each shows the up arrow, and
        // pressing home starts the launcher with CLEAR_TOP and finishes the screen.
        for (AndromoActivity screen : new AndromoActivity[] {viewer, grid}) {
            assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    /** Starts the launcher and taps the grid's row. */
    private Photogallery_1607056160_8bc79883c4 openGrid() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The row is found by the grid's class name in launcher_classes, so the test follows the
        // array's order rather than a fixed index.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Photogallery_1607056160_8bc79883c4.class.getName());
        ListView list = launcher.findViewById(R.id.list);
        // The row is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        return started(launcher, Photogallery_1607056160_8bc79883c4.class).get();
    }

    /** Taps the grid's cell and builds the viewer it starts. */
    private ActivityController<Photogallery_1607056160_8bc79883c4_Content> openViewer(int position) {
        Photogallery_1607056160_8bc79883c4 grid = openGrid();
        cell(grid, position).performClick();
        return started(grid, VIEWER);
    }

    /**
     * Takes the next started activity intent off the queue, checks its target class and builds
     * that activity with the intent, so extras such as index_position reach it. setup runs it
     * through create, start and resume.
     */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static View cell(Photogallery_1607056160_8bc79883c4 grid, int position) {
        // Idling lets the RecyclerView lay out. findViewHolderForAdapterPosition returns null for
        // a position without a laid-out holder, and reading itemView then throws.
        ShadowLooper.idleMainLooper();
        return grid.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View page(Photogallery_1607056160_8bc79883c4_Content viewer) {
        // fragmentRefs is indexed by adapter position; get dereferences the stored reference to
        // the page fragment, whose view is returned.
        return viewer.pagerAdapter.fragmentRefs.get(viewer.pager.getCurrentItem()).get().getView();
    }

    private static int captionVisibility(Photogallery_1607056160_8bc79883c4_Content viewer, int position) {
        return viewer.pagerAdapter.fragmentRefs.get(position).get().getView()
                .findViewById(R.id.caption_panel).getVisibility();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void swipe(View view, float from, float to) {
        // Sends a horizontal drag along the view's middle: a down, ten moves 10 ms apart and an up
        // at 110 ms. From 0.9 to 0.1 on a width of 1000, the moves land at 820, 740 and so on to
        // 100. Idling the looper for a second lets the pager finish settling.
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        int width = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from * width, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    (from + (to - from) * i / 10) * width, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, to * width, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Long-presses the view and picks the item of that title from the context menu shown. */
    static void pickFromContextMenu(View view, int titleId) {
        // performLongClick is true when the long press is handled, here by showing the context
        // menu, which appears as the latest AlertDialog. Each item whose title matches the string
        // is clicked.
        assertTrue(view.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(view.getContext().getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertShares(Activity activity, String name, String authority) throws IOException {
        // Consumes the next started activity, so each call checks a new share; the shared URI's
        // bytes must equal the asset's.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(authority, uri.getAuthority());
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + name)),
                bytes(app.getContentResolver().openInputStream(uri)));
    }

    /** Waits for the image decoded off the main thread and gives the colour at its centre. */
    private static int awaitColour(ImageView view) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, each idling the main looper so a decoded
        // image posted back can be set.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // If no drawable came, the cast yields null and getBitmap throws, failing the test.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int assetColour(String name) throws IOException {
        try (InputStream in = app.getAssets().open(FOLDER + name)) {
            // The asset decoded directly, as the reference the screens' images are compared with.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // Closes the stream it is given and reads it in 8192-byte chunks until read returns -1.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
