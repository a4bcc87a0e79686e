/*
 * Describes one playlist track and offers the identity and capability checks the player uses.
 * isSameItem compares only type and uri, so title and tags do not matter, and hasWebLink and
 * isDownloadable decide from the uri's scheme. TrackType.of turns a playlist's type entry into the
 * enum, guessing from the file when the entry is blank. The Parcelable form writes the seven
 * fields in a fixed order, and createFromParcel reads them back in that same order.
 */
package com.ixlerel.dev9333.app1051329;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset under the playlist's folder, a local file or a
 * URL), what kind of track it is, and its tags. Parcelable, so it can travel in bundles and
 * intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track a playlist's track types array names, in lower case ("asset", "file",
     * "stream", "playlist"). A playlist track is a remote m3u list that is expanded into its
     * entries.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a types array entry names. An empty entry is taken from the file: a remote
         * ".m3u" is a playlist, another URL a file, anything else an asset.
         */
        static TrackType of(String name, String file) {
            if (name != null && name.trim().length() > 0) {
                // The entry is trimmed and upper-cased in the US locale, so the device's locale
                // cannot change the letters. Example: " Stream " gives STREAM. A name outside the
                // enum throws IllegalArgumentException from valueOf.
                return valueOf(name.trim().toUpperCase(Locale.US));
            }
            if (file != null && file.contains("://")) {
                return file.toLowerCase(Locale.US).endsWith(".m3u") ? PLAYLIST : FILE;
            }
            return ASSET;
        }
    }

    /**
     * EMPTY has a null uri, and isSameItem requires a non-null uri, so EMPTY matches no item, not
     * even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    /** The asset path under the playlist folder, a local file path or a URL. */
    public String uri;
    public TrackType type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that stands for no track; it is the same item as no real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    /** The same track: the same type and location. */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote track that is not a live stream can be downloaded to the cache. */
    public boolean isDownloadable() {
        // FILE and PLAYLIST items with an http or https uri are downloadable; a STREAM never is.
        // The scheme check is case sensitive.
        return hasWebLink() && !type.isLiveStream();
    }

    /** Whether the uri is a web address worth sharing along with the title. */
    public boolean hasWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type is stored by name, so it must not be null here; createFromParcel maps it back
        // with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings come back as
            // title, description and uri, in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
