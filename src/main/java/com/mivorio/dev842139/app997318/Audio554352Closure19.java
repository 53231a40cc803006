/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev842139.app997318;

import android.widget.Toast;

final class Audio554352Closure19
	implements Runnable
{

	Audio554352Closure19(Audio554352 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio554352 activity;
}
