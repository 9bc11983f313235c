package com.melrevik.strongestga3asi;

import android.widget.Toast;

final class Audio93617$19
implements Runnable
{
	final Audio93617
		audio;
	
	Audio93617$19(Audio93617 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown, using the activity as context.
		audio.removeDialog(3);
		
		Toast.makeText
		(
			audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		)
		.show();
	}
}
