/*
 * Runnable used when no tags can be read for an item. It removes the DIALOG_GETTRACKINFO progress
 * dialog, clears the lookup and prepares the dialog. It then sets title and description from the
 * item, blanks artist, album, year and Shoutcast, refreshes views, sets showingTrackInfo and shows
 * DIALOG_TRACKINFO.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Fallback that shows only the item's title and description and blanks every other field before
 * dialog 2 opens.
 */
final class Audioplayer_1607056163_04c1cd0ddf_PlaylistInfoFallback implements Runnable {
    final Audioplayer_1607056163_04c1cd0ddf activity;
    final AudioItem item;

    Audioplayer_1607056163_04c1cd0ddf_PlaylistInfoFallback(Audioplayer_1607056163_04c1cd0ddf activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audioplayer_1607056163_04c1cd0ddf.DIALOG_GETTRACKINFO);
        Audioplayer_1607056163_04c1cd0ddf.clearTrackInfo(this.activity);
        // Here prepareTrackDialog runs before the fields are written, while the tags listener of
        // this player calls it after refreshTrackViews.
        Audioplayer_1607056163_04c1cd0ddf.prepareTrackDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1607056163_04c1cd0ddf.refreshTrackViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1607056163_04c1cd0ddf.DIALOG_TRACKINFO);
    }
}
