/*
 * Callback for a tag lookup on one AudioItem. onTrackInfo removes the progress dialog, clears the
 * lookup, writes the six info fields from the item and the optional TrackInfo, refreshes the track
 * views, sets showingTrackInfo, calls prepareTrackDialog and finally shows DIALOG_TRACK_INFO.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Fills the track-info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1607056160_9b777c1dec_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1607056160_9b777c1dec player;
    final AudioItem item;

    Audioplayer_1607056160_9b777c1dec_TrackTagsListener(Audioplayer_1607056160_9b777c1dec player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(Audioplayer_1607056160_9b777c1dec.DIALOG_INFO_PROGRESS);
        Audioplayer_1607056160_9b777c1dec.clearTrackInfo(this.player);
        // The title always comes from the stored item, never from the TrackInfo, so a tag lookup
        // cannot rename the track shown in the dialog.
        this.player.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // track never show.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // This source never has Shoutcast data, so the field is always cleared.
        this.player.trackInfoShoutcast = "";
        // The description likewise comes from the item, whatever the TrackInfo holds.
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1607056160_9b777c1dec.refreshTrackViews(this.player);
        // The flag is set before showDialog. Here prepareTrackDialog runs after
        // refreshTrackViews, which differs from the order in the PlaylistInfoFallback runnable.
        this.player.showingTrackInfo = true;
        Audioplayer_1607056160_9b777c1dec.prepareTrackDialog(this.player);
        this.player.showDialog(Audioplayer_1607056160_9b777c1dec.DIALOG_TRACK_INFO);
    }
}
