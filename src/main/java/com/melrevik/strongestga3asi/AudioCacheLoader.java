/*
 * Each request runs on the IntentService's single worker thread. It takes the file name from the
 * intent and parses the stored JSON into an AudioCacheMap whose downloads go to the context's
 * cache dir. It answers with exactly one broadcast, limited to this package, that echoes the file
 * name so a receiver can tell which file the reply is about.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map that AudioCacheSaver wrote to FILENAME in the app's files and broadcasts
 * LOADED with it as AUDIO_CACHE. A file that is not there yet loads as an empty map; one that
 * cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
  static final String CAST_LOADED = "com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.LOADED";
  static final String CAST_ERROR = "com.melrevik.strongestga3asi.AudioCacheLoader.broadcast.ERROR";

  static final String EXTRA_AUDIO_CACHE = "com.melrevik.strongestga3asi.extra.AUDIO_CACHE";
  static final String EXTRA_FILENAME = "com.melrevik.strongestga3asi.extra.FILENAME";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // With no intent there is neither a file name nor a request to answer, so nothing is
    // broadcast.
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // The downloads of the loaded map go to audio_cache in the app's cache dir.
    String directory = new File(getCacheDir(), AudioCacheMap.DIRECTORY_NAME).getPath();
    Intent reply = new Intent();
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.setPackage(getPackageName());
    reply.putExtra(EXTRA_FILENAME, filename);
    try {
      AudioCacheMap map;
      try {
        map = AudioCacheMap.fromJson(new JSONObject(read(filename)), directory);
      } catch (FileNotFoundException e) {
        map = new AudioCacheMap(directory);
      }
      reply.setAction(CAST_LOADED);
      reply.putExtra(EXTRA_AUDIO_CACHE, map);
    } catch (IOException | JSONException | IllegalArgumentException e) {
      e.printStackTrace();
      reply.setAction(CAST_ERROR);
    }
    sendBroadcast(reply);
  }

  // The whole file as UTF-8 text
  private String read(String filename) throws IOException {
    InputStream in = openFileInput(filename);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      // read returns -1 only at end of file, so the loop copies every chunk of up to 8192 bytes
      // before decoding.
      while ((count = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
      // The bytes are decoded only once all of them are in, so a multi-byte character split across
      // two reads still decodes correctly.
      return bytes.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
