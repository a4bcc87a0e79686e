/*
 * Drives SetRingtoneService once per sound type, from a cache file and from the local stub server,
 * and checks each run through the content resolver. The type's system setting must name a copy
 * with the source's bytes, stored under that type's folder. A last run with a missing file must
 * fail.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ixlerel.dev9333.app1051329.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names; recorded actions are compared with it cut
     * off.
     */
    private static final String S = "com.ixlerel.dev9333.app1051329.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void copiesTheTrackAndSetsItForEachSoundType() throws Exception {
        // Read only after all four runs, when it must hold three RINGTONE_SET then one ERROR, in
        // run order.
        List<Intent> results = PlaylistManagerTest.record(app, S + "RINGTONE_SET", S + "ERROR");
        File local = new File(app.getCacheDir(), "local_tone.ogg");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        byte[] remote = Files.readAllBytes(new File("stubs/server/files/remote_tone.ogg").toPath());
        // Each row holds the sound type, the source, the expected bytes of the copy, the settings
        // key that must name the copy, and a folder its DATA path must contain.
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, "http://127.0.0.1:8642/remote_tone.ogg", remote, Settings.System.RINGTONE, "/Ringtones/"},
                {RingtoneManager.TYPE_NOTIFICATION, local.getPath(), new byte[]{1, 2, 3}, Settings.System.NOTIFICATION_SOUND, "/Notifications/"},
                {RingtoneManager.TYPE_ALARM, "http://127.0.0.1:8642/remote_tone.ogg", remote, Settings.System.ALARM_ALERT, "/Alarms/"}};
        StubServer server = PlaylistManagerTest.startServer();
        try {
            for (Object[] c : cases) {
                run(new AudioItem("Tone", null, (String) c[1], AudioItem.TrackType.FILE), (Integer) c[0]);
                // Reading the copy back through the resolver shows that it exists, not just that
                // the setting was written.
                Uri copy = Uri.parse(Settings.System.getString(resolver, (String) c[3]));
                try (InputStream in = resolver.openInputStream(copy);
                     Cursor row = resolver.query(copy, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    assertArrayEquals((byte[]) c[2], in.readAllBytes());
                    assertTrue(row.moveToFirst() && row.getString(0).contains((String) c[4]));
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
        // Runs after the server is stopped, with a path that does not exist, so it must give the
        // only ERROR.
        run(new AudioItem("Gone", null, "/none/gone.ogg", AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);
        List<String> actions = new ArrayList<>();
        for (Intent result : results) {
            actions.add(result.getAction().substring(S.length()));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), actions);
    }

    private void run(AudioItem item, int type) {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Called directly on the test thread, so the service's work is done when it returns.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "").putExtra(S + "RINGTONE_TYPE", type));
        // Drains what the service posted to the main looper before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
