/*
 * Binds a Playlist to RecyclerView rows and keeps each row's cache icon in step with the audio
 * cache's local broadcasts. A bound row reads three sources: the playlist's current index and
 * player state, the cacheStates map that the receiver fills, and, as a fallback, the cache map
 * that AudioCacheService.getCache returns for CACHE_FILE. The receiver is registered only while
 * the adapter is attached to a RecyclerView, so states broadcast while it is detached are missed,
 * and rows then rely on the cache map. Every change calls notifyDataSetChanged, which rebinds all
 * rows rather than the one affected.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a playlist in a player's row layout: each row's title and description, whether it is the
 * current track and playing or paused, and whether the audio cache holds or is fetching it. A tap
 * goes to the click listener. A long press opens the row's context menu: the player's own items
 * first, then the playback and cache items (groups 11 to 19, the row's position as item id) that
 * fit the row's state and that the player handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void onPlaylistItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The group id tells the player's menu handler which action was picked, so each value must
     * stay distinct, and changing one changes the action the handler sees.
     */
    private static final int DOWNLOAD = 11;
    private static final int ADD_TO_CACHE = 12;
    private static final int REMOVE_FROM_CACHE = 13;
    private static final int PLAY_IN_LIST = 14;
    private static final int PLAY_SELECTED = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET = 18;
    private static final int REMOVE_DOWNLOAD = 19;
    /**
     * Prefix of the broadcast actions and extras exchanged with the audio cache; a name that
     * differs from the sender's makes the filter drop the broadcast or the extra read as null.
     */
    private static final String PREFIX = "com.ixlerel.dev9333.app1051329.";
    /** The audio cache file that every player sets as current. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** The download states the audio cache has reported, by track uri. */
    private final Map<String, CacheItem.CacheState> cacheStates = new HashMap<>();

    /**
     * LocalBroadcastManager delivers on the main thread, the same thread that binds rows, so
     * cacheStates is read and written from one thread without locking.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PREFIX + "AudioCache.broadcast.DELETED").equals(intent.getAction())) {
                // the deleted file's state reads READY, as for a file kept, so it is forgotten
                cacheStates.remove(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
                notifyDataSetChanged();
                return;
            }
            if ((PREFIX + "AudioCache.broadcast.LOADED").equals(intent.getAction())) {
                // the cache map is read back: rows bound before it show their downloads now
                notifyDataSetChanged();
                return;
            }
            // valueOf throws on a null or unknown name, so every STATUS_CHANGE broadcast must
            // carry the exact name of a CacheState constant.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(intent.getStringExtra(PREFIX + "extra.STATUS"));
            switch (state) {
                case PLAYING:
                case STREAMING:
                case PAUSED:
                case STOPPED:
                    // playback shows from the playlist's own state
                    return;
                default:
                    // The key is the FILE extra, while binding looks states up by item.uri, so a
                    // state shows on a row only when the two strings are equal. An entry stays
                    // until a DELETED broadcast for that uri arrives.
                    cacheStates.put(intent.getStringExtra(PREFIX + "extra.FILE"), state);
                    notifyDataSetChanged();
            }
        }
    };

    /**
     * Both listeners are called without a null check, so they must be non-null. The playlist may
     * be null, and then getItemCount reports no rows.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row; cacheStates is kept, since its entries are keyed by uri and not by
     * position.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The row's track, or null when there is no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // An intent matches only if every one of its categories is in the filter, so
        // CATEGORY_DEFAULT lets through broadcasts that carry it. Registration here and
        // unregistration on detach must stay paired.
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(PREFIX + "AudioCache.broadcast.DELETED");
        filter.addAction(PREFIX + "AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at bind, so it stays correct
                // after inserts and removals. During a pending layout change it can be NO_POSITION
                // (-1), and it is passed to the listener as is.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // Skips a row that is being removed, whose position is -1. The player's own items
                // are added first, so they come before the playback items.
                if (position >= 0) {
                    contextMenuListener.onPlaylistItemContextMenu(menu, position);
                    addPlaybackItems(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the track's uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playerState;
        // The icon shows only on the current row and only while the player is not Stopped. Paused
        // shows the pause image, and every other state shows the play image.
        holder.playState.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.GONE);
        holder.playState.setImageResource(state == AudioService.PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        CacheItem.CacheState cacheState = cacheState(item.uri);
        // DOWNLOADED or READY shows the download-done icon, QUEUED or DOWNLOADING shows the
        // download arrow, and any other state or no state hides the icon.
        holder.cacheState.setVisibility(isDownloaded(cacheState) || isFetching(cacheState) ? View.VISIBLE : View.GONE);
        holder.cacheState.setImageResource(isDownloaded(cacheState)
                ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download);
    }

    private void addPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        boolean loaded = current && playlist.playerState != AudioService.PlaybackState.Stopped;
        // For example, the current row while Paused gets Play (PLAY_SELECTED), Stop and Reset. A
        // row that is not current gets Play (PLAY_IN_LIST), plus Reset only if its file is
        // downloaded.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(current ? PLAY_SELECTED : PLAY_IN_LIST, position, 0, R.string.audio_context_menu_play);
        }
        if (loaded) {
            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
        }
        CacheItem.CacheState cacheState = cacheState(item.uri);
        if (loaded || isDownloaded(cacheState)) {
            menu.add(RESET, position, 0, R.string.audio_context_menu_reset_position);
        }
        // Offers exactly one cache path: cancel while the file is queued or downloading, delete
        // once it is downloaded or ready, and otherwise both download-and-play and add-to-cache.
        if (PreferenceFlags.isCachingEnabled() && item.isDownloadable()) {
            if (isFetching(cacheState)) {
                menu.add(REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (isDownloaded(cacheState)) {
                menu.add(REMOVE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ADD_TO_CACHE, position, 0, R.string.audio_context_menu_add_to_cache);
            }
        }
    }

    /**
     * The row's download state as the audio cache last reported it, else as the cache's map holds
     * it: a downloaded file, or one queued or downloading.
     */
    private CacheItem.CacheState cacheState(String uri) {
        // A broadcast state wins over the cache map. When getCache returns null, only broadcast
        // states count; the LOADED broadcast rebinds the rows later so that they read the map.
        CacheItem.CacheState state = cacheStates.get(uri);
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
        if (state == null && map != null && map.contains(uri)) {
            CacheItem item = map.getItem(uri);
            // Any other map state reads as null, so the row shows no cache icon and offers the
            // download items.
            state = item.downloaded ? CacheItem.CacheState.DOWNLOADED : isFetching(item.state) ? item.state : null;
        }
        return state;
    }

    private static boolean isDownloaded(CacheItem.CacheState state) {
        // READY counts as downloaded too, so a ready file shows the done icon and offers Reset and
        // delete.
        return state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.READY;
    }

    private static boolean isFetching(CacheItem.CacheState state) {
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Looks up the four views once for each inflated row. The row layout must contain all four
     * ids, or binding fails on a null view.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final ImageView cacheState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playState = row.findViewById(R.id.row_play_state);
            cacheState = row.findViewById(R.id.row_cache_state);
        }
    }
}
