package com.melrevik.strongestga3asi;

final class Audio93617$17
implements TrackInfoCallback
{
	final Audio93617
		audio;
	final AudioItem
		item;
	
	Audio93617$17(Audio93617 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result)
	{
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// updateTrackInfoViews so the views show this item.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			// Without metadata, the fields are blanked so values from an earlier track do not
			// show.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
