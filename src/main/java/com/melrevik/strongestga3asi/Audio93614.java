/*
 * Runs a music-player screen: it gets a playlist, shows it in a RecyclerView and drives a bound
 * AudioService, updating its controls from the service's broadcasts. Loading, expanding and saving
 * the playlist go through Audio93614_PlaylistManager intents, which answer with PLAYLIST_*
 * broadcasts. A bound AudioCacheService holds per-track download state that CacheSyncTask
 * reconciles off the UI thread. onStart binds both services and registers four receivers, and
 * onStop undoes that, so service calls are guarded by null checks. Context-menu actions set a
 * track as a system sound through a settings-then-storage permission chain, share it, or open a
 * track-info dialog fed by background lookups.
 */
package com.melrevik.strongestga3asi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// View.OnClickListener is needed to handle short-taps on ImageButtons. PlaylistAdapter.ItemClickListener
// is needed to handle short-taps on RecyclerView items. PlaylistAdapter.ContextMenuListener
// is needed so that the host activity gets notified when the context menu is created.

public class Audio93614
    extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener{

    private static boolean firstRun = true;

    // Shared by all instances of this activity class.

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means unset. onCreate replaces it with ThemeColors.getDefault, and the share fallback
     * passes it to ThemeColors.getName.
     */
    int appNameResId = -1;
    /**
     * Background color from onToolbarSwatchReady, also painted onto the music controls layout; it
     * keeps its previous value when the swatch reports -1.
     */
    private int toolbarColor;

    // The values of pendingPermissionType and pendingTrackIndex are -1 when there is no
    // pending permission request. A new permission request will set them.

    private int pendingPermissionType = -1;
    /**
     * Both pending values are set and cleared together. onActivityResult resumes a request only
     * when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons shows one of
     * them and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared against the no_track string to decide whether a stop or a new
     * now-playing text should blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set in onServiceConnected from the binder's referenced service and cleared only in
     * onDestroy, so the reference outlives an unbind in onStop.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested and stays set until onStop. onStart tests
     * both flags so it does not request a second bind, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * True from the cache connection callback until onStop or a disconnect; startCacheSync runs
     * only while it is set.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The latest sync task; startCacheSync cancels the previous one before starting another, and
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheCheckTask;
    private Playlist playlist;
    private CacheStore pendingLoader;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so repeated taps replace the shown text instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for transport buttons, title and time texts; applyToolbarColors replaces it from the
     * toolbar text color or the theme.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint from the theme's secondary text color, used for the shuffle and repeat indicators while
     * those modes are off.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Inflated content of the track-info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved across recreation, re-applied by a post
     * once the dialog has laid out its text, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info sections. onPrepareDialog hides a section whose string is null or
     * empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending. It is set before showDialog(3), saved as a Parcelable,
     * and cleared when a lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup; it is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose info came back null or empty. hasChangedHtml skips a new lookup
     * for that same uri, and the value survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is up; its OK button and cancel clear it. When it is
     * restored as true, onCreate requests the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    // These Boolean flags describe the various context menu items for sound-related actions.

    private boolean ringtoneMenuEnabled = true;
    /**
     * Each menu flag gates both adding its item in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the options menu keeps the share action, forced into the toolbar, or
     * removes it.
     */
    private boolean shareVisible = true;

    /**
     * True when the track resources describe a playlist that the manager must expand. It enables
     * the refresh action, the re-expand or reload in onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next playlist refresh or service connection starts track 0; it is cleared once
     * acted on.
     */
    private boolean awaitingServiceRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item whose action view is expanded while the playlist expands; it is null when the
     * menu is not built or the refresh action is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so that onCreateOptionsMenu
     * can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Phase of the paused-time blink; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the activity's
     * looper, where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the controls from AudioService broadcasts. STATE_CHANGED sets the buttons, seek bar
     * and blink for each state and then redraws the list. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title. Other
     * actions in its filter fall through with no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to broadcasts when the current playlist is being played.

            if (isPlayingCurrentPlaylist()) {
                // The extra must hold a PlaybackState constant name; valueOf throws on any other
                // string and on null.
                if ("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melrevik.strongestga3asi.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is starting: show the pause button, stop blinking and zero
                        // the position until the service reports one.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:

                            // Reset the display to look like the start state.

                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A title other than no_track is blanked on stop; the no_track text is
                            // left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar reads the duration and position and starts the
                            // one-second progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // The current time blinks only while paused; every other state calls
                            // stopBlinking.
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition =
                            intent.getIntExtra("com.melrevik.strongestga3asi.extra.SEEK_POSITION", 0);
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.melrevik.strongestga3asi.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked when the service is
                    // stopped and the title currently shows something other than no_track.
                    // Example: stopped with title "Song" gives "", while stopped with title
                    // no_track keeps the incoming text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.melrevik.strongestga3asi.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.melrevik.strongestga3asi.extra.ERROR_MESSAGE");
                    // A missing message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist on a background thread
     * and returns whether anything changed, so onPostExecute knows whether to redraw the list. It
     * reads the activity through the activity field, which startCacheSync sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93614 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean fillCache = CachePreferences.isAutoDownloadEnabled();
                // With a player service the pass also corrects playing and streaming states;
                // without one it only clears stale completion flags in the else branch.
                if (activity.audioService != null) {
                    // currentAudioItem is AudioItem.empty() when the service plays another
                    // playlist, so no track of this list counts as current.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistMatches ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so a newer sync started by
                    // startCacheSync stops this one between tracks.
                    for (int i = 0 ; i < trackCount && !isCancelled() ; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean trackMatches = audioItem.matches(currentAudioItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A completed track whose cache file can't be confirmed is marked
                                // as not completed.

                                if (cacheItem.completed &&
                                    !(cacheEnabled && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }

                                // Queued items are reported to the cache service for downloading.
                                // Items that have Playing or Streaming states but are not the
                                // current track get their cache state adjusted.

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download sends only downloadable, non-live tracks to the
                                // service; queued live streams and non-downloadable tracks are
                                // left as they are.
                                if (fillCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: track 2 was left PLAYING, but the service now plays
                                    // track 5, so trackMatches is false and track 2 is set to
                                    // STOPPED.
                                    if (!playlistMatches || !trackMatches) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Make sure the current track in the current playlist gets the right
                            // cache state in the UI.

                            if (playlistMatches && trackMatches) {
                                // When the service is neither playing nor paused, the current
                                // track's cache state is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only completion flags are checked; playing and
                    // streaming states are untouched.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0 ; i < trackCount && !isCancelled() ; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)
                                    && activity.cacheService.getItem(uri).completed
                                    && !(cacheEnabled && activity.cacheFileExists(uri))) {
                                activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Autoboxed to Boolean, which onPostExecute casts back and unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The redraw is skipped when the task was cancelled, nothing changed, or the recycler is
         * gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService once bound: it stores it, shows its position, blinks if paused and
     * reconciles playlists. A missing or empty service playlist gets this activity's playlist. A
     * matching one replaces the activity's own, so both share one instance. A different non-empty
     * one keeps playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder must be a ServiceBinder whose referenced service is an AudioService, or
            // the casts throw.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Check if the playlist held by the service needs to be synced with the activity's
            // current playlist.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // If the playlists are the same, use the service's playlist in the activity.

                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Now refresh the RecyclerView.

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    // The adapter is switched to the same instance, so the list and the service
                    // read one playlist.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay is honored here when the service connects after the playlist
                // was ready.
                if (awaitingServiceRefresh) {
                    playTrackAt(0);
                    awaitingServiceRefresh = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // saved preferences first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from Audio93614_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * current playlist while keeping this screen's modes, sync the service and redraw; LOADED also
     * saves the list back. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING hides the refresh progress. PLAYLIST_SAVED is in the filter but falls
     * through here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. It is true when the
                // service had no playlist or had the same one, so the service may be switched to
                // the new list below. It stays false without a service, which keeps the later
                // setPlaylist call from running without one.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        serviceHasPlaylist = audioServicePlaylist.isSameAs(playlist);
                    } else {
                        serviceHasPlaylist = true;
                    }
                }

                // Preserve both modes of the existing playlist in the new playlist.

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Both modes come from the saved preferences first, so they overwrite whatever
                // modes the loaded file carried.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93614_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // playlist already refers to the loaded list here; syncServicePlaylist relies
                    // on that when it compares the service list against it.
                    syncServicePlaylist(playlist);

                    // Update the UI.

                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();

                    // Now save the newly loaded playlist to storage.

                    savePlaylist();

                    // The service is pointed at the new list again, with startPosition 0, when it
                    // had no list or had the old one.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Re-checked against the new playlist: the paused blink returns only when the
                    // service plays this list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Expand the default playlist instead.

                expandPlaylist();
            } else if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        serviceHasPlaylist = audioServicePlaylist.isSameAs(playlist);
                    } else {
                        serviceHasPlaylist = true;
                    }
                }

                // Preserve both modes of the existing playlist in the new playlist.

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio93614_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI.

                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress is hidden even when the expanded playlist came back null.
                hideRefreshAction();
            } else if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName =
                    intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf requires a PlaylistStatus constant name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            // Expanding the playlist failed; stop displaying the progress indicator.

                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to the cache service; its connect callback selects this screen's records file and
     * starts the first sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established.

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // Selects this screen's own cache records file before the first sync, so tracks are
            // matched against the right store.
            cacheService.switchCache("Audio93614_cache.dat");
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly.

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Registered in onStart for the cache service's LOADED broadcast; records read after binding
     * are then reconciled by a fresh sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen's cache records have loaded.
            startCacheSync();
        }
    }

    // Runs the cache sync pass over the list while the cache service is bound, in place of one
    // still running.
    private void startCacheSync() {
        // Does nothing until the cache connection sets cacheBound; the connection callback then
        // calls it itself. cancel(true) also interrupts the old task's worker thread.
        if (cacheBound) {
            if (cacheCheckTask != null) {
                cacheCheckTask.cancel(true);
            }
            cacheCheckTask = new CacheSyncTask();
            cacheCheckTask.activity = this;
            cacheCheckTask.execute();
        }
    }

    // Toggles the visibility of the current time while playback is paused.

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // BlinkTimer runs this on each tick: one tick shows the time and the next hides it.
        // stopBlinking leaves the time visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // When a timer fires during playback, this Runnable will be executed.

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position, where -1 means none and shows 0:00. The runnable reposts
            // itself on the seek bar every 1000 ms only while the service reports playing, so a
            // pause or stop ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {

                        // Update the progress indicator every second.

                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lazily finds and caches the current-time view; it does nothing when the layout has no such
     * view.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * statusText is updated even when the view is missing, so the title can be restored later.
     * onStop and playTrackAt null trackTitleView to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the total-time view; it does nothing when the view is absent.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Moves the playlist cursor to index, then asks the service to play that track, passing the
     * index as TRACK_INDEX. The item is read from the adapter, so nothing plays when the adapter
     * is missing, the index has no item, or no service is connected; the cursor move still
     * happens. If the service is not bound yet, it binds with the play intent, and
     * onServiceConnected refreshes the seek bar.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            serviceIntent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Forces the now-playing title to be looked up again.

            trackTitleView = null;

            // Nulling trackTitleView just before makes the next updateSeekBar set the title from
            // the service's now-playing text.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; cancelListener
     * covers a dialog that is cancelled instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(prompt)
          .setPositiveButton(android.R.string.ok, okListener)
          .setNegativeButton(android.R.string.cancel, okListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * Storage step of setting a sound. Type 1, 2 or 3 (ringtone, notification, alarm) doubles as
     * the permission request code, so onRequestPermissionsResult can map it back. When
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the pending values
     * are cleared. Otherwise they stay set until the permission result or the rationale dialog
     * resolves.
     */
    private void requestStoragePermissionAndSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the need for the permission before requesting it.

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending type is the request code, matching the direct
                                // request further down.
                                ActivityCompat.requestPermissions(Audio93614.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Cancel the request.

                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    okListener, cancelListener);
            } else {

                // No explanation needed; request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {

            // The permission has already been granted. Save the track as the appropriate
            // sound type.

            switch (type) {
                // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                // Any other type sets nothing but still clears the pending values.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the accepted age in
     * milliseconds. The manager's PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent playlistIntent =
            new Intent("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.LOAD", null, this,
                Audio93614_PlaylistManager.class);
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
            "Audio93614_playlist.json");
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * True for a non-null uri other than lastBadHtml. Example: after "u1" failed, a second info
     * request for "u1" returns false and the dialog opens with empty stream info, while "u2" still
     * triggers a lookup.
     */
    private boolean hasChangedHtml(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty uri, then checks the file at the path the
     * service maps the uri to. CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    // Fills the track info fields from the item and, if available, the stream's metadata.

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // With stream info, the title becomes the item title, a blank line and the stream title
        // when that is non-empty. The status block lists online or offline (from status != 0),
        // listeners, peak, maximum and bitrate, one per line. Without info the status block is
        // empty. Artist, album and year are always cleared, and the description comes from the
        // item.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator +
                    lineSeparator + streamInfo.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                (streamInfo.status != 0 ?
                getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + lineSeparator +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                    streamInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    lineSeparator +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    lineSeparator +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item at once. Then, on the handler, it closes the progress
     * dialog, fills the fields, resets the scroll and opens dialog 2, so it can be called from
     * lookup callbacks.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        // Use a handler to route the call to the UI thread.

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. Callers assign
     * newPlaylist to playlist first, so the identity test compares against the new list. When the
     * service holds a list that is not the same as the new one, the method returns and the service
     * keeps its list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Give the new playlist the same current track as the service.

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise that item is searched in the new list by value, then by uri.
                    // Example: service index 3 holds a different track than the one playing, which
                    // sits at index 5 of the new list, so 5 becomes current.
                    if (serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Match the service's playback state.

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Now switch the audio service to the new playlist.

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index with an item, a
     * track that is not a live stream, and telephony when setting a ringtone, and shows a toast
     * for the first failure. On success it starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setItemAsSound(int index, int type) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        // Ringtones can't be set on a device without telephony.

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        serviceIntent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        serviceIntent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // The external storage is not available.

            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * colorOnPrimary -1 means take the text color of the toolbar_theme style; if that style does
     * not resolve, primaryColor keeps its previous value. iconColor starts as primaryColor and
     * becomes the theme's secondary text color when the style resolves. Buttons and texts get
     * primaryColor; shuffle and repeat get iconColor until the mode indicators recolor them.
     */
    private void applyToolbarColors(int colorOnPrimary) {
        if (colorOnPrimary == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, styleId));
            }
        } else {
            primaryColor = colorOnPrimary;
        }
        iconColor = primaryColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, styleId), primaryColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the indicator, and
     * commits it under REPEAT_MODE in the named AudioActivity preferences file, which
     * getRepeatMode reads back first. commit writes synchronously on the calling thread. A null or
     * empty toastMessage shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);

        // Save this repeat mode to the shared preferences.

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", newRepeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist, shuffling it when the mode is SHUFFLE, and
     * does the same for the service's playlist. It then redraws, updates the indicator and commits
     * the mode under PLAYLIST_MODE, in the same preferences file as the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {

        // Update the playlist if it is available.

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist too.

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Only shuffle the service's playlist if it isn't the activity's playlist.

                if (playlist == null || !audioServicePlaylist.sharesOrderWith(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        // The rows are redrawn after any shuffle mode change.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(newShuffleMode);

        // Save this playlist mode to the shared preferences.

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in iconColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor, so a brighter icon
     * means repeat is active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable
                        (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable
                        (R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable
                        (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable
                        (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints to primaryColor and keeps the current drawable; the other modes reset
     * the drawable and use iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable
                        (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable
                        (R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * playing is ANDed with isPlayingCurrentPlaylist. Example: playing is true but the service
     * holds another playlist, so the play button shows and the pause button is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actualPlaying = playing && isPlayingCurrentPlaylist();

        // When the playlist is playing, hide the play button, show the pause button.

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actualPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actualPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the time view to exist; it then stops the timer and forces the time visible, whatever
     * phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up if needed, zeroes it and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so whenever preferences exist the result is the
     * saved value or OFF. The stored string must be a RepeatMode name, or valueOf throws. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Retrieve the saved repeat mode from the shared preferences.

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to the playlist, then the audio service, then OFF.

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Return the current playlist shuffle mode, preferring the saved preference.

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default. The stored string must be a
        // ShuffleMode name, or valueOf throws. The fallbacks apply only when no preferences object
        // is returned.
        Playlist.ShuffleMode shuffleMode = null;

        // Retrieve the saved shuffle mode from the shared preferences.

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to the playlist, then the audio service, then SEQUENTIAL.

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use, passing this activity as click and context-menu listener,
     * and otherwise swaps in the current playlist. It then scrolls to the saved listIndex, 0 by
     * default. With an autoplay pending, track 0 starts if the service is stopped, or paused on
     * another list; the flag clears once a playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93614));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the first visible item in the list.

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int firstIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstIndex);
                }
            }
            if (awaitingServiceRefresh && playlist != null && audioService != null) {
                boolean serviceHasThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisList)) {
                    playTrackAt(0);
                }
                awaitingServiceRefresh = false;
            }
        }
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. It is enabled only while the
     * service plays this screen's playlist. Once the service is prepared, the maximum is the
     * duration, position and total are shown (-1 shows 0:00), and one-second updates start while
     * playing. Each call installs a new listener, which seeks only on user drags for this
     * playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {

                        // Update the progress indicator every second.

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            // Set the new position in the service.

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }

                            // Update the new position in the UI.

                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts a fresh expansion from the track resources. An empty playlist carrying this screen's
     * id, modes and class name is handed to the manager through its static current playlist before
     * the EXPAND intent is sent. The intent carries four resource array ids (files, titles,
     * descriptions, types) and asks for a save afterwards. Refresh progress then shows until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
            new Intent("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93614_PlaylistManager.class);

        // Create a new Playlist instance for the PlaylistManager.

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93614/playlist_525787_550641_93614";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio93614_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93614_track_files);
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93614_track_titles);
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93614_track_descriptions);
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93614_track_types);
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
            "Audio93614_playlist.json");
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * The manager saves its current playlist, so this playlist is set there before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent playlistIntent =
            new Intent("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.SAVE", null, this,
                Audio93614_PlaylistManager.class);
        playlistIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
            "Audio93614_playlist.json");
        Audio93614_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists, only
     * the flag is set.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            // Set a flag so the refresh action starts when the options menu is created.

            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always drops a pending replay.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Used to hide the ringtone menu item and to refuse setting a ringtone on devices without a
     * phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Assume the device has telephony capability unless it reports no phone type.

        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // This method returns true when the AudioService instance is playing the current Playlist
    // instance.

    private boolean isPlayingCurrentPlaylist() {
        // Gates every receiver update and the seek bar, so broadcasts about another playlist leave
        // this screen's controls untouched.
        return (audioService != null && playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime grant, so the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Write-settings step, used when that access is not granted. It stores the pending type and
     * index and asks for confirmation; on OK it opens the system write-settings screen for this
     * package with request code 50. onActivityResult then re-checks and continues with the storage
     * step, while refusing or cancelling clears both pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Let the user grant the WRITE_SETTINGS permission.

                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's package, so the settings screen opens for this
                        // app.
                        settingsIntent.setData(Uri.parse("package:com.melrevik.strongestga3asi"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        // Cancel the request.

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            okListener, cancelListener);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Each item's id is the track index and its group id names the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected switches on the group.
     * Track info is added only when the item exists, and ringtone only on devices with telephony.
     * An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93614_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettingsPermission. The access is read
     * again rather than taken from resultCode. If it is now granted and both pending values are
     * set, the storage step runs with them; if it is not granted, they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A -1 background leaves the controls color as it was. The text color, possibly -1, goes to
     * applyToolbarColors, which treats -1 as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share action is forced into the toolbar when shareVisible is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a showRefreshAction
     * requested earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh action if it was requested before the menu existed.

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Returns true for handled items. Shuffle items return false after switching mode, and repeat
     * items return false when there is no playlist, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        // Handle item selection.

        switch (item.getItemId()) {

            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text and shareable
                // uri when the service is prepared; else the playlist's current item through
                // buildNowPlayingText; and, if the message is still empty, listening_to with the
                // app name.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackHeader = audioService.getNowPlayingText();
                    if (trackHeader != null && trackHeader.length() > 0 && !trackHeader.equals
                            (getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackHeader);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                String playingMessage = message.length() == 0
                    ? getString(R.string.listening_to, ThemeColors.getName(this, appNameResId)) : message;
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, playingMessage);
                startActivity(msg);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The list position is saved first, so that refreshPlaylistView scrolls the
                // re-expanded list back to it.
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                itemHandled = false;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Checks the submenu item that matches the saved shuffle mode (any mode other than SEQUENTIAL
     * checks the on item) and the one that matches the repeat mode, with OFF for unknown values.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleModeMenuItem =
                    submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // Determine which repeat menu item should be selected.

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeMenuItem = submenu.findItem(menuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionAndSet, and a grant sets the pending
     * track as ringtone, notification or alarm. A denial or an empty result sets nothing. Every
     * path, including codes passed to super, clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return, only an expandable playlist is refreshed: EXPANDED status re-expands from
     * resources, SAVED reloads the file, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus playlistStatus = Audio93614_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // A saved playlist up to one day old is accepted.
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private int displayRotation = -1;

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters all four receivers.
     * It also drops cached views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Check to make sure the playlist should be saved.

        if (playlistExpandable && !Audio93614_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || serviceBinding) {

            // Disconnect the service, also when its connection has not arrived or has dropped.

            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Nulled so that the next onStart and updateSeekBar look the views up again and reset the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // Called when the activity becomes visible.

    @Override
    protected void onStart() {
        // Binds the player through a START intent for SoundboardService with player type 0, and
        // the cache service too, but only when the player is neither bound nor binding. It then
        // registers the four receivers that are absent and shows the current position.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.melrevik.strongestga3asi.audio.action.START", null, this,
                SoundboardService.class);
            intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter also lists TRACK_CHANGED, which AudioServiceReceiver does not act on.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.strongestga3asi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // onServiceConnected calls updateSeekBar again once the player is bound.
        updateSeekBar();
    }

    /**
     * Sets up the controls and the list and restores track-info and refresh state before obtaining
     * the playlist. If the manager is idle, an expandable playlist is requested from its saved
     * file, while a plain one is built from the track resources at once. If the manager is busy,
     * its later broadcast supplies the playlist, and only the flags and progress are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93614_activity_title);

        // Inflate the music controls.

        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from music_controls.
            // onToolbarSwatchReady finds it as a LinearLayout under R.id.music_controls, so the
            // layout root must carry that id.
            musicControlStub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub.
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView)findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView.

        recycler.setHasFixedSize(true);

        // Use a linear layout manager.

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appNameResId starts at -1 on each new instance, so the default from ThemeColors is taken
        // here.
        if (appNameResId == -1) {
            appNameResId = ThemeColors.getDefault(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog counts as restoring track info.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No autoplay is requested when the screen is created.
        awaitingServiceRefresh = false;

        // This branch runs when no load or expand is running. An expandable playlist is loaded
        // through the manager; otherwise it is built right here.
        if (!Audio93614_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93614_track_types,
                R.array.Audio93614_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only accept a cached playlist of up to a day old if the track info is not
                // being restored.

                boolean expansionAllowed = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylistWithMaxAge(expansionAllowed ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio93614/playlist_525787_550641_93614";
                builder.addTracks(this, R.array.Audio93614_track_files,
                    R.array.Audio93614_track_titles, R.array.Audio93614_track_descriptions,
                    R.array.Audio93614_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // A non-expandable playlist needs no round trip through the manager, so it is
                // shown right away.
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are computed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93614_track_types,
                    R.array.Audio93614_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the progress indicator if the playlist is expanding.

            if (Audio93614_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display banner ads.

        LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, bannerAdLayout);

        // Save the current display rotation.

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means take the toolbar text color from the theme; onToolbarSwatchReady may recolor
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and year "Y" gives "Song (A, Y)". A
     * web link appends a space and its uri. An item with no title uses its uri alone, and a null
     * item uses "". The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Metadata joins whichever of artist, album and year are present with ", ". Album "B" and
        // year "Y" without an artist give "Song (B, Y)"; with none of them, no parentheses are
        // added.
        String sourceText;

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                sourceText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    sourceText += metadata;
                }
                if (audioItem.isUriShareable()) {
                    if (sourceText.length() > 0) {
                        sourceText += " ";
                    }
                    sourceText += audioItem.uri;
                }
            } else {
                String streamUri = audioItem.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    sourceText = audioItem.uri;
                } else {
                    sourceText = "";
                }
            }
        } else {
            sourceText = "";
        }
        return getString(R.string.listening_to, sourceText);
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no
     * TrackInfoScrollY is written and the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 is the track-info view, whose OK button and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running lookup.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:

                // Progress dialog that lets the user cancel the track info lookup.

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the cached instance, so the next showDialog(3)
                            // calls onCreateDialog again.
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the title, or track_has_no_title, and shows
     * each of artist, album, year, status and description only when non-empty, hiding the heading
     * and line otherwise. For dialog 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // new text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Restore the saved scroll position.

                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Start the task that retrieves the metadata for the pending track.

            final AudioItem curItem = pendingTrackItem;
            // Live streams get stream info unless the uri failed before. Other tracks get tag
            // metadata, from an asset file descriptor for bundled tracks or from the remote uri
            // otherwise.
            if (curItem != null) {
                if (curItem.trackType.isLiveStream()) {
                    if (hasChangedHtml(curItem.uri)) {
                        pendingTrackItem = curItem;
                        StreamInfoTask.Listener listener =
                            new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoRetrieved(final StreamInfo streamInfo) {
                                // A null or empty result marks the uri as bad (see hasChangedHtml).
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = curItem.uri;
                                }
                                showTrackInfo(curItem, streamInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {curItem.uri});
                    } else {
                        showTrackInfo(curItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = curItem;

                    // Receives the metadata read from the track.

                    TrackInfoTask.MetadataListener trackInfoListener = new TrackInfoTask.MetadataListener() {
                        @Override
                        public void onMetadataRetrieved(
                            final String title, final String album, final String artist, final String year) {
                            // Cleared at once, so cancelling the progress dialog no longer touches
                            // this finished task.
                            metadataTask = null;
                            pendingTrackItem = null;

                            // Artist, album and year come from the task; the title and description
                            // still come from the item.
                            Runnable code = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = curItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = curItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                            if (handler != null) {
                                handler.post(code);
                            }
                        }
                    };
                    if (curItem.isAsset()) {

                        // The track is a bundled asset; read it through an asset file descriptor.

                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        metadataTask = assetTask;
                        try {
                            String trackUrl = curItem.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = path != null && !"".equals(path) ? path + "/" + trackUrl : trackUrl;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {

                            // There was an error reading the track from the assets.

                            e.printStackTrace();
                            // On a read error the dialog still opens, with the item's own title
                            // and description.
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(curItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {

                        // Read the metadata from the track's remote Uri.

                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] {curItem.uri});
                    }
                }
            } else if (handler != null) {

                // Nothing to look up; remove the progress dialog.

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Save the list position and playlist state in the activity's preferences.

    private void savePlaylistState() {
        // Saves the first fully visible row, or 0 when no row is fully visible.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putInt("listIndex", listIndex);
                    // The playback state name and the current index are written only when a
                    // playlist exists.
                    if (playlist != null) {
                        sharedPreferencesEditor.putString("playerState",
                            playlist.playbackState.name());
                        sharedPreferencesEditor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Marks that an instance is being kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The item id is the track index and the group selects the action. Sound groups 1 to 3 pass
     * through write settings when that access is missing, then the storage permission. Group 4
     * shares the item's text, 6 opens the info lookup, and 11 to 19 drive downloads, playback and
     * the cache. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        AudioItem audioItem;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Example: on API 23 or later without write-settings access, the ringtone
                        // item stores type 1 and this index and shows the settings dialog; the
                        // storage step follows in onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent playingIntent;
                        if (playlist != null) {
                            AudioItem audioItemToShare = playlist.getItem(index);
                            if (audioItemToShare != null) {
                                String nowPlayingText = buildNowPlayingText(audioItemToShare);
                                // Falls back to listening_to with the app name only when
                                // buildNowPlayingText returned an empty string.
                                String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, ThemeColors.getName(this, appNameResId))
                                    : nowPlayingText;
                                playingIntent = new Intent(Intent.ACTION_SEND);
                                playingIntent.setType("text/plain");
                                playingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                playingIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            playingIntent = null;
                        }
                        if (playingIntent != null) {
                            startActivity(playingIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the lookup for this item.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Group 11 downloads with autoplay and group 12 without it. Without a
                        // bound cache service, the request goes to AudioCacheService as a DOWNLOAD
                        // intent with FROM_URI and AUTOPLAY.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent =
                                    new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent =
                                new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both start playing the track.
                    playTrackAt(index);
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the index
                    // is its current track; otherwise nothing happens.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter;
                        // Rewind: the current track of the list the service plays is seeked to 0
                        // and its cached progress reset. Any other track only has its cached
                        // progress reset to 0, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            // Rewind the service's current track.

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refreshAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshAdapter = true;
                        } else {
                            refreshAdapter = false;
                        }

                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service, or otherwise as a DELETE
                            // intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent =
                                new Intent("com.melrevik.strongestga3asi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // OnClickListener method.

    @Override
    public void onClick(View view) {
        // Routes taps on the transport controls. Play hands this playlist to the service and plays
        // its current index, or 0 without a playlist. Prev and next go to the service when it
        // plays this list; otherwise they only move the local cursor and redraw. Repeat cycles
        // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
        if (view != null) {
            int id = view.getId();

            // Handle transport controls.

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycle through repeat modes.

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
