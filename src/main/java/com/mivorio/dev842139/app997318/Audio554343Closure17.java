/*
 * Fills the track-info fields of Audio554343 from a TrackInfo callback, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev842139.app997318;

final class Audio554343Closure17 implements InfoCallback
{
	final Audio554343 audio;
	final AudioItem item;
	
	Audio554343Closure17(Audio554343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		audio.removeDialog(3);
		Audio554343.clearTrackInfoTask(audio);
		audio.infoTitle = item.title;
		// A null info still opens the dialog, with artist, album and genre set to empty strings so
		// values from an earlier track are replaced.
		if(info != null)
		{
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio554343.resetTrackInfoScroll(audio);
		audio.showingInfo = true;
		Audio554343.clearPendingTrackItem(audio);
		audio.showDialog(2);
	}
}
