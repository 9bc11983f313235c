/*
 * Robolectric tests of the Audio93616 screen: the current time blinks only while paused, and a
 * cancel sent to its playlist manager ends only the expansion queued before it. setUp builds the
 * activity, runs the host, and takes the SoundboardService and the list adapter. It also registers
 * the first row's asset with ShadowMediaPlayer under an offset key so that playback can prepare
 * it. Each click helper calls host.run() afterwards so the work the click queued is done before
 * any assert.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class Audio93616Test {
  private ServiceHost host;
  private Audio93616 activity;
  private SoundboardService service;
  private PlaylistAdapter adapter;

  @Before
  public void setUp() throws Exception {
    host = new ServiceHost();
    activity = Robolectric.buildActivity(Audio93616.class).setup().get();
    host.run();
    service = host.service(SoundboardService.class);
    adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
    // Each openFd makes a new FileDescriptor, so the first row's sound is keyed by its offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The key has to be built from the same asset path the screen opens, or the offsets would not
    // match.
    AssetFileDescriptor fd = activity.getAssets().openFd("Audio93616/" + item(0).uri);
    // MediaInfo(3000, 0) means a 3000 ms track with no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
        fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
  }

  private AudioItem item(int position) {
    return (AudioItem)adapter.getItem(position);
  }

  private void click(View view) {
    view.performClick();
    host.run();
  }

  private int visibility(int id) {
    return activity.findViewById(id).getVisibility();
  }

  @Test
  public void theCurrentTimeBlinksOnlyWhilePaused() {
    click(((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0));
    click(activity.findViewById(R.id.pause));
    // Half a second into the pause, the blink has hidden the current time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));

    click(activity.findViewById(R.id.play));
    // A full second of playing passes, covering any blink step left from the pause, and the time
    // must stay shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
  }

  @Test
  public void aCancelEndsTheExpansionQueuedBeforeItButNotTheOneAfter() {
    // A manager of its own, as the system starts one when none runs, with its worker held.
    Audio93616_PlaylistManager manager = Robolectric.buildService(Audio93616_PlaylistManager.class).create().get();
    // The worker looper is read from the private field mServiceLooper by name, so renaming it
    // breaks this test; pausing it keeps each queued command from running until the test steps it.
    ShadowLooper worker = shadowOf((Looper)ReflectionHelpers.getField(manager, "mServiceLooper"));
    worker.pause();
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // The refresh item starts an expansion; its intent is taken here so it can be delivered by
    // hand, twice.
    Intent expand = shadowOf(activity.getApplication()).getNextStartedService();
    // Start ids 1, 2 and 3 fix the order: expand, cancel, expand.
    manager.onStartCommand(expand, 0, 1);
    manager.onStartCommand(new Intent(Audio93616_PlaylistManager.ACTION_CANCEL, null, activity,
        Audio93616_PlaylistManager.class), 0, 2);
    manager.onStartCommand(expand, 0, 3);
    // With commands still queued on the paused worker, the manager must not have stopped itself.
    assertFalse(shadowOf(manager).isStoppedBySelf());
    // Only the first queued command runs, which is the expansion sent before the cancel, and it
    // ends as CANCELLED_EXPANDING.
    worker.runOneTask();
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93616_PlaylistManager.getStatus(activity));
    // An expansion asked for after the cancel runs as usual.
    worker.idle();
    assertEquals(PlaylistStatus.SAVED, Audio93616_PlaylistManager.getStatus(activity));
  }
}
