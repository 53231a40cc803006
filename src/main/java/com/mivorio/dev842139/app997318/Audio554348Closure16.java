/*
 * Passes a fetch result for one item to Audio554348.handleFetchResult, and records the URL of
 * fetches that fail as malformed or without a status page.
 */
package com.mivorio.dev842139.app997318;

final class Audio554348Closure16 implements Fetcher.FetchListener {

    final Audio554348 owner;
    final AudioItem item;

	Audio554348Closure16(Audio554348 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult) {
		Audio554348.handleFetchResult(owner, item, fetchResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Every other error code is ignored.
		if (errorCode == Fetcher.ERROR_MALFORMED || errorCode == Fetcher.ERROR_NO_STATUS_PAGE) {
			owner.lastBadHtml = url;
		}
	}
}
