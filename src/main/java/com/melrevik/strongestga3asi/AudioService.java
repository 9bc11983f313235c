/*
 * Plays one track at a time through a MediaPlayer and reports every change as a broadcast;
 * subclasses call the command methods (restart, pause, skip, rewind, stop, play URL). prepare
 * releases the old player and builds a new one. It broadcasts Preparing, the now-playing text and
 * TRACK_CHANGED, then calls prepareAsync; the listener's onPrepared later seeks, asks for focus,
 * starts the player and calls the subclass hook. setPlaybackState copies each state into the
 * playlist, and releasePlayer clears player, prepared, streaming and mediaControls together. A
 * finished list track moves on through the playlist; anything else stops, and a player error stops
 * and then broadcasts ERROR.
 */
package com.melrevik.strongestga3asi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer. The playlist is the live
 * instance the screens show: the service moves its current index and keeps its playbackState
 * equal to the service's own. Commands arrive as start intents, state as broadcasts.
 */
public abstract class AudioService extends Service {

  /** Constant names are sent as STATE extras and read back with valueOf. */
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  /**
   * Whether audio focus has been asked for in the current playback: Idle until
   * checkPlaybackState asks; SoundboardService marks it Paused once the request is granted.
   * Back to Idle when playback stops or the focus is lost.
   */
  enum Phase { Idle, Paused }

  static final String BROADCAST_PREFIX = "com.melrevik.strongestga3asi.broadcast.";
  /**
   * Carries the new state's enum name in EXTRA_STATE and always 0 in EXTRA_PLAYER_TYPE.
   */
  static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
  static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
  static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
  static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
  /**
   * Sent by fail after the Stopped state broadcast, with EXTRA_ERROR_MESSAGE, which may be null
   * when the exception had no message.
   */
  static final String ERROR = BROADCAST_PREFIX + "ERROR";
  static final String EXTRA_TRACK_INDEX = "com.melrevik.strongestga3asi.extra.TRACK_INDEX";
  static final String EXTRA_URL = "com.melrevik.strongestga3asi.extra.URL";
  static final String EXTRA_STATE = "com.melrevik.strongestga3asi.extra.STATE";
  static final String EXTRA_PLAYER_TYPE = "com.melrevik.strongestga3asi.extra.PLAYER_TYPE";
  static final String EXTRA_SEEK_POSITION = "com.melrevik.strongestga3asi.extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.melrevik.strongestga3asi.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = "com.melrevik.strongestga3asi.extra.ERROR_MESSAGE";
  /**
   * Channel of the playback notification; updateNotification creates it on Android O and later.
   */
  private static final String CHANNEL_ID = "com.melrevik.strongestga3asi.audio";

  /** Offset in ms the next prepared track seeks to; used once, then back to 0. */
  public int startPosition;

  /**
   * Within this class it is assigned only by setPlaybackState, which also copies it into the
   * playlist and broadcasts it.
   */
  PlaybackState playbackState = PlaybackState.Stopped;
  /** Controls of the prepared track; null while none is prepared. */
  MediaControls mediaControls;
  Phase phase = Phase.Idle;
  /** Null when the system has no audio manager. */
  AudioFocus audioFocus;

  private Playlist playlist;
  /**
   * A new player for every prepare, released before the next one is made; listener callbacks
   * compare their player with this field to drop those of a released one. Null when none is
   * loaded.
   */
  private MediaPlayer player;
  /** The item the player holds, which may differ from the list's current item after a swap. */
  private AudioItem currentItem;
  /**
   * True from the listener's onPrepared until releasePlayer; position, duration, seek and pause
   * check it so no call reaches a player that is still preparing or already released.
   */
  private boolean prepared;
  /**
   * Set by prepare from the URI's http or https scheme and cleared by releasePlayer.
   */
  private boolean streaming;
  /**
   * False until setAutoResume(true), so by default regained focus resumes nothing.
   */
  private boolean autoResume;
  /** Set by a pause that lost focus caused, so that the focus coming back can undo it. */
  private boolean resumeOnFocusGain;
  private final Handler handler = new Handler(Looper.getMainLooper());

  // Reports the position once a second while playing.
  private final Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      // The task stops re-posting itself once the state leaves Playing or the player is released;
      // startProgressUpdates posts it again.
      if (isPlaying() && prepared) {
        int msec = player.getCurrentPosition();
        onTrackProgress(getTrackName(), msec);
        broadcastPosition(msec);
        // Each run reports and then re-posts itself, so a track that plays for 3.5 s is reported
        // at about 0, 1, 2 and 3 s.
        handler.postDelayed(this, 1000L);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // With no audio manager, audioFocus stays null and every focus call below is skipped.
    AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    if (audioManager != null) {
      audioFocus = new AudioFocus(audioManager);
    }
  }

