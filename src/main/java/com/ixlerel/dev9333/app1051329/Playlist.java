/*
 * Holds an unmodifiable list of AudioItem rows, a cursor (currentIndex) and a play order array.
 * When shuffled, next, previous and shuffle convert between row indexes and play positions through
 * that order; otherwise the row index is the play position. Every change to a cursor or an order
 * takes the static LOCK, which all Playlist objects share, and prepareSync lets a reader wait for
 * those changes to finish. PlaylistBuilder collects tracks from parallel resource arrays and
 * fetches remote m3u lists over the network. PlaylistStorage saves a list as a timestamp header
 * line followed by JSON and rebuilds it through the builder.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A player's list of tracks with one cursor, shared by the player, its adapter and the audio
 * service. The rows keep the order the list was built in; shuffling changes only the order that
 * next and previous walk through. Cursor moves and reshuffles run under one lock, as the list is
 * also read from worker threads.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** How tracks are added: AUTOMATIC takes each track's type from the types array, or from its file. */
    public enum PlaylistAddMode {
        AUTOMATIC
    }

    /** Why the cursor moves on: the user asked for it, or the track has played to its end. */
    public enum AdvanceReason {
        MANUAL, TRACK_END
    }

    /**
     * Static, so one lock serialises cursor moves and reshuffles of every playlist, not just this
     * one; prepareSync relies on that.
     */
    private static final Object LOCK = new Object();
    /**
     * One generator shared by every shuffle.
     */
    private static final Random RANDOM = new Random();

    /** The playlist's identity, "<player>/playlist_<n>". */
    public String id;
    public String name;
    /** The class name of the player that owns the list; the playback notification reopens it. */
    public String ownerClassName;
    /** The asset folder the asset tracks' uris are relative to. */
    public String folder;
    public String path;
    public String source;
    public String author;
    public String description;
    public String imageUri;
    public String link;
    public String tags;
    /**
     * Copied and unmodifiable, so rows never move and a row index stays valid for the life of the
     * list.
     */
    public final List<AudioItem> tracks;
    public RepeatMode repeatMode;
    /**
     * Read on every next and previous call. Switching to SHUFFLE later uses whatever order holds,
     * which is still 0..n-1 unless shuffle is called.
     */
    public ShuffleMode shuffleMode;
    /** The service's playback state, copied here so rows can show it before its next broadcast. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Volatile, so getCurrentIndex and isCurrentIndex read it without the lock; every write
     * happens under LOCK.
     */
    private volatile int currentIndex = -1;
    /** The play order: row indexes, in sequence until shuffled. */
    private final int[] order;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        ownerClassName = builder.ownerClassName;
        // A list without a folder uses its id as its asset folder.
        folder = builder.folder != null ? builder.folder : builder.id;
        path = builder.path;
        source = builder.source;
        author = builder.author;
        description = builder.description;
        imageUri = builder.imageUri;
        link = builder.link;
        tags = builder.tags;
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // order starts as 0..n-1 and stays a permutation of the row indexes, because shuffle only
        // swaps entries.
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // This runs while currentIndex is still -1, so shuffle moves no track to the front.
            shuffle();
        }
    }

    /**
     * Whether the list has tracks to expand over the network (remote playlists), so it goes
     * through its PlaylistManager rather than being built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files passes null as the type for the rows it lacks.
            if (AudioItem.TrackType.of(at(types, i), files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for a cursor move or reshuffle running on another thread, so that a comparison which
     * follows sees a settled list.
     */
    public static void prepareSync() {
        // Because the lock is shared by every list, this waits for a move on any playlist, and
        // entering the same monitor makes the last holder's writes visible to the caller.
        synchronized (LOCK) {
            // entering and leaving the lock is the whole step
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The row's item, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    /** The cursor, -1 while no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            // An index outside the list is ignored, so this never sets the cursor back to -1.
            if (isValidIndex(index)) {
                currentIndex = index;
            }
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while the cursor is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Null while the cursor is -1.
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the next track in play order and tells whether there is one to play. At
     * a track's end, ONE_TRACK stays on the track and the end of the list stops unless ALL_TRACKS
     * repeats it; a manual move always wraps round.
     */
    public boolean next(AdvanceReason reason) {
        synchronized (LOCK) {
            if (tracks.isEmpty()) {
                return false;
            }
            // ONE_TRACK holds the cursor only at a track's end and only once a track is current; a
            // MANUAL next still moves on.
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
                return true;
            }
            // From cursor -1, playPosition gives -1 in both modes, so position becomes 0: the
            // first row, or order[0] when shuffled.
            int position = playPosition(currentIndex) + 1;
            // Example with 3 tracks at position 2: TRACK_END with OFF returns false and leaves the
            // cursor on the last track, while ALL_TRACKS or MANUAL wraps to position 0.
            if (position >= order.length) {
                if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = 0;
            }
            currentIndex = trackAt(position);
            return true;
        }
    }

    /** Moves the cursor to the previous track in play order, from the first to the last. */
    public void previous() {
        synchronized (LOCK) {
            if (tracks.isEmpty()) {
                return;
            }
            // From cursor -1 the position becomes -2, and from the first track it becomes -1; both
            // wrap to the last play position.
            int position = playPosition(currentIndex) - 1;
            currentIndex = trackAt(position < 0 ? order.length - 1 : position);
        }
    }

    /** Draws a new play order that starts at the current track. */
    public void shuffle() {
        synchronized (LOCK) {
            // Fisher–Yates: each pass swaps slot i with a random slot from 0 to i, so every order
            // is equally likely.
            for (int i = order.length - 1; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            // The current track is then swapped into play position 0, so next walks the rest of
            // the new order from it. Example: order [2,0,1] with cursor 1 gives first = 2, and
            // order becomes [1,0,2].
            int first = playPositionInOrder(currentIndex);
            if (first > 0) {
                order[first] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** The same playlist: the same id, whatever its tracks or cursor. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another list whose id is null.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same tracks in the same rows. */
    public boolean hasSameOrder(Playlist other) {
        // Rows are compared with AudioItem.isSameItem, not equals; play order, cursor and modes
        // are ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!tracks.get(i).isSameItem(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Rows with a null uri are skipped, so indexOf(null) is -1.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private int playPosition(int index) {
        // In sequential mode a row index is its own play position, so order is ignored even if it
        // was shuffled earlier.
        return shuffleMode == ShuffleMode.SHUFFLE ? playPositionInOrder(index) : index;
    }

    private int playPositionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; next and previous wrap it before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private static String at(String[] values, int index) {
        // Null for a missing array or an index past its end, so the titles, descriptions and types
        // arrays may be shorter than files.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions, track
     * types). Remote playlist tracks are expanded into their entries on the calling thread, which
     * can cancel from another thread; build then gives null if one could not be read.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String ownerClassName;
        public String folder;
        public String path;
        public String source;
        public String author;
        public String description;
        public String imageUri;
        public String link;
        public String tags;
        /** The tracks so far; new ones are added after them. */
        public List<AudioItem> tracks = new ArrayList<>();
        public PlaylistAddMode addMode = PlaylistAddMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * These three are volatile because cancel and the state queries run on threads other than
         * the one running addTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        /**
         * Not volatile. It is safe to read after finished, which is written later, has been seen
         * true, or on the thread that ran addTracks.
         */
        private boolean failed;

        /** A builder for the given context, which owns the list. */
        public PlaylistBuilder(Context context) {
            // Only the owner class is set; id and name stay null, so isSamePlaylist is false for
            // the built list unless id is set afterwards.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // Works on a copy and assigns it only at the end, so tracks keeps its old rows while
            // remote lists are being fetched.
            List<AudioItem> added = new ArrayList<>(tracks);
            // A cancel stops before the next row; rows already added are kept, and build still
            // returns a list of them.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(at(trackTypes, i), files[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    added.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                } else {
                    // A remote list that cannot be read is logged and skipped while the remaining
                    // rows are still added, but failed makes build return null.
                    try {
                        readRemotePlaylist(files[i], at(descriptions, i), added);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            tracks = added;
            running = false;
            finished = true;
            return this;
        }

        /** The list, or null when a remote playlist could not be read. */
        public Playlist build() {
            // Only failed gives null; a cancelled builder still builds from the rows gathered so
            // far.
            return failed ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before addTracks has started and before any cancel.
         */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reads an m3u list: each "#EXTINF:seconds,title" line names the entry after it, and -1
         * seconds marks a live stream.
         */
        private void readRemotePlaylist(String url, String description, List<AudioItem> into) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An unreachable or stalled server ends the fetch with a timeout IOException instead
            // of blocking the builder's thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                // cancelled is checked before each line, so a cancel stops within one line and
                // leaves the entries already read in into.
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The duration is the text between the 8-character "#EXTINF:" and the
                        // comma. "#EXTINF:-1,Radio" gives "-1", so the entry is live and titled
                        // "Radio"; "#EXTINF:245,Song" gives a FILE entry titled "Song". Without a
                        // comma the title is null and the entry's own line is used as its title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        into.add(new AudioItem(title != null ? title : line, description, line,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to the app's private files and reads it back: a header line carrying the
     * save time, then the list as JSON. Loading reads the header first (load), so a caller can
     * judge the file's age before reading the list (read). The state can be set to CANCELLED from
     * another thread at any time and then stays so.
     */
    public static class PlaylistStorage {
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile, so another thread can set CANCELLED directly, and moveTo then keeps it so.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Null when built with the no-argument constructor, which only loads; write needs a
         * storage given a playlist.
         */
        private final Playlist playlist;
        /**
         * Set by load and reused by read, so read must follow load on the same storage.
         */
        private String fileName;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header. A file that has none fails without an exception. */
        public void load(Context context, String fileName) throws IOException {
            moveTo(State.RUNNING);
            this.fileName = fileName;
            try (BufferedReader in = open(context)) {
                String header = in.readLine();
                // A file with no first line fails the same way as a header that isn't JSON or has
                // no timestamp.
                timestamp = new JSONObject(header != null ? header : "").getLong("timestamp");
            } catch (JSONException e) {
                moveTo(State.FAILED);
            }
        }

        /** Reads the list of the file the header came from. */
        public Playlist read(Context context) throws IOException {
            try (BufferedReader in = open(context)) {
                // Skips the header that load has already parsed.
                in.readLine();
                StringBuilder text = new StringBuilder();
                for (String line; (line = in.readLine()) != null; ) {
                    // Lines are joined again with '\n', so the text parses as it was written.
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                // write passes nulls to put, which JSONObject drops, so absent keys read back as
                // null through optString with a null fallback.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.folder = json.optString("folder", null);
                builder.path = json.optString("path", null);
                builder.source = json.optString("source", null);
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.imageUri = json.optString("imageUri", null);
                builder.link = json.optString("link", null);
                builder.tags = json.optString("tags", null);
                // repeatMode, shuffleMode, tracks, and each track's uri and type are required. A
                // missing one, or an unknown enum name, throws, and the file is reported as not a
                // playlist.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem track = new AudioItem(item.optString("title", null), item.optString("description", null),
                            item.getString("uri"), AudioItem.TrackType.valueOf(item.getString("type")));
                    track.album = item.optString("album", null);
                    track.artist = item.optString("artist", null);
                    track.year = item.optString("year", null);
                    // Tracks go straight into builder.tracks rather than through addTracks, so
                    // nothing is fetched again and the saved types are kept.
                    builder.tracks.add(track);
                }
                // build cannot return null here, because failed is set only by addTracks, which is
                // not called.
                moveTo(State.FINISHED);
                // The rebuilt list starts with cursor -1 and, when shuffled, with a newly drawn
                // order.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
                // JSON and enum errors are marked FAILED and rethrown as IOException, so callers
                // handle one exception type.
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String fileName) throws IOException {
            moveTo(State.RUNNING);
            try {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
                        .put("path", playlist.path).put("source", playlist.source)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("imageUri", playlist.imageUri).put("link", playlist.link).put("tags", playlist.tags)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("description", track.description)
                            .put("uri", track.uri).put("type", track.type.name()).put("album", track.album)
                            .put("artist", track.artist).put("year", track.year));
                }
                json.put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
                        StandardCharsets.UTF_8)) {
                    // Header and body each end with a newline: load reads only the first line, and
                    // read skips it and parses the rest.
                    out.write(new JSONObject().put("timestamp", System.currentTimeMillis()) + "\n" + json + "\n");
                }
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                // Only JSON errors are wrapped here; errors writing the file reach the caller as
                // they are.
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            // True until load or write first runs, or a cancel replaces it.
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
        }

        /** A cancelled storage stays cancelled. */
        private void moveTo(State next) {
            // Example: another thread sets CANCELLED while read runs; the later moveTo(FINISHED)
            // does nothing, so isCancelled stays true, though read still returns the list.
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }
}
