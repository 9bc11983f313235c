/*
 * Runnable that removes dialog 3 from the Audio93615 activity and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.melrevik.strongestga3asi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio93615 activity;

  TrackInfoErrorRunnable(Audio93615 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
