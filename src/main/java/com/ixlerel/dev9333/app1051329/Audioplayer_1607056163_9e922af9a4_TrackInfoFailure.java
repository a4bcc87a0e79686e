/*
 * Runnable for a failed track-info lookup. It drops dialog 3 from the player and shows the
 * unable_to_get_track_info string as a long toast, leaving all the player's track-info fields and
 * showingTrackInfo untouched.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

	/**
	 * Failure path that closes dialog 3 and shows a long toast instead of track info.
	 */
	final class Audioplayer_1607056163_9e922af9a4_TrackInfoFailure implements Runnable {
		final Audioplayer_1607056163_9e922af9a4 player;

		Audioplayer_1607056163_9e922af9a4_TrackInfoFailure(Audioplayer_1607056163_9e922af9a4 activity) {
			player = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast is shown.
			player.removeDialog(3);
			// The player serves as the Context for the toast.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
