/*
 * Runs on the IntentService worker thread. The map arrives as a parcelled copy, without its
 * listener, and is written as UTF-8 JSON in private mode, replacing any earlier file. The reply
 * starts as SAVED and is switched to ERROR only when building the JSON or writing it throws.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files, as the JSON that AudioCacheLoader
 * reads, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  static final String CAST_SAVED = "com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.SAVED";
  static final String CAST_ERROR = "com.melrevik.strongestga3asi.AudioCacheSaver.broadcast.ERROR";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
    AudioCacheMap map = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
    Intent reply = new Intent(CAST_SAVED);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.setPackage(getPackageName());
    reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
    try {
      // The JSON is built before the file is opened, so a JSONException leaves the previous file
      // untouched. Opening with MODE_PRIVATE would already truncate it.
      byte[] json = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
      OutputStream out = openFileOutput(filename, MODE_PRIVATE);
      try {
        out.write(json);
      } finally {
        // The stream is closed in finally so that a failed write still releases the file; a
        // failure in close also ends as ERROR.
        out.close();
      }
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      reply.setAction(CAST_ERROR);
    }
    sendBroadcast(reply);
  }
}
