/*
 * Gets the application's label as text, either from the string resource id that getDefault returns
 * or, when that id is not positive, through the package manager.
 */
package com.melrevik.strongestga3asi;

import android.content.Context;

/**
 * The name the share text falls back to when no track text exists: the application's label.
 */
final class ThemeColors {
  private ThemeColors() {
  }

  /**
   * The string resource of the application's label, 0 when it has none.
   */
  static int getDefault(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  static String getName(Context context, int resId) {
    // Any id of 0 or below skips getString and asks the package manager for the label, so an app
    // without a label resource still gets a name.
    return (resId > 0) ? context.getString(resId)
        : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
