/*
 * Dismisses dialog 3, clears pending lookup state and opens dialog 2 with only the item's title
 * and URL, every other field emptied.
 */
package com.mivorio.dev842139.app997318;

final class Audio554342Closure18 implements Runnable {
  final Audio554342 audio;

  final AudioItem item;

  Audio554342Closure18(Audio554342 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public void run() {
    audio.removeDialog(3);
    Audio554342.clearTrackInfoTask(audio);
    Audio554342.clearPendingTrackItem(audio);
    audio.title = item.title;
    // This is the same end state as a null track-info result.
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    audio.comment = "";
    audio.url = item.url;
    Audio554342.resetTrackInfoScroll(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
