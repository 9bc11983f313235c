package com.melrevik.strongestga3asi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not available here: it shows no ads and adds nothing to
 * the screen.
 */
final class AdManager {
  private AdManager() {
  }

  static void loadBannerAd(Activity activity, LinearLayout container) {
  }

  static void refreshAds() {
  }
}
