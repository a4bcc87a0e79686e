/*
 * Download listener for one item. It passes a finished download, together with that item, to the
 * activity's static showTrackInfo, and on an error it may store the uri in lastBadHtml.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_94d47f7376_StreamStatusListener
	implements Downloader.DownloadListener {
	final Audioplayer_1607056163_94d47f7376 outer;
	final AudioItem item;
	
	Audioplayer_1607056163_94d47f7376_StreamStatusListener(final Audioplayer_1607056163_94d47f7376 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		// showTrackInfo is called on the class, so the activity instance is passed as its first
		// argument.
		Audioplayer_1607056163_94d47f7376.showTrackInfo(this.outer, this.item, result);
	}
	
	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -1 and -3 keep the uri. Any other code is ignored.
		if ((code == -1) || (code == -3)) {
			this.outer.lastBadHtml = uri;
		}
	}
}
