package com.ixlerel.dev9333.app1051329.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the players' data name, on this machine: serves the files of a
 * folder with their content types (a "rate" query parameter limits the bytes per second), a live
 * stream at /stream that repeats one audio file to each listener, and that stream's SHOUTcast-style
 * status line at /7.html, computed from its own listeners.
 *
 * <pre>java stubs/server/com/ixlerel/dev9333/app1051329/stubs/StubServer.java [port [folder]]</pre>
 */
public class StubServer {
    public static final int PORT = 8642;
    public static final String STREAM_FILE = "stream.ogg";
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;

    private final HttpServer server;
    private final File root;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/server/files");
        new StubServer(port, root).start();
        System.out.println("Serving " + root + " at http://127.0.0.1:" + port + "/");
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "html": return "text/html";
            case "jpg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        int rate = query != null && query.startsWith("rate=") ? Integer.parseInt(query.substring(5)) : 0;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[rate > 0 ? Math.max(1, rate / 10) : 8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (rate > 0) {
                    out.flush();
                    sleep(100);
                }
            }
        } catch (IOException closedByClient) {
            // the client went away, as a cancelled download does
        } finally {
            exchange.close();
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        byte[] audio = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(STREAM_FILE));
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // A live source sends audio at its bitrate; this loop resends the whole file once a
            // second until the listener leaves or the thread is interrupted.
            while (true) {
                out.write(audio);
                out.flush();
                sleep(1000);
            }
        } catch (IOException listenerLeft) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field, stream status, is always 1 here, and the maximum and bitrate are
            // constants. A SHOUTcast server reports whether a source is connected, and takes these
            // values from its settings and its source.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
        }
        byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
