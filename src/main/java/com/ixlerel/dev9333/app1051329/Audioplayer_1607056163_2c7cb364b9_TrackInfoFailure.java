/*
 * Runnable that holds only the activity and is used when track info cannot be fetched. It writes
 * none of the track fields and never opens the info dialog, so nothing from the failed lookup is
 * shown.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

final class Audioplayer_1607056163_2c7cb364b9_TrackInfoFailure implements Runnable {
	final Audioplayer_1607056163_2c7cb364b9 outer;
	
	Audioplayer_1607056163_2c7cb364b9_TrackInfoFailure(Audioplayer_1607056163_2c7cb364b9 activity)
	{
	 	outer = activity;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1607056163_2c7cb364b9.DIALOG_GETTRACKINFO);
		// Closes dialog 3 and shows a long toast saying track info could not be fetched.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
