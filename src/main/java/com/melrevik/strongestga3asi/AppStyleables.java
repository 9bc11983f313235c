package com.melrevik.strongestga3asi;

/**
 * The attribute sets that SlidingPanel and TintableImageView read; index 0 is the one they use.
 */
final class AppStyleables {
  private AppStyleables() {
  }

  static final class SlidingPanelStyleable {
    static final int[] SlidingPanel = { R.attr.duration };
    static final int[] TintableImageView = { R.attr.tint };

    private SlidingPanelStyleable() {
    }
  }
}
