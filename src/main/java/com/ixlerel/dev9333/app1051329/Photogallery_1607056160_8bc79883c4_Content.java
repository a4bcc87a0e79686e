/*
 * Shows a swipeable gallery of photos bundled as app assets, with one PhotoViewerFragment per
 * entry of a string-array resource, plus caption toggling, sharing and set-as-wallpaper actions.
 * Sharing copies the asset into the app's private files directory and hands it out through a
 * FileProvider URI. Setting a wallpaper first checks WRITE_EXTERNAL_STORAGE. It then either
 * streams the asset straight to WallpaperManager, or copies it into a public Pictures folder,
 * resolves a content URI and opens an ATTACH_DATA chooser. Caption visibility lives in
 * captionsShown and survives restarts under "CaptionState". The pager adapter keeps weak
 * references to live pages so a caption toggle reaches them.
 */
package com.ixlerel.dev9333.app1051329;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixlerel.dev9333.app1051329.ads.AdConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1607056160_8bc79883c4_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Passed to requestPermissions through permissionRequestCode and matched again in
     * onRequestPermissionsResult, so both places must use this same value.
     */
    private static final int PERMISSION_REQUEST_CODE_FOR_SET_WALLPAPER = 2;

    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the page named by the intent's "index_position" extra instead of
     * page 0.
     */
    private boolean useIntentIndex = true;
    /**
     * On devices DeviceCheck marks wallpaper-disabled, the wallpaper menu entries are hidden and the
     * wallpaper methods do nothing.
     */
    private boolean wallpaperEnabled = !DeviceCheck.isWallpaperDisabled();
    /**
     * Gates the share entries in both menus as well as buildShareIntent and createShareChooser.
     */
    private boolean shareEnabled = true;
    /**
     * When false, the captions item is removed from the options menu and captions start hidden.
     */
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream and cleared on failure or by the
     * receiver. This means only wallpaper changes this screen started produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in order, so captionsEnabled already holds its value here; onCreate
     * and onRestoreInstanceState overwrite this from saved state.
     */
    private boolean captionsShown = captionsEnabled;

    private int permissionRequestCode;

    /**
     * Obtained in onCreate and handed to every fragment getItem builds; it stays null until
     * onCreate runs.
     */
    private ImageCache imageCache = null;

    private Uri copyToPictures(int index, boolean forWallpaper) {

        Uri uri;
        File file = null;
        File folder;

        // get path of image based on its index
        String path = getPhotoAssetPath(index);

        // if path was found
        if (path != "") {

            // pass to the uri
            Uri assetUri = Uri.parse(path);
            if (assetUri != null) {

                // The last segment is the bare file name without the asset folders, e.g. "sea.jpg"
                // from ".../gallery_1/sea.jpg".
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot, taken from the last '.', so "sea.jpg" gives ".jpg".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                String prefix;
                // Every wallpaper copy shares the prefix "wallpaper", so uniqueFileUri numbers
                // repeats as wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on.
                if (forWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        prefix = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        prefix = "wallpaper";
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        prefix = "image";
                        fileExtension = ".jpg";
                    } else {
                        prefix = fileName;
                    }
                }

                // register file to be globally accessible
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // From API 8 the public Pictures directory comes from the platform. Older
                    // releases build the same Pictures path under the external storage root by
                    // hand.
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "SURAH HAFAZAN KSSR");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "SURAH HAFAZAN KSSR");
                }

                // Created on first use. If the folder still cannot be written, opening the output
                // stream throws an IOException, which the catch below handles.
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                path = folder.getAbsolutePath();
                if (path != null) {
                    path = uniqueFileUri(path, prefix, fileExtension);
                }

                // get the uri
                if (path != null) {
                    uri = Uri.parse(path);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the APK; otherwise
                        // it throws, and the catch below removes the target file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetUri.toString());
                        copyAssetToFile(afd, file);
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is not offered as the photo.
                        file.delete();
                    }
                }
            } else {
                uri = null;
            }
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Returns the MediaStore content URI for imageFile. It reuses the row whose DATA column equals
     * the absolute path, or inserts a new row if none exists and the file is on disk. It returns
     * null when there is no row and no file, so a failed copy in copyToPictures ends here. From
     * API 29 MediaStore refuses a row by path, so the file goes out through the app's FileProvider.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        // Find the Uri of existing entry in Media schema
        String imagePath = imageFile.getAbsolutePath();
        // Looks for an existing MediaStore row whose DATA column holds exactly this absolute path,
        // asking only for its _ID.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { imagePath }, null);

        Uri targetUri;

        if (cursor != null && cursor.moveToFirst()) {
            // The row id is appended to the collection URI; an id of 42 gives the images
            // collection URI followed by "/42".
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        } else {
            if (imageFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                targetUri = FileProviderWrapper.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
            } else if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                targetUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                targetUri = null;
            }
        }
        // The cursor is closed on every path once the target URI has been chosen.
        if (cursor != null) {
            cursor.close();
        }

        return targetUri;
    }

    private static String uniqueFileUri(String parentPath, String prefix, String extension) {
        String fileName = prefix + extension;
        File f = new File(parentPath, fileName);
        int c = 0;
        while (f.exists()) {
            c++;
            fileName = prefix + c + extension;
            f = new File(parentPath, fileName);
        }
        return "file://" + parentPath + File.separator + fileName;
    }


    /**
     * If the storage permission is granted, it sets the wallpaper for the current page at once.
     * Otherwise it shows a rationale dialog first when the platform asks for one, or requests the
     * permission directly. The answer arrives in onRequestPermissionsResult, which reads the
     * current page again.
     */
    private void checkPermissionAndSetWallpaper() {

        permissionRequestCode = PERMISSION_REQUEST_CODE_FOR_SET_WALLPAPER;

        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showMessageDialog wires the same listener to both buttons, so only the
                        // positive button may trigger the request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {

                            ActivityCompat.requestPermissions(
                                    Photogallery_1607056160_8bc79883c4_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode
                            );

                        }
                    }
                });

            } else {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode
                );

            }
        } else {

            int selected = pager.getCurrentItem();
            setWallpaper(selected);

        }

    }

    /**
     * Updates captions of pager views. Primarily intended for updating caption visibility.
     */
    private void updateFragmentCaptions(int index, boolean showCaptions, boolean animate) {
        // bound index
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // get fragment whose caption is updated
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

            // set fragment's caption visibility if found
            if (fragment != null) {
                // The fragment came from instantiateItem, which also records it in fragmentRefs; a
                // page outside the valid range never reaches here because of the bound check
                // above.
                fragment.showCaption(showCaptions, animate);
            }
        }
    }

    /**
     * Streams the asset into toFile in 8192-byte chunks until read returns -1, replacing any
     * existing content. Errors are logged and rethrown so copyToPictures can delete the partial
     * file; both streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File toFile) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(toFile));

            final int DEFAULT_BUFFER_SIZE = 8192;

            int nRead;
            byte[] data = new byte[DEFAULT_BUFFER_SIZE];
            while ((nRead = in.read(data)) != -1) {
                out.write(data, 0, nRead);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }


    /**
     * The same listener receives both the yes and the no clicks, so callers must tell them apart
     * by the which argument.
     */
    private void showMessageDialog(String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the private files directory under a millisecond-timestamp name that
     * keeps the asset's extension, then attaches it as EXTRA_STREAM. It returns null when sharing
     * is off, the index has no asset, or any step of the copy throws.
     */
    private Intent buildShareIntent(int index) {

        // proceed only if share is enabled at runtime
        if (shareEnabled) {

            // create intent for sharing
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            // get path of image based on its index
            String path = getPhotoAssetPath(index);

            // if path was found
            if (path != "") {
                // extract file extension from path
                String fileExtension = path.substring(path.lastIndexOf("."));

                // generate temporary image file name
                String tempImgFile = System.currentTimeMillis() + fileExtension;
                File file = new File(getFilesDir(), tempImgFile);

                try {

                    InputStream inputStream = getAssets().open(path);

                    byte[] buffer = new byte[1024];

                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies in 1024-byte chunks; a read of 0 or -1 ends the loop.
                    while (true) {
                        int read = inputStream.read(buffer, 0, 1024);
                        if (read <= 0) {
                            break;
                        } else {
                            fos.write(buffer, 0, read);
                        }
                    }
                    fos.close();
                    inputStream.close();

                    // The authority is the package name plus ".provider", the same one
                    // findOrInsertMediaUri uses; the read grant lets the receiving app open a file
                    // that is otherwise private to this app.
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);

                } catch (Exception e) {
                    return null;
                }
            } else {
                intent = null;
            }

            return intent;

        }

        return null;
    }

    /**
     * Wraps buildShareIntent in a chooser titled share_using; a null from buildShareIntent, or
     * sharing being off, gives null, which callers check before starting anything.
     */
    private Intent createShareChooser(int index) {

        // proceed only if share is enabled at runtime
        if (shareEnabled) {

            // create intent for sharing
            final Intent intent = buildShareIntent(index);
            if (intent != null) {

                // return chooser intent
                String shareTitle = getString(R.string.share_using);
                return Intent.createChooser(intent, shareTitle);

            }

        }

        return null;
    }

    /**
     * Maps a page index to its asset path. It returns "" for an index outside the photo_files
     * array or an empty entry. For example, entry "a.jpg" gives
     * "Photogallery_1607056160_8bc79883c4/gallery_1/a.jpg", the same prefix getItem uses, so the
     * viewer, the share copy and the wallpaper all read one asset.
     */
    private String getPhotoAssetPath(int index) {

        String path = "";

        // access array of photo file names
        String[] files = getResources().getStringArray(R.array.Photogallery_1607056160_8bc79883c4_photo_files);
        if (index >= 0 && index < files.length) {
            // create path based on index
            if (!"".equals(files[index])) {
                path = "Photogallery_1607056160_8bc79883c4/gallery_1/" + files[index];
            }

        }
        return path;
    }

    /**
     * Streams the asset straight to WallpaperManager only below Gingerbread and when
     * WallpaperFallback is not required; every other case goes through attachAsWallpaper.
     * wallpaperPending is raised first so the WALLPAPER_CHANGED broadcast shows the success toast,
     * and a failed stream lowers it again with a failure toast.
     */
    private void setWallpaper(int index) {

        if (wallpaperEnabled) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isRequired()) {
                final String wallpaperPath = getPhotoAssetPath(index);
                // if path was found
                if (wallpaperPath != "") {

                    try {

                        wallpaperPending = true;
                        AssetManager assets = getResources().getAssets();

                        InputStream stream = assets.open(wallpaperPath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(stream);
                        stream.close();

                        // report into analytics
                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }
            } else {
                attachAsWallpaper(index);
            }
        }

    }

    /**
     * Copies the photo into public Pictures, turns the copy into a content URI and opens an
     * ATTACH_DATA chooser so the user picks the app that sets it. If no activity can handle the
     * chooser, it starts WallpaperFallback when available. Otherwise it streams the asset to
     * WallpaperManager as setWallpaper does.
     */
    private void attachAsWallpaper(int index) {

        if (wallpaperEnabled) {

            String wallpaperPath = getPhotoAssetPath(index);
            // if path was found
            if (wallpaperPath != "") {

                // for gingerbread and new phones
                final Uri uri = copyToPictures(index, wallpaperEnabled);
                final Uri contentUri = findOrInsertMediaUri(this, new File(uri.getPath()));
                if (contentUri != null) {

                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The chosen app gets read and write access to the content URI for this intent
                    // only.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start as its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // report into analytics
                    getActivityTitleForAnalytics();
                    // start activity right away
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {

                        if (WallpaperFallback.isAvailable()) {
                            // start fall back since no application available
                            WallpaperFallback.start(this);
                            return;
                        }

                        try {
                            if (wallpaperPath != "") {

                                try {

                                    wallpaperPending = true;
                                    AssetManager manager = getResources().getAssets();

                                    InputStream stream = manager.open(wallpaperPath);
                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                    wm.setStream(stream);
                                    stream.close();

                                    // report into analytics
                                    getActivityTitleForAnalytics();

                                } catch (IOException ioe) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }

                            }
                        } catch (NullPointerException npe) {
                            // I'm not sure if this happens, but just in case.
                            return;
                        }
                    }
                }

            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // to be intentionally left empty
    }

    /**
     * Updates page i and i + 1, the two pages visible during a swipe, so the incoming page already
     * matches the caption state. An i + 1 past the last page is ignored by the bound check in
     * updateFragmentCaptions.
     */
    @Override
    public void onPageScrolled(int i, float v, int positionOffsetPixels) {
        // update captions of the current and the next view while scrolling
        updateFragmentCaptions(i, captionsShown, false);
        updateFragmentCaptions(i + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int i) {
        // reset the pager's active view
        pager.activeView = null;
        // update captions of the selected view
        updateFragmentCaptions(i, captionsShown, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1607056160_8bc79883c4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts; any other style passes
        // through unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The group ids match those added in onCreateContextMenu: group 1 sets the wallpaper and group
     * 3 shares the current page. Group 2 is consumed without action, and any other group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Get index of current selected item
        int selIndex = pager.getCurrentItem();

        // Make sure nothing not valid is selected
        if (selIndex != -1) {
            // Determine which menu item was chosen
            switch (item.getGroupId()) {
                case 1:

                    if (wallpaperEnabled) {
                        checkPermissionAndSetWallpaper();
                    }

                    break;
                case 2:

                    break;
                case 3:

                    if (shareEnabled) {
                        // Create a chooser intent for sharing
                        Intent chooser = createShareChooser(selIndex);
                        // if chooser intent is valid
                        if (chooser != null) {
                            // start activity right away
                            startActivity(chooser);
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Not valid.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Caption state is read before the adapter is created, so fragments built by getItem start
     * with the restored visibility. The adapter must be attached before setCurrentItem, or the
     * pager has no pages to select.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Photogallery_1607056160_8bc79883c4_activity_title);

        // A saved bundle without the key defaults to shown; a fresh start uses captionsEnabled.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // get image cache instance
        imageCache = ImageCache.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Create an adapter for the ViewPager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Find the ViewPager in the layout
        pager = findViewById(R.id.pager);
        // spacing of viewers
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // optionally use intent index
        if (useIntentIndex) {
            int tmpSelectedIndex = -1;
            // Get extras from incoming intent
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 means the extra is missing, and the pager then stays on its first page.
                tmpSelectedIndex = extras.getInt("index_position", -1);
            }
            // Only update selected index if valid
            if (tmpSelectedIndex != -1) {
                // Jumps without a scroll animation, so the pager opens directly on the requested
                // photo.
                pager.setCurrentItem(tmpSelectedIndex, false);
            }
        }

        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        AdManager.loadAds();

    }

    /**
     * The group ids used here are what onContextItemSelected switches on, so the two methods must
     * change together.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Set as wallpaper.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            // Share.
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated wallpaper and captions items are removed when those features are off; the
        // share item is added in code instead.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Create the share menu item
            final MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad setup steps from the end of onCreate once the delayed load fires.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This path checks the permission even if wallpaperEnabled is false, but setWallpaper
            // and attachAsWallpaper then do nothing.
            case R.id.set_as_wallpaper:

                checkPermissionAndSetWallpaper();

                break;
            case R.id.share:

                // Create a chooser intent for sharing
                final Intent chooser = createShareChooser(pager.getCurrentItem());
                // if chooser intent is valid
                if (chooser != null) {
                    // start activity right away
                    startActivity(chooser);
                }

                break;
            // Flips captionsShown, animates the change on the current page, and applies it without
            // animation to every other page still alive. Pages built later read captionsShown in
            // getItem.
            case R.id.captions:

                // reverse caption state
                captionsShown = !captionsShown;

                // Apply right away.
                int currentPage = pager.getCurrentItem();
                updateFragmentCaptions(currentPage, captionsShown, true);

                for (int i = 0, l = pagerAdapter.getCount(); i < l; i++) {
                    Fragment fragment = null;
                    // A position may have no entry yet, or a reference already cleared by
                    // destroyItem or by garbage collection; both cases leave fragment null and
                    // skip the page.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment vf = (PhotoViewerFragment) fragment;
                    if (i != currentPage && vf != null) {
                        vf.showCaption(captionsShown, false);
                    }
                }

                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_CODE_FOR_SET_WALLPAPER:

                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page current when the answer arrives, not when the request was
                    // made.
                    int selected = pager.getCurrentItem();
                    setWallpaper(selected);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore caption visibility from saved instance
        if (savedInstanceState != null) {
            // Also set in onCreate; reading it again here keeps the value taken from the saved
            // bundle.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        // default implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // remember caption state
        if (outState != null) {
            // Saved under "CaptionState", the key read by onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * BroadcastReceiver for updating UI on wallpaper change.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        /**
         * The receiver is an inner class, so it reads and clears the activity's wallpaperPending
         * flag directly. A wallpaper change made elsewhere while nothing is pending shows no
         * toast.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // only if operation is pending
            if (wallpaperPending) {
                // set wallpaper successful
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // operation is not pending anymore
                wallpaperPending = false;
            }
        }
    }

    /**
     * Pager Adapter for the Photos view in the ViewPager.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position and read by the caption toggle; the weak references keep this map
         * from holding destroyed fragments alive.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared but its map entry stays until instantiateItem replaces it.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is the length of the photo_files array, the same array getPhotoAssetPath
            // bounds against.
            return getResources().getStringArray(R.array.Photogallery_1607056160_8bc79883c4_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // The files, titles and captions arrays are indexed by the same position, so they must
            // stay equal in length and order; it returns null if resources are unavailable.
            PhotoViewerFragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] imgs = resources.getStringArray(R.array.Photogallery_1607056160_8bc79883c4_photo_files);
                String[] titles = resources.getStringArray(R.array.Photogallery_1607056160_8bc79883c4_photo_titles);
                String[] captions = resources.getStringArray(R.array.Photogallery_1607056160_8bc79883c4_photo_captions);
                if (imgs != null && titles != null && captions != null) {
                    fragment = PhotoViewerFragment.newInstance("Photogallery_1607056160_8bc79883c4/gallery_1/" + imgs[position], titles[position], captions[position], captionsShown, imageCache);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Any earlier reference for this position is cleared and replaced, so the map always
            // points at the fragment now showing that page.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

}
