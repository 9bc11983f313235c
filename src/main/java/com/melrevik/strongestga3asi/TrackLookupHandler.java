package com.melrevik.strongestga3asi;

/**
 * Lookup callback tied to one activity and the item being looked up.
 */
final class TrackLookupHandler implements TrackInfoTask2.Listener {
  final AudioItem item; 
  final Audio93615 activity;

  TrackLookupHandler(Audio93615 playaudio, AudioItem audioitem)
  {
    activity = playaudio;
    item = audioitem;
  }

  @Override
  public final void onStreamInfoRetrieved(StreamInfo streaminfo)
  {
    // A null or empty result keeps the URL in lastBadHtml, so the next request for it skips the
    // query.
    if (streaminfo == null || streaminfo == StreamInfo.empty()) {
      activity.lastBadHtml = item.uri;
    }
    Audio93615.showTrackInfo(activity, item, streaminfo);
  }
}
