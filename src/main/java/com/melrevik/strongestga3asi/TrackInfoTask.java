/*
 * Holds what the track info tasks share: a listener for the four tags, tag extraction from a
 * MediaMetadataRetriever, and its release. A task sets the retriever's data source, calls
 * readMetadata, and then release. The array that readMetadata returns is in the same order as the
 * listener's parameters.
 */
package com.melrevik.strongestga3asi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info queries. The screens keep any of them in one raw field, and only call
 * cancel(true) on it; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

  /** Receives the tags of a file or asset on the UI thread. Any argument may be null. */
  interface MetadataListener {
    void onMetadataRetrieved(String title, String album, String artist, String year);
  }

  /** Reads {title, album, artist, year} from a retriever whose data source is set. */
  static String[] readMetadata(MediaMetadataRetriever retriever) {
    // extractMetadata gives null for a tag the source lacks, so any entry may be null, which the
    // listener allows.
    return new String[]{
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
  }

  // Frees the retriever. release() declares IOException from API 29 on, and nothing before, so
  // the catch is wide enough to compile against either.
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // A failed release is only printed, so a caller's cleanup never throws from here.
      e.printStackTrace();
    }
  }
}
