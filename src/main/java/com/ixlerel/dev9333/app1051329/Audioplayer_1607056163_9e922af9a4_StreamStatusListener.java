/*
 * Status-download listener bound to one player and one item. A finished download is passed to the
 * player's static showTrackInfo together with the item. Some error codes leave the stream URI in
 * the player's lastBadHtml. On failure the Downloader calls onError first and then onDownloaded
 * with the empty result, so showTrackInfo runs in both cases.
 */
package com.ixlerel.dev9333.app1051329;

	/**
	 * Download callback bound to one item. The completed result is handed to the player together
	 * with that item.
	 */
	final class Audioplayer_1607056163_9e922af9a4_StreamStatusListener implements Downloader.DownloadListener {
		final AudioItem item;
		final Audioplayer_1607056163_9e922af9a4 player;

		Audioplayer_1607056163_9e922af9a4_StreamStatusListener(Audioplayer_1607056163_9e922af9a4 activity, AudioItem audioItem) {
			player = activity;
			item = audioItem;
		}

		@Override
		public final void onDownloaded(DownloadResult result) {
			Audioplayer_1607056163_9e922af9a4.showTrackInfo(player, item, result);
		}

		@Override
		public final void onError(String uri, int code) {
			// Only codes -3 and -1 keep the uri in lastBadHtml. Other codes leave the earlier
			// value in place.
			if (code == -3 || code == -1) {
				// Per the Downloader's codes, -1 and -3 both mean the host answered but gave no
				// usable status line. Code -2, an unreachable host, is not recorded.
				player.lastBadHtml = uri;
			}
		}
	}
