package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, the notification sound or the alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies the track (AUDIO_ITEM, an asset under AUDIO_FOLDER, a URL or a
 * file) to the matching public folder of the external storage, adds it to the media store and
 * sets it as the default. Broadcasts RINGTONE_SET when done, ERROR otherwise.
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
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            File file = copyToExternalStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(directory, name);
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.hasWebLink()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
