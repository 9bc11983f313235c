/*
 * Holds one track's download record as public, mutable fields that a CacheStore hands out and
 * updates.
 */
package com.melrevik.strongestga3asi;

/** One download record: what the track is doing, and where its file is. */
public class CacheItem {

  /**
   * Download states (the service's) and playback states (the screens'), one at a time: a
   * playback state overwrites a download state. READY means idle, whether or not the file exists.
   */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  public CacheState state = CacheState.NONE;
  /** True once the file was downloaded in full. */
  public boolean completed;
  public String filePath = "";
  /** The saved playback position. */
  public int progress;

  /** A new record with nothing in it, which is what an unknown key reads as. */
  public static CacheItem empty() {
    // A fresh instance on each call, so a caller that changes it touches no other record.
    return new CacheItem();
  }
}
