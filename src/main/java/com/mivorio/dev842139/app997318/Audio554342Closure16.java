/*
 * Hands a successful fetch for one audio item to a static handler on its owner; malformed-page or
 * no-status-page errors store the URL in lastBadHtml.
 */
package com.mivorio.dev842139.app997318;

final class Audio554342Closure16 implements Fetcher.FetchListener {
  final Audio554342 audio;

  final AudioItem item;

  Audio554342Closure16(Audio554342 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public void onFetched(FetchResult result) {
    Audio554342.handleFetchResult(audio, item, result);
  }

  @Override
  public void onError(String url, int code) {
    if (code == Fetcher.ERROR_MALFORMED || code == Fetcher.ERROR_NO_STATUS_PAGE)
      audio.lastBadHtml = url;
  }
}
