package com.melrevik.strongestga3asi;

import android.widget.Toast;

final class Audio93616$19 implements Runnable {
	final Audio93616 audio;

	Audio93616$19(Audio93616 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
