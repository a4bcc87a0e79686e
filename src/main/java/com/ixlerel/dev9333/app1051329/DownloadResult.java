/*
 * Parsed form of a live stream's status line: six integers and a song title. A shared empty
 * instance stands for no status. Only Downloader builds real ones.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * A live stream's status as its SHOUTcast-style status line gives it. Status 0 means offline.
 * {@link #empty()} stands for no status; the players compare with it by identity.
 */
public class DownloadResult {
    /**
     * The single no-status instance: every int is 0, so status reads as offline, and the title is
     * the empty string.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    private DownloadResult() {
    }

    /**
     * Reads a status line: current listeners, status, peak listeners, max listeners, unique
     * listeners, bitrate and the song title, which may hold commas itself.
     *
     * @throws IllegalArgumentException when the line is not of that form
     */
    DownloadResult(String line) {
        // The limit of 7 leaves any further commas inside the title. For example,
        // "12,1,40,100,9,128,Artist - Song, Live" gives bitrate 128 and title "Artist - Song,
        // Live".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, so any
        // non-numeric field is reported the same way as a short line. Fields are trimmed, so " 12"
        // parses.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        // The title is kept untrimmed, spaces included.
        songTitle = fields[6];
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The song playing now; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
