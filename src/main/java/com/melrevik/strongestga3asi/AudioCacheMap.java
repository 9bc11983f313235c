/*
 * Keeps one record per key (state, completed flag, file path, progress). Setters create a record
 * the first time a key is touched, while getters answer defaults for unknown keys without creating
 * one. A state change is recorded under the object's lock and reported to the single listener only
 * after the lock is released. The same records round-trip through toJson and fromJson for the
 * loader and saver, and through writeToParcel and CREATOR for intents.
 */
package com.melrevik.strongestga3asi;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore kept in memory. Its methods are synchronized, since the screens' sync tasks call
 * it from a worker thread. It travels between the services as a Parcelable, without its listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

  /** Sentinel for "no cache"; compared by reference. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /** Name of the cache directory's folder in the app's cache dir. */
  static final String DIRECTORY_NAME = "audio_cache";

  /**
   * Insertion order is kept, so writeToParcel lists keys in the order they were first recorded and
   * CREATOR rebuilds them in that same order.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private final String cacheDirectory;
  /**
   * The listener is never parcelled or written to JSON, so a map built by fromJson or CREATOR
   * starts without one.
   */
  private CacheListener listener;

  /**
   * A map whose files go to audio_cache in java.io.tmpdir, which is the app's cache dir on
   * Android: the runtime sets it before any component of the app is created. AudioCacheLoader
   * names the directory from its Context instead.
   */
  public AudioCacheMap() {
    this(new File(System.getProperty("java.io.tmpdir"), DIRECTORY_NAME).getPath());
  }

  AudioCacheMap(String cacheDirectory) {
    this.cacheDirectory = cacheDirectory;
  }

  // The record of key, created when it is missing. The caller holds the lock.
  private CacheItem record(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
    }
    return item;
  }

  // Called outside the lock, so a listener may call back into the map.
  private void notifyChanged(CacheListener target, String key, CacheItem.CacheState status) {
    if (target != null) {
      target.onStatusChanged(key, status);
    }
  }

  @Override
  public synchronized CacheItem getItem(String key) {
    // A copy, so the caller reads a consistent record and changes go through the setters.
    CacheItem item = items.get(key);
    // An unknown key yields a fresh empty record rather than null, and that copy is never added to
    // the map.
    CacheItem copy = CacheItem.empty();
    if (item != null) {
      copy.state = item.state;
      copy.completed = item.completed;
      copy.filePath = item.filePath;
      copy.progress = item.progress;
    }
    return copy;
  }

  @Override
  public String getCacheDirectory() {
    return cacheDirectory;
  }

  @Override
  public synchronized void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void setProgress(String key, int progress) {
    record(key).progress = progress;
  }

  @Override
  public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
    CacheListener target;
    synchronized (this) {
      CacheItem item = record(key);
      item.progress = progress;
      // The listener hears only of a state that differs from the one before.
      target = (item.state != status ? listener : null);
      item.state = status;
    }
    // Because target is null when nothing changed, calling setStatus(k, S) twice notifies the
    // listener only once: the second call finds the state already S.
    notifyChanged(target, key, status);
  }

  @Override
  public void setStatus(String key, CacheItem.CacheState status) {
    CacheListener target;
    synchronized (this) {
      CacheItem item = record(key);
      target = (item.state != status ? listener : null);
      item.state = status;
    }
    notifyChanged(target, key, status);
  }

  @Override
  public synchronized void setFilePath(String key, String filePath) {
    record(key).filePath = filePath;
  }

  @Override
  public synchronized void setCompleted(String key, boolean completed) {
    record(key).completed = completed;
  }

  @Override
  public synchronized boolean isTracked(String key) {
    // This is true even for a record that only setProgress created and that never completed.
    return items.containsKey(key);
  }

  @Override
  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.completed;
  }

  @Override
  public synchronized CacheItem.CacheState getStatus(String key) {
    CacheItem item = items.get(key);
    return (item != null ? item.state : CacheItem.CacheState.NONE);
  }

  @Override
  public synchronized String getFilePath(String key) {
    CacheItem item = items.get(key);
    // An unknown key gives ""; a known key gives whatever path was last stored, which getFileName
    // still checks for null.
    return (item != null ? item.filePath : "");
  }

  @Override
  public synchronized String getFileName(String key) {
    // Calling the synchronized getFilePath while the lock is already held works because Java
    // monitors are reentrant.
    String path = getFilePath(key);
    // For example, a path ending in audio_cache/abc gives "abc", and an empty or null path gives
    // "".
    return (path == null || path.length() == 0 ? "" : new File(path).getName());
  }

  @Override
  public String generateFilePath(String key) {
    // A name-based UUID (MD5) of the URI: the same on every run, and safe as a file name.
    String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    // Only the path is built; nothing is created on disk, and the same key always maps to the same
    // file.
    return new File(cacheDirectory, name).getPath();
  }

  /** The records as JSON, {key: {state (by name), completed, filePath, progress}}. */
  synchronized JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      JSONObject record = new JSONObject();
      // The state is stored by name so that fromJson can turn it back with valueOf.
      record.put("state", item.state.name());
      record.put("completed", item.completed);
      // org.json's put with a null value removes the key, so a null path is simply absent from the
      // JSON, and fromJson's optString reads it back as "".
      record.put("filePath", item.filePath);
      record.put("progress", item.progress);
      json.put(entry.getKey(), record);
    }
    return json;
  }

  /**
   * Reads what toJson wrote. A state name that is not a CacheState throws
   * IllegalArgumentException.
   */
  static AudioCacheMap fromJson(JSONObject json, String cacheDirectory) throws JSONException {
    AudioCacheMap map = new AudioCacheMap(cacheDirectory);
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Every value must be an object holding state, completed and progress, otherwise
      // JSONException is thrown and the whole load fails.
      JSONObject record = json.getJSONObject(key);
      // On a new map, record always creates a new entry, and JSON object keys are unique, so no
      // record is overwritten.
      CacheItem item = map.record(key);
      item.state = CacheItem.CacheState.valueOf(record.getString("state"));
      item.completed = record.getBoolean("completed");
      item.filePath = record.optString("filePath", "");
      item.progress = record.getInt("progress");
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  // The listener stays behind: the receiving side attaches its own.
  @Override
  public synchronized void writeToParcel(Parcel dest, int flags) {
    // The field order written here is the read order CREATOR relies on; a change to one method
    // must be made in the other as well.
    dest.writeString(cacheDirectory);
    dest.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      dest.writeString(entry.getKey());
      dest.writeString(item.state.name());
      dest.writeInt(item.completed ? 1 : 0);
      dest.writeString(item.filePath);
      dest.writeInt(item.progress);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR =
      new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
          AudioCacheMap map = new AudioCacheMap(in.readString());
          // The loop counts down from the size that was written, and each pass reads the five
          // values in writeToParcel's order.
          for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.record(in.readString());
            item.state = CacheItem.CacheState.valueOf(in.readString());
            item.completed = in.readInt() != 0;
            // Unlike fromJson, this keeps a null path as null.
            item.filePath = in.readString();
            item.progress = in.readInt();
          }
          return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
          return new AudioCacheMap[size];
        }
      };
}
