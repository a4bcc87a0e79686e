/*
 * Runnable that ends a failed lookup by removing the DIALOG_GETTRACKINFO progress dialog and
 * showing a long unable_to_get_track_info toast. No info dialog opens and no field changes.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

final class Audioplayer_1607056163_04c1cd0ddf_TrackInfoFailure implements Runnable {
    final Audioplayer_1607056163_04c1cd0ddf activity;

    Audioplayer_1607056163_04c1cd0ddf_TrackInfoFailure(Audioplayer_1607056163_04c1cd0ddf activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audioplayer_1607056163_04c1cd0ddf.DIALOG_GETTRACKINFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
