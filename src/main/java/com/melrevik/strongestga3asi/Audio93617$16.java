package com.melrevik.strongestga3asi;

final class Audio93617$16
implements TrackInfoTask2.TrackLookupCallback
{
	final Audio93617
		audio;
	final AudioItem
		item;
	
	Audio93617$16(Audio93617 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html_text, int http_status)
	{
		// Only statuses -3 and -1 keep the returned HTML on the activity; all others are ignored.
		switch (http_status)
		{
		case -3:
		case -1:
			audio.lastBad7Html = html_text;
			break;
		default:
			break;
		}
	}
}
