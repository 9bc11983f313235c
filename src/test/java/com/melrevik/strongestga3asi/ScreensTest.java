/*
 * Runs both tests once for each of the six screen classes, loading each class by name and finding
 * its resources from the screen name plus a suffix. The first test checks the toolbar title and
 * every row against the screen's title array. It then registers media info for the first row's
 * asset, taps the row, and expects SoundboardService to be playing and the pause control to show.
 * The second test simulates a dropped player connection and checks that stopping the screen still
 * unbinds it.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * Each of the six screens, created as Android does, shows its title and its own rows, plays a
 * tapped row, and lets go of its player when it stops.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class ScreensTest {
  /**
   * Simple class name of the screen under test, also the prefix of its resource names and its
   * asset folder.
   */
  private final String screen;

  public ScreensTest(String screen) {
    this.screen = screen;
  }

  /**
   * The name pattern "{0}" labels each run with its screen name.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] { { "Audio93613" }, { "Audio93614" }, { "Audio93615" },
        { "Audio93616" }, { "Audio93617" }, { "Audio93618" } });
  }

  private int resource(String type, String name) {
    // getIdentifier returns 0 for a missing name, and the getString or getStringArray call that
    // uses it then throws Resources.NotFoundException.
    return org.robolectric.RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.melrevik.strongestga3asi");
  }

  @Test
  public void opensWithItsRowsAndPlaysATappedRow() throws Exception {
    // Created before the activity so that the screen's binds reach the real services.
    ServiceHost host = new ServiceHost();
    AppCompatActivity activity = (AppCompatActivity)Robolectric.buildActivity(
        Class.forName("com.melrevik.strongestga3asi." + screen).asSubclass(AppCompatActivity.class)).setup().get();
    host.run();

    assertEquals(activity.getString(resource("string", screen + "_activity_title")),
        activity.getSupportActionBar().getTitle().toString());
    String[] titles = activity.getResources().getStringArray(resource("array", screen + "_track_titles"));
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
    // The last entry, sounds.m3u, expands into the two sounds it lists.
    assertEquals(titles.length + 1, adapter.getItemCount());
    // Every row must be laid out, which the h1000dp qualifier allows; otherwise the loop below
    // would check only the visible ones.
    assertEquals(adapter.getItemCount(), list.getChildCount());
    for (int i = 0; i < list.getChildCount(); i++) {
      String title = ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
      // With n titles there are n + 1 rows: rows 0 to n - 2 match the array, while rows n - 1 and
      // n come from the playlist file and are checked against the adapter's own item titles.
      assertEquals((i < titles.length - 1) ? titles[i] : ((AudioItem)adapter.getItem(i)).title, title);
    }

    // Each openFd makes a new FileDescriptor, so the bundled sounds are keyed by their offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The item's uri is relative to the screen's asset folder.
    AssetFileDescriptor fd = activity.getAssets().openFd(screen + "/" + ((AudioItem)adapter.getItem(0)).uri);
    // Registers this data source with a duration of 3000 ms and no preparation delay, so the
    // player the screen creates can be prepared.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
        fd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    list.getChildAt(0).performClick();
    // Delivers the play request that the tap started to SoundboardService.
    host.run();

    assertEquals(AudioService.PlaybackState.Playing, host.service(SoundboardService.class).getPlaybackState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void stopUnbindsAPlayerWhoseConnectionDropped() throws Exception {
    // Kept only for its side effect: it registers the binds, and the static current field holds on
    // to it.
    new ServiceHost();
    ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(
        Class.forName("com.melrevik.strongestga3asi." + screen).asSubclass(AppCompatActivity.class)).setup();
    // The player is bound first; a player process that dies drops its connection this way.
    ServiceConnection player = shadowOf(controller.get().getApplication()).getBoundServiceConnections().get(0);
    player.onServiceDisconnected(null);
    // Stopping must still unbind the connection even though it was reported as disconnected.
    controller.stop();
    assertTrue(shadowOf(controller.get().getApplication()).getUnboundServiceConnections().contains(player));
  }
}
