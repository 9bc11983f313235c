package com.melrevik.strongestga3asi;

final class Audio93614$18 implements Runnable {
	@Override
	public final void run() {
		// Shows the item's own title and description with every lookup field blanked, so nothing
		// from an earlier lookup remains.
		owner.removeDialog(3);
		Audio93614.stopTrackInfoLookup(owner);
		Audio93614.refreshTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio93614.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio93614 owner;
	final AudioItem item;

	Audio93614$18(Audio93614 audio, AudioItem audioitem) {
		super();
		owner = audio;
		item = audioitem;
	}
}
