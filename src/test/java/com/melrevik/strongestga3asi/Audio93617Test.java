package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class Audio93617Test {
  @Test
  public void opensWithItsRowsAndPlaysTheTappedOne() throws Exception {
    ServiceHost host = new ServiceHost();
    Audio93617 activity = Robolectric.buildActivity(Audio93617.class).setup().get();
    host.run();

    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
    assertEquals(adapter.getItemCount(), list.getChildCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      assertEquals(((AudioItem)adapter.getItem(i)).title,
          ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    assertEquals(activity.getResources().getStringArray(R.array.Audio93617_track_titles)[0],
        ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

    // Each openFd gives a new FileDescriptor, which keys by identity: key the sound by its offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor afd = activity.getAssets().openFd("Audio93617/" + ((AudioItem)adapter.getItem(0)).uri);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
        afd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    afd.close();
    list.getChildAt(0).performClick();
    host.run();

    assertEquals(AudioService.PlaybackState.Playing, host.service(SoundboardService.class).getPlaybackState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
  }
}
