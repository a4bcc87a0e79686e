package com.ixlerel.dev9333.app1051329;

/**
 * Download callback bound to one activity and item. Success shows that item's track info. Only
 * error codes -3 and -1 keep the returned text.
 */
final class Audioplayer_1607056163_2c7cb364b9$16 implements Downloader.DownloadListener {
	final Audioplayer_1607056163_2c7cb364b9 outer;
	final AudioItem val$item;
	
	Audioplayer_1607056163_2c7cb364b9$16(Audioplayer_1607056163_2c7cb364b9 paramMainActivity, AudioItem paramAudioItem)
	{
	 	outer = paramMainActivity;
	  	val$item = paramAudioItem;
	}
	
	@Override
	public final void onDownloaded(DownloadResult paramDownloadResult)
	{
		Audioplayer_1607056163_2c7cb364b9.showTrackInfo(outer, val$item, paramDownloadResult);
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		if ((paramInt == -3) || (paramInt == -1)) {
			outer.lastBadHtml = paramString;
		}
	}
}
