/*
 * Serves files from the app's bundled assets through content URIs whose path names the asset, so
 * other components can read them as openable content. Each query answers from a one-row cursor
 * with name, optional size, a fixed JPEG MIME type and a data value. Both asset-open methods
 * resolve the path the same way and hand back the asset's descriptor. Insert, update and delete
 * change nothing, and the plain file-open path returns null. The asset manager is set in onCreate
 * and shared by every method that reads assets.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate; query and the asset-open methods depend on it being non-null.
     */
    private AssetManager assetManager;

    public FileAssetProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG, whatever the asset really contains.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Drops the leading slash so the path becomes an asset name, e.g. "/img/a.jpg" becomes
        // "img/a.jpg".
        String fileName = uri.getPath().substring(1);
        long fileSize = 0;
        if (fileName != null) {
            try {
                // openFd throws for assets stored compressed or missing, leaving fileSize at 0.
                AssetFileDescriptor fd = assetManager.openFd(fileName);
                if (fd != null) {
                    fileSize = fd.getLength();
                    try {
                        // The descriptor is only needed for its length, so it is closed right
                        // away.
                        fd.close();
                    } catch (IOException ignore) {
                    }
                }
            } catch (IOException ignore) {
            }
        }
        // A size of 0 stands for unknown, so the SIZE column is left out rather than reported as
        // 0.
        String[] columns = fileSize == 0 ? new String[]{
                OpenableColumns.DISPLAY_NAME,
                "mime_type",
                MediaStore.Video.VideoColumns.DATA
        } : new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                "mime_type",
                MediaStore.Video.VideoColumns.DATA
        };
        MatrixCursor cursor = new MatrixCursor(columns);
        // Row values must follow the column order chosen above; the last path segment serves as
        // both display name and data value.
        cursor.addRow(fileSize == 0 ? new Object[]{
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment()
        } : new Object[]{
                uri.getLastPathSegment(),
                fileSize,
                "image/jpeg",
                uri.getLastPathSegment()
        });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Returns null, so readers must go through openAssetFile or openTypedAssetFile.
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = uri.getPath().substring(1);
        if (fileName != null) {
            try {
                return assetManager.openFd(fileName);
            } catch (IOException ignore) {
            }
        }
        // Reached when the asset cannot be opened; the IOException is dropped and replaced by this
        // message.
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String fileName = uri.getPath().substring(1);
        if (fileName != null) {
            try {
                // The MIME filter and options are ignored, so this matches openAssetFile.
                return assetManager.openFd(fileName);
            } catch (IOException ignore) {
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    private static String buildErrorMessage(Uri uri) {
        // Formats the localized string with the URI as its argument.
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }
}
