/*
 * Handles each request on the IntentService worker thread, one at a time. It first builds the
 * media-store values, then opens the source, inserts the row, copies the bytes into that row and
 * sets it as the default for the type. result starts as the ERROR action and becomes RINGTONE_SET
 * only after every step has succeeded, so exactly one broadcast goes out either way. A failure
 * after the insert deletes the new row, so no partly written entry stays in the media store.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, the notification sound or the alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies the track (AUDIO_ITEM, an asset under AUDIO_FOLDER, a URL or a
 * file) into the matching public folder of the external storage through the media store, and sets
 * the copy as the default. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev9333.app1051329.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than ALARM or NOTIFICATION, including the default, is stored in the
        // ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the uri's last segment, e.g. a uri ending in /song.mp3 gives
        // song.mp3, and the mime type is guessed from that name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        String result = PREFIX + "ERROR";
        Uri uri = null;
        try (InputStream in = open(item, folder)) {
            // From Android 10 the media store places the file itself using the relative path.
            // Before that, the absolute DATA path is given, and the folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File target = Environment.getExternalStoragePublicDirectory(directory);
                target.mkdirs();
                String path = new File(target, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            // Thrown as an IOException so that the catch handles it like any copy failure.
            if (uri == null) {
                throw new IOException("The media store took no " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns 0 only for an empty buffer, so the loop ends at end of stream, when
                // read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the copy has finished, so a failed copy never becomes the default.
            // Without permission to write system settings it throws SecurityException, which ends
            // in the ERROR broadcast and the deletion of the copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            // uri stays null when the failure came before or during the insert, so only a row that
            // was actually created is removed.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
        }
        // No extras are attached, so listeners learn the outcome from the action alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset is read relative to the folder when one is given, e.g. folder tones and uri
        // a.mp3 open tones/a.mp3. A web link is streamed, and anything else is opened as a local
        // file path.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return item.hasWebLink() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
