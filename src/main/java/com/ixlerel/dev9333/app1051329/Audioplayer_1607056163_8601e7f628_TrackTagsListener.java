/*
 * Callback for one item that turns its tag data into the activity's track info view. When info
 * arrives, it closes dialog 3 and resets the fields. It copies title and uri from the item, and
 * artist, album and year from info. It starts cover art loading, then shows the info and dialog 2.
 */
package com.ixlerel.dev9333.app1051329;

final class Audioplayer_1607056163_8601e7f628_TrackTagsListener implements TrackInfoListener
{
    final Audioplayer_1607056163_8601e7f628 outer;

    final AudioItem item;

    Audioplayer_1607056163_8601e7f628_TrackTagsListener(Audioplayer_1607056163_8601e7f628 activity, AudioItem item)
    {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.ixlerel.dev9333.app1051329.TrackInfo info)
    {
        // remove progress dialog
        outer.removeDialog(3);

        // reset track info
        outer.resetTrackInfo();
        // The title always comes from the item and never from info, so it is set even when info is
        // null.
        outer.trackTitle = item.title;
        // Null info gives blank artist, album and year. The Shoutcast text is always cleared.
        if (info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.filePath = item.uri;
        outer.updateCoverArtAsync();
        // All fields are filled before showInfo and the dialog, so both see this track's values.
        outer.showingTrackInfo = true;
        outer.showInfo();
        // show track info dialog
        outer.showDialog(2);
    }
}
