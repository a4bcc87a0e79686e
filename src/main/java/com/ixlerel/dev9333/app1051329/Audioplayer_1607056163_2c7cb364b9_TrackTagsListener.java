/*
 * Receives the tags read for one file track and shows them in the outer activity's track info
 * dialog. The bound item supplies the title and description, and the TrackInfo supplies artist,
 * album and year. A null TrackInfo is allowed. The server status text is always emptied here,
 * because only the item and the tags feed this dialog.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_2c7cb364b9_TrackTagsListener implements TrackInfoListener {
	final Audioplayer_1607056163_2c7cb364b9 outer;
	final AudioItem item;
	
	Audioplayer_1607056163_2c7cb364b9_TrackTagsListener(Audioplayer_1607056163_2c7cb364b9 activity, AudioItem audioItem)
	{
	 	outer = activity;
	  	item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 opens with this item's details.
		outer.removeDialog(Audioplayer_1607056163_2c7cb364b9.DIALOG_GETTRACKINFO);
		Audioplayer_1607056163_2c7cb364b9.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		// Without info, the tag fields are emptied so no values from an earlier track remain.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription =item.description;
		// Fields are set before the views and dialog are refreshed, so both show the new values.
		Audioplayer_1607056163_2c7cb364b9.refreshTrackViews(outer);
		// Set after the views are refreshed and before prepareTrackDialog and showDialog run.
		outer.showingTrackInfo = true;
		Audioplayer_1607056163_2c7cb364b9.prepareTrackDialog(outer);
		outer.showDialog(Audioplayer_1607056163_2c7cb364b9.DIALOG_TRACKINFO);
	}
}
