package com.melrevik.strongestga3asi;

import android.widget.Toast;

final class Audio93614$19 implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio93614 owner;

	Audio93614$19(Audio93614 audio) {
		super();
		owner = audio;
	}
}
