/*
 * Keeps per-key cache items in an access-ordered LinkedHashMap. Its removal hook evicts the least
 * recently used item once the size passes maxSize, deleting that item's file and telling
 * deleteListener. The setters create an item on first use through item(key), while the getters
 * never add one and return an empty CacheItem for unknown keys. save and load share one binary
 * layout: a count, then for each item its key, state name, path (empty for none), size and
 * downloaded flag.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track's URI): state, file path, size and downloaded flag.
 * Past its size it drops the least recently used item and deletes that item's file. It is saved
 * to and loaded from a file in the app's private files. The methods are synchronized, because
 * the saver and loader threads use a map that the service keeps changing.
 */
public class AudioCacheMap {
    /**
     * Stands for no map; AudioCacheService replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file the map deletes on its own, and whether it went.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public DeleteListener deleteListener;
    public PlaybackCache.StateListener stateListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder=true makes get and put move an entry to the end, so the eldest entry is the
        // least recently used one; removeEldestEntry runs after every put. Example: with maxSize 2
        // holding A then B, reading A and then putting C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxSize 0, as EMPTY has, every put evicts at once, so EMPTY never keeps an
                // item.
                if (size() <= maxSize)
                    return false;
                String path = eldest.getValue().fileName;
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // The listener hears only about files that existed; an item with no path or a
                // missing file is dropped without a call.
                if (path != null && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (listener != null)
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The item for the key, or an empty one when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access, so looking an item up also moves it to the most recently used
        // end; contains does not.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The path set for the key, or "" when none is.
     */
    public synchronized String getFilePath(String key) {
        String path = getItem(key).fileName;
        return path != null ? path : "";
    }

    /**
     * Not synchronized itself; getFilePath takes the lock.
     */
    public String getFileName(String key) {
        return AudioCacheService.extractFileName(getFilePath(key));
    }

    /**
     * The folder of the cached files, in the app's private files.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory for the key: its hash, then the last part of its path made safe.
     */
    public String createFilePath(String key) {
        // The query and fragment are cut off before the name is taken, and every character other
        // than a letter, digit, underscore, dot or hyphen becomes _. The hex hash prefix, eight
        // digits for a negative hash, keeps keys with the same name apart. Example: a key ending
        // in /song 1.mp3?x=1 gives <hash>_song_1.mp3.
        String name = AudioCacheService.extractFileName(key.split("[?#]")[0]).replaceAll("[^\\w.-]", "_");
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Sets the state, adding the item when the key is new, and tells stateListener.
     */
    public synchronized void setItemState(String key, CacheItem.CacheState state) {
        // The listener is called while the map's lock is held, on the caller's thread.
        item(key).state = state;
        if (stateListener != null)
            stateListener.onStateChanged(key, state);
    }

    public synchronized void setItemDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).fileName = path;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        item(key).size = size;
        // setItemState re-enters the same lock; that is allowed because Java monitors are
        // reentrant.
        setItemState(key, state);
    }

    /**
     * Puts the other map's items into this one; for a key in both, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at once. The CacheItem objects are shared by both maps afterwards. putAll
        // counts as puts, so merged keys become the most recent and can evict this map's older
        // items.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes the items to fileName in the app's private files, through a temporary file so that a
     * cancelled or failed save leaves the previous file as it was.
     */
    public synchronized void save(Context context, String fileName, Cancelable cancelable) throws IOException {
        String temp = fileName + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
            // The full count is written first. A cancel can end the loop early, but the temporary
            // file is then deleted, so a short file never replaces the saved one.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancelable.isCancelled())
                    break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                // A null path is stored as an empty string, and load turns the empty string back
                // into null.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
            }
        }
        // If the rename fails, the temporary file stays and IOException is thrown; the previous
        // file stays as it was.
        File file = context.getFileStreamPath(temp);
        if (cancelable.isCancelled())
            file.delete();
        else if (!file.renameTo(context.getFileStreamPath(fileName)))
            throw new IOException("Unable to write " + fileName);
    }

    /**
     * Adds the items stored in fileName; throws FileNotFoundException when there is no such file.
     */
    public synchronized void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports apart from other IOExceptions. Loaded items replace existing ones with the same
        // key, and each put can trigger eviction.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A cancel stops reading between items and leaves the items read so far in the map.
            for (int count = in.readInt(); count > 0 && !cancelable.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name; the catch
                // below turns that into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                String path = in.readUTF();
                item.fileName = path.length() > 0 ? path : null;
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        }
    }

    /**
     * Adding a new item is a put, so it can evict the least recently used entry when the map is
     * full.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
