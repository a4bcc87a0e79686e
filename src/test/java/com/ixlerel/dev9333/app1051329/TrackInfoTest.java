/*
 * Checks two background lookups that report to listeners: reading a track's tags with the media
 * retriever, and fetching a live stream's status from its host. Tags are faked through
 * Robolectric's ShadowMediaMetadataRetriever tables. Status comes from a StubServer on a free
 * port, or from a bare JDK HttpServer without or with a status page. Every listener call is
 * appended to reports. finish completes each task and its report before the next task starts, so
 * the list stays in task order.
 */
package com.ixlerel.dev9333.app1051329;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixlerel.dev9333.app1051329.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** What a task told its listener, in order. */
    private final List<Object> reports = new ArrayList<>();

    /**
     * Adds the info as given, so a source that cannot be read shows up as a null entry.
     */
    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            reports.add(info);
        }
    };

    private final Downloader.DownloadListener statusListener = new Downloader.DownloadListener() {
        @Override
        public void onDownloaded(DownloadResult result) {
            reports.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            // Errors are kept as "uri code" text, so a check matches the code together with the
            // URL it belongs to.
            reports.add(uri + " " + code);
        }
    };

    @Test
    public void readsTheTagsOfAnAssetTrackAndOfAUrlTrack() throws Exception {
        // The retriever answers as the host would for these files' tags.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone.ogg");
        // This key must equal the DataSource the task builds from the same descriptor, offset and
        // length, or the shadow finds no tags for it.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        addMetadata(assetSource, METADATA_KEY_TITLE, "Asset Tone");
        addMetadata(assetSource, METADATA_KEY_ARTIST, "Placeholder");
        addMetadata(assetSource, METADATA_KEY_ALBUM, "Test Tones");
        addMetadata(assetSource, METADATA_KEY_YEAR, "2026");
        // No server runs in this test, so the URL tracks are answered only from the shadow's
        // tables.
        String url = "http://127.0.0.1:8642/remote_tone.ogg";
        addMetadata(url, METADATA_KEY_TITLE, "Remote Tone");
        addMetadata(url, METADATA_KEY_ARTIST, "Stub Server");
        // setDataSource on this page throws, which is how the unreadable source is made.
        addException(DataSource.toDataSource("http://127.0.0.1:8642/page.html"), new IllegalArgumentException());

        // Each finish completes one task, so reports 0, 1 and 2 belong to these three calls in
        // order.
        finish(new AssetInfoTask(tagListener).execute(asset));
        finish(new UrlTask(tagListener).execute(url));
        finish(new UrlTask(tagListener).execute("http://127.0.0.1:8642/page.html"));

        TrackInfo tags = (TrackInfo) reports.get(0);
        assertEquals("Asset Tone Placeholder Test Tones 2026",
                tags.title + " " + tags.artist + " " + tags.album + " " + tags.year);
        tags = (TrackInfo) reports.get(1);
        assertEquals("Remote Tone Stub Server", tags.title + " " + tags.artist);
        // No year was registered for the URL, so it stays null in the report.
        assertNull(tags.year);
        // A source the retriever cannot read still reports, with no tags.
        assertNull(reports.get(2));
        assertEquals(3, reports.size());
    }

    @Test
    public void fetchesTheStatusOfALiveStreamFromItsServer() throws Exception {
        int port = freePort();
        StubServer server = new StubServer(port, new File("stubs/server/files")).start();
        InputStream listener = null;
        try {
            String stream = "http://127.0.0.1:" + port + "/stream";
            // Holding a stream connection open and reading its first byte makes sure the server
            // has counted this listener, since it counts before it sends anything.
            listener = new URL(stream).openStream();
            listener.read();

            finish(new Downloader(statusListener).execute(stream));

            assertEquals(1, reports.size());
            DownloadResult status = (DownloadResult) reports.get(0);
            // The status line's fields in order are 1 current listener, status 1, peak 1, the
            // server's fixed maximum 100, 1 unique address, bitrate 128, and the title "stream"
            // cut from stream.ogg.
            assertEquals("1 1 1 100 1 128 stream", status.currentListeners + " " + status.status + " "
                    + status.peakListeners + " " + status.maxListeners + " " + status.uniqueListeners + " "
                    + status.bitrate + " " + status.getSongTitle());

            // A lookup cancelled before it ends reports nothing.
            List<Runnable> queued = new ArrayList<>();
            // Queues the background work instead of running it, so cancel(true) lands before it
            // starts; running it afterwards and idling shows a cancelled task still reports
            // nothing.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            new Downloader(statusListener).execute(stream).cancel(true);
            queued.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, reports.size());
        } finally {
            if (listener != null) {
                // Closing the listener makes the server's stream loop fail its next write and
                // release that listener; stop then shuts down the server's threads.
                listener.close();
            }
            server.stop();
        }
    }

    @Test
    public void reportsTheErrorAndTheEmptyResultFromAHostWithoutAStatusPage() throws Exception {
        // Port 0 takes any free port; with no context registered yet, the JDK server answers every
        // request with 404.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.start();
        String stream = "http://127.0.0.1:" + host.getAddress().getPort() + "/live";

        // No page at all, then a page without a status line, then no host.
        finish(new Downloader(statusListener).execute(stream));
        // Only /7.html is added, not /live, so the second lookup's different code shows that the
        // status is read from /7.html on the stream's host.
        host.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Welcome, listener</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        finish(new Downloader(statusListener).execute(stream));
        // After stop(0) nothing listens on the port, so the third lookup cannot connect.
        host.stop(0);
        finish(new Downloader(statusListener).execute(stream));

        assertEquals(6, reports.size());
        // Codes in lookup order are -1 with no page, -3 with a page lacking the status line, and
        // -2 with no host. Each error is followed by the shared empty result, compared by
        // identity.
        int[] codes = {-1, -3, -2};
        for (int i = 0; i < 3; i++) {
            assertEquals(stream + " " + codes[i], reports.get(2 * i));
            assertSame(DownloadResult.empty(), reports.get(2 * i + 1));
        }
    }

    /** Waits for the task's work, then runs its report on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // A task that hangs fails the test with TimeoutException after 20 seconds instead of
        // blocking it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws Exception {
        // Binds an ephemeral port and frees it on return, so the StubServer can then bind the same
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
