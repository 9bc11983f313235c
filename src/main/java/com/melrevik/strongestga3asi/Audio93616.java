/*
 * Runs a screen that lists audio tracks, plays them through a bound player service and mirrors
 * that service in a seek bar, time labels, play/pause buttons and shuffle/repeat icons. onStart
 * binds the player and cache services and registers four broadcast receivers, and onStop undoes
 * each of them, so service references and receivers are live only between those two calls. The
 * list is either built from resource arrays in onCreate or loaded and expanded by a separate
 * playlist manager service, which passes it back through a static slot and a broadcast. Shuffle
 * and repeat modes are stored in shared preferences and reapplied to whichever list is current,
 * while a background task reconciles cache records with the list. Context menu actions ask for
 * write-settings and then storage permission before setting a track as a ringtone, notification or
 * alarm sound, and a chain of managed dialogs and callbacks fetches and shows track info.
 */
package com.melrevik.strongestga3asi;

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
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.lang.ref.WeakReference;

public class Audio93616 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set as the builder id of each list this screen builds, both the one built from resources in
     * onCreate and the empty one handed over for expansion.
     */
    private static final String PLAYLIST_PATH = "Audio93616/playlist_525787_550641_93616";
    /**
     * File the playlist manager reads and writes for this screen; it is passed with every LOAD,
     * EXPAND and SAVE request sent from here.
     */
    private static final String PLAYLIST_FILENAME = "Audio93616_playlist.json";

    /**
     * Passed to the cache service's switchCache as soon as that service connects, before the first
     * cache sync pass reads any records.
     */
    private static final String CACHE_FILENAME = "Audio93616_cache.dat";

    /**
     * Shared preferences file holding the shuffle and repeat mode names. The list scroll position,
     * player state and current index go to the activity's own preferences from getPreferences, a
     * separate file.
     */
    private final static String PREFS_FILENAME = "com.melrevik.strongestga3asi.AudioActivity";

    /**
     * Preference keys under which the enum names of the shuffle and repeat modes are stored and
     * read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context menu group ids. Each menu entry's group picks the action, and its item id carries
     * the track index, so onContextItemSelected needs both values to act.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int INFO_MENU = 6;
    private static final int ENQUEUE_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_LATER_MENU = 14;
    private static final int PLAY_NEXT_MENU = 15;
    private static final int PAUSE_PLAY_MENU = 16;
    private static final int STOP_PLAY_MENU = 17;
    private static final int RESET_PROGRESS_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * These codes double as the permission type kept in pendingPermissionType and as the request
     * code of the storage permission request, so onRequestPermissionsResult can map a result
     * straight back to a RingtoneManager sound type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the permission chain.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids of the two managed dialogs: the indeterminate progress dialog shown while info is
     * fetched, then the info dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_AWAITING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set when the player service connects and cleared in onDestroy; nearly every player action
     * checks it for null before calling into the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Background pass started by startCacheSync. It is cancelled and replaced on each new start,
     * and cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog to
     * fill its fields and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation and reapplied once the
     * description is set, and set to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the info dialog. showTrackInfo fills them and onSaveInstanceState saves them,
     * so a dialog restored after recreation can be filled again without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set from the context menu before the progress
     * dialog opens, and cleared when a result or failure arrives, when the fetch is cancelled, or
     * in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose lookup gave no info; hasNewBadHtml compares against it to
     * skip repeating that lookup.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays make the list expandable, which routes the list through the
     * playlist manager instead of building it directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the list and the service are ready, either in
     * onServiceConnected or in refreshPlaylistView, and the flag is cleared right after.
     */
    private boolean pendingReload;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction is set; the refresh spinner expands
     * and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner when the item appears; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be open. Its OK button and cancel clear it, and it is
     * saved so onCreate can tell a dialog is being restored.
     */
    boolean showingTrackInfo;

    /**
     * List shown by the adapter. It may be replaced by the service's own instance on connect, or
     * by the manager's list on a load or expansion broadcast.
     */
    private Playlist playlist;
    private CacheStore cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is set once in onCreate from ThemeColors.getDefault; ThemeColors.getName
     * turns it into the fallback text used when sharing has nothing else.
     */
    int appNameResId = -1;

    /**
     * Sound type and track index waiting on a permission answer. -1 in either means nothing is
     * pending, and every end of the permission chain resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * serviceBound tracks a live player connection and bindRequested an outstanding bindService
     * call. onStart binds only when both are false, and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries. Each is checked once when the menu is built and again
     * when its entry is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blinking time label; each blink tick sets visibility from it and then
     * flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Runs each time the player service binds. If the service has an empty list it receives this
     * one; if its list matches this one, the activity adopts the service's instance, so both work
     * on one object. Either way startPosition is reset to 0 and autoplay is turned off, so binding
     * alone never starts or seeks playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is cast to the app's ServiceBinder and its service reference to
            // AudioService, so the bound service must be of that type or the cast fails here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so that reconnecting to a service already playing this
            // list shows its position at once; a paused service restarts the blinking time label.
            refreshProgressUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                startBlinking();
            }

            if (playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)){
                    // Reuse the service's playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // After adopting the service's list, the adapter is pointed at the same
                    // instance so the rows and the service read one list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A reload deferred until the service connected is carried out here by playing
                // from the first track.
                if (pendingReload){
                    playTrackAt(0);
                    pendingReload = false;
                }
            }
            // Icons are drawn from the saved modes rather than from the service, since
            // setShuffleMode and setRepeatMode persist every change there.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The cache service is switched to this screen's cache file before any pass reads from
            // it, and startCacheSync then reconciles its records with the list.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(CACHE_FILENAME);
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache loader is dropped with the connection so no stale store is kept once the
            // cache service is gone.
            cacheLoader = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label if the last tick hid it and hides it otherwise; before the
            // label has been looked up the tick does nothing.
            if (currentTimeView != null){
                if (blinkOn){
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL when nothing is stored. valueOf throws on a
     * stored name outside the enum rather than returning null, so the fallbacks below run only
     * when the preferences object is null; they try the visible list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode(){
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null){
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null){
            if (playlist != null){
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as for the shuffle mode, with OFF as both the default for a missing key and the
     * last fallback.
     */
    private Playlist.RepeatMode getSavedRepeatMode(){
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null){
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null){
            if (playlist != null){
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Moves the seek bar and current time to the service's position and reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows as 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting when the service or seek bar is gone; onStop nulls
            // seekBar, which ends a running loop there.
            if (audioService == null){
                return;
            }

            if (seekBar == null){
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1){
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()){
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for one item: the title, then the non-empty artist, album and year in
     * brackets joined by commas, then the uri when the item marks it shareable. An untitled item
     * gives just its uri. For example title Song, artist A, no album and year 1999 give Song (A,
     * 1999). The result is always wrapped in the listening_to string, also for a null item.
     */
    private String formatNowPlaying(AudioItem item){

        String nowPlayingText = "";
        if (item != null){
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() == 0){
                if (item.uri != null && item.uri.length() > 0){
                    nowPlayingText = item.uri;
                }
                else{
                    nowPlayingText = "";
                }
            }
            else{
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Any mix of the three fields works: album and year alone give Song (B, 1999), and
                // a year alone gives Song (1999).
                if (hasArtist || hasAlbum || hasYear){
                    nowPlayingText += " (";
                    if (hasArtist){
                        nowPlayingText += artist;
                        if (hasAlbum){
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear){
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum){
                        nowPlayingText += album;
                        if (hasYear){
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear){
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // The uri is appended only on the titled path, because an untitled item already
                // shows its uri as its whole text.
                if (item.isUriShareable()){
                    if (nowPlayingText.length() > 0){
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState){
        super.onRestoreInstanceState(inState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Track info
        if (pendingTrackInfoItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog now, because its view is rebuilt after
        // recreation and the offset would otherwise be lost.
        if (showingTrackInfo && trackInfoView != null){
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null){
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Action bar
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist expansion
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // The player type is read from preferences again on each start, so a change made elsewhere
        // applies when the screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The player service is bound with an explicit START action and player type 0, and the
        // cache service is bound in the same step, so both bindings are requested together.
        if (!serviceBound && !bindRequested){
            bindRequested = true;

            Intent intent = new Intent("com.melrevik.strongestga3asi.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is held; onStop unregisters it
        // and sets the field to null, so the next start registers a fresh one.
        if (audioServiceReceiver == null){
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.strongestga3asi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null){
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null){
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the controls in case a connection is already up; the first refresh after a new
        // bind comes from onServiceConnected.
        refreshProgressUi();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The list position, and the list's playback state and current index, are saved on every
        // pause so a later refresh can scroll back.
        saveListPosition();

        retainingInstance = false;
    }


    @Override
    protected void onStop(){
        super.onStop();

        // An expandable list is written to its file on stop, unless the manager is already saving
        // or expanding it.
        if (playlistExpandable){
            // Save latest playlist if it wasn't saved already
            if (!Audio93616_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }

        // A running cache pass is cancelled; its loop checks isCancelled between items, and
        // onPostExecute skips the adapter refresh for a cancelled task.
        if (cacheUpdateTask != null){
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds once a bind was requested, whether or not its connection arrived or stayed;
        // both flags are then cleared so the next onStart binds again.
        if (serviceBound || bindRequested){
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        if (cacheServiceBound){
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        }

        if (audioServiceReceiver != null){
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null){
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null){
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The title view and seek bar are dropped so the next refresh looks them up again and,
        // with no title view held, sets the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so a load still running when the
        // screen stops does not leave a stale spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint(){
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * On return to the activity an expandable playlist is refreshed: it is re-expanded if the
     * manager reports EXPANDED, or reloaded if it reports SAVED. The max age is one day.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        if(playlistExpandable){
            AdManager.refreshAds();

            PlaylistStatus status = Audio93616_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93616_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub with no id of its own, so its buttons and
        // labels are found through the activity by their own ids; if inflation yields nothing the
        // stub is hidden.
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View toolbar = stub.inflate();
            if (toolbar == null){
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up controls
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null){
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null){
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null){
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null){
            button.setOnClickListener(this);
        }


        // The adapter is attached later, by refreshPlaylistView, once a list exists; the layout
        // manager is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1){
            appNameResId = ThemeColors.getDefault(this);
        }

        boolean pendingTrackInfo;

        // Restores everything onSaveInstanceState wrote. A saved fetch item or an open dialog
        // marks track info as pending, which changes the max age used for loading below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before the player service reconnects and
            // replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else{
            pendingTrackInfo = false;
        }

        pendingReload = false;

        // When the manager is not already loading or expanding, this start decides how the list is
        // made: an expandable list is requested from the manager and arrives by broadcast, while
        // any other list is built here from the resource arrays with the saved modes and shown at
        // once.
        if (!Audio93616_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93616_track_types, R.array.Audio93616_track_files);

            if (playlistExpandable){
                needRefreshAction = true;

                // One day normally. 0 when a track info dialog is being restored.
                // showingTrackInfo is still false here when there was no saved state.
                long maxAge = (!showingTrackInfo && !pendingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio93616_track_files,
                        R.array.Audio93616_track_titles,
                        R.array.Audio93616_track_descriptions,
                        R.array.Audio93616_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else{
            // If the manager is already busy no new request is sent, and the list arrives through
            // the receiver. On a fresh start the expandable flag still has to be computed, while
            // after recreation it came from the saved state.
            if (savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93616_track_types, R.array.Audio93616_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running restarts the spinner; if the menu does not exist yet,
            // the request is recorded and carried out in onCreateOptionsMenu.
            if (Audio93616_PlaylistManager.isExpanding(this)){
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar colour yet, so icon colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is always shown on the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction){
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null){
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists, and a spinner start recorded earlier
        // is carried out now that the item exists.
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady){
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Stores the first fully visible row, 0 when none is, for refreshPlaylistView to scroll back
     * to, plus the list's playback state name and current index. commit writes synchronously, so
     * the values are stored before this returns.
     */
    private void saveListPosition(){
        if (layoutManager != null){
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION){
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            // Save the current playlist position so we can restore it when the playlist is refreshed
            if (prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null){
                    editor.putInt("listIndex", position);

                    if (playlist != null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }


    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog;
        switch (dialogId){
            // The info dialog is built once around trackInfoView, and onPrepareDialog fills it
            // each time it is shown. OK and cancel both clear showingTrackInfo, so a later state
            // save does not reopen it.
            case DIALOG_TRACK_INFO:{
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Indeterminate progress dialog shown during the fetch. Cancelling it cancels a
            // running task and forgets the item, and removeDialog discards the managed dialog so
            // the next showDialog builds a new one.
            case DIALOG_AWAITING_TRACK_INFO:{
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_AWAITING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For the info dialog it copies the saved
        // strings into the view; for the progress dialog it starts the fetch that will later
        // replace it with the info dialog.
        super.onPrepareDialog(id, dialog);

        switch (id){
            case DIALOG_TRACK_INFO:{
                // The view is filled only while showingTrackInfo is set; an empty or missing title
                // shows the track_has_no_title string instead.
                if (showingTrackInfo && trackInfoView != null){
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null){
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0){
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // A field's heading, divider line and text are shown or hidden together, so an
                    // empty field leaves no gap; album, year, shoutcast and description follow the
                    // same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if (artistHeading != null){
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null){
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null){
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null){
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null){
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null){
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if (albumHeading != null){
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null){
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null){
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null){
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null){
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null){
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0){
                        if (yearHeading != null){
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null){
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null){
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null){
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null){
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null){
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if (shoutcastHeading != null){
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null){
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null){
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null){
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null){
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null){
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if (descriptionHeading != null){
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null){
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null){
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted to the scroll view so it is
                            // applied after the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null){
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null){
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null){
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null){
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_AWAITING_TRACK_INFO:{
                // Chooses how to fetch info: a live stream goes through StreamInfoTask unless its
                // url is lastBadHtml, an asset track through AssetTrackInfoTask on an opened file
                // descriptor, and any other track through RemoteTrackInfoTask on its uri. Each
                // task reports to a handler that holds the activity weakly.
                AudioItem item = pendingTrackInfoItem;
                if (item != null){

                    if (item.trackType.isLiveStream()){
                        // Example: a lookup for stream X gave nothing, so lastBadHtml is X. Asking
                        // again for X shows the dialog at once with no stream details, while
                        // stream Y is looked up; if Y also fails, Y replaces X, and X would be
                        // looked up again next time.
                        if (hasNewBadHtml(item.uri)){
                            TrackLookupHandler callback = new TrackLookupHandler(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        TrackInfoHandler callback = new TrackInfoHandler(this, item);
                        if (item.isAsset()){
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                // Assets are opened relative to the list's folder when it has a
                                // non-empty one: folder sounds and uri a.mp3 open sounds/a.mp3.
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)){
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null){
                                    handler.post(new TrackInfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else{
                    // With no item to look up, a posted runnable removes the progress dialog after
                    // this preparation has finished.
                    if (handler != null){
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();

        // A running info fetch is cancelled and its item forgotten, so no fetch outlives the
        // destroyed activity.
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the service reference makes later null checks treat the service as gone.
        audioService = null;
    }


    /**
     * The share text prefers the service's current title, skipping the no_track placeholder, and
     * adds the url when the item shows it. Otherwise it uses the visible list's current item. If
     * both give nothing, it falls back to the listening_to string built from appNameResId.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
            {
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()){
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))){
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUriShareable()){
                        if (nowPlayingText.length() > 0){
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0){
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Stop is sent to the service with startService and its own stop action, the same
            // route the stop button takes.
            case R.id.stop:{
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.refresh:{
                // Save the current playlist position so we can restore it when the playlist is refreshed
                saveListPosition();

                // Expand and reinitialize playlist
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a list exists; without one they are not marked
            // handled and go on to the base class.
            case R.id.repeat_mode_off:{
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:{
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:{
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

        }

        if (!handled){
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Checks the submenu entries that match the saved modes each time the menu opens; any repeat
     * mode outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Set shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null){
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null){
                MenuItem opt;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                    opt = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    opt = sub.findItem(R.id.shuffle_mode_on);
                }
                if (opt != null){
                    opt.setChecked(true);
                }
            }
        }

        // Set repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null){
            SubMenu sub = repeat.getSubMenu();
            if (sub != null){
                int repeatMenuId;
                Playlist.RepeatMode rm = getSavedRepeatMode();
                switch (rm){
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem opt = sub.findItem(repeatMenuId);
                if (opt != null){
                    opt.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Applies a shuffle mode to the visible list and to the service's list, redraws the rows,
     * updates the icon and persists the mode name. Turning shuffle on shuffles the visible list,
     * and the service's list is shuffled separately only when sharesOrderWith reports it does not
     * share the visible list's order. SEQUENTIAL only sets the field; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
        if (playlist != null){
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null){
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the playlist again if it's different from the visible list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                boolean shuffleAgain = true;
                if (playlist != null){
                    shuffleAgain = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (shuffleAgain){
                    servicePlaylist.shuffle();
                }
            }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);

        // Persist changes
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // A message is toasted only for taps on the shuffle indicator; menu choices pass null.
        if (message != null && message.length() > 0){
            showToast(message);
        }
    }


    /**
     * The service gets the mode through its setter while the visible list has its field set; the
     * mode name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        if (audioService != null){
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null){
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persist changes
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0){
            showToast(message);
        }
    }


    /**
     * One Toast is created on first use and reused, with its text replaced on each call; null or
     * empty messages show nothing.
     */
    private void showToast(String message){
        if (message != null && message.length() > 0){
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // On return from the write-settings screen, a granted permission with a pending request
        // continues to the storage permission step; a refusal clears the pending request.
        if (requestCode == WRITE_SETTINGS_REQUEST){
            if (hasWriteSettingsPermission()){
                if (pendingPermissionType != -1 && pendingTrackIndex != -1){
                    requestStoragePermissionAndSave(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the permission type, so each grant runs setAsSound for the matching
        // sound type with the index recorded before the request; an empty result array means the
        // request was cancelled.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){// If request is cancelled, the result arrays are empty.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writing system settings needs no special grant before Android M, so the check passes on
     * older versions.
     */
    private boolean hasWriteSettingsPermission(){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }


    /**
     * First step of setting a sound when writing settings is not allowed. It records the request,
     * asks for confirmation, and on OK opens the system page; the answer returns through
     * onActivityResult. Cancel or dismissal clears the record.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex){
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Ask the user to allow writing settings and send them to the settings page
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which){
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrevik.strongestga3asi"));
                        // The user lands on this app's own write-settings page, and the result
                        // comes back with WRITE_SETTINGS_REQUEST.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:{
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0){
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of setting a sound. It records the request, then explains and asks, asks
     * directly, or, when storage access is already granted, sets the sound at once and clears the
     * record. The permission type is also the request code, so the grant is routed back by type.
     */
    private void requestStoragePermissionAndSave(final int permissionType, final int trackIndex){
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which){
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is used as request code, so the result returns
                                // to the case for the sound type that was asked for.
                                ActivityCompat.requestPermissions(Audio93616.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface arg0){
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionType){
                case RINGTONE_PERMISSION_REQUEST:{
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST:{
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST:{
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Final step: checks that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; each failed
     * check shows its own message. Otherwise SetRingtoneService receives the item, the list's
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type){

        AudioItem selectedItem = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null){
            if (playlist.isValidIndex(trackIndex)){
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem != null){
                if (selectedItem.trackType.isLiveStream()){
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, so ringtone entries are hidden and
     * refused; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony(){
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Builds the long-press menu for one row. Every entry carries the row index as its item id and
     * its action as group id, so onContextItemSelected can recover both; entries appear only when
     * their switch is on, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index){
        if (playlist != null && playlist.isValidIndex(index)){
            AudioItem item = playlist.getItem(index);

            if (item != null){
                // A valid row with an item gets its title as header and an info entry; a null item
                // gets the generic header and no info entry.
                menu.setHeaderTitle(item.title);

                int groupId = INFO_MENU;
                int textId = R.string.audio_context_menu_track_info;
                menu.add(groupId, index, 0, textId);
            }
            else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()){
                int groupId = RINGTONE_MENU;
                int textId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, index, 0, textId);
            }
            if (notificationMenuEnabled){
                int groupId = NOTIFICATION_MENU;
                int textId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, index, 0, textId);
            }
            if (alarmMenuEnabled){
                int groupId = ALARM_MENU;
                int textId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, index, 0, textId);
            }
            if (shareMenuEnabled){
                int groupId = SHARE_MENU;
                int textId = R.string.audio_context_menu_share;
                menu.add(groupId, index, 0, textId);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on group id, using the item id as track index. Any recognised group counts as
        // handled even when its action ends up doing nothing; unknown groups and an item id of -1
        // go to the base class.
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId != -1){
            handled = true;

            switch (item.getGroupId()){

                case RINGTONE_MENU:
                    if (ringtoneMenuEnabled){
                        // Writing settings must be allowed before the storage permission is asked for
                        if (hasWriteSettingsPermission()){
                            requestStoragePermissionAndSave(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                        else{
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;

                case NOTIFICATION_MENU:
                    if (notificationMenuEnabled){
                        if (hasWriteSettingsPermission()){
                            requestStoragePermissionAndSave(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                        else{
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;

                case ALARM_MENU:
                    if (alarmMenuEnabled){
                        if (hasWriteSettingsPermission()){
                            requestStoragePermissionAndSave(ALARM_PERMISSION_REQUEST, itemId);
                        }
                        else{
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;

                case SHARE_MENU:
                    if (shareMenuEnabled){
                        Intent shareIntent = null;

                        // Shares the text built by formatNowPlaying for the chosen row, not for
                        // the track the service is playing.
                        if (playlist != null){
                            AudioItem currentItem = playlist.getItem(itemId);

                            if (currentItem != null){
                                String nowPlayingText = formatNowPlaying(currentItem);

                                if (nowPlayingText.length() == 0){
                                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else{
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null){
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case INFO_MENU:{
                    // Opens the progress dialog; onPrepareDialog then starts the fetch for
                    // pendingTrackInfoItem.
                    if (playlist != null){
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null){
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_AWAITING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case ENQUEUE_MENU:{
                    // Only downloadable, non-live items are cached. The bound cache service is
                    // called directly with autoplay on; without it the same request goes out as a
                    // DOWNLOAD intent with the AUTOPLAY extra, which startService delivers to the
                    // cache service.
                    if (playlist != null){
                        // Cache the selected item and play it when done
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()){
                            if (audioCacheService != null){
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else{
                                Intent downloadIntent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case DOWNLOAD_MENU:{
                    // Same as the enqueue action with autoplay off, so the file is only cached.
                    if (playlist != null){
                        // Cache the selected item
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()){
                            if (audioCacheService != null){
                                audioCacheService.download(selectedItem.uri, false, false);
                            }
                            else{
                                Intent downloadIntent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case CANCEL_DOWNLOAD_MENU:{
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null){
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null){
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case PLAY_LATER_MENU:{
                    // Both play entries start the chosen track at once through playTrackAt.
                    playTrackAt(itemId);

                    break;
                }

                case PLAY_NEXT_MENU:{
                    playTrackAt(itemId);

                    break;
                }

                case PAUSE_PLAY_MENU:{
                    // Pause and stop act only on the row that is the current track of the list the
                    // service holds; other rows are ignored. startPosition and auto-resume are
                    // reset first, as on binding.
                    if (audioService != null && playlist != null){
                        boolean inSameList = playlist.isSameAs(audioService.getPlaylist());
                        if (inSameList && playlist.isCurrentIndex(itemId)){
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case STOP_PLAY_MENU:{
                    if (audioService != null && playlist != null){
                        boolean inSameList = playlist.isSameAs(audioService.getPlaylist());
                        if (inSameList && playlist.isCurrentIndex(itemId)){
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case RESET_PROGRESS_MENU:{
                    // For the current track of the service's list, playback seeks to 0 and its
                    // stored progress is reset; for any other row only the stored progress is
                    // reset, which needs the cache service. Rows are redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null){
                        boolean inSameList = playlist.isSameAs(audioService.getPlaylist());
                        boolean doRefresh;
                        if (inSameList && playlist.isCurrentIndex(itemId)){
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            doRefresh = true;
                        } else {
                            doRefresh = false;
                        }

                        if (doRefresh){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case DELETE_MENU:{
                    // Deletes the row's cached file through the bound cache service, or with a
                    // DELETE intent carrying the uri when that service is not bound.
                    if (playlist != null){
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null){
                            if (audioCacheService != null){
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else{
                                Intent deleteIntent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = false;
                    break;
            }
        }


        if (!handled){
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onClick(View v) {
        if (v != null){
            int id = v.getId();
            // Play hands the visible list to the service and plays the list's current index, 0
            // with no list, replacing whatever list the service held.
            if (R.id.play == id){
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (R.id.pause == id){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (R.id.stop == id){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (R.id.prev == id){
                // When the service does not hold this list, prev and next only move the list's
                // cursor and redraw, without starting playback; otherwise the service is told to
                // skip.
                if (!isPlaylistPlaying()){
                    if (playlist != null){
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (R.id.next == id){
                if (!isPlaylistPlaying()){
                    if (playlist != null){
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (R.id.indicator_shuffle == id){
                // Toggles shuffle from the saved mode, not from the list, so the indicator and
                // persisted mode stay in step.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (R.id.indicator_repeat == id){
                // Cycles the repeat mode: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode){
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

    /**
     * Makes the given index current, hands the visible list to the service and sends a play intent
     * for that index. The service is given the list even when it already held it.
     */
    private void playTrackAt(int index){

        if (playlist != null){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null){
            // The item is read from the adapter, so with no adapter or no item at that index
            // nothing is sent to the service.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;// reset to 0 so autoplay doesn't seek upon the prepared event
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes the next progress refresh set the title from the
            // service.
            trackTitleView = null;
            // If not bound yet, the play intent is also used to bind, with bindRequested set so
            // onStop unbinds; the connection callback then refreshes the controls.
            if (!serviceBound){
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else{
                refreshProgressUi();
            }
        }
    }


    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0){
            playTrackAt(index);
        }
    }


    /**
     * True when the service holds this screen's list, whether or not audio is playing; most
     * controls and every player broadcast are gated on it.
     */
    private boolean isPlaylistPlaying(){
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * A url counts as cached only when the cache service is bound and a file exists at its cache
     * path.
     */
    private boolean isCachedFilePresent(String url){
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }


    private void refreshProgressUi(){

        // Looks the seek bar up again each time, because onStop drops it. It is enabled only while
        // the service holds this list; otherwise it is disabled and left as is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null){
            if (audioService != null && isPlaylistPlaying()){

                seekBar.setEnabled(true);

                // For a prepared track the range is set to the duration, the title is set if no
                // title view is held, and the position and total time labels are filled; an
                // unprepared track only resets the seek bar to 0.
                if (audioService.isPrepared()){
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null){
                        setTrackTitle(audioService.getNowPlayingText());
                    }


                    // See how far along the audio track is
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1){
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }


                    // See how long the audio track is
                    int duration = audioService.getDuration();
                    if (duration != -1){
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else{
                        setTotalTimeText("0:00");
                    }


                    // The once-a-second updater is started only while playing, and it stops itself
                    // when playing ends.
                    if (audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else{
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each refresh. A drag seeks the service only
                // while it still holds this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null){
                            if (isPlaylistPlaying()){
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows 0 and 0:00.
     */
    private void resetProgress(){
        if (seekBar == null){
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking(){
        // Blinking needs the time label to have been looked up; the label is made visible as
        // blinking starts.
        if (blinkController != null && currentTimeView != null){
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping leaves the time label visible whatever phase the blink was in.
     */
    private void stopBlinking(){
        if (blinkController != null){
            blinkController.stop();
        }
        if (currentTimeView != null){
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the argument says playing and the
     * service holds this list. Missing buttons are looked up again.
     */
    private void updatePlayPauseButtons(boolean isPlaying){

        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
            if (playing){
                playButton.setVisibility(View.GONE);
            }
            else{
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null){
            if (playing){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list from its file, passing the max age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which shows the list, or
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge){

        Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.LOAD", null, this, Audio93616_PlaylistManager.class);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * The playlist to fill is handed over through setCurrentPlaylist before the service starts,
     * then taken back with getCurrentPlaylist on PLAYLIST_EXPANDED. The manager is asked to save
     * the list after expanding.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93616_PlaylistManager.class);

        // The builder is given no tracks here; the track resource ids travel in the extras below,
        // along with the file name to save to.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_PATH;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Audio93616_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93616_track_files);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93616_track_titles);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93616_track_descriptions);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93616_track_types);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshSpinner();
    }

    /**
     * Hands the current list to the manager through the same setCurrentPlaylist call that
     * expandPlaylist uses.
     */
    private void savePlaylist(){

        Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.SAVE", null, this, Audio93616_PlaylistManager.class);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio93616_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows the current list: the adapter is created on the first call and only given the new list
     * afterward, then the view scrolls to the row saved by saveListPosition, 0 if none.
     */
    private void refreshPlaylistView(){

        if (recyclerView != null){
            if (recyclerView.getAdapter() == null){
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio93616);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null){
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            // Restore the last position we were at in the list
            if (prefs != null){
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null){
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start a pending reload
            if (pendingReload && playlist != null && audioService != null){
                boolean matching = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matching)){
                    playTrackAt(0);
                }
                pendingReload = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track if it is in both lists
    private void syncServicePlaylist(Playlist newPlaylist){
        // Hands the new list to the service. A service list that is not isSameAs the new one is
        // left untouched. If it is the same list but not identical, the current index carries
        // over: the service list's index is kept when its entry still matches the service's item,
        // else the item is looked up in the new list, first as an item, then by uri. Example:
        // index -1 and the item's uri found at 6 make 6 current.
        if (audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null){
                if (!servicePlaylist.isIdenticalTo(playlist)){
                    if (!servicePlaylist.isSameAs(newPlaylist)){
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null){
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1){
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else{
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied whenever the service has a list, so the new list
                // reports the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner(){
        if (refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else{
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner(){
        if (refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The text is kept in statusText even when the view is missing, so it survives recreation and
     * the receivers can compare against it.
     */
    private void setTrackTitle(String s){
        statusText = s;
        if (trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s){
        // The time views are looked up on first use and then kept.
        if (currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null){
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s){
        if (totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null){
            totalTimeView.setText(s);
        }
    }

    /**
     * Returns the display name of a RingtoneManager sound type. Only the three types used here are
     * accepted; any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type){
        String name;

        switch (type){
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93616_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether the parent screen is reachable is decided by the shared static checker with the
     * material key.
     */
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Shows a confirmation with OK and Cancel. The same listener handles both buttons and must
     * switch on which; dismissing the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onPositive, final DialogInterface.OnCancelListener cancelListener){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor){
        // -1 means no swatch colour. Otherwise the controls bar gets the background colour, and
        // the icons are always retinted with the foreground colour.
        if (bgColor != -1){
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null){
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }


    /**
     * Sets the active icon colour from the given colour, or from the toolbar theme's text colour
     * for -1, and derives the inactive colour as the theme's secondary text colour. Playback icons
     * and time labels get the active colour; shuffle and repeat start inactive until their update
     * methods tint them.
     */
    private void applyThemeColors(int fgColor){
        if (fgColor == -1){
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0){
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            activeIconColor = fgColor;
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0){
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), activeIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null){
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null){
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null){
            trackTitle.setTextColor(activeIconColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null){
            currentTimeText.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null){
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null){
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null){
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null){
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null){
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the active colour; SEQUENTIAL and any other
     * mode reset the shuffle drawable with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode){

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null){
            switch (shuffleMode){
                case SEQUENTIAL:
                {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(d);
                    ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:{
                    ib.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(d);
                    ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both active; OFF
     * and any other mode show the repeat drawable inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode){

        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null){
            switch (repeatMode){
                case OFF:{
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:{
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:{
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Background pass that reconciles the cache service's records with the list. Completed records
     * whose file is gone are reset, queued items start downloading when auto-download is on, stale
     * playing or streaming marks become STOPPED, and the current track gets the service's state.
     * It returns whether any record changed, so the rows are redrawn only then.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute; every field is read through it from the background
         * thread.
         */
        Audio93616 activity;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean needRefresh = false;

            // Without a list or a bound cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoEnqueueEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null){
                    // inCurrentList decides whether any row can be the current track; for another
                    // list the current item is AudioItem.empty().
                    boolean inCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = inCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0 ; i < size ; i++){
                        if (isCancelled()){
                            break;
                        }

                        AudioItem chapter = activity.playlist.getItem(i);
                        if (chapter == null){
                            continue;
                        }

                        String uri = chapter.uri;
                        boolean isCurrentTrack = chapter.matches(currentPlaylistItem);

                        if (activity.audioCacheService.isTracked(uri)){
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            boolean completed = item.completed;
                            // A completed record is reset when its file is missing. With caching
                            // turned off the file check is skipped, so every completed record is
                            // reset.
                            if (completed){
                                boolean hasFile = false;
                                if (cacheEnabled){
                                    hasFile = activity.isCachedFilePresent(uri);
                                }
                                if (!hasFile){
                                    activity.audioCacheService.setCompleted(uri, false);
                                    needRefresh = true;
                                }
                            }

                            CacheItem.CacheState status = item.state;

                            // With auto-download on, a queued downloadable non-live item is
                            // downloaded without autoplay.
                            if (autoEnqueueEnabled && status == CacheItem.CacheState.QUEUED){
                                if (chapter.isDownloadable() && !chapter.trackType.isLiveStream()){
                                    activity.audioCacheService.download(chapter.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING){
                                if (!inCurrentList || !isCurrentTrack){
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The current track of the service's list gets STREAMING or PLAYING while
                        // playing, or PAUSED when paused; a stopped service leaves its status as
                        // is.
                        if (inCurrentList){
                            if (isCurrentTrack){
                                if (activity.audioService.isPlaying()){
                                    if (activity.audioService.isStreaming()){
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only update item cache's completion status
                    int size = activity.playlist.size();
                    for (int i = 0 ; i < size ; i++){
                        if (isCancelled()){
                            break;
                        }

                        AudioItem chapter = activity.playlist.getItem(i);
                        if (chapter == null){
                            continue;
                        }

                        String uri = chapter.uri;
                        boolean isTracked = activity.audioCacheService.isTracked(uri);
                        if (isTracked){
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            boolean completed = item.completed;
                            if (completed){
                                boolean hasFile = false;
                                if (cacheEnabled){
                                    hasFile = activity.isCachedFilePresent(uri);
                                }
                                if (!hasFile){
                                    activity.audioCacheService.setCompleted(uri, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return needRefresh;
        }

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only for a finished, uncancelled pass that changed something
            // and while the view exists.
            if (!isCancelled() && result && activity.recyclerView != null){
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /*
     * Receivers
     * */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Player broadcasts are ignored unless the service holds this screen's list. The state
            // extra is an enum name read with valueOf.
            if (isPlaylistPlaying()){
                if ("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED".equals(action)){
                    String s = intent.getStringExtra("com.melrevik.strongestga3asi.extra.STATE");

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state){
                        // A new track is preparing: the title is set from the service, pause is
                        // shown, blinking stops and the seek bar is reset so the last track's
                        // position does not linger.
                        case Preparing:{
                            if (audioService != null){
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            // refresh the seekbar in case it was set to the
                            // previous track's position
                            if (seekBar != null){
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }

                        // On stop the progress is reset and play shown; the title is cleared
                        // unless it already shows the no_track text.
                        case Stopped:{
                            resetProgress();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                                setTrackTitle("");
                            }
                            break;
                        }

                        // On playing, the full refresh sets range, labels and title and starts the
                        // once-a-second updater.
                        case Playing:{
                            refreshProgressUi();

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;
                        }

                        // On pause, play is shown and the time label starts blinking.
                        case Paused:{
                            updatePlayPauseButtons(false);

                            startBlinking();

                            break;
                        }

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED".equals(action)){
                    if (seekBar != null){
                        int seekPosition = intent.getIntExtra("com.melrevik.strongestga3asi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }

                else if ("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    // An empty text shows no_track. A text arriving while the service is stopped
                    // and the title shows something other than no_track is replaced by an empty
                    // title; otherwise it is shown as sent.
                    String nowPlaying = intent.getStringExtra("com.melrevik.strongestga3asi.extra.NOW_PLAYING_TEXT");

                    if (nowPlaying == null || nowPlaying.length() == 0){
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))){
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }

                else if ("com.melrevik.strongestga3asi.broadcast.ERROR".equals(action)){
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.melrevik.strongestga3asi.extra.ERROR_MESSAGE");
                    if (errorMessage != null){
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen's cache records have loaded.
            startCacheSync();
        }
    }

    // Runs the cache sync pass over the list while the cache service is bound, in place of one
    // still running.
    private void startCacheSync(){
        if (cacheServiceBound){
            if (cacheUpdateTask != null){
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A load finished: the manager's list becomes the visible list and is passed through
            // the same steps an expansion uses, then also saved back to its file.
            if ("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){

                // The loaded playlist goes to the service only if the service has none or plays the same list
                boolean needSetService = true;
                // Worked out against the list shown before the load: it stays true only when the
                // service is bound and has no list or the same list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)){
                    needSetService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded list is taken from the manager's static slot, and the saved modes
                // override whatever modes it carries. A null slot leaves the screen unchanged.
                Playlist tempPlaylist = Audio93616_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null){
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list is written back through the manager right after being shown.
                    savePlaylist();

                    if (needSetService){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed for the new list, and a paused service on this list
                    // restarts the blinking label.
                    refreshProgressUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        startBlinking();
                    }
                }
            }

            else if ("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No saved list could be used, so the list is rebuilt by expansion, which also
                // shows the spinner.
                expandPlaylist();
            }

            else if ("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){

                // Same steps as a load without the save, since the expansion was requested with
                // SAVE_AFTER_EXPANDING. The spinner stops whether or not a list came back.
                boolean needSetService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)){
                    needSetService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist tempPlaylist = Audio93616_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null){
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());

                    updateRepeatIcon(getSavedRepeatMode());

                    if (needSetService){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }

            else if ("com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.ERROR".equals(action)){

                // The status is read with valueOf; only ERROR_EXPANDING acts, by stopping the
                // spinner, and every other status is ignored.
                String statusString = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS");
                if (statusString != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status){

                        case ERROR_EXPANDING:{
                            // Stop the progress spinner
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives the looked up info of a live stream
    static class TrackLookupHandler implements StreamInfoTask.Listener {

        /**
         * Held weakly, so a lookup finishing after the activity has been collected finds nothing
         * and does nothing.
         */
        private final WeakReference<Audio93616> activityRef;
        AudioItem cachedItem;

        public TrackLookupHandler(Audio93616 act, AudioItem item){
            activityRef = new WeakReference<Audio93616>(act);
            cachedItem = item;
        }

        @Override
        public void onStreamInfoRetrieved(StreamInfo info){
            Audio93616 activity = activityRef.get();
            if (activity != null){
                // A null or empty result records the url, so the next request for it skips the
                // lookup.
                if (info == null || info == StreamInfo.empty()){
                    activity.lastBadHtml = cachedItem.uri;
                }
                activity.showTrackInfo(cachedItem, info);
            }
        }
    }

    // Receives the info read from a file or asset track
    static class TrackInfoHandler implements TrackInfoTask.MetadataListener {

        private final WeakReference<Audio93616> activityRef;
        AudioItem cachedItem;

        public TrackInfoHandler(Audio93616 act, AudioItem item){
            activityRef = new WeakReference<Audio93616>(act);
            cachedItem = item;
        }

        @Override
        public void onMetadataRetrieved(String title, String album, String artist, String year) {
            Audio93616 activity = activityRef.get();
            if (activity != null){
                // Shows the item's own title with the album, artist and year read from the tags,
                // and no stream details.
                activity.showTrackInfo(cachedItem, StreamInfo.empty(), album, artist, year);
            }
        }
    }

    // Shows what is known about the track when its info could not be read
    static class TrackInfoFailureRunnable implements Runnable {

        private final WeakReference<Audio93616> activityRef;
        private final AudioItem item;

        TrackInfoFailureRunnable(Audio93616 act, AudioItem item){
            activityRef = new WeakReference<Audio93616>(act);
            this.item = item;
        }

        @Override
        public void run(){
            Audio93616 activity = activityRef.get();
            if (activity != null){
                activity.showTrackInfo(item, StreamInfo.empty());
            }
        }
    }

    // Closes the progress dialog when there is no track to look up
    static class NoTrackRunnable implements Runnable {

        private final WeakReference<Audio93616> activityRef;

        NoTrackRunnable(Audio93616 act){
            activityRef = new WeakReference<Audio93616>(act);
        }

        @Override
        public void run(){
            Audio93616 activity = activityRef.get();
            if (activity != null){
                activity.removeDialog(DIALOG_AWAITING_TRACK_INFO);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. Example: lastBadHtml X, asking
     * for X gives false and skips the lookup; Y gives true.
     */
    private boolean hasNewBadHtml(String trackUri){
        boolean has = false;
        if (trackUri != null && !trackUri.equals(lastBadHtml)){
            has = true;
        }
        return has;
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * info fields and opens the info dialog, which onPrepareDialog fills from those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info, final String album, final String artist, final String year){

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null){
            handler.post(new Runnable(){
                public void run(){
                    removeDialog(DIALOG_AWAITING_TRACK_INFO);

                    // With stream info, a non-empty stream title goes below the item title after a
                    // blank line, so Radio One and Song X give Radio One, a blank line, then Song
                    // X. The stream details list status, listeners, peak, maximum and bitrate, one
                    // per line; without info only the item title is shown.
                    if (info != null && info != StreamInfo.empty()){
                        String newline = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0){
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a dialog restored after
                    // recreation keeps the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // A live stream, or a track whose tags could not be read: artist, album and year stay blank.
    private void showTrackInfo(AudioItem item, StreamInfo info){
        showTrackInfo(item, info, "", "", "");
    }

}
