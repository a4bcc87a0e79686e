/*
 * Runnable that fills the track info dialog for one playlist item when no tags are available. It
 * uses the item's title and description, and leaves the tag fields empty.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_94d47f7376_PlaylistInfoFallback
	implements Runnable {
	final Audioplayer_1607056163_94d47f7376 outer;
	final AudioItem item;
	
	Audioplayer_1607056163_94d47f7376_PlaylistInfoFallback(final Audioplayer_1607056163_94d47f7376 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Shows the item's title and description with every other track field blank. showingTrackInfo
	 * is set before showDialog(2), in the same order as the callback that has track info.
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// The helpers are static methods on the activity class, so each call passes outer
		// explicitly.
		Audioplayer_1607056163_94d47f7376.clearTrackInfo(this.outer);
		Audioplayer_1607056163_94d47f7376.prepareTrackDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// refreshTrackViews is called only after all six track fields have been written.
		Audioplayer_1607056163_94d47f7376.refreshTrackViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
