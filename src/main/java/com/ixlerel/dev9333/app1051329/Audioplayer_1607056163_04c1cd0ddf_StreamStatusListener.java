/*
 * Download callback for one AudioItem's stream status. onDownloaded hands the stored item and the
 * result to the activity's static showTrackInfo, and onError only records the uri in lastBadHtml.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Forwards loaded info for one item to the activity. Errors are kept only for the two status codes
 * below; any other code is ignored.
 */
final class Audioplayer_1607056163_04c1cd0ddf_StreamStatusListener implements Downloader.DownloadListener {
    final Audioplayer_1607056163_04c1cd0ddf activity;
    final AudioItem item;

    Audioplayer_1607056163_04c1cd0ddf_StreamStatusListener(Audioplayer_1607056163_04c1cd0ddf activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // The item comes from the constructor, so one listener serves exactly one lookup.
        Audioplayer_1607056163_04c1cd0ddf.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = uri;
    }
}
