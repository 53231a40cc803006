/*
 * Handles track info for one item: it closes dialog 3, clears the pending task and item, fills the
 * owner's track-info fields and opens dialog 2.
 */
package com.mivorio.dev842139.app997318;

final class Audio554348Closure17 implements InfoCallback {
	
	final Audio554348 owner;
	final AudioItem item;
	
	Audio554348Closure17(Audio554348 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {						
		owner.removeDialog(3);
		
		Audio554348.clearTrackInfoTask(owner);
												
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with blank artist, album and year beside the
		// item's own title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio554348.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		Audio554348.clearPendingTrackItem(owner);
		owner.showDialog(2);
	}
	
}
