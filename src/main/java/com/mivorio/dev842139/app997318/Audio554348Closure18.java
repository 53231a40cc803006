/*
 * Shows dialog 2 for one item without any looked-up info. It closes dialog 3 and clears the
 * pending task and item, leaving artist, album, year and shoutcast blank so only the item's title
 * and description appear.
 */
package com.mivorio.dev842139.app997318;

final class Audio554348Closure18 implements Runnable {
	
	final Audio554348 owner;
	final AudioItem item;
	
	Audio554348Closure18(Audio554348 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio554348.clearTrackInfoTask(owner);
		Audio554348.clearPendingTrackItem(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio554348.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