  @Override
  public void onDestroy() {
    // Removes the posted progress task so nothing of this service stays queued on the main looper
    // after it is destroyed.
    stopProgressUpdates();
    releasePlayer();
    removeNotification();
    if (audioFocus != null) {
      audioFocus.abandon();
    }
    super.onDestroy();
  }

  public abstract String getPlayAction();

  public abstract String getPauseAction();

  public abstract String getStopAction();

  public abstract String getSkipAction();

  public abstract String getRewindAction();

  /** The screens' next button: the skip action, which every subclass handles. */
  public String getNextAction() {
    return getSkipAction();
  }

  /** The screens' previous button: the rewind action, which every subclass handles. */
  public String getPreviousAction() {
    return getRewindAction();
  }

  abstract int getNotificationId();

  abstract int getForegroundId();

  // Hooks for subclasses.
  protected abstract void onTrackChanged(String trackName);

  protected abstract void onPlaybackRewound();

  protected abstract void onPlaybackStopped();

  protected abstract void onPlaybackPaused();

  protected abstract void onPlaybackSkipped();

  protected abstract void onTrackProgress(String track, long msec);

  /** Asks for audio focus before the player starts. */
  abstract void checkPlaybackState();

  /** Runs once the player has started a freshly prepared track. */
  public abstract void onPrepared(MediaPlayer mp);

  public Playlist getPlaylist() {
    return playlist;
  }

  /** The list replaces the current one; a playing track goes on until the next command. */
  public void setPlaylist(Playlist list) {
    // The old list stops receiving this service's state, so it is left showing Stopped.
    if (playlist != null && playlist != list) {
      playlist.playbackState = PlaybackState.Stopped;
    }
    // A reloaded copy of the list holds the playing track as a new item, which takes its place.
    if (list != null && list != playlist && list.isSameAs(playlist)
        && AudioItem.areSameTrack(currentItem, list.getCurrentItem())) {
      // With the new item in place, restartPlayback's identity check (currentItem == item) still
      // matches the reloaded row, so play on that row resumes or leaves the track running instead
      // of preparing it again.
      currentItem = list.getCurrentItem();
    }
    playlist = list;
    if (list != null) {
      // The new list takes the service's state at once, so a list set while a track plays reads
      // Playing.
      list.playbackState = playbackState;
    }
  }

  /** Whether a pause caused by lost audio focus ends when the focus comes back. */
  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Without a list the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public PlaybackState getPlaybackState() {
    return playbackState;
  }

  public boolean isPlaying() {
    return playbackState == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return playbackState == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return playbackState == PlaybackState.Stopped;
  }

  /** True when the track comes over the network rather than from the app or a file. */
  public boolean isStreaming() {
    return streaming && playbackState != PlaybackState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** Position in ms, or -1 while no track is prepared. */
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, or -1 while no track is prepared or the length is unknown. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int msec) {
    if (prepared) {
      // Ignored until the track is prepared; the broadcast carries the requested position, not one
      // read back from the player.
      player.seekTo(msec);
      broadcastPosition(msec);
    }
  }

  /** The loaded track's title (its uri when untitled), or the no_track text. */
  public String getNowPlayingText() {
    // Preparing and Paused still show the track's name; stopPlayback clears currentItem, so after
    // a stop the no_track text shows.
    if (currentItem != null && playbackState != PlaybackState.Stopped) {
      return getTrackName();
    }
    return getString(R.string.no_track);
  }

  String getTrackName() {
    if (currentItem == null) {
      return "";
    }
    // A null or empty title falls back to the URI.
    return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
  }

  /**
   * Plays the TRACK_INDEX of the list (its current index when absent, the first track when it has
   * none). The row the player's track came from keeps it: resumed when paused, left running when
   * playing or preparing; another row with the same file plays anew.
   */
  void restartPlayback(Intent intent) {
    if (playlist == null) {
      return;
    }
    // Example: no extra and a list with no current row give -1, which becomes 0, so the first
    // track plays.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
    if (index == -1) {
      index = 0;
    }
    // An invalid index, including 0 on an empty list, changes nothing, because the current index
    // moves only after this check.
    if (!playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    // The current index moves even when the track is left running, so skip and rewind count from
    // this row.
    playlist.setCurrentIndex(index);
    if (playbackState != PlaybackState.Stopped && currentItem == item) {
      if (playbackState == PlaybackState.Paused) {
        resumePlayback();
      }
    } else {
      prepare(item);
    }
  }

  /** byRequest is false only for a pause that lost audio focus caused. */
  void pausePlayback(boolean byRequest) {
    // Does nothing unless the state is Playing and the player is prepared, so a pause while
    // preparing is dropped.
    if (isPlaying() && prepared) {
      player.pause();
      stopProgressUpdates();
      setPlaybackState(PlaybackState.Paused);
      removeNotification();
      onPlaybackPaused();
    }
    // Worked out after the pause: a focus loss that pauses a playing track gives true. A requested
    // pause gives false, which also cancels a resume still pending from an earlier focus loss.
    resumeOnFocusGain = !byRequest && isPaused();
  }

  /** Plays the list's next track; at the end of the list the current one goes on. */
  void skipTrack() {
    // When next returns false, the current track and its state stay as they are.
    if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
      onPlaybackSkipped();
      prepare(playlist.getCurrentItem());
    }
  }

