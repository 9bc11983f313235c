/*
 * Builds the screen named by the screen system property, prints its toolbar title and the title of
 * each laid-out row, and asserts nothing, so it fails only when the class is missing or cannot be
 * built.
 */
package com.melrevik.strongestga3asi;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start example: opens a screen in Robolectric as Android does (the one named by the
 * "screen" property, Audio93613 by default) and prints its toolbar title and its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class StartApp {
  @Test
  public void start() throws Exception {
    // Chosen with -Dscreen=<class name> on the test JVM.
    String screen = System.getProperty("screen", "Audio93613");
    ServiceHost host = new ServiceHost();
    Class<? extends Activity> cls =
        Class.forName("com.melrevik.strongestga3asi." + screen).asSubclass(Activity.class);
    AppCompatActivity activity = (AppCompatActivity)Robolectric.buildActivity(cls).setup().get();
    host.run();
    System.out.println(activity.getSupportActionBar().getTitle());
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println("  " + ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText());
    }
  }
}
