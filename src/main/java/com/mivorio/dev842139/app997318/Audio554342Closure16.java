package com.mivorio.dev842139.app997318;

final class Audio554342Closure16 implements Fetcher.FetchListener {
  final Audio554342 this$0;

  final AudioItem val$audioItem;

  Audio554342Closure16(Audio554342 audio, AudioItem audioItem) {
    this$0 = audio;
    val$audioItem = audioItem;
  }

  @Override
  public void onFetched(FetchResult result) {
    Audio554342.handleFetchResult(this$0, val$audioItem, result);
  }

  @Override
  public void onError(String s, int code) {
    if (code == -3 || code == -1)
      this$0.errorMessage = s;
  }
}
