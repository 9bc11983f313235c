/*
 * Listener that shows retrieved metadata on the Audio93615 activity. It clears dialog 3 and
 * pending state, and stores artist, album and year, with null becoming an empty string. The title
 * and description come from the item, so the retrieved title argument is not used. It then blanks
 * shoutcast, resets the scroll, removes the progress dialog and opens dialog 2.
 */
package com.melrevik.strongestga3asi;

final class TrackInfoResultHandler implements TrackInfoTask.MetadataListener {
  final AudioItem item; 
  final Audio93615 activity;

  TrackInfoResultHandler(Audio93615 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataRetrieved(String title, String album, String artist, String year)
  {
    activity.removeDialog(3);
    Audio93615.clearPendingTrackInfo(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = (artist != null) ? artist : "";
    activity.trackInfoAlbum = (album != null) ? album : "";
    activity.trackInfoYear = (year != null) ? year : "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio93615.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Audio93615.removeTrackInfoProgressDialog(activity);
    activity.showDialog(2);
  }
}
