/*
 * Download callback for one AudioItem's stream status. onDownloaded passes the stored item and the
 * result to the player's static showTrackInfo. onError leaves the dialogs alone and only records
 * the failing uri in lastBadHtml.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Download listener bound to one AudioItem. The result is passed to showTrackInfo together with
 * that item.
 */
final class Audioplayer_1607056160_9b777c1dec_StreamStatusListener implements Downloader.DownloadListener {
    final Audioplayer_1607056160_9b777c1dec player;
    final AudioItem item;

    Audioplayer_1607056160_9b777c1dec_StreamStatusListener(Audioplayer_1607056160_9b777c1dec player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The item comes from the constructor, not from the result.
        Audioplayer_1607056160_9b777c1dec.showTrackInfo(this.player, this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep their uri in lastBadHtml. Other status codes are dropped.
        if (code == -3 || code == -1) {
            this.player.lastBadHtml = uri;
        }
    }
}
