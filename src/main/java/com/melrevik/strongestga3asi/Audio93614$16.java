package com.melrevik.strongestga3asi;

/**
 * Forwards stream info to the owning Audio93614 for the given item.
 */
final class Audio93614$16 implements TrackLookup.Callback {
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audio93614.handleStreamInfo(owner, item, streamInfo);
	}

	@Override
	public final void onLookupResult(String html, int streamType) {
		// Only types -3 and -1 keep the returned HTML on the owner; every other type is ignored.
		switch (streamType) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final Audio93614 owner;
	final AudioItem item;

	Audio93614$16(Audio93614 audio, AudioItem audioitem) {
		super();
		owner = audio;
		item = audioitem;
	}
}
