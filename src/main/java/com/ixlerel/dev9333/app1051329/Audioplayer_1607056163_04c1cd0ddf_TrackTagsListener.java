/*
 * Callback for a tag lookup on one AudioItem. onTrackInfo writes the activity's six track fields
 * from the item's title and description plus any artist, album and year in the TrackInfo. It then
 * refreshes the views, sets showingTrackInfo, calls prepareTrackDialog and shows DIALOG_TRACKINFO.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_04c1cd0ddf_TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1607056163_04c1cd0ddf activity;
    final AudioItem item;

    Audioplayer_1607056163_04c1cd0ddf_TrackTagsListener(Audioplayer_1607056163_04c1cd0ddf activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown. A null trackInfo
        // blanks artist, album and year so values from the previous track do not show.
        this.activity.removeDialog(Audioplayer_1607056163_04c1cd0ddf.DIALOG_GETTRACKINFO);
        Audioplayer_1607056163_04c1cd0ddf.clearTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Tag lookups bring no stream status, so the Shoutcast section is always blanked here.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1607056163_04c1cd0ddf.refreshTrackViews(this.activity);
        this.activity.showingTrackInfo = true;
        // prepareTrackDialog runs after the fields are filled, unlike in the fallback runnable,
        // which calls it first.
        Audioplayer_1607056163_04c1cd0ddf.prepareTrackDialog(this.activity);
        this.activity.showDialog(Audioplayer_1607056163_04c1cd0ddf.DIALOG_TRACKINFO);
    }
}
