/*
 * Callback that receives the tags found for one playlist item. After removing dialog 3, it copies
 * those tags, together with the item's own title and description, into the owning player's
 * track-info fields, then opens that player's dialog 2.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_94d47f7376_TrackTagsListener
	implements TrackInfoListener {
	final Audioplayer_1607056163_94d47f7376 outer;
	final AudioItem item;
	
	Audioplayer_1607056163_94d47f7376_TrackTagsListener(final Audioplayer_1607056163_94d47f7376 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * A null track leaves artist, album and year as empty strings, never null. The shoutcast field
	 * is always cleared. All fields are set before showDialog(2).
	 */
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);
		Audioplayer_1607056163_94d47f7376.clearTrackInfo(outer);
		// Title and description always come from the item rather than the track, so the dialog has
		// them even when the lookup found no tags.
		outer.trackInfoTitle = this.item.title;
		if (track != null)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audioplayer_1607056163_94d47f7376.refreshTrackViews(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1607056163_94d47f7376.prepareTrackDialog(outer);
		outer.showDialog(2);
	}
}
