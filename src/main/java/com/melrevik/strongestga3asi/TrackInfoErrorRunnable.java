package com.melrevik.strongestga3asi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio93615 activity;

  TrackInfoErrorRunnable(Audio93615 playaudio)
  {
    activity = playaudio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
