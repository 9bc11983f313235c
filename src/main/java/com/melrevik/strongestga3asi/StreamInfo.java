/*
 * Immutable holder for one parsed 7.html reply: six counters and the current song title, with one
 * shared empty instance for failed or unparsable replies.
 */
package com.melrevik.strongestga3asi;

/**
 * The details a SHOUTcast server gives about a live stream (its 7.html page). Only
 * StreamInfoTask builds one; empty() stands for "no details" and is compared by reference.
 */
final class StreamInfo {
  /**
   * All zeros and an empty title; only identity with empty() tells it apart from a real reply that
   * happens to be all zeros.
   */
  private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  final int status;               // Non-zero when the source is on air.
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;              // In kbit/s.
  private final String streamTitle;

  // The arguments follow the column order of 7.html.
  StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
             int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    // Normalising null here is what makes getStreamTitle() never return null.
    this.streamTitle = (streamTitle != null) ? streamTitle : "";
  }

  /** The one shared "no details" instance. */
  static StreamInfo empty() {
    return EMPTY;
  }

  /** The song now playing, or "" when unknown; never null. */
  String getStreamTitle() {
    return streamTitle;
  }
}
