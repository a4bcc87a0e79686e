/*
 * Runnable that swaps the player's progress dialog for the track-info dialog when only the item's
 * own data can be shown. It removes DIALOG_INFO_PROGRESS, clears the lookup through
 * clearTrackInfo, calls prepareTrackDialog, overwrites all six info fields, calls
 * refreshTrackViews, sets showingTrackInfo and then shows DIALOG_TRACK_INFO.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Fallback used when no track info is fetched. It shows dialog 2 with the item's own title and
 * description only.
 */
final class Audioplayer_1607056160_9b777c1dec_PlaylistInfoFallback implements Runnable {
    final Audioplayer_1607056160_9b777c1dec player;
    final AudioItem item;

    Audioplayer_1607056160_9b777c1dec_PlaylistInfoFallback(Audioplayer_1607056160_9b777c1dec player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1607056160_9b777c1dec.DIALOG_INFO_PROGRESS);
        Audioplayer_1607056160_9b777c1dec.clearTrackInfo(this.player);
        // This runs before the fields are set, unlike the TrackTagsListener, which calls it after
        // refreshTrackViews.
        Audioplayer_1607056160_9b777c1dec.prepareTrackDialog(this.player);
        this.player.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are set to empty strings rather than left as they
        // were, so nothing from an earlier lookup survives into this dialog.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1607056160_9b777c1dec.refreshTrackViews(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1607056160_9b777c1dec.DIALOG_TRACK_INFO);
    }
}
