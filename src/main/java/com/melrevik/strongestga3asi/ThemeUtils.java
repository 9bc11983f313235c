/*
 * Builds a copy of a theme with a style laid over it, and reads single colour attributes from a
 * theme. An id from resolveResourceId can go to obtainTheme, and that theme then goes to the text
 * colour getters. Every colour read goes through one private helper that asks for a one-attribute
 * TypedArray and always recycles it.
 */
package com.melrevik.strongestga3asi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the style that a theme attribute refers to.
 */
final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * Returns the resource id that the attribute refers to, or 0 when it does not resolve.
   */
  static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // The true flag follows references, so an attribute that points at another one yields the
    // final resource's id.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  static Resources.Theme obtainTheme(Context context, int styleRes) {
    Resources.Theme theme = context.getResources().newTheme();
    // The copy starts as the context's theme, so the style only overrides the attributes it sets,
    // and force=true lets it replace ones already there; the context's own theme object is not
    // changed.
    theme.setTo(context.getTheme());
    if (styleRes != 0) {
      theme.applyStyle(styleRes, true);
    }
    return theme;
  }

  /**
   * The theme's primary text colour, or -1 when it has none.
   */
  static int getTextColor(Resources.Theme theme) {
    return getColor(theme, android.R.attr.textColorPrimary, -1);
  }

  /**
   * The theme's secondary text colour, or base when it has none.
   */
  static int getSecondaryTextColor(Resources.Theme theme, int base) {
    return getColor(theme, android.R.attr.textColorSecondary, base);
  }

  /**
   * The colour value of the attribute, or -1 when it does not resolve.
   */
  static int resolveColor(Context context, int attr) {
    return getColor(context.getTheme(), attr, -1);
  }

  private static int getColor(Resources.Theme theme, int attr, int fallback) {
    // The array holds just the one requested attribute, which is why the colour is read at index
    // 0.
    TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
    try {
      // A colour state list, as text colour attributes usually are, gives its default colour here.
      return array.getColor(0, fallback);
    } finally {
      // Recycling runs in finally, so the array goes back even when getColor throws.
      array.recycle();
    }
  }
}
