/*
 * Robolectric tests of AudioCacheService against a local HttpServer: a download, a file already in
 * the cache, failed fetches, delete, and saving, loading and switching the map file, including the
 * switch a screen makes when it opens. Commands go in as intents built by command(). Results are
 * read back from the broadcasts the application recorded, filtered by action and extras.
 * AsyncTasks run on the calling thread, and host.run() after each command lets the rest finish
 * before any assert.
 */
package com.melrevik.strongestga3asi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Prefix shared by the service's action, broadcast and extra names; every key the tests build
   * starts with it.
   */
  private static final String P = "com.melrevik.strongestga3asi.";
  /**
   * The body served as audio and written by cached(); file contents are compared byte for byte
   * against it.
   */
  private static final byte[] TONE = "RIFF tone bytes".getBytes(StandardCharsets.UTF_8);
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceHost host;
  private AudioCacheService cache;
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    // /tone.wav answers audio, /page.html a web page; any other path is a 404.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tone.wav", exchange -> answer(exchange, "audio/wav", TONE));
    server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8",
        "<html></html>".getBytes(StandardCharsets.UTF_8)));
    server.start();
    // The server was bound to port 0, so the port the OS picked is read back after start.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The delete task runs at once; its reply still waits for the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    host = new ServiceHost();
    cache = host.service(AudioCacheService.class);
    // A loaded map keeps its downloads in the app's cache dir, not in the host's java.io.tmpdir.
    host.start(command("LOAD_CACHE", "FILENAME", "CacheTest_cache.dat"));
    // Every test starts with CacheTest_cache.dat loaded, and the switch tests expect it to be
    // saved when they move away from it.
    host.run();
  }

  @After
  public void tearDown() {
    // stop(0) returns without waiting for open exchanges to finish.
    server.stop(0);
  }

  private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // The length is fixed to the body's, and Content-Type is the only header that differs between
    // the audio and page answers.
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      // Closing the response body stream ends the exchange.
      out.write(body);
    }
  }

  private Intent command(String action, String extra, String value) {
    // For example, command("DELETE", "FROM_URI", u) gives the action P +
    // "AudioCache.action.DELETE" with the extra P + "extra.FROM_URI" set to u.
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    return intent.putExtra(P + "extra." + extra, value);
  }

  private void download(String uri) {
    // AUTOPLAY is set so that the DOWNLOADED broadcast can be checked to carry it back.
    host.start(command("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
    host.run();
  }

  /** The service's broadcasts of action (the part after "broadcast.") so far, in order. */
  private List<Intent> sent(String action) {
    List<Intent> found = new ArrayList<>();
    // The recorded list holds every broadcast since the application started, including those from
    // setUp's load, and not just this test's.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
        found.add(intent);
      }
    }
    return found;
  }

  /** The statuses that STATUS_CHANGE reported for key, in order. */
  private List<String> statuses(String key) {
    List<String> found = new ArrayList<>();
    for (Intent intent : sent("STATUS_CHANGE")) {
      // Status broadcasts name the record by its uri in the FILE extra, not in FROM_URI.
      if (key.equals(intent.getStringExtra(P + "extra.FILE"))) {
        found.add(intent.getStringExtra(P + "extra.STATUS"));
      }
    }
    return found;
  }

  /** Index of the broadcast of action for filename among all broadcasts, -1 when none. */
  private int indexOf(String action, String filename) {
    // Results are positions in the full broadcast list, so comparing two of them tells which
    // broadcast came first.
    List<Intent> all = shadowOf(app).getBroadcastIntents();
    for (int i = 0; i < all.size(); i++) {
      if ((P + "AudioCache.broadcast." + action).equals(all.get(i).getAction())
          && filename.equals(all.get(i).getStringExtra(P + "extra.FILENAME"))) {
        return i;
      }
    }
    return -1;
  }

  /** A record of uri whose file is in the cache directory, as a finished download leaves it. */
  private File cached(String uri) throws Exception {
    // Uses the service's own path for uri so the file sits where a download would put it; mkdirs
    // creates the cache directory if it is not there yet.
    File file = new File(cache.generateFilePath(uri));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), TONE);
    cache.setFilePath(uri, file.getPath());
    // A path, a completed flag and the file on disk together are the state that the next tests
    // treat as cached.
    cache.setCompleted(uri, true);
    return file;
  }

  @Test
  public void downloadIsQueuedThenFetchedIntoTheCacheDirectory() throws Exception {
    String uri = base + "/tone.wav";
    download(uri);

    // All three statuses must arrive, in this order, within one host.run().
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
    File file = new File(cache.getFilePath(uri));
    assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
    assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
    CacheItem item = cache.getItem(uri);
    assertTrue(item.completed);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    Intent done = sent("DOWNLOADED").get(0);
    assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
    assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
  }

  @Test
  public void fileOnDiskIsAlreadyInCache() throws Exception {
    String uri = base + "/tone.wav";
    File file = cached(uri);
    download(uri);

    Intent exists = sent("ALREADY_IN_CACHE").get(0);
    assertEquals(uri, exists.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(file.getPath(), exists.getStringExtra(P + "extra.TO_PATH"));
    assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    assertTrue(sent("DOWNLOADING").isEmpty());
  }

  @Test
  public void webPageAndFailedRequestEndInError() {
    // One answer is a 200 typed text/html and the other is a 404; both must end in ERROR and leave
    // no file behind.
    for (String uri : new String[] {base + "/page.html", base + "/missing.wav"}) {
      download(uri);

      assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
      assertFalse(cache.isCached(uri));
      // getFilePath still returns a path for a failed uri; only the file must be missing there.
      assertFalse(new File(cache.getFilePath(uri)).exists());
    }
    assertEquals(2, sent("ERROR").size());
    assertTrue(sent("DOWNLOADED").isEmpty());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheRecord() throws Exception {
    String uri = base + "/tone.wav";
    File file = cached(uri);
    host.start(command("DELETE", "FROM_URI", uri));
    host.run();

    assertFalse(file.exists());
    CacheItem item = cache.getItem(uri);
    assertFalse(item.completed);
    // Delete resets the record rather than dropping it: getItem still returns it, with completed
    // false and state READY.
    assertEquals(CacheItem.CacheState.READY, item.state);
    Intent deleted = sent("DELETED").get(0);
    assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
  }

  @Test
  public void savedMapLoadsBackWithItsRecords() throws Exception {
    String uri = base + "/tone.wav";
    File file = cached(uri);
    // PAUSED and 1500 are the values the save must carry back after the load.
    cache.setProgressStatus(uri, 1500, CacheItem.CacheState.PAUSED);
    host.start(command("SAVE_CACHE", "FILENAME", "round_trip.dat"));
    host.run();
    // Changes after the save are gone once the saved map is loaded.
    cache.setProgressStatus(uri, 0, CacheItem.CacheState.STOPPED);
    // A uri that is not in the saved file: the load must drop it, not merge it in.
    cache.setCompleted(base + "/later.wav", true);
    host.start(command("LOAD_CACHE", "FILENAME", "round_trip.dat"));
    host.run();

    // Each broadcast only has to exist; both carry the file name in FILENAME.
    assertTrue(indexOf("SAVED", "round_trip.dat") >= 0);
    assertTrue(indexOf("LOADED", "round_trip.dat") >= 0);
    CacheItem item = cache.getItem(uri);
    assertEquals(CacheItem.CacheState.PAUSED, item.state);
    assertTrue(item.completed);
    assertEquals(file.getPath(), item.filePath);
    assertEquals(1500, item.progress);
    assertFalse(cache.isTracked(base + "/later.wav"));
  }

  @Test
  public void switchSavesTheFirstFileBeforeLoadingTheSecond() {
    String uri = base + "/tone.wav";
    // switchCache is a direct call, yet its work still needs host.run() before the next step.
    cache.switchCache("Audio93613_cache.dat");
    host.run();
    cache.setProgress(uri, 700);
    cache.switchCache("Audio93614_cache.dat");
    host.run();

    int saved = indexOf("SAVED", "Audio93613_cache.dat");
    // The old file must be saved before the new one loads, or the 700 set under
    // Audio93613_cache.dat would be lost.
    assertTrue(saved >= 0 && saved < indexOf("LOADED", "Audio93614_cache.dat"));
    // The newly loaded file holds no record of uri.
    assertFalse(cache.isTracked(uri));
    cache.switchCache("Audio93613_cache.dat");
    host.run();
    // Switching back loads the earlier save, so the progress of 700 comes back.
    assertEquals(700, cache.getItem(uri).progress);
  }

  @Test
  public void screenSwitchesTheServiceToItsOwnFile() {
    String uri = base + "/tone.wav";
    cache.setProgress(uri, 700);
    // Opening Audio93613 must save the setUp file and then load Audio93613_cache.dat, dropping the
    // record set above.
    Robolectric.buildActivity(Audio93613.class).setup();
    host.run();

    int saved = indexOf("SAVED", "CacheTest_cache.dat");
    assertTrue(saved >= 0 && saved < indexOf("LOADED", "Audio93613_cache.dat"));
    assertFalse(cache.isTracked(uri));
  }

  @Test
  public void screenMarksARecordWhoseFileIsGoneWhenItOpens() throws Exception {
    String uri = "sound1.wav";      // the screen's first row
    cache.switchCache("Audio93613_cache.dat");
    host.run();
    // The service still holds the screen's records: the pass runs once the list has loaded.
    assertTrue(cached(uri).delete());
    ActivityController<Audio93613> first = Robolectric.buildActivity(Audio93613.class).setup();
    host.run();
    // The file was deleted behind the record's back, so opening the screen must clear completed.
    assertFalse(cache.getItem(uri).completed);
    // The first screen is paused and stopped before a second instance is built.
    first.pause().stop();

    // From another file, the screen's records load after its list.
    assertTrue(cached(uri).delete());
    cache.switchCache("CacheTest_cache.dat");
    host.run();
    Robolectric.buildActivity(Audio93613.class).setup();
    host.run();
    // The second screen loads that saved record after its list and must still clear completed.
    assertFalse(cache.getItem(uri).completed);
  }
}
