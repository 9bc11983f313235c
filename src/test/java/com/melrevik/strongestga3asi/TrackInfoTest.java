/*
 * Runs the track info feature with each AsyncTask's background work held in the background list,
 * so a test can cancel or rotate between the request and its result and then let finish() run it.
 * A bundled sound gets tags through ShadowMediaMetadataRetriever. A stream is served by a local
 * HttpServer whose /7.html page holds a comma-separated status line, and open() writes a playlist
 * file so the screen loads that stream. Assertions read the dialog's rows, where a hidden row
 * gives null, and the screen's fields pendingItem, trackInfoTitle, trackInfoShoutcast and
 * lastBadHtml.
 */
package com.melrevik.strongestga3asi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The dialog joins its lines with the platform separator, so the expected texts must use it too.
   */
  private static final String EOL = System.lineSeparator();
  // The tasks' background work, run by finish() when a test chooses.
  private final List<Runnable> background = new ArrayList<>();
  private ServiceHost host;
  private HttpServer server;

  @Before
  public void setUp() {
    // Every task handed to the executor is queued in the list instead of running.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    host = new ServiceHost();
  }

  @After
  public void tearDown() {
    // Only the stream test creates a server.
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void bundledSoundShowsItsTagsAlsoAfterRotation() throws Exception {
    // Robolectric keys a descriptor's tags by the FileDescriptor object and the offset, and each
    // openFd gives a new object. The bundled sounds are slices of one package, so the offset alone
    // names them.
    DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
    try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio93613/sound2.wav")) {
      DataSource sound = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_TITLE, "Tagged tone");
      ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_ARTIST, "Tone maker");
      ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_YEAR, "2008");
    }
    // Row 1 of the bundled playlist is the sound tagged above.
    ActivityController<Audio93613> screen = open(null);
    askTrackInfo(screen, 1);
    finish();
    // Two passes: the same checks must hold before and after one rotation, which restores dialog
    // 2, the info dialog.
    for (int rotations = 0; rotations < 2; rotations++) {
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Tagged tone", text(info, R.id.title_text));
      assertEquals("Tone maker", text(info, R.id.artist_text));
      // The album was not tagged, so its row is hidden.
      assertNull(text(info, R.id.album_text));
      assertEquals("2008", text(info, R.id.year_text));
      // The description comes from the item itself rather than from the tags.
      assertEquals("Beep at 350 Hz", text(info, R.id.description_text));
      if (rotations == 0) {
        rotate(screen, 2);
      }
    }
  }

  @Test
  public void liveStreamShowsTheStatusPageFiguresAndSkipsABadPage() throws Exception {
    AtomicInteger asked = new AtomicInteger();
    // A one-element array so the handler can see the page being changed later. By position the
    // line gives 3 current listeners, status 1, peak 9, max 100, 2 unique and 128 kbps, followed
    // by a title that contains a comma.
    String[] page = {"<html><body>3,1,9,100,2,128,Band - Song, live</body></html>"};
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      asked.incrementAndGet();
      byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    ActivityController<Audio93613> screen = open(url);

    // Cancelling the progress dialog drops the lookup; a rotation keeps it and asks anew.
    askTrackInfo(screen, 0);
    // The dialog is cancelled before the queued work runs, so the server is never asked and the
    // pending item is cleared.
    ShadowDialog.getLatestDialog().cancel();
    finish();
    assertEquals(0, asked.get());
    assertNull(screen.get().pendingItem);
    askTrackInfo(screen, 0);
    // Dialog 3 is the progress dialog; across the request and the rotation, only one fetch reaches
    // the server.
    rotate(screen, 3);
    finish();
    assertEquals(1, asked.get());
    Dialog info = ShadowDialog.getLatestDialog();
    // The title is the item title, a blank line, then the stream title.
    assertEquals("Radio" + EOL + EOL + "Band - Song, live", text(info, R.id.title_text));
    // Traced from the page: 3 current and 2 unique give "Listeners: 3 (2 unique)", status 1 gives
    // "Online", and 128 gives the bitrate line.
    assertEquals("Online" + EOL + "Listeners: 3 (2 unique)" + EOL + "Peak listeners: 9" + EOL
        + "Max listeners: 100" + EOL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

    // A page that is no status line is remembered, and the stream is not asked again.
    page[0] = "<html><body>Not a SHOUTcast server</body></html>";
    // The first pass fetches the bad page and records the stream as bad; the second pass must not
    // fetch at all, so the count stays at 2.
    for (int i = 0; i < 2; i++) {
      info.cancel();
      askTrackInfo(screen, 0);
      finish();
      assertEquals("Radio", screen.get().trackInfoTitle);
      assertEquals("", screen.get().trackInfoShoutcast);
    }
    assertEquals(2, asked.get());
    assertEquals(url, screen.get().lastBadHtml);
  }

  @Test
  public void unreadableAssetShowsTheItemsOwnFields() throws Exception {
    // After a rotation the restored progress dialog asks before the playlist has loaded again,
    // so the bundled sound's folder is unknown and its asset can't be opened.
    ActivityController<Audio93613> screen = open(null);
    askTrackInfo(screen, 1);
    // rotate shows the progress dialog before host.run reloads the playlist, which is the case
    // described above.
    rotate(screen, 3);
    finish();
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Middle tone", text(info, R.id.title_text));
    assertEquals("Beep at 350 Hz", text(info, R.id.description_text));
    assertNull(text(info, R.id.artist_text));
  }

  @Test
  public void statusLineKeepsTheCommasOfTheSongTitle() {
    // Fields are read by position, and everything after the sixth comma is the title, commas
    // included.
    StreamInfo info = StreamInfoTask.parse("<html><body>3,0,9,100,2,128,A, B, C</body></html>");
    assertEquals(3, info.currentListeners);
    assertEquals(0, info.status);
    assertEquals(9, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(2, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("A, B, C", info.getStreamTitle());
  }

  /**
   * Opens the screen. A stream URL makes the screen's saved playlist a fresh one of that one
   * stream (title "Radio"), which the screen loads instead of expanding its own; null keeps the
   * bundled sounds.
   */
  private ActivityController<Audio93613> open(String streamUrl) throws IOException {
    if (streamUrl != null) {
      Playlist.PlaylistBuilder list = new Playlist.PlaylistBuilder("Audio93613/playlist_525787_550641_93613", "List");
      // One stream row: URL, title "Radio", an empty third column and the type "stream".
      list.addTracks(new String[]{streamUrl}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"});
      // Written before the activity is built, so the screen finds this file on its first load.
      new Playlist.PlaylistFile(list.build()).write(RuntimeEnvironment.getApplication(), "Audio93613_playlist.json");
    }
    ActivityController<Audio93613> screen = Robolectric.buildActivity(Audio93613.class).setup();
    host.run();
    return screen;
  }

  /**
   * Recreates the screen and shows the dialog that was on screen, as the platform restores its
   * managed dialogs (Robolectric keeps those in its own map, which a recreation does not carry).
   * Then the playlist loads again.
   */
  private void rotate(ActivityController<Audio93613> screen, int dialogId) {
    screen.recreate();
    // showDialog runs before host.run, so the dialog is restored while the playlist is still
    // unloaded.
    screen.get().showDialog(dialogId);
    host.run();
  }

  // Picks "Track info" in the row's context menu.
  private static void askTrackInfo(ActivityController<Audio93613> screen, int position) {
    // The item id is the row position, and group 6 selects "Track info".
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(6);
    screen.get().onContextItemSelected(item);
  }

  // Runs the pending background work, then delivers its results.
  private void finish() {
    // Idling first lets the screen queue its task. Each task is then run in order, and idling
    // after each one delivers its result, which may queue further tasks that the loop also runs.
    idle();
    while (!background.isEmpty()) {
      background.remove(0).run();
      idle();
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // A row's text, or null when the row is hidden.
  private static String text(Dialog dialog, int id) {
    TextView view = (TextView)dialog.findViewById(id);
    // Any visibility other than VISIBLE, whether INVISIBLE or GONE, gives null.
    return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
  }
}
