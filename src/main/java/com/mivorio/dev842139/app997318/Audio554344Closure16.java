/*
 * Hands the outcome of fetching one AudioItem back to the Audio554344 activity: results go to its
 * static handleFetchResult, and errors are reduced to a record of the failing URL.
 */
package com.mivorio.dev842139.app997318;

final class Audio554344Closure16 implements Fetcher.FetchListener {
    final Audio554344 activity;
    final AudioItem item;

    Audio554344Closure16(Audio554344 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        Audio554344.handleFetchResult(activity, item, fetchResult);
    }

    @Override
    public final void onError(String url, int error) {
        // Only these two error codes keep the URL
        if (error == Fetcher.ERROR_MALFORMED || error == Fetcher.ERROR_NO_STATUS_PAGE) {
            // Any other error code leaves lastBadHtml unchanged, so it keeps the URL of the latest
            // malformed or status-page-less fetch.
            activity.lastBadHtml = url;
        }
    }
}
