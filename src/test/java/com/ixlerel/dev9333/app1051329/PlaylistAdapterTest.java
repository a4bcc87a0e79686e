/*
 * Checks PlaylistAdapter inside a bare RecyclerView that is never attached to a window. row forces
 * a measure and layout at 1000 by 2000 before fetching a holder, and menuGroups collects the group
 * ids of a row's context menu. cacheState sends the cache status broadcast and idles the main
 * looper so it is delivered before the next check. The one test builds a three-track list and
 * reads rows and menus as play and cache state change.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Prefix of the action and extra names in the cache status broadcast.
     */
    private static final String P = "com.ixlerel.dev9333.app1051329.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecyclerView recycler = new RecyclerView(app);

    private View row(int position) {
        // Runs again for each row, since the detached recycler lays out only when asked.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The groups of the row's context menu items: the player's own (1), then the adapter's. */
    private List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void cacheState(String uri, CacheItem.CacheState state) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.STATUS", state.name()).putExtra(P + "extra.FILE", uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowPlayAndCacheStateAndOfferTheItemsThatFit() {
        // A file, a stream and a file; track 0 is current and playing, and only it has a
        // description.
        Playlist list = new Playlist.PlaylistBuilder("x/playlist_0", null).addTracks(
                new String[]{"http://127.0.0.1:8642/a.ogg", "http://127.0.0.1:8642/stream", "http://127.0.0.1:8642/b.ogg"},
                new String[]{"A", "Live", "B"}, new String[]{"First", "", ""}, new String[]{"file", "stream", "file"}).build();
        list.setCurrentIndex(0);
        list.playerState = AudioService.PlaybackState.Playing;
        final List<Integer> clicks = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(app, clicks::add,
                (menu, position) -> menu.add(1, position, 0, "Own"), list, R.layout.audio_list_row_audioplayer_1607056160_9b777c1dec);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(adapter);

        View first = row(0);
        assertEquals("A", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.row_play_state).getVisibility());
        // Only the current row shows a play state.
        assertEquals(View.GONE, row(2).findViewById(R.id.row_play_state).getVisibility());
        row(2).performClick();
        // The click callback gets the adapter position.
        assertEquals(Arrays.asList(2), clicks);

        // 11 download and play, 12 download, 13 cancel, 14/15 play, 16 pause, 17 stop, 18 reset, 19 delete
        assertEquals(Arrays.asList(1, 16, 17, 18, 11, 12), menuGroups(0));
        assertEquals(Arrays.asList(1, 14), menuGroups(1));
        assertEquals(Arrays.asList(1, 14, 11, 12), menuGroups(2));
        cacheState(list.getUri(2), CacheItem.CacheState.DOWNLOADING);
        // While downloading, cancel replaces both download items and the cache state shows.
        assertEquals(Arrays.asList(1, 14, 13), menuGroups(2));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_cache_state).getVisibility());
        cacheState(list.getUri(2), CacheItem.CacheState.DOWNLOADED);
        cacheState(list.getUri(2), CacheItem.CacheState.PLAYING);
        // After DOWNLOADED then PLAYING, the row offers reset and delete.
        assertEquals(Arrays.asList(1, 14, 18, 19), menuGroups(2));
        list.playerState = AudioService.PlaybackState.Paused;
        // Paused, row 0 offers group 15 in place of pause.
        assertEquals(Arrays.asList(1, 15, 17, 18, 11, 12), menuGroups(0));
    }
}
