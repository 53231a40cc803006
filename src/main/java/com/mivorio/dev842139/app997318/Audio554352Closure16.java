/*
 * Connects a fetch to Audio554352: a result goes with the stored AudioItem to handleFetchResult,
 * while an error only records the URL in lastBadHtml for the two listed codes and is otherwise
 * dropped.
 */
package com.mivorio.dev842139.app997318;

final class Audio554352Closure16
	implements Fetcher.FetchListener
{

	Audio554352Closure16(Audio554352 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		Audio554352.handleFetchResult(activity, item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Keep the URL for these error codes
		if (errorCode == Fetcher.ERROR_MALFORMED || errorCode == Fetcher.ERROR_NO_STATUS_PAGE)
			activity.lastBadHtml = url;
	}

	final Audio554352 activity;
	final AudioItem item;
}
