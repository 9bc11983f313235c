package com.melrevik.strongestga3asi;

final class Audio93616$16 implements TrackInfoTask2.TrackLookupCallback {
	final Audio93616 audio;
	final AudioItem item;

	Audio93616$16(Audio93616 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamFound(StreamInfo streamInfo) {
		audio.foundStream(item, streamInfo);
	}

	@Override
	public final void onLookupError(String string, int i) {
		// Only codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
		switch (i) {
			case -3 :
			case -1 :
				audio.lastBadHtml = string;
				break;
			default :
				break;
		}
	}
}
