/*
 * Runs every request on the IntentService's single worker thread and streams each HTTP body into a
 * file named TO_PATH plus ".part", which is renamed to TO_PATH only when the copy ends without a
 * cancel. Cancels take another path: onStartCommand, on the main thread, records them in
 * cancelTimes as they arrive. The worker checks that map before connecting, after each block it
 * reads and once more after the stream is closed. Every result goes out through
 * LocalBroadcastManager under an action built from BROADCAST and carries a copy of the request's
 * extras, so a receiver can match a result to its request.
 */
package com.ixlerel.dev9333.app1051329;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one request after another. It broadcasts
 * DOWNLOADING and PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. An answer whose content type is among UNACCEPTABLE_MIME_TYPES is refused. A
 * CANCEL stops the download of its FROM_URI that is running, or one still queued, when that was
 * requested before the CANCEL (by TIMESTAMP).
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, used both in requests and in the copies sent back with results.
     */
    private static final String EXTRA = "com.ixlerel.dev9333.app1051329.extra.";
    /**
     * Prefix of the result actions; resultIntent appends the result name, such as PROGRESS or
     * ERROR.
     */
    private static final String BROADCAST = "com.ixlerel.dev9333.app1051329.FileDownloader.broadcast.";

    /**
     * The TIMESTAMP of the last CANCEL for each FROM_URI. Written in onStartCommand on the main
     * thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which the platform runs before any onStartCommand, so the worker always
     * finds it set.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is recorded here and not in onHandleIntent because the worker is busy with the
        // download it has to stop. A CANCEL without TIMESTAMP is stamped with the current time, so
        // it covers every request made before it.
        if (intent != null && "com.ixlerel.dev9333.app1051329.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The super call queues every intent, including a CANCEL, which onHandleIntent then skips
        // because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand; downloads come without an action.
        if (intent == null || intent.getAction() != null)
            return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any CANCEL ever recorded for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while still queued sends only
        // CANCELLED and never DOWNLOADING.
        if (isCancelled(from, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        // TO_PATH is written only by the rename below, after a complete copy that was not
        // cancelled.
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                // With these timeouts a stalled server ends in a SocketTimeoutException, which is
                // an IOException and so becomes ERROR instead of holding up the queue.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                // Any status other than 200 becomes an ERROR whose message has the code, the
                // reason and the URI.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + from);

                String type = connection.getContentType();
                // Keeps only the media type, so "text/html; charset=utf-8" becomes "text/html". It
                // is lowercased with a fixed locale so the match against UNACCEPTABLE_MIME_TYPES
                // does not depend on the device language.
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type))
                    throw new IOException(getString(R.string.unacceptable_content_type, type, from));

                // total is -1 when the server sends no length; done counts bytes written, and
                // percent holds the last percent reported, -1 before the first report.
                long total = connection.getContentLengthLong();
                long done = 0;
                long percent = -1;
                // Opening FileOutputStream truncates any .part file left from an earlier attempt.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check runs after each read and before the write, so a CANCEL
                    // stops the copy within one 8 KB block.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(from, timestamp); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most one PROGRESS per percent; every block when the size is unknown.
                        if (total <= 0 || done * 100 / total != percent) {
                            percent = total > 0 ? done * 100 / total : -1;
                            Intent progress = resultIntent("PROGRESS", intent);
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            broadcaster.sendBroadcast(progress);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The loop ends the same way at end of stream and on a cancel, so only this second
            // check tells the two apart; a CANCEL that arrives just after the last block also
            // counts.
            if (isCancelled(from, timestamp)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(new File(to))) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Network, HTTP, content-type, write and rename failures all end here: the partial
            // file is removed and the exception's message goes out as ERROR_MESSAGE.
            part.delete();
            Intent error = resultIntent("ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcaster.sendBroadcast(error);
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        // Only the last CANCEL per URI is kept and compared. Example: a request stamped 1000 and a
        // CANCEL stamped 1500 means the request is cancelled, while a later request stamped 2000
        // for the same URI still runs.
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent resultIntent(String result, Intent request) {
        // Results copy all of the request's extras, so FROM_URI, TO_PATH and TIMESTAMP identify
        // which download the result belongs to.
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(String result, Intent request) {
        broadcaster.sendBroadcast(resultIntent(result, request));
    }
}
