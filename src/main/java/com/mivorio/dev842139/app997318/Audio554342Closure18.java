package com.mivorio.dev842139.app997318;

final class Audio554342Closure18 implements Runnable {
  final Audio554342 this$0;

  final AudioItem val$audioItem;

  Audio554342Closure18(Audio554342 audio, AudioItem audioItem) {
    this$0 = audio;
    val$audioItem = audioItem;
  }

  @Override
  public void run() {
    this$0.removeDialog(3);
    Audio554342.cancelTrackInfoLookup(this$0);
    Audio554342.prepareTrackInfoDialog(this$0);
    this$0.title = val$audioItem.title;
    this$0.artist = "";
    this$0.album = "";
    this$0.genre = "";
    this$0.comment = "";
    this$0.url = val$audioItem.url;
    Audio554342.applyTrackInfo(this$0);
    this$0.ready = true;
    this$0.showDialog(2);
  }
}
