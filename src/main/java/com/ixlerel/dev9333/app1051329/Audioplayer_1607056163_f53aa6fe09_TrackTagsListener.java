/*
 * Track-info listener for one player and item. It swaps dialog 3 for dialog 2 after setting the
 * title from the item and artist, album and year from the TrackInfo. refreshTrackViews runs once
 * every field is filled, and prepareTrackDialog runs only after showingTrackInfo is set.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Fills the track-info fields from trackInfo, or blanks them when it is null, then marks the info
 * ready and shows dialog 2.
 */
final class Audioplayer_1607056163_f53aa6fe09_TrackTagsListener implements TrackInfoListener {

	Audioplayer_1607056163_f53aa6fe09_TrackTagsListener(final Audioplayer_1607056163_f53aa6fe09 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1607056163_f53aa6fe09 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. The stream text is always blank and the
		// description always comes from the item.
		outer.removeDialog(3);
		Audioplayer_1607056163_f53aa6fe09.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A non-null trackInfo's values are copied unchanged. Only a null trackInfo yields the
		// empty strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1607056163_f53aa6fe09.refreshTrackViews(outer);
		outer.showingTrackInfo = true;
		// Called after the fields are filled, unlike the fallback path, which calls it right after
		// clearTrackInfo.
		Audioplayer_1607056163_f53aa6fe09.prepareTrackDialog(outer);
		outer.showDialog(2);
	}
}
