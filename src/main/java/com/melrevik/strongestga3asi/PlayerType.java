/*
 * Single-value enum whose name PodcastPreferences stores and reads back.
 */
package com.melrevik.strongestga3asi;

/**
 * How tracks are played; streamed from their URL is the only way the screens use.
 */
public enum PlayerType {
  STREAM
}
