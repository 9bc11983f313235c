/*
 * Runs a MediaMetadataRetriever on one URI in doInBackground, then passes four tag strings to the
 * MetadataListener in onPostExecute.
 */
package com.melrevik.strongestga3asi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL (http or https) or by file path. A failure delivers
 * all nulls.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
  private final MetadataListener listener;

  RemoteTrackInfoTask(MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(String... params) {
    String uri = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The one-argument form takes local paths only; web URLs need the headers form.
      String lower = uri.toLowerCase();
      if (lower.startsWith("http://") || lower.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return readMetadata(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      // Four nulls, the length onPostExecute indexes, so the listener is still called exactly
      // once.
      return new String[4];
    } finally {
      // Runs on success and failure alike.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    listener.onMetadataRetrieved(tags[0], tags[1], tags[2], tags[3]);
  }
}
