/*
 * Status-download listener for one player and item. A finished download goes to the player's
 * static showTrackInfo with the item. Because the Downloader follows onError with
 * onDownloaded(empty) on failure, showTrackInfo also runs after errors.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Download callback for one AudioItem; a result is passed to showTrackInfo together with the item.
 */
final class Audioplayer_1607056163_f53aa6fe09_StreamStatusListener implements Downloader.DownloadListener {

	Audioplayer_1607056163_f53aa6fe09_StreamStatusListener(final Audioplayer_1607056163_f53aa6fe09 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1607056163_f53aa6fe09 outer;
	final AudioItem item;

	@Override
	public final void onDownloaded(final DownloadResult result)
	{
		Audioplayer_1607056163_f53aa6fe09.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(final String uri, final int code)
	{
		// Only codes -3 and -1 record the URI in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1) {
			// -1 and -3 mean the host answered without a usable status line. -2, an unreachable
			// host, leaves lastBadHtml unchanged.
			outer.lastBadHtml = uri;
		}
	}
}
