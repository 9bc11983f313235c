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
// Tall enough for every row, so the list lays out one child per track.
@Config(qualifiers = "h1000dp")
public class Audio93618Test {
  @Test
  public void opensWithItsRowsAndPlaysATappedRow() throws Exception {
    // Each openFd makes a new FileDescriptor, so the bundled sounds are keyed by their offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    ServiceHost host = new ServiceHost();
    Audio93618 activity = Robolectric.buildActivity(Audio93618.class).setup().get();
    host.run();

    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
    assertEquals(adapter.getItemCount(), list.getChildCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      assertEquals(((AudioItem)adapter.getItem(i)).title,
          ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    assertEquals(activity.getResources().getStringArray(R.array.Audio93618_track_titles)[0],
        ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

    AssetFileDescriptor fd = activity.getAssets().openFd("Audio93618/" + ((AudioItem)adapter.getItem(0)).uri);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
        fd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    list.getChildAt(0).performClick();
    host.run();

    assertEquals(AudioService.PlaybackState.Playing,
        host.service(SoundboardService.class).getPlaybackState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
  }
}
