/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev842139.app997318;

import android.widget.Toast;

final class Audio554348Closure19 implements Runnable {
	
	final Audio554348 owner;
	
	Audio554348Closure19(Audio554348 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner,
					   R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
