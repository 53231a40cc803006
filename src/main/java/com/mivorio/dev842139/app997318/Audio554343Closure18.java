/*
 * Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, genre and comment set empty.
 */
package com.mivorio.dev842139.app997318;

final class Audio554343Closure18 implements Runnable
{
	final Audio554343 audio;
	final AudioItem item;
	
	Audio554343Closure18(Audio554343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		// Dismisses dialog 3 and clears the track-info task and pending item before any field is
		// filled in.
		audio.removeDialog(3);
		Audio554343.clearTrackInfoTask(audio);
		Audio554343.clearPendingTrackItem(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio554343.resetTrackInfoScroll(audio);
		audio.showingInfo = true;
		audio.showDialog(2);
	}
}
