/*
 * Relays a fetch's outcome for one AudioItem to Audio554343, passing each successful result to its
 * static handler.
 */
package com.mivorio.dev842139.app997318;

final class Audio554343Closure16 implements Fetcher.FetchListener
{
	final Audio554343 audio;
	final AudioItem item;

	Audio554343Closure16(Audio554343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result) 
	{
		Audio554343.handleFetchResult(audio, item, result);
	}

	@Override
	public final void onError(String url, int errorCode) 
	{
		// Only these two error codes record the URL on the activity; any other error code is
		// dropped.
		if(errorCode == Fetcher.ERROR_MALFORMED || errorCode == Fetcher.ERROR_NO_STATUS_PAGE)
		{
			audio.lastBadHtml = url;
		}
	}
}
