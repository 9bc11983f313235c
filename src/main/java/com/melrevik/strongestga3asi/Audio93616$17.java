package com.melrevik.strongestga3asi;

final class Audio93616$17 implements TrackInfoCallback {
	final Audio93616 audio;
	final AudioItem item;

	Audio93616$17(Audio93616 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown, so both never appear together.
		audio.removeDialog(3);
		audio.dismissCurrentDialog();
		audio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are blanked rather than kept from an earlier
		// track.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoData();
		audio.showingTrackInfo = true;
		audio.cancelTrackInfoLookup();
		audio.showDialog(2);
	}
}
