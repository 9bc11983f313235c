/*
 * Holds an ordered track list with a current index and repeat and shuffle settings, and moves that
 * index through next(), previous() and shuffle(). PlaylistBuilder collects tracks from parallel
 * string arrays and, in build(), replaces each PLAYLIST-type track with the lines of its bundled
 * .m3u asset. It reads those assets through the static application context, which a builder made
 * with a Context or PlaylistFile.toPlaylist() must have set first. PlaylistFile turns a playlist
 * into a JSON file in app-private storage and back. Both loaders report progress in a volatile
 * LoaderState, so another thread can read it or cancel between reads.
 */
package com.melrevik.strongestga3asi;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. A screen builds one from its resource arrays, or
 * its playlist manager expands, loads or saves one on a worker thread; the playback service then
 * works on the same instance.
 */
public class Playlist {

  /**
   * OFF stops at either end. ONE_TRACK repeats the current track only on an automatic advance.
   * ALL_TRACKS wraps around at both ends.
   */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * Copied through the builder and stored in JSON by name; on reading, valueOf throws on an
   * unknown name, and open() reports that as FAILED.
   */
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  // MANUAL is a next button press, AUTOMATIC the end of a track.
  public enum TrackAdvance { MANUAL, AUTOMATIC }

  public enum SourceType { AUTOMATIC }

  /**
   * The application context, kept by the screens' builders. A playlist manager creates its
   * expander without a context, so the bundled .m3u files are opened through this one.
   */
  private static Context appContext;

  /**
   * Identity used by isSameAs(); expand() derives folder from its text before the first '/'.
   */
  public String id;
  public String title;
  // The asset folder of the bundled tracks: the part of the id before the first "/"
  public String folder;
  public String description;
  public String category;
  public String author;
  public String version;
  /**
   * next() and previous() read this on every step, so a change applies from the next move on.
   */
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  // Copied from the service, so rows drawn from the list show what it is doing
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  /**
   * Only code in this class, including PlaylistBuilder and PlaylistFile, adds to it; other callers
   * read it through getItem() and size().
   */
  private final ArrayList<AudioItem> items = new ArrayList<>();
  /**
   * -1 means nothing is selected. setCurrentIndex() and fromJson() store any value without a range
   * check, which is why reads go through getItem(), and getItem() returns null out of range.
   */
  private int currentIndex = -1;

  /**
   * Package-private, so code outside the package gets playlists from PlaylistBuilder or
   * PlaylistFile; a new one has no tracks and index -1.
   */
  Playlist() {
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  // Null for an index out of range.
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  // -1 when no track is selected.
  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * No range check is made. Example: 7 on a 5-track list makes getCurrentItem() null, and next()
   * under ALL_TRACKS then tests 8 < 5, fails, and wraps to 0.
   */
  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * The -1 test keeps a playlist with nothing selected from matching a position of -1.
   */
  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return (item != null) ? item.uri : null;
  }

