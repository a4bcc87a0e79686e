/*
 * Track-info listener bound to one player and one item. When tags arrive, it swaps dialog 3 for
 * dialog 2, taking title and description from the item and artist, album and year from the
 * TrackInfo. Unlike the fallback Runnable, it calls prepareTrackDialog only after the fields are
 * filled, refreshTrackViews has run and showingTrackInfo is set.
 */
package com.ixlerel.dev9333.app1051329;

	/**
	 * Fills the player's track-info fields for one item, then swaps dialog 3 for dialog 2.
	 */
	final class Audioplayer_1607056163_9e922af9a4_TrackTagsListener implements TrackInfoListener {
		final AudioItem item;
		final Audioplayer_1607056163_9e922af9a4 player;

		Audioplayer_1607056163_9e922af9a4_TrackTagsListener(Audioplayer_1607056163_9e922af9a4 activity, AudioItem audioItem) {
			player = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			player.removeDialog(3);
			Audioplayer_1607056163_9e922af9a4.clearTrackInfo(player);
			player.trackInfoTitle = item.title;

            // A null trackInfo gives empty strings, so these fields are never left null by this
            // path.
            if (trackInfo != null) {
                // The three values of a non-null trackInfo are copied as they are, with no
                // substitution.
                player.trackInfoArtist = trackInfo.artist;
                player.trackInfoAlbum = trackInfo.album;
                player.trackInfoYear = trackInfo.year;
            } else {
                player.trackInfoArtist = "";
                player.trackInfoAlbum = "";
                player.trackInfoYear = "";
            }

            // Always cleared, because this path has no stream metadata.
            player.trackInfoShoutcast = "";
			player.trackInfoDescription = item.description;
			// All fields are set before this call and before showDialog(2) run.
			Audioplayer_1607056163_9e922af9a4.refreshTrackViews(player);
			player.showingTrackInfo = true;
			// prepareTrackDialog runs last of the helpers, right before showDialog(2).
			Audioplayer_1607056163_9e922af9a4.prepareTrackDialog(player);
			player.showDialog(2);
		}

	}