  /** Plays the list's previous track; at the start of the list it rewinds the current one. */
  void rewindTrack() {
    // With no previous track, a prepared track seeks to 0; one still preparing is left alone.
    if (playlist != null && playlist.previous()) {
      onPlaybackRewound();
      prepare(playlist.getCurrentItem());
    } else if (prepared) {
      seekTo(0);
      onPlaybackRewound();
    }
  }

  void stopPlayback() {
    // The player is released and currentItem cleared before the Stopped broadcast, so a receiver
    // that then asks the service sees a -1 position and the no_track text.
    stopProgressUpdates();
    releasePlayer();
    currentItem = null;
    resumeOnFocusGain = false;
    setPlaybackState(PlaybackState.Stopped);
    removeNotification();
    if (audioFocus != null) {
      audioFocus.abandon();
    }
    // Focus was given up above, so the phase goes back to Idle.
    phase = Phase.Idle;
    onPlaybackStopped();
    stopSelf();
  }

  /** Plays the URL (or file path) in the intent's data, else in its URL extra. */
  void playUrl(Intent intent) {
    // The intent's data comes before EXTRA_URL; with neither, nothing happens.
    String url = intent.getDataString();
    if (url == null) {
      url = intent.getStringExtra(EXTRA_URL);
    }
    if (url != null) {
      // The item belongs to no list, so when it ends onCompletion stops playback unless the list's
      // current item is the same track.
      prepare(new AudioItem(url, null, null, AudioItem.TrackType.REMOTE));
    }
  }

  void pauseIfPlaying() {
    // A track that is still preparing is not paused.
    if (isPlaying()) {
      pausePlayback(true);
    }
  }

  /** Resumes a paused track, or starts the intent's track when stopped. */
  void playIfPaused(Intent intent) {
    // Playing or Preparing: nothing happens.
    if (isPaused()) {
      resumePlayback();
    } else if (isStopped()) {
      restartPlayback(intent);
    }
  }

  /** Sets the state, mirrors it in the playlist and broadcasts it. */
  void setPlaybackState(PlaybackState state) {
    playbackState = state;
    if (playlist != null) {
      playlist.playbackState = state;
    }
    Intent intent = newBroadcast(STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, state.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    sendBroadcast(intent);
  }

  /** Shows the text in the notification; while playing, the service also runs in the foreground. */
  void updateNotification(String text) {
    NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist from Android O on; creating a channel whose id already exists
    // does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .build();
    manager.notify(getNotificationId(), notification);
    // Foreground only while Playing; in any other state the notification is posted as a plain one.
    if (isPlaying()) {
      startForeground(getForegroundId(), notification);
    }
  }

  void startProgressUpdates() {
    // Removing first means a second start leaves one loop running, not two.
    handler.removeCallbacks(progressTask);
    handler.post(progressTask);
  }

  private void stopProgressUpdates() {
    handler.removeCallbacks(progressTask);
  }

  /** Loads the item into a new player; playback starts once it is prepared. */
  private void prepare(AudioItem item) {
    // The old player is released before player and currentItem change, so its late callbacks fail
    // the mp != player check.
    stopProgressUpdates();
    releasePlayer();
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(playerListener);
    player.setOnCompletionListener(playerListener);
    player.setOnErrorListener(playerListener);
    try {
      if (item.isAsset()) {
        String folder = (playlist != null) ? playlist.folder : null;
        // Example: folder sounds and uri a.mp3 open sounds/a.mp3; a null or empty folder opens the
        // uri as it stands.
        String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        AssetFileDescriptor fd = getAssets().openFd(path);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        streaming = false;
      } else {
        player.setDataSource(item.uri);
        // Only http and https count as streaming; a file path or any other scheme does not.
        streaming = item.uri.startsWith("http://") || item.uri.startsWith("https://");
      }
      // Order: the Preparing state, the now-playing text, TRACK_CHANGED, then the subclass hook;
      // prepareAsync returns at once and the listener's onPrepared follows later.
      setPlaybackState(PlaybackState.Preparing);
      String name = getTrackName();
      Intent textIntent = newBroadcast(NOW_PLAYING_TEXT_CHANGED);
      textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, name);
      sendBroadcast(textIntent);
      sendBroadcast(newBroadcast(TRACK_CHANGED));
      onTrackChanged(name);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // Any failure to open or set up the source stops playback and broadcasts the message, which
      // may be null.
      fail(e.getMessage());
    }
  }

