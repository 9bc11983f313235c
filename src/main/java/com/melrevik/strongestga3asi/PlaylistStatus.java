/*
 * Names the stages and outcomes of loading a saved playlist, expanding bundled lists and saving,
 * so each job can report where it stands.
 */
package com.melrevik.strongestga3asi;

/**
 * Progress of a playlist manager's jobs. The managers store the name in shared preferences and
 * send it with their broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
