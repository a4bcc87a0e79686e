/*
 * Runnable that reports a failed track info lookup on the activity it is given.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

final class Audioplayer_1607056163_94d47f7376_TrackInfoFailure
	implements Runnable {
	final Audioplayer_1607056163_94d47f7376 outer;
	
	Audioplayer_1607056163_94d47f7376_TrackInfoFailure(final Audioplayer_1607056163_94d47f7376 outer)
	{
		this.outer = outer;
	}
	
	/**
	 * Removes dialog 3 and then shows a long toast.
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Same string resource and long duration as the other failure Runnable.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
