/*
 * Two process-wide switches, read through static getters; volatile makes a write on one thread
 * visible to readers on the others.
 */
package com.melrevik.strongestga3asi;

/**
 * Cache settings. The callers ask without a Context, so they are process-wide static state; the
 * app has no screen that changes them.
 */
public class CachePreferences {
  /** Off: nothing is downloaded and no record counts as a cached file. */
  static volatile boolean cachingEnabled = true;
  /** On: the screens restart the QUEUED downloads when they sync their rows. */
  static volatile boolean autoDownloadEnabled = true;

  public static boolean isCachingEnabled() {
    return cachingEnabled;
  }

  public static boolean isAutoDownloadEnabled() {
    return autoDownloadEnabled;
  }
}
