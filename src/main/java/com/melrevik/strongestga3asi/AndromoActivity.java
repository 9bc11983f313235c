package com.melrevik.strongestga3asi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view through the setContentView() hook, makes the
 * layout's Toolbar the support action bar, offers Up to the parent screen and hands the toolbar's
 * colours to the screen once its controls exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Sets the screen's layout; called from onCreate before the toolbar is looked up.
   */
  protected abstract void setContentView();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  /**
   * Called once the screen's onCreate has inflated its controls, with the toolbar's background and
   * title colours; -1 means no colour.
   */
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isParentReachable()) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The screen's onCreate has inflated the controls by now, so they can take the colours.
    onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
        ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this,
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme))));
  }

  public void setToolbarTitle(int resId) {
    setTitle(resId);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /**
   * The screens inflate their menu first; the flag is not used here.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = ParentChecker.findParent(this);
      if (parent != null) {
        Intent intent = new Intent(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Tells whether a screen has a parent to go Up to: the first class of its parent class names
   * that exists and is not the screen itself.
   */
  public static class ParentChecker {
    public boolean isReachable(AndromoActivity activity, String style) {
      return findParent(activity) != null;
    }

    static Class<?> findParent(AndromoActivity activity) {
      for (String name : activity.getParentClassNamesArray()) {
        try {
          Class<?> parent = Class.forName(name);
          return (parent == activity.getClass()) ? null : parent;
        } catch (ClassNotFoundException e) {
          // Try the next name.
        }
      }
      return null;
    }
  }
}
