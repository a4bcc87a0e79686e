/*
 * Runnable that ends a failed track info request on the activity given at construction.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

/**
 * Used when track info cannot be obtained: the progress dialog is closed, then a long toast is
 * shown.
 */
final class Audioplayer_1607056163_8601e7f628_TrackInfoFailure implements Runnable
{
    final Audioplayer_1607056163_8601e7f628 outer;

    Audioplayer_1607056163_8601e7f628_TrackInfoFailure(Audioplayer_1607056163_8601e7f628 activity)
    {
        super();
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        // remove progress dialog
        outer.removeDialog(3);

        // The activity given at construction is the toast's Context, and the message comes from a
        // string resource.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
