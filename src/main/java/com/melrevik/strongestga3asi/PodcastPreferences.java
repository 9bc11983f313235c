/*
 * Reads the podcast player choice from the preferences file named after the package plus
 * "_preferences".
 */
package com.melrevik.strongestga3asi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Podcast settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
  static final String PLAYER_TYPE = "podcast_player_type";

  private PodcastPreferences() {
  }

  /** The stored PlayerType name; STREAM when none is stored. */
  public static PlayerType getPlayerType(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored name is not a PlayerType.
    return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
