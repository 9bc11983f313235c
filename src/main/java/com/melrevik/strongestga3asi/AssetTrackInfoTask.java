package com.melrevik.strongestga3asi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task owns the descriptor it is given and closes it.
 * A failure delivers all nulls.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
  private final MetadataListener listener;

  AssetTrackInfoTask(MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The asset is a slice of the APK, so the offset and length select it.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readMetadata(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return new String[4];
    } finally {
      release(retriever);
      try {
        afd.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    listener.onMetadataRetrieved(tags[0], tags[1], tags[2], tags[3]);
  }
}
