/*
 * Shows track info for one AudioItem without a lookup result: it dismisses dialog 3, clears the
 * task and pending item, takes title and description from the item, and shows dialog 2.
 */
package com.mivorio.dev842139.app997318;

final class Audio554344Closure18 implements Runnable {
    final Audio554344 activity;
    final AudioItem item;

    Audio554344Closure18(Audio554344 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio554344.clearTrackInfoTask(activity);
        Audio554344.clearPendingTrackItem(activity);
        activity.trackInfoTitle = item.title;
        // These blanks match what Audio554344Closure17 stores when TrackInfo is null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554344.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
