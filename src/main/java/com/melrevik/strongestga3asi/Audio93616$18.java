package com.melrevik.strongestga3asi;

final class Audio93616$18 implements Runnable {
	final Audio93616 audio;
	final AudioItem item;

	Audio93616$18(Audio93616 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissCurrentDialog();
		// Lookup is cancelled before the fields are filled, so a late result cannot overwrite
		// them.
		audio.cancelTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		// No metadata is available here, so these fields are blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoData();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
