/*
 * Runnable bound to one player and one item that swaps dialog 3 for dialog 2 without tag data.
 * Title and description come from the item, and artist, album, year and stream text become empty
 * strings. The helpers run in the order clearTrackInfo, prepareTrackDialog, refreshTrackViews.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Fallback with no metadata: only the title and description come from the item and the other
 * fields are blank, then dialog 2 is shown.
 */
final class Audioplayer_1607056163_f53aa6fe09_PlaylistInfoFallback implements Runnable {

	Audioplayer_1607056163_f53aa6fe09_PlaylistInfoFallback(final Audioplayer_1607056163_f53aa6fe09 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1607056163_f53aa6fe09 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1607056163_f53aa6fe09.clearTrackInfo(outer);
		// prepareTrackDialog runs before the item's title and description are written, while the
		// fields still hold what clearTrackInfo left.
		Audioplayer_1607056163_f53aa6fe09.prepareTrackDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1607056163_f53aa6fe09.refreshTrackViews(outer);
		// Set before showDialog(2), so the flag is true when dialog 2 is requested.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
