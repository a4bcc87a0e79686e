/*
 * Receives the result of a download started for one playlist item and passes it to the activity.
 * On success the result and the item go to showTrackInfo together; on failure the uri may be
 * stored in the shared lastBadHtml field.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Listener tied to one item. A loaded result is shown with that item; error types other than -3
 * and -1 leave lastBadHtml unchanged.
 */
final class Audioplayer_1607056163_8601e7f628_StreamStatusListener implements Downloader.DownloadListener
{
    final Audioplayer_1607056163_8601e7f628 outer;

    final AudioItem item;

    Audioplayer_1607056163_8601e7f628_StreamStatusListener(Audioplayer_1607056163_8601e7f628 activity, AudioItem item)
    {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code)
    {
        // only these error types keep the uri
        if ((code == -3)||(code == -1))
        {
            outer.lastBadHtml = uri;
        } // if
    } // onError

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // The item saved at construction is passed with the result, so showTrackInfo knows which
        // track the result belongs to.
        outer.showTrackInfo(item, result);
    } // onDownloaded
}
