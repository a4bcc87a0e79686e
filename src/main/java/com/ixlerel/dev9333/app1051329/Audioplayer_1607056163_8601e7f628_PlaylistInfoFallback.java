/*
 * Fills the activity's track fields for one playlist item when no tags are available, then opens
 * dialog 2 with them. Run as a Runnable, it closes dialog 3, resets and shows the info, writes the
 * item's title and uri, starts cover art loading and marks track info as showing.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * Fallback used without metadata. Only the title and path are filled, and artist, album, year and
 * Shoutcast text are left blank.
 */
final class Audioplayer_1607056163_8601e7f628_PlaylistInfoFallback implements Runnable
{
    final Audioplayer_1607056163_8601e7f628 outer;

    final AudioItem item;

    Audioplayer_1607056163_8601e7f628_PlaylistInfoFallback(Audioplayer_1607056163_8601e7f628 activity, AudioItem item)
    {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // remove progress dialog
        outer.removeDialog(3);

        // reset track info
        outer.resetTrackInfo();
        outer.showInfo();

        // update info display
        outer.trackTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.trackInfoShoutcast = "";
        // The item's uri is stored as filePath before updateCoverArtAsync is started.
        outer.filePath = item.uri;
        outer.updateCoverArtAsync();
        // The flag is set before showDialog(2), so it is already true when the dialog is
        // requested.
        outer.showingTrackInfo = true;
        // show track info dialog
        outer.showDialog(2);
    }
}
