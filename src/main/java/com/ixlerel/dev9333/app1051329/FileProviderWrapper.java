/*
 * Passes straight to FileProvider.getUriForFile, which needs an authority declared in the manifest
 * and a file under the provider's configured paths.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a file out as a content URI of the support FileProvider.
 */
public class FileProviderWrapper {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
