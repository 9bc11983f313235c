package com.melrevik.strongestga3asi;

/**
 * How podcast tracks are played: streamed from their URL, or from the downloaded file.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
