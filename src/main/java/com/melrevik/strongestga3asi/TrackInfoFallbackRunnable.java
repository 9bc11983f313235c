/*
 * Runnable that fills the Audio93615 activity's track-info fields from the AudioItem alone. It
 * clears pending state, dialog 3 and the progress dialog, takes the item's title and description,
 * and blanks artist, album, year and shoutcast. It then resets the scroll, marks the info as
 * showing and opens dialog 2.
 */
package com.melrevik.strongestga3asi;

final class TrackInfoFallbackRunnable implements Runnable {
  final AudioItem item; 
  final Audio93615 activity;

  TrackInfoFallbackRunnable(Audio93615 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio93615.clearPendingTrackInfo(activity);
    Audio93615.removeTrackInfoProgressDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio93615.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
