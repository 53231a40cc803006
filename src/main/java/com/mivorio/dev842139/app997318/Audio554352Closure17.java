/*
 * Callback that, when track info arrives, closes dialog 3, clears the pending task and item,
 * copies the item's title and description and the result's artist, album and year into the
 * activity, and shows dialog 2.
 */
package com.mivorio.dev842139.app997318;

final class Audio554352Closure17
	implements InfoCallback
{

	Audio554352Closure17(Audio554352 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo new_track_info)
	{
		activity.removeDialog(3);
		Audio554352.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year empty.
		if (new_track_info != null)
		{
			activity.trackInfoArtist = new_track_info.artist;
			activity.trackInfoAlbum = new_track_info.album;
			activity.trackInfoYear = new_track_info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio554352.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio554352.clearPendingTrackItem(activity);
		activity.showDialog(2);
	}

	final Audio554352 activity;
	final AudioItem item;
}
