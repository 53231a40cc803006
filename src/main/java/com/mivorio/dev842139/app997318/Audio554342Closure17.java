package com.mivorio.dev842139.app997318;

final class Audio554342Closure17 implements InfoCallback {
  final Audio554342 this$0;

  final AudioItem val$audioItem;

  Audio554342Closure17(Audio554342 audio, AudioItem audioItem) {
    this$0 = audio;
    val$audioItem = audioItem;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio554342.cancelTrackInfoLookup(this$0);
    this$0.title = val$audioItem.title;
    if (trackInfo != null) {
      this$0.artist = trackInfo.artist;
      this$0.album = trackInfo.album;
      this$0.genre = trackInfo.genre;
    } else {
      this$0.artist = "";
      this$0.album = "";
      this$0.genre = "";
    }
    this$0.comment = "";
    this$0.url = val$audioItem.url;
    Audio554342.applyTrackInfo(this$0);
    this$0.ready = true;
    Audio554342.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
