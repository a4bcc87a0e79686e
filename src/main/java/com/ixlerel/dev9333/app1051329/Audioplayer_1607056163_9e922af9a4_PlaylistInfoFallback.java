/*
 * Runnable bound to one player and one item that swaps dialog 3 for dialog 2 when no tag data is
 * at hand. It takes only the item's title and description and sets artist, album, year and stream
 * text to empty strings. The player's static helpers run in order: clearTrackInfo, then
 * prepareTrackDialog, then refreshTrackViews once every field is set.
 */
package com.ixlerel.dev9333.app1051329;

	/**
	 * Fallback that shows dialog 2 with only the item's title and description.
	 */
	final class Audioplayer_1607056163_9e922af9a4_PlaylistInfoFallback implements Runnable {
		final AudioItem item;
		final Audioplayer_1607056163_9e922af9a4 player;

		Audioplayer_1607056163_9e922af9a4_PlaylistInfoFallback(Audioplayer_1607056163_9e922af9a4 activity, AudioItem audioItem) {
			player = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			Audioplayer_1607056163_9e922af9a4.clearTrackInfo(player);
			// Unlike the listener path, this call runs before the fields are filled.
			Audioplayer_1607056163_9e922af9a4.prepareTrackDialog(player);
			// Blank fields get empty strings rather than null.
			player.trackInfoTitle = item.title;
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
			player.trackInfoShoutcast = "";
			player.trackInfoDescription = item.description;
			Audioplayer_1607056163_9e922af9a4.refreshTrackViews(player);
			// The flag is already true when showDialog(2) runs.
			player.showingTrackInfo = true;
			player.showDialog(2);
		}
	}
