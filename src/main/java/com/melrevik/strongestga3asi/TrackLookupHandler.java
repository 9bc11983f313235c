package com.melrevik.strongestga3asi;

/**
 * Lookup callback tied to one activity and the item being looked up.
 */
final class TrackLookupHandler implements StreamInfoTask.Listener {
  final AudioItem item; 
  final Audio93615 activity;

  TrackLookupHandler(Audio93615 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfoRetrieved(StreamInfo info)
  {
    // A null or empty result keeps the URL in lastBadHtml, so the next request for it skips the
    // query.
    if (info == null || info == StreamInfo.empty()) {
      activity.lastBadHtml = item.uri;
    }
    Audio93615.showTrackInfo(activity, item, info);
  }
}
