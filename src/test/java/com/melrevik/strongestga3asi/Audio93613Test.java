package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio93613Test {
  @Test
  public void opensWithItsTitleAndOneRowPerTrack() {
    ServiceHost host = new ServiceHost();
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();

    assertEquals(activity.getString(R.string.Audio93613_activity_title),
        activity.getSupportActionBar().getTitle().toString());
    String[] titles = activity.getResources().getStringArray(R.array.Audio93613_track_titles);
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    assertEquals(titles.length, list.getChildCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
  }
}
