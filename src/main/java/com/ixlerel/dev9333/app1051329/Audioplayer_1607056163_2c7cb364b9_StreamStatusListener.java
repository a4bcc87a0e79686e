/*
 * Download listener that pairs one activity with one item, so a later callback knows which track
 * it belongs to. Success is passed unchanged to the activity's static showTrackInfo, and errors
 * touch only lastBadHtml.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Download callback bound to one activity and item. Success shows that item's track info. Only
 * error codes -3 and -1 keep the returned text.
 */
final class Audioplayer_1607056163_2c7cb364b9_StreamStatusListener implements Downloader.DownloadListener {
	final Audioplayer_1607056163_2c7cb364b9 outer;
	final AudioItem item;
	
	Audioplayer_1607056163_2c7cb364b9_StreamStatusListener(Audioplayer_1607056163_2c7cb364b9 activity, AudioItem audioItem)
	{
	 	outer = activity;
	  	item = audioItem;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		Audioplayer_1607056163_2c7cb364b9.showTrackInfo(outer, item, result);
	}
	
	@Override
	public final void onError(String uri, int code)
	{
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = uri;
		}
	}
}
