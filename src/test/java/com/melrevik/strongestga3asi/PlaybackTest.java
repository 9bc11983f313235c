/*
 * Robolectric tests of the Audio93613 player: tapping rows, pause and play with the blinking time,
 * next and previous under each repeat and shuffle mode, rows that share a file, resuming after the
 * screen reopens, the seek bar, saved mode toggles, and the share and stop menus. setUp gives each
 * bundled track a known length so the time labels and end of track behaviour can be predicted. The
 * helpers act on views and then call host.run(). The asserts read both the SoundboardService held
 * by the host and the screen's views.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class PlaybackTest {
  private ServiceHost host;
  private Audio93613 activity;
  private SoundboardService service;
  private Playlist list;

  @Before
  public void setUp() throws Exception {
    // A FileDescriptor keys by identity, and each openFd makes a new one: key the bundled sounds
    // by their offset in the package instead, then register track i as (i + 3) seconds long.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    host = new ServiceHost();
    activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();
    service = host.service(SoundboardService.class);
    // The playlist is read once here; a test that rebuilds the screen reads it again.
    list = service.getPlaylist();
    // Lengths follow the resource array's order: for example row 1 is (1 + 3) s = 4 s and row 2 is
    // 5 s, which the time and seek checks rely on.
    String[] files = activity.getResources().getStringArray(R.array.Audio93613_track_files);
    for (int i = 0; i < files.length; i++) {
      AssetFileDescriptor fd = activity.getAssets().openFd("Audio93613/" + files[i]);
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
          fd.getLength()), new ShadowMediaPlayer.MediaInfo((i + 3) * 1000, 0));
      // Only the offset went into the key, so closing the descriptor does not affect the
      // registration.
      fd.close();
    }
  }

  private void tapRow(int position) {
    ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
    host.run();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    host.run();
  }

  private String text(int id) {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return activity.findViewById(id).getVisibility();
  }

  private void assertPlaying(int track) {
    // A row counts as playing only if the service state, the current item, the title label and the
    // play and pause buttons all agree.
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    assertEquals(list.getItem(track), service.getCurrentItem());
    assertEquals(list.getItem(track).title, text(R.id.track_title));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
  }

  private void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void tappingARowPlaysItsSound() {
    tapRow(1);
    assertPlaying(1);
    // Row 1 was registered as 4000 ms, so the total reads 0:04.
    assertEquals("0:04", text(R.id.time_total));
  }

  @Test
  public void pauseBlinksTheTimeAndPlayResumes() {
    tapRow(0);
    // A second of playing lets the resumed position be told apart from a restart.
    advance(1000);
    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(View.GONE, visibility(R.id.pause));
    // Half a second into the pause the time is hidden, and after another half second it is shown
    // again.
    advance(500);
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    advance(500);
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
    // Play is pressed at what would be the next hidden step, showing that resuming makes the time
    // visible.
    advance(500);
    click(R.id.play);
    assertPlaying(0);
    assertTrue(service.getCurrentPosition() >= 1000);     // resumed, not restarted
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
  }

  @Test
  public void nextAndPreviousFollowRepeatAndShuffle() {
    tapRow(0);
    click(R.id.next);
    assertPlaying(1);
    click(R.id.prev);
    click(R.id.prev);      // OFF: the first track rewinds instead of wrapping
    assertPlaying(0);
    click(R.id.indicator_repeat);      // ONE_TRACK: next still moves; the end of a track repeats it
    click(R.id.next);
    assertPlaying(1);
    // Row 1 is 4 s long, so 4.5 s runs past its end; ONE_TRACK restarts it, leaving the position
    // under a second.
    advance(4500);
    assertPlaying(1);
    assertTrue(service.getCurrentPosition() < 1000);
    click(R.id.indicator_repeat);      // ALL_TRACKS: both ends wrap
    // From row 1, two steps back pass row 0 and wrap to the last row.
    click(R.id.prev);
    click(R.id.prev);
    assertPlaying(list.size() - 1);
    click(R.id.next);
    assertPlaying(0);
    click(R.id.indicator_shuffle);     // SHUFFLE: next plays the one after it in the shuffled order
    AudioItem playing = service.getCurrentItem();
    // getCurrentIndex is the position in the shuffled order, so next must give the item at index +
    // 1, modulo size.
    int index = list.getCurrentIndex();
    assertEquals(playing, list.getItem(index));
    click(R.id.next);
    assertEquals(list.getItem((index + 1) % list.size()), service.getCurrentItem());
  }

  @Test
  public void afterShuffleEachRowPlaysTheSoundItShows() {
    click(R.id.indicator_shuffle);
    RecyclerView rows = (RecyclerView)activity.findViewById(R.id.recycler);
    for (int row = 0; row < list.size(); row++) {
      // Each row's title is read from its view, not from the list, before the row is tapped.
      String shown = ((TextView)rows.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
      tapRow(row);
      assertEquals(shown, service.getCurrentItem().title);
      // The tapped row must also be the one marked activated.
      assertTrue(rows.getChildAt(row).isActivated());
    }
  }

  @Test
  public void anotherRowWithTheSameFilePlaysThatRow() {
    tapRow(0);
    advance(1000);
    // Rows 0 and 3 share a uri in the bundled list, and the test depends on it.
    assertEquals(list.getItem(0).uri, list.getItem(3).uri);
    tapRow(3);
    assertPlaying(3);
    // Under a second: row 3 starts its shared file from the beginning rather than taking over row
    // 0's position.
    assertTrue(service.getCurrentPosition() < 1000);
    assertTrue(((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(3).isActivated());
  }

  @Test
  public void reopenedScreenResumesItsPausedRow() {
    tapRow(0);
    advance(1000);
    click(R.id.pause);
    // A new Audio93613 over the same service, as when the screen reopens; the paused row must
    // survive it.
    activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();
    list = service.getPlaylist();      // the screen's saved list, read anew
    tapRow(0);
    assertPlaying(0);
    assertTrue(service.getCurrentPosition() >= 1000);
  }

  @Test
  public void seekBarFollowsPlaybackAndSeeks() {
    tapRow(2);
    advance(2000);
    SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
    // Row 2 is (2 + 3) s, so the bar's max is 5000 ms.
    assertEquals(5000, bar.getMax());
    // Progress is compared in whole seconds, so small looper overshoots still pass.
    assertEquals(2, bar.getProgress() / 1000);
    assertEquals("0:02", text(R.id.time_current));
    assertEquals("0:05", text(R.id.time_total));
    // Calls the bar's listener as a user drag to 4000 ms would.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    host.run();
    assertEquals(4000, service.getCurrentPosition());
    assertEquals("0:04", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatTogglesArePersisted() {
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    // The modes are saved as their enum names in the AudioActivity preference file.
    assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
    click(R.id.indicator_repeat);
    // Two taps step repeat from OFF through ONE_TRACK to ALL_TRACKS.
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
    // The toolbar menu items set the same preferences as the indicators.
    menu(R.id.shuffle_mode_off);
    menu(R.id.repeat_mode_single);
    assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
    assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
    // After the menu is rebuilt, the checked item has to come from the saved mode.
    activity.invalidateOptionsMenu();
    host.run();
    assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
    tapRow(0);
    // The modes are checked on the service after a tap has started playback.
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
  }

  private Menu toolbarMenu() {
    return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void menu(int id) {
    toolbarMenu().performIdentifierAction(id, 0);
    host.run();
  }

  private String prefs(String key) {
    return activity.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
  }

  @Test
  public void shareAndStopSendWhatTheMenusBuild() {
    tapRow(1);
    menu(R.id.share);
    assertShared(activity.getString(R.string.listening_to, list.getItem(1).title));
    // Share from a row's context menu: with item id 2 the text names row 2, not the playing row 1.
    activity.onContextItemSelected(new RoboMenu(activity).add(4, 2, 0, "share"));
    assertShared(activity.getString(R.string.listening_to, list.getItem(2).title));
    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  private void assertShared(String text) {
    // Each call takes the next started intent off the queue, so the two shares are checked in
    // order.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals("text/plain", intent.getType());
    assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
