package com.melrevik.strongestga3asi;

final class Audio93614$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// Dialog 3 is dismissed and the lookup stopped before the result is shown.
		owner.removeDialog(3);
		Audio93614.stopTrackInfoLookup(owner);
		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The text is rebuilt from the fields just set, before dialog 2 is shown.
		Audio93614.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		Audio93614.refreshTrackInfo(owner);
		owner.showDialog(2);
	}

	final Audio93614 owner;
	final AudioItem item;

	Audio93614$17(Audio93614 audio, AudioItem audioitem) {
		super();
		owner = audio;
		item = audioitem;
	}
}
