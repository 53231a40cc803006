/*
 * Routes a fetch for one AudioItem back to its Audio554351 owner: results go to handleFetchResult,
 * and errors only record the failing URL in lastBadHtml for two codes.
 */
package com.mivorio.dev842139.app997318;

final class Audio554351Closure16 implements Fetcher.FetchListener {
    private final Audio554351 owner;
    private final AudioItem item;

    Audio554351Closure16(final Audio554351 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onFetched(FetchResult result) {
		Audio554351.handleFetchResult(this.owner, this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // Keep the URL only for these error codes
        if (errorCode == Fetcher.ERROR_MALFORMED || errorCode == Fetcher.ERROR_NO_STATUS_PAGE) {
            this.owner.lastBadHtml = url;
        }
	}
}
