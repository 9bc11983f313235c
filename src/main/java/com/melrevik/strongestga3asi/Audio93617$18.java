package com.melrevik.strongestga3asi;

final class Audio93617$18
implements Runnable
{
	final Audio93617
		audio;
	final AudioItem
		item;
	
	Audio93617$18(Audio93617 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The same display as the metadata callback, but with only the item's own title and
		// description. Here prepareTrackInfoDialog runs before the fields are set.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
