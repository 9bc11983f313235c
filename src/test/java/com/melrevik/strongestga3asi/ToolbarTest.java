/*
 * Checks colours against values resolved from the dark action bar overlay theme: the control strip
 * takes colorPrimary, play is tinted with the primary text colour, and the shuffle and repeat
 * indicators with the secondary one. It then checks that a row's state icon switches tint as the
 * row's activation changes. The last two tests check Up navigation: Audio93614 starts Audio93613
 * and finishes, while Audio93613 does not show home-as-up.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
  /**
   * The assertions below compare with equals, which PorterDuffColorFilter bases on its colour and
   * mode.
   */
  private static PorterDuffColorFilter tint(int color) {
    return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  @Test
  public void controlsTakeTheToolbarColoursAndRowIconsFollowTheirState() {
    ServiceHost host = new ServiceHost();
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();
    TypedArray toolbar = new ContextThemeWrapper(activity, R.style.ThemeOverlay_AppCompat_Dark_ActionBar)
        .obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
    // A default of 0 is used only when the attribute does not resolve.
    int text = toolbar.getColor(0, 0);
    int inactive = toolbar.getColor(1, 0);
    toolbar.recycle();

    // The strip's background must be a ColorDrawable; any other drawable makes this cast fail.
    assertEquals(activity.getResources().getColor(R.color.colorPrimary),
        ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
    assertEquals(tint(text), ((ImageView)activity.findViewById(R.id.play)).getColorFilter());
    assertEquals(tint(inactive), ((ImageView)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    assertEquals(tint(inactive), ((ImageView)activity.findViewById(R.id.indicator_repeat)).getColorFilter());

    View row = ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0);
    ImageView state = (ImageView)row.findViewById(R.id.row_state);
    // Activation alone must switch the tint: activated gives colorAccent and not activated gives
    // the fixed colour below.
    row.setActivated(true);
    assertEquals(tint(activity.getResources().getColor(R.color.colorAccent)), state.getColorFilter());
    row.setActivated(false);
    assertEquals(tint(0xFF757575), state.getColorFilter());
  }

  @Test
  public void upStartsTheParentScreen() {
    new ServiceHost();
    Audio93614 activity = Robolectric.buildActivity(Audio93614.class).setup().get();
    // android.R.id.home is the id the toolbar's Up button sends.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertEquals(Audio93613.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theParentScreenOffersNoUp() {
    new ServiceHost();
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    // Masks the display options so that only the home-as-up bit decides the result.
    assertFalse((activity.getSupportActionBar().getDisplayOptions()
        & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
  }
}
