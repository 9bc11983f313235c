/*
 * Tests how Audio93613's playlist manager picks between loading the saved list file and expanding
 * the bundled entries, how a bad or stale file falls back to expanding, and how a cancel ends a
 * running expansion. Each test makes its own ServiceHost. It then either runs everything or starts
 * the manager's intent by hand so the status can be read before the job ends. A builder is also
 * run directly on an m3u entry to check which of its lines become tracks.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;

/**
 * The refresh job of a screen with an expandable entry, through Audio93613 and its manager. The
 * expanded list holds the three bundled sounds and the two that sounds.m3u lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRefreshTest {
  private static final String FILE = "Audio93613_playlist.json";
  /**
   * Used to backdate the saved file by 25 hours.
   */
  private static final long HOUR = 60 * 60 * 1000L;

  private static int rows(Audio93613 activity) {
    return ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
  }

  private static boolean waitsFor(Thread thread, Object lock) {
    // Gets the lock the thread is blocked or waiting on through the JVM's thread bean, and matches
    // it to lock by identity hash code.
    LockInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
    return info != null && info.getIdentityHashCode() == System.identityHashCode(lock);
  }

  // A saved list of one track, under the id the screen gives its list
  private static void writeSavedList(Context context) throws IOException {
    // One asset track, so a load shows 1 row where an expansion shows 5.
    Playlist saved = new Playlist.PlaylistBuilder("Audio93613/playlist_525787_550641_93613", "Saved")
        .addTracks(new String[] { "sound2.wav" }, new String[] { "Saved tone" }, new String[] { "" },
            new String[] { "asset" }).build();
    // Written before the activity is built, so the manager finds it when it starts.
    new Playlist.PlaylistFile(saved).write(context, FILE);
  }

  @Test
  public void firstStartExpandsWithTheSpinnerOnThenSaves() {
    ServiceHost host = new ServiceHost();
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

    // The intent is started without running it, so the status can be read while the job still
    // waits.
    host.start(shadowOf(activity.getApplication()).getNextStartedService());
    // With no saved file the status is NOT_FOUND, and the refresh spinner shows until the job has
    // run.
    assertEquals(PlaylistStatus.NOT_FOUND, Audio93613_PlaylistManager.getStatus(activity));
    assertTrue(refresh.isActionViewExpanded());
    host.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(5, rows(activity));
    assertEquals(PlaylistStatus.SAVED, Audio93613_PlaylistManager.getStatus(activity));
    assertTrue(activity.getFileStreamPath(FILE).exists());
  }

  @Test
  public void aFreshSavedListLoadsInsteadOfExpanding() throws IOException {
    ServiceHost host = new ServiceHost();
    writeSavedList(RuntimeEnvironment.getApplication());
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();

    assertEquals(1, rows(activity));
    assertEquals("Saved tone", Audio93613_PlaylistManager.getCurrentPlaylist().getItem(0).title);
  }

  @Test
  public void aStaleSavedListExpands() throws IOException {
    ServiceHost host = new ServiceHost();
    writeSavedList(RuntimeEnvironment.getApplication());
    // Backdated 25 hours, so the saved list counts as stale and gets expanded instead of loaded.
    RuntimeEnvironment.getApplication().getFileStreamPath(FILE)
        .setLastModified(System.currentTimeMillis() - 25 * HOUR);
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();

    assertEquals(5, rows(activity));
  }

  @Test
  public void aSavedFileThatIsNoPlaylistIsALoadErrorAndExpands() throws IOException {
    ServiceHost host = new ServiceHost();
    try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(FILE, Context.MODE_PRIVATE)) {
      // Bytes that are not a playlist, so the load fails before the expansion runs.
      out.write("not a playlist".getBytes("UTF-8"));
    }
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.start(shadowOf(activity.getApplication()).getNextStartedService());
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio93613_PlaylistManager.getStatus(activity));
    host.run();
    assertEquals(5, rows(activity));
  }

  @Test
  public void cancelStopsARunningExpansion() throws InterruptedException {
    ServiceHost host = new ServiceHost();
    Audio93613 activity = Robolectric.buildActivity(Audio93613.class).setup().get();
    host.run();
    // Refresh is clicked after the first expansion has finished and left 5 rows.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    Intent expand = shadowOf(activity.getApplication()).getNextStartedService();
    Audio93613_PlaylistManager manager = host.service(Audio93613_PlaylistManager.class);
    Looper worker = host.worker(Audio93613_PlaylistManager.class);

    // AssetManager locks itself for every resource read, so while the test holds that lock the
    // worker waits inside the job, at its first read of the arrays.
    Object assets = activity.getAssets();
    synchronized (assets) {
      manager.onStartCommand(expand, 0, 0);
      // Polls until the worker thread is blocked on the asset lock, which shows the job is inside
      // its expansion.
      while (!waitsFor(worker.getThread(), assets)) {
        Thread.sleep(5);
      }
      assertEquals(PlaylistStatus.EXPANDING, Audio93613_PlaylistManager.getStatus(activity));
      // The cancel is sent while the job is still blocked, before the lock is let go.
      manager.onStartCommand(new Intent("com.melrevik.strongestga3asi.Audio93613.PlaylistManager.action.CANCEL",
          null, activity, Audio93613_PlaylistManager.class), 0, 0);
    }
    // Leaving the block released the lock; idling the worker and then the main looper lets the job
    // end and its result reach the screen.
    shadowOf(worker).idle();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93613_PlaylistManager.getStatus(activity));
    // The rows are still the five from the first expansion, since the cancelled one replaced
    // nothing.
    assertEquals(5, rows(activity));
  }

  @Test
  public void anM3uListsItsLinesButNotCommentsOrBlankLines() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    // The id is set directly because this builder constructor does not take one.
    builder.id = "Audio93613/sounds";
    Playlist list = builder.addTracks(new String[] { "sounds.m3u" }, new String[] { "Two tones" },
        new String[] { "" }, new String[] { "playlist" }).build();

    assertEquals(2, list.size());
    assertEquals("sound1.wav", list.getUri(0));
    assertEquals("sound3.wav", list.getUri(1));
    // A track's title is its file name without the extension, as with sound1.wav giving sound1.
    assertEquals("sound1", list.getItem(0).title);
    // Lines listed in the m3u become asset tracks.
    assertEquals(AudioItem.TrackType.ASSET, list.getItem(1).trackType);
  }
}
