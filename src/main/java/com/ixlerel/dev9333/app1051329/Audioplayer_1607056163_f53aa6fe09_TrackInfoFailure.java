/*
 * Runnable for a failed lookup that drops dialog 3 and shows the unable_to_get_track_info text as
 * a long toast. It leaves the track-info fields unchanged.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1607056163_f53aa6fe09_TrackInfoFailure implements Runnable {

	Audioplayer_1607056163_f53aa6fe09_TrackInfoFailure(final Audioplayer_1607056163_f53aa6fe09 activity)
	{
		outer = activity;
	}

	final Audioplayer_1607056163_f53aa6fe09 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The player serves as the toast's Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
