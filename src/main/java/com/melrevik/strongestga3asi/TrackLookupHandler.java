package com.melrevik.strongestga3asi;

import com.melrevik.strongestga3asi.TrackLookup.TrackLookupCallback;

/**
 * Lookup callback tied to one activity and the item being looked up.
 */
final class TrackLookupHandler implements TrackLookupCallback {
  final AudioItem item; 
  final Audio93615 activity;

  TrackLookupHandler(Audio93615 playaudio, AudioItem audioitem)
  {
    activity = playaudio;
    item = audioitem;
  }

  @Override
  public final void onDetailsLoaded(StreamInfo streaminfo)
  {
    Audio93615.showTrackInfo(activity, item, streaminfo);
  }

  @Override
  public final void onLookupError(String s, int i)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
    switch (i) {
      case -3:
      case -1:
        activity.lastBadHtml = s;
        break;
      default:
        break;
    }
  }
}
