/*
 * Runnable that opens the track info dialog when only the item's own title and description are
 * known. It holds the outer activity and one item. When run, it removes the progress dialog and
 * rewrites the activity's shared track fields in place, so anything an earlier track left in
 * artist, album, year or server status is blanked.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_2c7cb364b9_PlaylistInfoFallback implements Runnable {
	final Audioplayer_1607056163_2c7cb364b9 outer;
	final AudioItem item;
	
	Audioplayer_1607056163_2c7cb364b9_PlaylistInfoFallback(Audioplayer_1607056163_2c7cb364b9 activity, AudioItem audioItem)
	{
	 	outer = activity;
	  	item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Fallback without metadata: shows dialog 2 with only the item's title and description.
		// The views are refreshed after the fields are set.
		outer.removeDialog(Audioplayer_1607056163_2c7cb364b9.DIALOG_GETTRACKINFO);
		Audioplayer_1607056163_2c7cb364b9.clearTrackInfo(outer);
		Audioplayer_1607056163_2c7cb364b9.prepareTrackDialog(outer);
	  	outer.trackTitle = item.title;
	  	outer.trackArtist = "";
	  	outer.trackAlbum = "";
	  	outer.trackYear = "";
	  	outer.trackShoutcast = "";
	  	outer.trackDescription =item.description;
		Audioplayer_1607056163_2c7cb364b9.refreshTrackViews(outer);
	  	outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1607056163_2c7cb364b9.DIALOG_TRACKINFO);
	}
}
