/*
 * Turns a millisecond count into a clock string, clamping negative input to zero and dropping
 * partial seconds.
 */
package com.melrevik.strongestga3asi;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
  private TimeFormatter() {
  }

  static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    if (hours > 0) {
      // Minutes wrap at 60 here: 3725000 ms is 3725 s, which gives 1:02:05.
      return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
    }
    // Below an hour minutes are not padded: 4000 ms gives 0:04 and 605000 ms gives 10:05.
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
