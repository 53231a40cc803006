/*
 * Fills the activity's track-info fields for one AudioItem once a lookup answers, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item; artist, album and year
 * come from the TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev842139.app997318;

final class Audio554344Closure17 implements InfoCallback {
    final Audio554344 activity;
    final AudioItem item;

    Audio554344Closure17(Audio554344 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the finished task cleared before any field is set.
        activity.removeDialog(3);
        Audio554344.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked, whether or not info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554344.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio554344.clearPendingTrackItem(activity);
        // Dialog 2 is shown only after every field is set and the scroll reset, so it opens at the
        // top with this item's data.
        activity.showDialog(2);
    }
}