  // Listens to the current player only; callbacks of a released one are dropped.
  private final PlayerListener playerListener = new PlayerListener();

  private final class PlayerListener implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    @Override
    public void onPrepared(MediaPlayer mp) {
      // Callbacks from a player that prepare or releasePlayer has replaced are dropped.
      if (mp != player) {
        return;
      }
      prepared = true;
      // A new MediaControls for each prepared track; releasePlayer sets it back to null.
      mediaControls = new MediaControls(AudioService.this);
      // Example: startPosition 30000 seeks to 30 s and is reset to 0, so the next track starts at
      // its beginning.
      if (startPosition > 0) {
        mp.seekTo(startPosition);
        startPosition = 0;
      }
      checkPlaybackState();
      mp.start();
      // The state is still Preparing here; within this class only resumePlayback sets Playing and
      // starts the position reports.
      AudioService.this.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
      if (mp != player) {
        return;
      }
      // Stops the position reports before the next track is prepared or playback stops.
      stopProgressUpdates();
      // A URL played from outside the list ends playback; a list track goes on by repeat/shuffle.
      if (playlist != null && AudioItem.areSameTrack(currentItem, playlist.getCurrentItem())
          && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
        prepare(playlist.getCurrentItem());
      } else {
        // Reached when next(AUTOMATIC) returns false or when the finished item is not the list's
        // current track.
        stopPlayback();
      }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      if (mp == player) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        fail("MediaPlayer error " + what + " (" + extra + ")");
      }
      return true;
    }
  }

  /** Stops, then reports the message, so that the Stopped state does not blank it. */
  private void fail(String message) {
    stopPlayback();
    Intent intent = newBroadcast(ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    sendBroadcast(intent);
  }

  private void resumePlayback() {
    if (prepared) {
      // A resume by any route cancels a pending resume on focus gain.
      resumeOnFocusGain = false;
      checkPlaybackState();
      player.start();
      showPlaying();
    }
  }

  private void showPlaying() {
    // Playing must be set before updateNotification, which enters the foreground only while
    // isPlaying is true.
    setPlaybackState(PlaybackState.Playing);
    updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    startProgressUpdates();
  }

  private void removeNotification() {
    // stopForeground(true) removes the foreground notification; cancel also removes one posted
    // outside the foreground.
    stopForeground(true);
    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    // Reset even when no player exists, so after any release the service reads as not prepared.
    prepared = false;
    streaming = false;
    mediaControls = null;
  }

  private void broadcastPosition(int msec) {
    Intent intent = newBroadcast(POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, msec);
    sendBroadcast(intent);
  }

  private static Intent newBroadcast(String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /** Seeking in the prepared track; a live stream, having no duration, does not support it. */
  static final class MediaControls {
    enum Command { SEEK_TO }

    private final AudioService service;

    MediaControls(AudioService service) {
      this.service = service;
    }

    boolean supports(Command command) {
      // Example: getDuration gives -1 before preparation and 0 or less when the length is unknown,
      // so seeking is then not offered.
      return command == Command.SEEK_TO && service.getDuration() > 0;
    }

    void seekTo(int msec) {
      service.seekTo(msec);
    }
  }

  /** Audio focus for the music stream; losing it pauses, regaining it may resume (setAutoResume). */
  final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;

    AudioFocus(AudioManager audioManager) {
      this.audioManager = audioManager;
    }

    boolean request(int streamType) {
      // Only AUDIOFOCUS_REQUEST_GRANTED counts; any other result returns false.
      return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
          == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
      audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        // All three must hold: auto resume is on, the pause came from lost focus, and the track is
        // still paused.
        if (autoResume && resumeOnFocusGain && isPaused()) {
          resumePlayback();
        }
      } else if (focusChange < 0) {
        // Every AUDIOFOCUS_LOSS* value is negative; the next start asks again.
        phase = Phase.Idle;
        // pausePlayback(false) marks resumeOnFocusGain only when the track ends up paused; a track
        // still preparing is not paused, so it gets no such mark.
        pausePlayback(false);
      }
    }
  }
}
