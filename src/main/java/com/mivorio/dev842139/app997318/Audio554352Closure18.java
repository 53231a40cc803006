/*
 * Shows dialog 2 with only the item's title and description, and blanks artist, album, year and
 * shoutcast after closing dialog 3 and clearing the pending task and item; this matches the
 * null-result case in Audio554352Closure17.
 */
package com.mivorio.dev842139.app997318;

final class Audio554352Closure18
	implements Runnable
{

	Audio554352Closure18(Audio554352 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio554352.clearTrackInfoTask(activity);
		Audio554352.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio554352.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio554352 activity;
	final AudioItem item;
}
