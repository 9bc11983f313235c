/*
 * Describes one playlist track by its uri and type, plus display tags, with small predicates that
 * classify how the track is reached. Two items count as the same track when uri and type agree,
 * whatever their tags say. Parcelling writes the constructor's fields first and the tags after,
 * and the creator reads them back in exactly that order, with a null type staying null.
 */
package com.melrevik.strongestga3asi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable so it can travel in a Bundle or an Intent extra.
 */
public class AudioItem implements Parcelable {

  /**
   * How a track is reached. The track_types arrays hold the lower-case names ("asset", "remote",
   * "stream", "playlist").
   */
  public enum TrackType {
    // A sound bundled in the app's assets, under the playlist's folder
    ASSET,
    // A file behind an http(s) URL, which can be downloaded
    REMOTE,
    // A live stream behind an http(s) URL; it has no end and is never downloaded
    STREAM,
    // A bundled .m3u playlist, replaced by its tracks when the playlist is expanded
    PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  // For an asset, the file name inside the playlist's folder; otherwise the URL
  public String uri;
  /**
   * This can be null after unparcelling an item that was written without a type.
   */
  public TrackType trackType;

  public AudioItem(String uri, String title, String description, TrackType trackType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  /**
   * An item that matches no track, used where nothing is playing.
   */
  public static AudioItem empty() {
    // With an empty uri and type ASSET, this matches only another item that also has an empty uri
    // and ASSET.
    return new AudioItem("", "", "", TrackType.ASSET);
  }

  public boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  // Remote files and live streams; callers leave out live streams themselves.
  public boolean isDownloadable() {
    return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
  }

  // Only web links are worth sharing; an asset's name means nothing outside the app.
  public boolean isUriShareable() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /**
   * Same track: same uri and same type. Titles and tags may differ between two copies.
   */
  public boolean matches(AudioItem other) {
    // TextUtils.equals treats two null uris as equal, so two items with null uris and the same
    // type match.
    return other != null && TextUtils.equals(uri, other.uri) && trackType == other.trackType;
  }

  public static boolean areSameTrack(AudioItem first, AudioItem second) {
    // The same reference, including both null, counts as the same track; if only one of the two is
    // null, the result is false, either here or inside matches.
    return first == second || (first != null && first.matches(second));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The first three strings are read back as the constructor's uri, title and description, so
    // their order here must not change.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(trackType != null ? trackType.name() : null);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates arguments from left to right, so the three reads fill uri, title and
      // description in the order they were written.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      String type = in.readString();
      // A name that is not a TrackType makes valueOf throw IllegalArgumentException.
      item.trackType = (type != null) ? TrackType.valueOf(type) : null;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
