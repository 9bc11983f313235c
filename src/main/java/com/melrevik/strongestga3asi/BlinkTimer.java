/*
 * Repeats the given Runnable on the main looper every 500 ms until stopped. The loop runs the tick
 * and then posts itself again, so start and stop only add or remove that one posted callback.
 */
package com.melrevik.strongestga3asi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
final class BlinkTimer {
  private static final long PERIOD_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, PERIOD_MILLIS);
    }
  };

  BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /**
   * Starting again restarts the period instead of adding a second loop.
   */
  void start() {
    handler.removeCallbacks(loop);
    // The first tick comes one period after start, not at once.
    handler.postDelayed(loop, PERIOD_MILLIS);
  }

  void stop() {
    handler.removeCallbacks(loop);
  }
}
