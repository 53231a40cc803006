/*
 * Shows the track-info dialog when no details are available: it keeps the item's title and
 * description, blanks the other fields, and first clears the pending task and item.
 */
package com.mivorio.dev842139.app997318;

final class Audio554351Closure18 implements Runnable {
    private final Audio554351 owner;
    private final AudioItem item;

    Audio554351Closure18(final Audio554351 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio554351.clearTrackInfoTask(this.owner);
        Audio554351.clearPendingTrackItem(this.owner);
        // Artist, album and year become empty strings, never null.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio554351.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
