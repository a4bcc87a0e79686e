/*
 * Background task that turns a stream URI into a DownloadResult. It requests /7.html on the same
 * protocol, host and port, reads at most 4096 bytes, strips HTML tags and parses what is left.
 * Failures are recorded in the error field during the background step. The post-execute step then
 * reports the error with the URI and delivers the result, which is the empty one on failure.
 */
package com.ixlerel.dev9333.app1051329;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast-style status line: the page /7.html on the stream's host, its
 * body one line between HTML tags. On failure the listener is told the error, with the stream's
 * URI, and then gets {@link DownloadResult#empty()}.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {
    /**
     * Milliseconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Told, on the main thread, how a status download ended. The error codes: -1 the host answered
     * without a status page, -2 the host could not be reached or read, -3 the page held no status
     * line.
     */
    public interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onError(String uri, int code);
    }

    private final DownloadListener listener;
    /**
     * Kept from the background step so the error callback can name the URI.
     */
    private String uri;
    /**
     * 0 means no error; the background step sets -1, -2 or -3.
     */
    private int error;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Only the first URI is used.
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // such a server sends the page to browsers only, other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode throws IOException when the host can't be reached, which ends up
                // as error -2.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return DownloadResult.empty();
                }
                // the page is short: more than a buffer of it is no status page
                byte[] body = new byte[4096];
                int length = 0;
                InputStream in = connection.getInputStream();
                // Reads until the buffer is full or read returns -1. A longer body is cut at 4096
                // bytes.
                for (int n; length < body.length && (n = in.read(body, length, body.length - length)) > 0; ) {
                    length += n;
                }
                // ISO-8859-1 maps each byte to one char, so decoding can't fail. For example,
                // "<html><body>12,1,40,100,9,128,Song</body></html>" becomes
                // "12,1,40,100,9,128,Song". A parse failure throws IllegalArgumentException,
                // caught below as -3.
                return new DownloadResult(new String(body, 0, length, "ISO-8859-1").replaceAll("<[^>]*>", "").trim());
            } finally {
                // Runs on both the early return and the parse path.
                connection.disconnect();
            }
        } catch (IllegalArgumentException e) {
            // Also catches a NumberFormatException from parsing.
            error = -3;
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URI is also reported as -2.
            error = -2;
        }
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The error is reported before onDownloaded, so the listener can record it before it
        // receives the empty result.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onDownloaded(result);
    }
}
