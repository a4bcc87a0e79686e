/*
 * Shows a grid of photo thumbnails read from the app's bundled assets and lets the user open a
 * photo, set it as wallpaper or share it. onCreate sizes the thumbnails from the display, builds
 * the RecyclerView with ThumbnailAdapter, and registers a wallpaper-change receiver that onDestroy
 * unregisters. A long press builds a context menu in which the group id picks the action and the
 * item id carries the adapter position; onContextItemSelected routes wallpaper requests through
 * the storage permission check and builds share intents itself. Setting a wallpaper either streams
 * the asset to WallpaperManager or copies it to public storage and offers the "set as" chooser.
 * The wallpaperChanging flag ties the success toast to changes started here.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1607056160_8bc79883c4 extends AndromoActivity implements ItemClickListener {
    /**
     * Static so that the nested static ThumbnailHolder can read it when it decides which context
     * menu items to add.
     */
    private static boolean wallpaperEnabled = !DeviceCheck.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    int appNameId = -1;
    private int pendingIndex = -1;
    /**
     * Set just before a direct WallpaperManager call and cleared on failure or by
     * WallpaperReceiver. This means only a change started here shows the success toast.
     */
    private boolean wallpaperChanging = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Both are computed in onCreate from the display size; thumbnailSize is handed to the adapter
     * and used for every cell's width and height.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 0 picks a single-column list and 1 a grid; any other value also falls back to a list. Only 1
     * adds the grid spacing decoration.
     */
    private int layoutType = 1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    ThumbnailAdapter adapter;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Kept in a field so that the wallpaper action can resume on the same photo after the
     * asynchronous permission result arrives.
     */
    private int selectedPosition;
    /**
     * Set to 2 before the rationale dialog so the dialog's request uses the code that
     * onRequestPermissionsResult handles.
     */
    int permissionRequestCode;
    private Uri exportPhoto(int index, boolean forWallpaper) {
        String assetPath = getPhotoPath(index);
        File file = null;
        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String lastSegment = uri.getLastPathSegment();
                // The extension runs from the last dot to the end, so "sunset.png" gives ".png".
                String extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                String baseName = lastSegment;
                if ( forWallpaper ) {
                    if (lastSegment != null && !"".equals(lastSegment)) {
                        baseName = "wallpaper";
                        extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                    }
                    else {
                        extension = ".jpg";
                        baseName = "wallpaper";
                    }
                }
                else if( lastSegment == null || "".equals(lastSegment) ){
                    baseName = "image";
                    extension = ".jpg";
                }

                File directory;
                String path;
                // From API 8 the Pictures directory comes from the platform. Older levels build
                // the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "SURAH HAFAZAN KSSR");
                }
                else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "SURAH HAFAZAN KSSR");
                }
                // The folder must exist before FileOutputStream can create the file inside it; the
                // result of mkdirs is not checked.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                path = directory.getAbsolutePath();
                if (path != null) {
                    path = uniqueFileUri(path, baseName, extension);
                }

                Uri fileUri;
                if (path != null) {
                    fileUri = Uri.parse(path);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                }
                else {
                    fileUri = null;
                }
                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which reaches the catch below.
                        copyAssetToFile(getResources().getAssets().
                                openFd(assetPath), file);
                        // Asks the media scanner to index the new file so that the MediaStore
                        // lookup and gallery apps can find it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    }
                    catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        // A partial copy is not offered as the photo.
                        file.delete();
                    }
                }
                // The URI is returned even when the copy failed and the file was deleted;
                // getMediaStoreUri then finds no file and returns null.
                return fileUri;
            }

        }
        return null;
    }

    /**
     * Resolves a file to a MediaStore content URI. An existing row matched by its _data path is
     * reused. Otherwise a row is inserted, but only if the file exists; if not, null is returned.
     * From API 29 MediaStore refuses a row by path, so the file goes out through the app's
     * FileProvider instead.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String projection[] = new String[1];
        projection[0] = "_id";
        // Looks for an existing images row whose _data column equals the absolute path; only the
        // _id column is fetched.
        Cursor cursor = resolver.query(imagesUri, projection, "_data=? ",
                new String[] {
            path
        }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // An id of 42, for example, gives the images content URI with "/42" appended.
            return Uri.withAppendedPath(imagesUri, String.valueOf(id));
        }
        if (cursor != null)
            cursor.close();
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The authority is the package name plus ".provider", so it must match the
                // provider declared by the app.
                return FileProviderWrapper.getUriForFile(context, context.getPackageName() + ".provider", file);
            }
            ContentValues values = new ContentValues();
            values.put("_data", path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else {

            return null;
        }
    }

    private static String uniqueFileUri(String directory, String baseName, String extension) {
        File firstCandidate = new File(directory, baseName + extension);
        int i = 0;
        File file = firstCandidate;

        // Append a counter to the name until it no longer clashes with an existing file
        for (; file.exists(); file = new File(directory, baseName + i + extension)) {
            i++;
        }
        return "file://" + directory + File.separator + file.getName();
    }

    /**
     * Copies the asset's bytes into file through 8 KB buffered reads. Errors are printed and
     * rethrown so that exportPhoto can delete the partial file. The finally block closes both
     * streams; closing the buffered output also flushes its last bytes, so a write error there
     * also reaches the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file)
            throws IOException{
        InputStream inputstream;
        OutputStream outputstream;
        outputstream = null;
        inputstream = null;
        byte buffer[];
        try
        {
            buffer = new byte[8192];
            inputstream = new BufferedInputStream(descriptor.createInputStream());
            outputstream = new BufferedOutputStream(new FileOutputStream(file));

            int len=0;
            // read returns -1 only at end of stream; each pass writes exactly the len bytes just
            // read.
            while ((len=(inputstream.read(buffer)))
                    != -1) {
                outputstream.write(buffer, 0, len);
            }
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
            throw ioexception;
        }
        finally {
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(outputstream != null)
                    outputstream.close();
            }
            catch(IOException ioexception1){
                ioexception1.printStackTrace();
                throw ioexception1;
            }
        }
    }

    /**
     * Maps a grid position to an asset path of the form "<gallery folder>/gallery_1/<name>" using
     * the photo_files array. An empty entry gives "". An index past the array's end throws
     * ArrayIndexOutOfBoundsException. The adapter draws its thumbnails from a different array, so
     * positions must line up entry for entry between the two arrays.
     */
    private String getPhotoPath(int index) {
        String fileName = "";
        String photoFiles[] = this.getResources().getStringArray(R.array.Photogallery_1607056160_8bc79883c4_photo_files);
        fileName = photoFiles[index];

        if (!"".equals(fileName)) {
            return "Photogallery_1607056160_8bc79883c4/" + "gallery_1" + "/" + fileName;

        }
        else {
            return "";
        }

    }

    /**
     * Sets the photo as wallpaper: directly through the WallpaperManager below API level 9
     * unless the chooser is preferred, otherwise through the "set as" chooser.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isRequired()) {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // The flag is raised before setStream so that the WALLPAPER_CHANGED
                        // broadcast sent by that call is recognised as ours.
                        wallpaperChanging = true;
                        InputStream inputStream = this.getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        inputStream.close();
                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                        // A failed set clears the flag so that a later external wallpaper change
                        // does not show the success toast.
                        wallpaperChanging = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                return;
            }

            setAsPicture(index);
        }

    }

    /**
     * Exports the photo to the pictures folder and offers it through the "set as" chooser,
     * falling back to setting the wallpaper directly when no activity can handle it.
     */
    private void setAsPicture(int index) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                // wallpaperEnabled is true on this path, so the exported file is always named
                // "wallpaper" plus the asset's extension.
                Uri uri = exportPhoto(index,wallpaperEnabled);
                File  photoFile = new File(uri.getPath());
                // The chooser needs a content URI rather than a file URI. It is either a
                // MediaStore row or, from API 29, a FileProvider URI.
                Uri contentUri = getMediaStoreUri(this,photoFile);

                if (contentUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant flags let the chosen app open the content URI, which a
                    // FileProvider URI requires.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    // Passes FLAG_ACTIVITY_NEW_TASK to the chooser activity started below.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                        return;

                    }
                    catch (ActivityNotFoundException e) {
                        // When no app handles ATTACH_DATA and no fallback is available, the asset
                        // is streamed to WallpaperManager the same way setAsWallpaper does. When a
                        // fallback is available, WallpaperFallback.start is called instead.
                        if(!WallpaperFallback.isAvailable()) {
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperChanging = true;
                                        InputStream inputStream = this.getResources().getAssets().open(photoPath);
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                        inputStream.close();
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperChanging = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                            } catch (NullPointerException ex) {
                            }

                        }
                         else{
                            WallpaperFallback.start(this);
                        }
                    }
              
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1607056160_8bc79883c4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked with the "material" argument through the
        // shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int itemId = item.getItemId();
        // The item id carries the adapter position. NO_POSITION is what getAdapterPosition
        // returns when the holder is no longer bound, so there is no photo to act on.
        if(itemId == RecyclerView.NO_POSITION)
            handled = super.onContextItemSelected(item);
        else
        {
            // Group ids match those added in ThumbnailHolder.onCreateContextMenu: 1 for wallpaper
            // and 3 for share. Group 2 is consumed with no action, and any other group goes to the
            // superclass.
            switch(item.getGroupId())
            {
                default:
                    handled = super.onContextItemSelected(item);
                    break;

                case 1:
                    if(wallpaperEnabled)
                    {
                        // If storage write permission is already granted, the wallpaper is set at
                        // once. If a rationale should be shown, a dialog asks first. Otherwise
                        // permission is requested directly with code 2, and the result arrives in
                        // onRequestPermissionsResult.
                        permissionRequestCode = 2;
                        selectedPosition = itemId;
                        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
                            setAsWallpaper(selectedPosition);
                        else
                            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                                new AlertDialog.Builder(this).setMessage(getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {

                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Only the confirming button sends the permission request.
                                        if(which == DialogInterface.BUTTON_POSITIVE)
                                            ActivityCompat.requestPermissions(Photogallery_1607056160_8bc79883c4.this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                            }, permissionRequestCode);
                                    }

                                }).setNegativeButton(android.R.string.no, new android.content.DialogInterface.OnClickListener() {

                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // The negative button reports BUTTON_NEGATIVE to this
                                        // listener, so this check does not pass and declining
                                        // sends no request.
                                        if(which == DialogInterface.BUTTON_POSITIVE)
                                            ActivityCompat.requestPermissions(Photogallery_1607056160_8bc79883c4.this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                            }, permissionRequestCode);
                                    }

                                }).create().show();
                            else
                                ActivityCompat.requestPermissions(this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, 2);
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if(shareEnabled)
                    {
                        Intent shareIntent = null;
                        if(shareEnabled)
                        {
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("image/jpeg");
                            String photoPath = getPhotoPath(itemId);
                            if(photoPath != "")
                            {
                                intent.putExtra("android.intent.extra.STREAM", Uri.parse((new StringBuilder("content://com.ixlerel.dev9333.app1051329.provider.FileAssetProvider/"))
                                    .append(String.valueOf(photoPath)).toString()));
                                shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else
                            {
                                shareIntent = null;
                            }
                        }
                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    // Group 3 always reports the item as handled, even when sharing is disabled or
                    // the path is empty and nothing starts.
                    handled = true;
                    break;
            }
        }
        return  handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IntentFilter intentfilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, intentfilter);

        if(appNameId == -1){
            appNameId = AppUtils.getAppNameId(this);
        }

        setToolbarTitle(R.string.Photogallery_1607056160_8bc79883c4_activity_title);
        recyclerView = this.findViewById(R.id.recycler);
        if(recyclerView != null)
        {

            // Calculate thumbnail size and column count based on display metrics
            WindowManager windowManager = (WindowManager)getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            // Starts from a third of the shorter side, then derives the column count and fills the
            // width exactly. On a 1000×1900 display, min(333, 633) = 333 and 1000/333 = 3 columns.
            // ceil(1000/333.0) = 4 exceeds 3, so there are 4 columns, and the final size is 1000/4
            // = 250.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            columnCount   = display.getWidth() / thumbnailSize;
            if (columnCount < Math.ceil((double)display.getWidth() / thumbnailSize))
                columnCount++;
            thumbnailSize = display.getWidth()/columnCount;

            // Perform RecyclerView initialisation
            recyclerView.setHasFixedSize(true);
            switch (layoutType)
            {
                case 0:   // List/single column
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:  // Grid/multiple columns
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this); // Default to list
            }
            recyclerView.setLayoutManager(layoutManager);
            // The activity is passed as the ItemClickListener, so taps on thumbnails arrive in
            // onItemClick.
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);

            // Add equal spacing in between grid cells
            if (layoutType==1)
            {
                float spacing = 4.0F;

                // Adds a spacing of 4.0 between grid cells; it is applied only to the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, spacing));
            }

            recyclerView.setAdapter(adapter);
        }



        findViewById(R.id.contentAdLayout);
        // Ads are requested both at creation and again from onDelayedAdLoad.
        AdManager.loadAds();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);//Return true to display menu
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onItemClick(int position) {

            try {
                // The detail activity is looked up by name. If the class is absent, the exception
                // is swallowed and the tap does nothing.
                Class cls = Class.forName("com.ixlerel.dev9333.app1051329.Photogallery_1607056160_8bc79883c4_Content");
                Intent intent = new Intent(this, cls);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The detail screen receives the tapped position under "index_position"; it
                // indexes the same photo arrays.
                intent.putExtra("index_position", position);
                ActivityLauncher.start(this, intent);
            } catch (ClassNotFoundException ex) {

            }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onPause() {

        super.onPause();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2:
                // An empty result array, as when the request is cancelled, does nothing; only a
                // grant of the first permission continues with the photo saved in
                // selectedPosition.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsWallpaper(selectedPosition);
                }
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }

    @Override
    public void onResume() {

        super.onResume();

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

        setContentView(R.layout.photo_index_main);
    }

    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change this activity started shows the toast. Clearing the flag afterwards
            // keeps later wallpaper changes made elsewhere silent.
            if (wallpaperChanging) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChanging = false;

            }

        }

        private WallpaperReceiver() {
            super();
        }

    }

    /**
     * Binds one cell per entry of the photo_index_files array. The cell path is built from the
     * same gallery folder that getPhotoPath uses. Drawables come from the shared ImageCache, and
     * each holder is created at the fixed thumbnail size.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter
    {
        private ImageCache imageLoader = null;
        int thumbnailArrayResId = R.array.Photogallery_1607056160_8bc79883c4_photo_index_files;
        private final LayoutInflater inflater;
        Resources resources;
        String thumbnailFiles[];
        private int thumbnailSize;
        private ItemClickListener clickListener;


        public ThumbnailAdapter(Context context,int thumbnailSize, ItemClickListener clickListener)
        {
            this.inflater    = LayoutInflater.from(context);
            this.imageLoader = ImageCache.getInstance(context);
            this.resources   = context.getResources();
            this.thumbnailFiles = this.resources.getStringArray(thumbnailArrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return (thumbnailFiles.length);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ThumbnailHolder viewHolder = (ThumbnailHolder) holder;
            if ((viewHolder != null) && (viewHolder.thumbnail != null))
            {
                // Each path is made by prefixing a fixed folder to the array entry, for example
                // "<gallery folder>/gallery_1/a.jpg".
                String path = "Photogallery_1607056160_8bc79883c4/gallery_1/" + thumbnailFiles[position];
                ImageLoadRequest request = new ImageLoadRequest(viewHolder.thumbnail, path);
                // The path is kept as the view's tag while a load may still be pending. If the
                // cache already holds the drawable, it is shown at once and the tag is cleared.
                viewHolder.thumbnail.setTag(path);
                BitmapDrawable img = imageLoader.getDrawable(path, request);
                if (img != null)
                {
                    viewHolder.thumbnail.setImageDrawable(img);
                    viewHolder.thumbnail.setTag(null);
                }
            } // if
        } // onBindViewHolder

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            return new ThumbnailHolder(root, thumbnailSize, clickListener);
        }

        /**
         * Forwards taps as adapter positions to the click listener and builds the long-press menu.
         * The wallpaper and share options are read from the outer class's static flags.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public ThumbnailHolder(View view, int thumbnailSize, ItemClickListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // The context menu listener is attached only when at least one of the two actions
                // is enabled, so a long press offers nothing otherwise.
                if ((wallpaperEnabled) || (shareEnabled))
                {
                    view.setOnCreateContextMenuListener(this);

                }
                this.thumbnail = view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null)
                {
                    // Forces a square cell of thumbnailSize pixels on each side, so the grid
                    // columns fill the display width computed in onCreate.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }

            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition reflects the holder's current place in the adapter, which
                    // can differ from the position it was first bound at.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);

                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu item id is the adapter position and the group id is the action.
                // onContextItemSelected reads both back to decide which photo to act on and how.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }

        } // class ThumbnailHolder

    }
}