  /**
   * Linear scan using AudioItem.matches(); the first match wins, and -1 means none matched.
   */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).matches(item)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * TextUtils.equals treats two nulls as equal, so a null uri finds the first track that has no
   * uri.
   */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reorders the tracks at random on every call. The current track stays current at its new
   * position.
   */
  public void shuffle() {
    // The current item is remembered by reference before reordering and then looked up again; with
    // no current item the index is left alone, so -1 stays -1.
    AudioItem current = getCurrentItem();
    Collections.shuffle(items);
    if (current != null) {
      currentIndex = items.indexOf(current);
    }
  }

  /**
   * Moves to the next track in list order. AUTOMATIC stays on the track under ONE_TRACK; a
   * MANUAL step always moves. Past the last track it wraps only under ALL_TRACKS, otherwise it
   * returns false and the index is unchanged.
   */
  public boolean next(TrackAdvance advance) {
    if (items.isEmpty()) {
      return false;
    }
    // The isValidIndex test means a playlist with nothing selected starts at track 0 even under
    // ONE_TRACK, because -1 + 1 = 0 below.
    if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return true;
    }
    // Example: with 3 tracks, index 1 moves to 2; at index 2 the test fails and control reaches
    // the wrap check.
    if (currentIndex + 1 < items.size()) {
      currentIndex++;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
      return true;
    }
    return false;
  }

  // Before the first track it wraps to the last only under ALL_TRACKS.
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    // From -1 on a non-empty list this falls through to the wrap check, so under ALL_TRACKS a
    // playlist with nothing selected starts at the last track.
    if (currentIndex > 0) {
      currentIndex--;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = items.size() - 1;
      return true;
    }
    return false;
  }

  // Same playlist: the ids match, whatever the order or the copy.
  public boolean isSameAs(Playlist other) {
    // A null id never matches, not even the same object.
    return other != null && id != null && id.equals(other.id);
  }

  // The same object, or the same tracks in the same order.
  public boolean sharesOrderWith(Playlist other) {
    if (other == this) {
      return true;
    }
    // Sizes are compared first so the loop can index both lists safely.
    if (other == null || other.items.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).matches(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reference identity only; unlike sharesOrderWith(), an equal copy is not identical.
   */
  public boolean isIdenticalTo(Object other) {
    return this == other;
  }

  /**
   * True when some track of the arrays is a bundled playlist, which the playlist manager must
   * expand on its worker thread.
   */
  public static boolean isExpandable(Context context, int typesArr, int filesArr) {
    // The scan stops at the first PLAYLIST entry. typeOf throws IllegalArgumentException if an
    // entry does not name a TrackType.
    for (String type : context.getResources().getStringArray(typesArr)) {
      if (typeOf(type) == AudioItem.TrackType.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  private static AudioItem.TrackType typeOf(String name) {
    // Trimming and upper-casing with Locale.US maps "playlist " to PLAYLIST whatever the device
    // locale. valueOf throws IllegalArgumentException on an unknown name, and a null name throws
    // NullPointerException at trim().
    return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
  }

  private static String folderOf(String id) {
    // Example: "rock/list.m3u" gives "rock". An id without '/', or a null id, gives null, and a
    // leading '/' gives "".
    int slash = (id != null) ? id.indexOf('/') : -1;
    return (slash >= 0) ? id.substring(0, slash) : null;
  }

  /**
   * Builds a playlist. A screen creates it with its Context, sets id, modes and owner and may add
   * its resource arrays. A playlist manager creates it from the base list's id and title, copies
   * the metadata, adds the arrays and calls build() on its worker thread, where every track of
   * type "playlist" is replaced by the tracks its bundled .m3u file lists. That build can be
   * cancelled from another thread.
   */
  public static class PlaylistBuilder {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String version;
    public SourceType sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;

    /**
     * addTracks fills this before build(), and expand() walks it in order, so bundled lists are
     * spliced in where they stood.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<>();
    /**
     * Volatile so isPending() and isRunning() on another thread see build()'s progress; it reuses
     * PlaylistFile's LoaderState values.
     */
    private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
    /**
     * cancel() sets this from any thread. expand() checks it before each track and addListedTracks
     * before each line, so a cancel takes effect at the next check, not at once.
     */
    private volatile boolean cancelled;

    /**
     * The application context, not the one passed in, goes into the static field shared by all
     * playlists, so the field does not hold the calling Activity or Service.
     */
    public PlaylistBuilder(Context context) {
      appContext = context.getApplicationContext();
    }

    /**
     * Leaves the static context unchanged; build() relies on one set earlier if any track is a
     * bundled playlist.
     */
    public PlaylistBuilder(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public PlaylistBuilder addTracks(Context context, int filesArr, int titlesArr, int descsArr,
        int typesArr) {
      Resources resources = context.getResources();
      return addTracks(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
          resources.getStringArray(descsArr), resources.getStringArray(typesArr));
    }

    // The four arrays are parallel: index i of each describes track i.
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs,
        String[] trackTypes) {
      // The loop runs over files.length, so each other array must be at least that long, or
      // ArrayIndexOutOfBoundsException is thrown; tracks added before the throw stay in the
      // builder.
      for (int i = 0; i < files.length; i++) {
        tracks.add(new AudioItem(files[i], titles[i], descs[i], typeOf(trackTypes[i])));
      }
      return this;
    }

    /**
     * Returns null when a bundled playlist cannot be read or when the build was cancelled. Blocks
     * while reading the .m3u files.
     */
    public Playlist build() {
      // RUNNING is set before expanding, so a status check during the blocking asset read shows
      // the build as in progress.
      state = PlaylistFile.LoaderState.RUNNING;
      Playlist playlist = null;
      try {
        playlist = expand();
        state = PlaylistFile.LoaderState.DONE;
      } catch (IOException e) {
        e.printStackTrace();
        // A read failure returns null with FAILED, unless cancel() also ran, in which case the
        // check below turns it into CANCELLED.
        state = PlaylistFile.LoaderState.FAILED;
      }
      // Checked after expand() returns, so any cancel before or during the build yields null and
      // CANCELLED, even if every track was already expanded.
      if (cancelled) {
        state = PlaylistFile.LoaderState.CANCELLED;
        return null;
      }
      return playlist;
    }

    private Playlist expand() throws IOException {
      // Builder fields are copied at build time, so later changes to the builder do not reach this
      // playlist.
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.title = title;
      // Set before the tracks are walked, because addListedTracks resolves .m3u paths against it.
      playlist.folder = folderOf(id);
      playlist.description = description;
      playlist.category = category;
      playlist.author = author;
      playlist.version = version;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      for (AudioItem track : tracks) {
        if (cancelled) {
          // The partly filled playlist is dropped, and build() returns null.
          return null;
        }
        if (track.trackType == AudioItem.TrackType.PLAYLIST) {
          addListedTracks(playlist, track);
        } else {
          // The builder's own AudioItem objects are added, not copies.
          playlist.items.add(track);
        }
      }
      return playlist;
    }

    /**
     * Each line of the .m3u that is neither blank nor a '#' comment is a track: an http(s) URL is
     * a remote file, a plain name a sound in the same folder. The title is the file name without
     * its extension, and the description is the bundled playlist's title.
     */
    private void addListedTracks(Playlist playlist, AudioItem list) throws IOException {
      // Example: folder "rock" and uri "best.m3u" open the asset "rock/best.m3u"; with no folder,
      // the uri itself is the asset path. appContext must already be set, or getAssets() fails
      // with NullPointerException.
      String path = TextUtils.isEmpty(playlist.folder) ? list.uri : playlist.folder + "/" + list.uri;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          appContext.getAssets().open(path), StandardCharsets.UTF_8))) {
        String line;
        // cancelled is tested before each readLine, so a cancel stops mid-file; build() then
        // discards the partial playlist.
        while (!cancelled && (line = reader.readLine()) != null) {
          line = line.trim();
          if (line.length() == 0 || line.startsWith("#")) {
            continue;
          }
          // Only lower-case http and https prefixes count as remote; any other line becomes an
          // ASSET name.
          boolean remote = line.startsWith("http://") || line.startsWith("https://");
          // Example: a line ending in "/dir/song.mp3" gives "song". ".hidden" keeps its whole name
          // because dot > 0 fails at index 0, and a name with no dot is kept whole.
          String name = line.substring(line.lastIndexOf('/') + 1);
          int dot = name.lastIndexOf('.');
          if (dot > 0) {
            name = name.substring(0, dot);
          }
          // The whole trimmed line becomes the uri, so an asset name stays relative to the
          // playlist folder.
          playlist.items.add(new AudioItem(line, name, list.title,
              remote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
        }
      }
    }

    /**
     * Only sets the flag; the worker stops at its next check, and build() still returns normally,
     * with null.
     */
    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isPending() {
      return state == PlaylistFile.LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistFile.LoaderState.RUNNING;
    }
  }

  /**
   * A playlist kept as JSON in the app's files. Created empty to open a file, or with a playlist
   * to write one. A playlist manager may set state to CANCELLED from the main thread while a
   * worker thread reads. The file's modification time is the time it was written.
   */
  public static class PlaylistFile {

    /**
     * Shared with PlaylistBuilder. Values run from PENDING before any call, to RUNNING during
     * open, write or build, to DONE, FAILED or CANCELLED.
     */
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Public and volatile, so a cancel written on one thread is seen by the read loop in open() on
     * another; open() only stops at its checks and does not interrupt a blocked read.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    // When the file was last written, in milliseconds since the epoch
    public long timestamp;
    /**
     * Null in a PlaylistFile created empty until open() parses a file; write() requires it to be
     * non-null.
     */
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException when there is no such file and IOException when it cannot be
     * read. A cancel or a file that is not a playlist returns normally, with isCancelled() or
     * isFailed() set.
     */
    public void open(Context context, String filename) throws IOException {
      // A cancel placed before open() starts is honoured without touching the file, and state
      // stays CANCELLED.
      if (state == LoaderState.CANCELLED) {
        return;
      }
      state = LoaderState.RUNNING;
      StringBuilder text = new StringBuilder();
      try (Reader reader = new InputStreamReader(context.openFileInput(filename),
          StandardCharsets.UTF_8)) {
        char[] buffer = new char[4096];
        int count;
        // Reads in 4096-char chunks and tests state before each read, so a cancel ends the loop
        // with the text read so far, which is then discarded.
        while (state != LoaderState.CANCELLED && (count = reader.read(buffer)) != -1) {
          text.append(buffer, 0, count);
        }
      } catch (IOException e) {
        state = LoaderState.FAILED;
        throw e;
      }
      // Returning before parsing means a cancelled read never replaces playlist or timestamp.
      if (state == LoaderState.CANCELLED) {
        return;
      }
      try {
        // The time comes from the file itself, matching what write() recorded. It is set before
        // parsing, so a parse failure still updates timestamp while playlist keeps its earlier
        // value.
        timestamp = context.getFileStreamPath(filename).lastModified();
        playlist = fromJson(new JSONObject(text.toString()));
        state = LoaderState.DONE;
      } catch (JSONException | IllegalArgumentException e) {
        e.printStackTrace();
        state = LoaderState.FAILED;
      }
    }

    // Writes the playlist, replacing any earlier file; timestamp becomes the time of writing.
    public void write(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try {
        // The whole JSON text is built before the file is opened, so a JSONException leaves any
        // earlier file untouched.
        byte[] data = toJson().toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE truncates an existing file, so its earlier content is gone once this opens,
        // even if the write then fails.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(data);
        }
        timestamp = context.getFileStreamPath(filename).lastModified();
        state = LoaderState.DONE;
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        // Rethrown as IOException, so callers handle a single exception type.
        throw new IOException(e);
      } catch (IOException e) {
        state = LoaderState.FAILED;
        throw e;
      }
    }

    // The playlist read by open(). Its bundled playlists are opened through this context later.
    public Playlist toPlaylist(Context context) {
      // Returns null unless open() succeeded, but the context is stored either way.
      appContext = context.getApplicationContext();
      return playlist;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean isFailed() {
      return state == LoaderState.FAILED;
    }

    /**
     * currentIndex is saved too, so reopening restores the selection, and enum fields are stored
     * by name().
     */
    private JSONObject toJson() throws JSONException {
      JSONArray tracks = new JSONArray();
      for (AudioItem item : playlist.items) {
        tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("artist", item.artist)
            .put("album", item.album).put("year", item.year)
            .put("trackType", item.trackType.name()));
      }
      return new JSONObject().put("id", playlist.id)
          .put("title", playlist.title).put("folder", playlist.folder)
          .put("description", playlist.description).put("category", playlist.category)
          .put("author", playlist.author).put("version", playlist.version)
          .put("repeatMode", playlist.repeatMode.name())
          .put("shuffleMode", playlist.shuffleMode.name())
          .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
    }

    // A missing key gives null, the way toJson leaves out null values.
    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist result = new Playlist();
      result.id = json.optString("id", null);
      result.title = json.optString("title", null);
      result.folder = json.optString("folder", null);
      result.description = json.optString("description", null);
      result.category = json.optString("category", null);
      result.author = json.optString("author", null);
      result.version = json.optString("version", null);
      // repeatMode, shuffleMode, currentIndex and tracks are required: getString, getInt and
      // getJSONArray throw JSONException when a key is missing, and valueOf throws
      // IllegalArgumentException; open() catches both.
      result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      // Not checked against the track count; getItem() returns null for an index out of range.
      result.currentIndex = json.getInt("currentIndex");
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        // Each track requires trackType; its other keys fall back to null.
        AudioItem item = new AudioItem(track.optString("uri", null),
            track.optString("title", null), track.optString("description", null),
            AudioItem.TrackType.valueOf(track.getString("trackType")));
        item.artist = track.optString("artist", null);
        item.album = track.optString("album", null);
        item.year = track.optString("year", null);
        result.items.add(item);
      }
      return result;
    }
  }
}
