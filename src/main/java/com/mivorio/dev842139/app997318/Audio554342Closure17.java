/*
 * Receives track details for one item, dismisses dialog 3, fills the owner's display fields and
 * opens dialog 2, taking title and URL from the item.
 */
package com.mivorio.dev842139.app997318;

final class Audio554342Closure17 implements InfoCallback {
  final Audio554342 audio;

  final AudioItem item;

  Audio554342Closure17(Audio554342 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio554342.clearTrackInfoTask(audio);
    audio.title = item.title;
    // A null result still opens the dialog, with empty artist, album and genre.
    if (trackInfo != null) {
      audio.artist = trackInfo.artist;
      audio.album = trackInfo.album;
      audio.genre = trackInfo.genre;
    } else {
      audio.artist = "";
      audio.album = "";
      audio.genre = "";
    }
    audio.comment = "";
    audio.url = item.url;
    Audio554342.resetTrackInfoScroll(audio);
    audio.showingTrackInfo = true;
    Audio554342.clearPendingTrackItem(audio);
    audio.showDialog(2);
  }
}
