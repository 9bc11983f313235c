/*
 * The contract for storing download records keyed by a track's URI. A caller reads a record or a
 * single field, changes fields one at a time through the setters, and hears of each status change
 * through the one listener. Reads never fail on an unknown key, so callers need not check
 * isTracked first.
 */
package com.melrevik.strongestga3asi;

/**
 * Download records of remote tracks, keyed by the track's URI. Unknown keys read as
 * CacheItem.empty(), NONE and "", and every setter creates the record of a key it does not know.
 */
public interface CacheStore {

  /** Told of every status change; key is the track's URI. */
  interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }

  /**
   * Never null by the contract: an unknown key gives an empty record.
   */
  CacheItem getItem(String key);

  /** The directory the downloaded files go to. */
  String getCacheDirectory();

  /** Null removes the listener. */
  void setListener(CacheListener listener);

  /** progress is the saved playback position. */
  void setProgress(String key, int progress);

  void setProgressStatus(String key, int progress, CacheItem.CacheState status);

  /**
   * Creates the record when the key has none, and tells the listener.
   */
  void setStatus(String key, CacheItem.CacheState status);

  void setFilePath(String key, String filePath);

  /** completed tells whether the file was downloaded in full. */
  void setCompleted(String key, boolean completed);

  /** True when the key has a record. */
  boolean isTracked(String key);

  /** True when the key's record says its file was downloaded in full. */
  boolean isCached(String key);

  CacheItem.CacheState getStatus(String key);

  String getFilePath(String key);

  /** The name part of the key's file path. */
  String getFileName(String key);

  /** A path in the cache directory for the key's file; the same key always gives the same path. */
  String generateFilePath(String key);
}
