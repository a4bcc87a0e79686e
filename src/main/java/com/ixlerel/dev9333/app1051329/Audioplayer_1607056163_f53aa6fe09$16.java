package com.ixlerel.dev9333.app1051329;

/**
 * Download callback for one AudioItem; a result is passed to showTrackInfo together with the item.
 */
final class Audioplayer_1607056163_f53aa6fe09$16 implements Downloader.DownloadListener {

	Audioplayer_1607056163_f53aa6fe09$16(final Audioplayer_1607056163_f53aa6fe09 activity, final AudioItem item)
	{
		outer = activity;
		val$item = item;
	}

	final Audioplayer_1607056163_f53aa6fe09 outer;
	final AudioItem val$item;

	@Override
	public final void onDownloaded(final DownloadResult Cache_File)
	{
		Audioplayer_1607056163_f53aa6fe09.showTrackInfo(outer, val$item, Cache_File);
	}

	@Override
	public final void onError(final String errorMsg, final int errorCode)
	{
		// Only codes -3 and -1 record the URI in lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = errorMsg;
		}
	}
}
