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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio93615
             extends AndromoActivity
             implements View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio93615_activity_title);
  }

  
  protected RecyclerView recyclerView;      // Contains playlist items.
  protected LinearLayoutManager layoutManager;
  
  private Playlist playlist;                // Current list of tracks.
  private TextView titleView;               // Now playing/current item.
  private TextView totalTimeView;           // Duration of current item.
  private TextView currentTimeView;         // Position within current item.
  private boolean blinkVisible = false;     // Current blink state.
  /**
   * Created with the activity on the UI thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private String statusText;

  private PlayerType playerType = PlayerType.STREAM;
  private ImageButton playButton;           // Playback control buttons.
  private ImageButton pauseButton;
  /**
   * -1 means no pending request; type and index are set and cleared together.
   */
  private int pendingRequestType = -1;      // Ringtone/sound set request code.
  private int pendingRequestIndex = -1;     // Selected file for requests.

  int appNameResId = -1;
  private int toolbarColor;                 // Toolbar swatch color, the controls background.
  private int normalColor = 0xdfffffff;     // Toolbar title color; tints the controls.
  private int inactiveColor = 0xdfffffff;   // Tint for indicators that are off.
  private Toast toast = null;
  private boolean serviceBound = false;     // True if service is bound.
  private boolean bindRequested = false;    // True if binding was requested.
  private AudioService audioService;        // Bound instance of AudioService.
  private AudioCacheService cacheService;   // Bound instance of AudioCacheService
  private boolean cacheBound;               // Bound state for the cache service.
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private CacheSyncTask cacheTask;

  // Flags to show/hide playlist item context menu elements.
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  private boolean retaining;         // True if activity instance is retained.
  private boolean refreshPending;    // True to start playback once the list is refreshed.
  private boolean startProgressWhenReady; // True to show progress once the refresh item exists.
  private boolean needRefresh;
  private boolean playlistExpandable;
  private MenuItem refreshItem;      // Playlist refresh menu item.
  boolean showingTrackInfo;          // True if track info dialog is displayed.
  String trackInfoTitle;             // Last track info details.
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;        // Scroll view used to show track info.
  AudioItem pendingItem;             // Used while querying track info.
  TrackInfoTask infoTask;            // Track info query task.
  volatile String lastBadHtml;       // Last URL with invalid response.
  private int displayRotation = -1;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * 50 is the write-settings activity result code. Codes 1 to 3 select the sound type and also
   * serve as permission request codes.
   */
  private static final int WRITE_SETTINGS_ACTION_REQUEST_CODE = 50;
  private static final int SET_RINGTONE_REQUEST_CODE = 1;
  private static final int SET_SOUND_REQUEST_CODE = 2;
  private static final int SET_ALARM_REQUEST_CODE = 3;
  /**
   * These ids are for showDialog; their values overlap the request codes but belong to a separate
   * numbering.
   */
  private static final int TRACKINFO_PROGRESS_DIALOG_ID = 3;
  private static final int TRACKINFO_DIALOG_ID = 2;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Update the toolbar title
    setToolbarTitle(R.string.Audio93615_activity_title);
    
    // Inflate the playback controls.
    ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
    // NO_ID keeps the inflated root's own id instead of applying one from the stub. If inflation
    // yields nothing, the stub is hidden.
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(View.NO_ID);
      View inflated = vs.inflate();
      if (inflated == null) {
        vs.setVisibility(View.GONE);
      }
    }

    // Find and configure player controls.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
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

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Configure the playlist view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The view's size does not depend on adapter contents, so item changes skip a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app name resource id as not yet resolved.
    if (appNameResId == -1) appNameResId = ThemeColors.getDefault(this);
    
    // Check saved state for dialogs that were already showing or waiting.
    boolean getInfo = false;
    // These keys must match onSaveInstanceState exactly, including their spelling.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A query in progress and a dialog on screen both count as pending track info.
      getInfo = pendingItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // Check if the playlist can be expanded.
    refreshPending = false;
    // When the manager is already loading or expanding, no new request starts. Its result arrives
    // through PlaylistManagerReceiver once onStart registers it.
    if (!Audio93615_PlaylistManager.isLoadingOrExpanding(this)) {
      // There's no expansion/loading in progress.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio93615_track_types, R.array.Audio93615_track_files);
      if (playlistExpandable) {
        // Load or expand the playlist.
        needRefresh = true;
        // The max age is one day normally and 0 while track info is being restored.
        scheduleLoadPlaylist(!showingTrackInfo && !getInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Set up the list now.
        Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
        // This id must match the one used in expandPlaylist.
        bldr.id = "Audio93615/playlist_525787_550641_93615";
        bldr.addTracks(this,
                          R.array.Audio93615_track_files,
                          R.array.Audio93615_track_titles,
                          R.array.Audio93615_track_descriptions,
                          R.array.Audio93615_track_types);
        bldr.sourceType = Playlist.SourceType.AUTOMATIC;
        bldr.shuffleMode = loadShuffleMode();
        bldr.repeatMode = loadRepeatMode();
        bldr.activityClassName = this.getClass().getName();
        playlist = bldr.build();
        refreshList();
      }
    } else {
      // Let the service continue, but keep track of its status.
      if (savedInstanceState == null) {
        // Only on a fresh start; a recreated activity keeps the flags restored above.
        playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio93615_track_types, R.array.Audio93615_track_files);
      }
      // Progress is shown only for expansion, not for a plain load.
      if (Audio93615_PlaylistManager.isExpanding(this)) {
        // Show the progress indicator.
        showRefreshing();
      }
    }
    // Hardware volume keys control music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Check the initial rotation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Initialization complete; make sure the UI is up to date.
    applyToolbarColors(-1);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check for write settings result.
    if (requestCode == WRITE_SETTINGS_ACTION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingRequestIndex != -1) {
          // Permission was just granted from write settings.
          requestStoragePermissionThenSet(pendingRequestType, pendingRequestIndex);
        }
      } else {
        // Permission was just denied; clear pending request.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as NO_POSITION, are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The group id selects the action, and the item id carries the playlist position.
    // onContextItemSelected reads both, so groups 1, 2, 3, 4 and 6 must match its switch.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with telephony.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    if (viewId == R.id.play) {
      // Play button.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // Playback starts from position 0 of the list's current index, or index 0 when there is no
        // list.
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
        startService(playIntent);
      }
    } else if (viewId == R.id.pause) {
      // Pause button.
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (viewId == R.id.stop) {
      // Stop button.
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (viewId == R.id.prev) {
      // Previous button.
      if (isPlayingCurrentPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      // Next button.
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.TrackAdvance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Shuffle indicator.
      // - Toggle shuffle mode.
      Playlist.ShuffleMode playlistMode = loadShuffleMode();
      if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
        // Shuffle.
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        // Sequential.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat indicator.
      // - Toggle repeat mode.
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
      switch (repeatMode) {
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the options menu from XML
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // Set the share menu option
    if (shareActionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // Set the refresh menu option
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshing();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    switch (item.getItemId()) {
      case R.id.share:
        String text = "";
        // Share what is playing.
        // If it's not playing anything, then use the current track in the selected playlist.
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isUriShareable()) {
            if (text.length() > 0) text += " ";
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ThemeColors.getName(this, appNameResId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        processed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        processed = true;
        break;
      case R.id.refresh:
        // The scroll row and track are saved before expansion rebuilds the list.
        savePlaybackState();
        expandPlaylist();
        processed = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      default:
        break;
    }
    return processed || super.onOptionsItemSelected(item);
  }
  
  /**
   * The radio items are checked from the persisted modes each time the menu opens; an unknown
   * repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check menu items based on current shuffle mode.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        int shuffleModeId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    // Check menu items based on current repeat mode.
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int repeatModeId;
        switch (repeatMode) {
          case OFF:
            repeatModeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          default:
            repeatModeId = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean processed;
    int itemId = item.getItemId();
    // Item ids are playlist positions; -1 goes to super.
    if (itemId != -1) {
      switch (item.getGroupId()) {
      case 1:
        // Ringtone
        if (ringtoneMenuEnabled) {
          // Without write-settings access, the user is sent to the system screen first, and the
          // request resumes in onActivityResult.
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(SET_RINGTONE_REQUEST_CODE, itemId);
          } else {
            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
          }
        }
        break;
      case 2:
        // Notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(SET_SOUND_REQUEST_CODE, itemId);
          } else {
            requestWriteSettingsPermission(SET_SOUND_REQUEST_CODE, itemId);
          }
        }
        break;
      case 3:
        // Alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(SET_ALARM_REQUEST_CODE, itemId);
          } else {
            requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, itemId);
          }
        }
        break;
      case 4:
        // Share
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeColors.getName(this, appNameResId));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6:
        // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Show progress while waiting for track info.
            pendingItem = audioItem;
            showDialog(TRACKINFO_PROGRESS_DIALOG_ID);
          }
        }
        break;
      case 11:
        // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          // Live streams and non-downloadable items are ignored.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // Download this item.
            if (cacheService != null) {
              // The third argument mirrors AUTOPLAY in the intent path: true here, false for the
              // queue action.
              cacheService.download(audioItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
        break;
      case 12:
        // Queue download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // Queue this item for later.
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
        // Start/resume
        playTrackAt(itemId);
        break;
      case 15:
        // Restart
        playTrackAt(itemId);
        break;
      case 16:
        // Pause
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          // Reached only when the position is the service's current track on this list.
          // Auto-resume is turned off before the command is sent.
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        // Stop
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        // Rewind
        if (audioService != null && playlist != null) {
          boolean changed;
          // Rewinding the current track seeks the service to 0 and resets its cached position.
          // Other tracks reset only the cached position, which needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          } else {
            changed = false;
          }
          // The list redraws only when something was reset.
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        // Unknown groups go to super without marking the item processed.
        return super.onContextItemSelected(item);
      }
      processed = true;
    } else {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Binding and receiver registration are paired with onStop. Each guard keeps a repeated onStart
   * from binding or registering twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Get playback settings.
    playerType = PodcastPreferences.getPlayerType(this);

    // Make sure the service is started and bind.
    if (!serviceBound && !bindRequested) {
      // bindRequested is set before bindService because serviceBound stays false until
      // onServiceConnected runs.
      bindRequested = true;
      Intent intent = new Intent("com.melrevik.strongestga3asi.audio.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register for broadcasts.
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
    
    // Register ringtone receiver.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melrevik.strongestga3asi.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      registerReceiver(ringtoneReceiver, filter);
    }
    
    // Register playlist manager receiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistReceiver, filter);
    }

    // Register cache receiver.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }

    // Update the seekbar/progress.
    updateSeekBar();

  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Applies only to expandable lists. An EXPANDED status runs expansion again, and SAVED reloads
    // with a 24 h max age.
    if (playlistExpandable) {
      AdManager.refreshAds();
      PlaylistStatus status = Audio93615_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        scheduleLoadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist if it can be expanded and isn't saving (or expanding) already.
    if (playlistExpandable && !Audio93615_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    // Stop active cache tasks.
    if (cacheTask != null) {
      // cancel(true) may interrupt the worker; doInBackground also checks isCancelled per track.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Release the audio service, also when its connection has not arrived or has dropped.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      // Both flags are reset so the next onStart binds again.
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Clean up resources.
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
    // Dropping these references makes the next updateSeekBar look the views up again and rewrite
    // the title.
    titleView = null;
    seekBar = null;
    hideRefreshing();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Save the playlist state.
    savePlaybackState();
    // Reset here and set in onRetainCustomNonConfigurationInstance during a configuration change.
    retaining = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override   // Configuration instance-saving strategy.
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override   // Save states for track info dialog.
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
     // GettingTrackInfo is stored only while a query is pending. onCreate reads it to choose the
     // playlist max age.
     if (pendingItem != null) {
       savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
     }
     savedInstanceState.putString("LastBad7Html", lastBadHtml);
     savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
     // The scroll is read from the live view only while the dialog is open. Otherwise no key is
     // written and onCreate falls back to 0.
     if (showingTrackInfo && trackInfoView != null) {
       View scroll = trackInfoView.findViewById(R.id.scrollview);
       if (scroll != null) {
         trackInfoScrollY = scroll.getScrollY();
         savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
       }
     }
     savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
     savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
     savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
     savedInstanceState.putString("TrackInfoYear", trackInfoYear);
     savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
     savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
     savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
     savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
     savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
     savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
    // -1 means no swatch colour: the controls background stays as it is, but the colours are still
    // reapplied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
      if (music_controls != null) {
        music_controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(toolbarTitleColor);
  }

  /**
   * maxAge is passed as MAX_AGE_MILLISECS. The file name is shared with save and expand.
   */
  private void scheduleLoadPlaylist(long maxAge) {
    Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.LOAD", null, this, Audio93615_PlaylistManager.class);
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", "Audio93615_playlist.json");
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93615_PlaylistManager.class);
    Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
    bldr.id = "Audio93615/playlist_525787_550641_93615";
    bldr.sourceType = Playlist.SourceType.AUTOMATIC;
    bldr.shuffleMode = loadShuffleMode();
    bldr.repeatMode = loadRepeatMode();
    bldr.activityClassName = this.getClass().getName();
    // The template is stored on the manager before the request is started, and
    // SAVE_AFTER_EXPANDING asks for a save afterwards.
    Audio93615_PlaylistManager.setCurrentPlaylist(bldr.build());
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93615_track_files);
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93615_track_titles);
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93615_track_descriptions);
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93615_track_types);
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", "Audio93615_playlist.json");
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    showRefreshing();
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.SAVE", null, this, Audio93615_PlaylistManager.class);
    intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", "Audio93615_playlist.json");
    // The manager's current playlist is replaced by the activity's list before the save is
    // requested.
    Audio93615_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Attaches the adapter on first use and afterwards only swaps its playlist. It then restores the
   * scroll row saved by savePlaybackState, default 0.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;
    
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93615));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
    }

    if (refreshPending && playlist != null && audioService != null) {
      boolean serviceHasThisList = playlist.isSameAs(audioService.getPlaylist());
      // Starts track 0 only when the service is stopped, or paused on another list. refreshPending
      // is cleared after one use.
      if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisList)) {
        playTrackAt(0);
      }
      refreshPending = false;
    }
  }

  // Replaces the service's playlist, keeping the service's current track selected.
  private void attachPlaylistToService(Playlist freshList) {
    // Nothing happens when the service is unbound or the fresh list is null. If the service holds
    // a different, non-identical playlist, the method returns without touching the service, so an
    // unrelated list keeps playing.
    if (audioService != null && freshList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service already holds this very list object, there is no index to carry over,
        // and only the playback state below is copied before the list is set again.
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSameAs(freshList)) {
            return;
          }
          int activeIndex = servicePlaylist.getCurrentIndex();
          // The service's index is used only while its item still matches the service's current
          // track. Otherwise the track is looked up in the fresh list, first by item and then by
          // URI. Example: the service says index 3, but the playing track now sits at position 5
          // of the fresh list, so 5 is selected.
          if (activeIndex == -1
              || !AudioItem.areSameTrack(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              activeIndex = freshList.indexOf(currentItem);
              if (activeIndex == -1) {
                activeIndex = freshList.indexOfUri(currentItem.uri);
              }
            } else {
              activeIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the fresh list's own selection untouched.
          if (freshList.isValidIndex(activeIndex)) {
            freshList.setCurrentIndex(activeIndex);
          }
        }
        // The fresh list takes the service's playback state, so indicators drawn from the list
        // match what the service is doing.
        freshList.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(freshList);
      audioService.startPosition = 0;
    }
  }

  /**
   * Shares its preferences file with setRepeatMode and loadShuffleMode; with no stored value the
   * mode is OFF. A stored name that is not a constant makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      // From Service.
      repeatMode =
        (playlist != null) ? playlist.repeatMode :
        (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same file as loadRepeatMode; with no stored value the mode is SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      // From Service.
      playlistMode =
        (playlist != null) ? playlist.shuffleMode :
        (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playlistMode;
  }

  /**
   * Stores the scroll row, the playback state name and the current index in the activity's private
   * preferences. commit writes synchronously, so the values are in place before the activity
   * stops.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1), for example with an empty list, is stored as 0 so refreshList can scroll
      // to it.
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
              editor.putInt("listIndex", listIndex);
              if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
              }
              editor.commit();
          }
      }
    }
  }

  /**
   * False while unbound or without a list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void playTrackAt(int position) {
    if (playlist != null) {
      // The index is set first, so the adapter and a later save see the new selection even if
      // playback does not start.
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    // Playback starts only when the adapter returns an item for the position and the service is
    // connected.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Cleared so updateSeekBar rewrites the title for the new track.
      titleView = null;
      // If the connection was lost, the play intent is reused to bind again.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private String buildNowPlayingText(AudioItem item) {
    String songTitle = "";
    if (item != null) {
      songTitle = item.title;
      if (songTitle != null && songTitle.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Album
        // "B" alone gives "Song (B)". A shareable URI is appended after a space.
        if (hasArtist || hasAlbum || hasYear) {
          songTitle += " (";
          if (hasArtist) {
            songTitle += artist;
            if (hasAlbum) {
              songTitle += ", " + album;
            }
            if (hasYear) {
              songTitle += ", " + year;
            }
          } else if (hasAlbum) {
            songTitle += album;
            if (hasYear) {
              songTitle += ", " + year;
            }
          } else if (hasYear) {
            songTitle += year;
          }
          songTitle += ")";
        }
        if (item.isUriShareable()) {
          if (songTitle.length() > 0) {
            songTitle += " ";
          }
          songTitle += item.uri;
        }
      } else {
        // With no title, the URI is used; with neither, listening_to receives an empty string.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          songTitle = item.uri;
        } else {
          songTitle = "";
        }
      }
    }
    return getString(R.string.listening_to, songTitle);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void hideRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  private void showRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  // Updates the seekbar and position text once a second while playing.
  private Runnable progressUpdater = new Runnable() { 
    // Reposts itself every 1000 ms while the service reports playing. A pause or stop ends the
    // chain after one last update. Nothing runs once onStop has cleared seekBar or the service is
    // gone.
    @Override
    public void run() { 
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime = audioService.getCurrentPosition();
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(currentTime);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Schedule the next time update.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only while the service plays this activity's list, and exactly one of the two
    // buttons is visible.
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void updateSeekBar() {
    // Looked up on every call because onStop sets seekBar to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        // The selected list is being played.
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // Audio is available.
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when titleView is null, which playTrackAt and onStop
          // arrange.
          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
          }
          int currentTime = audioService.getCurrentPosition();
          // A position or duration of -1 is shown as "0:00".
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          // progressUpdater then keeps itself going; it is started only while the service is
          // playing.
          if (audioService.isPlaying()) {
            // Schedule the next time update.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // There is no audio.
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this list is the one playing. The time text
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
    
          @Override
          public void onStartTrackingTouch(SeekBar bar) {}
    
          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
          // With another list or none playing, the bar is disabled and keeps its last values.
          seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Zeroes progress and the current time text but leaves the total time as it is.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True for a non-null URL other than the last one that failed; a null URL is never queried.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * False without a cache service, or with a null or empty URI.
   */
  private boolean cacheFileExists(String uri) {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }
  
  // Handles service connection; updates UI when connected.
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs when binding completes. If both sides hold the same playlist, the activity adopts the
    // service's instance so selection and state are shared. If the service has no list or an empty
    // one, it receives the activity's list. A different non-empty list on the service is left
    // playing.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder holding an AudioService; anything else throws
      // ClassCastException.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();

      // A paused service starts the time blink at once, matching the Paused broadcast handling.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // The activity's playlist is the same as the service's playlist.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no playlist; attach the activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Indicators are redrawn from the persisted modes once the service is available.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  
  // Handles AudioCacheService connection.
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Points the cache service at this activity's own cache file.
        cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        cacheBound = true;
        cacheService.switchCache("Audio93615_cache.dat");
        startCacheSync();
      }
  
      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
      }
    };

  // Runs the cache sync pass over the list while the cache service is bound, in place of one
  // still running.
  private void startCacheSync() {
    if (cacheBound) {
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Set the active repeat mode for immediate use.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    // Save the repeat mode for later use.
    SharedPreferences preferences = getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // OFF uses inactiveColor, which applyToolbarColors derives through getSecondaryTextColor.
      // ONE_TRACK and ALL_TRACKS use normalColor, and ONE_TRACK also swaps in the repeat-one icon.
      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
    // Set the active playlist mode for immediate use.
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
      (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
      // The service's list is shuffled only when its order differs from the activity's list. When
      // both refer to the list just shuffled above, it is not shuffled twice.
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    // The mode is applied before it is persisted. A toast appears only for a non-empty message,
    // and the menu path passes null.
    updateShuffleIndicator(playlistMode);
    // Save the playlist mode for later use.
    SharedPreferences preferences = getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      // SHUFFLE recolours the existing drawable with normalColor. SEQUENTIAL and anything else
      // reset the icon and use inactiveColor.
      switch (playlistMode) {
      case SHUFFLE:
        shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Both indicators are drawn from the persisted modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  // Blinks the current time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(
    new Runnable() { 
      // Each tick flips the current-time visibility, and blinkVisible holds the state shown on the
      // next tick. stopBlinking restores visibility.
      @Override
      public void run() {
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    }
  );

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void applyToolbarColors(int color) {
    // -1 means use the toolbar theme's title colour. With no toolbar theme attribute (0),
    // normalColor keeps its previous value, initially 0xdfffffff.
    if (color == -1) {
      // Revert to toolbar theme color.
      int toolbarColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarColorTheme != 0) {
        normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarColorTheme));
      }
    } else {
      normalColor = color;
    }
    // inactiveColor starts equal to normalColor and is replaced by the theme's inactive shade when
    // the attribute resolves.
    inactiveColor = normalColor;
    
    int toolbarColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarColorTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarColorTheme), normalColor);
    }
    
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(normalColor);
    }
    
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(normalColor);
    }

    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(normalColor);
    }
  }
  
  private void showToast(String msg) {
    // One Toast is reused, so rapid toggles replace the text instead of queueing messages.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  // Handles intents/broadcasts from AudioService. 
  public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // All broadcasts are ignored unless the service is playing this activity's list.
        if (isPlayingCurrentPlaylist()) {
          // The active playlist is being played.
          if ("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED".equals(action)) {
            String statePlayback = intent.getStringExtra("com.melrevik.strongestga3asi.extra.STATE");
            // valueOf throws when STATE is missing or is not a PlaybackState name.
            AudioService.PlaybackState playbackState =
              AudioService.PlaybackState.valueOf(statePlayback);
            switch (playbackState) {
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // The title is cleared on stop unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
            case Preparing:
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
            }
            // Rows redraw on every state change so per-row indicators follow.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else if ("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
              int currentTime = intent.getIntExtra("com.melrevik.strongestga3asi.extra.SEEK_POSITION", 0);
              seekBar.setProgress(currentTime);
              setCurrentTimeText(TimeFormatter.format(currentTime));
            }
          } else if ("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.melrevik.strongestga3asi.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. While stopped, new text is blanked unless the title
            // currently shows no_track.
            if (text == null || text.length() == 0) {
              text = getString(R.string.no_track);
            } else if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
            setTitleText(text);
          } else if ("com.melrevik.strongestga3asi.broadcast.ERROR".equals(action)) {
            // Show error message text.
            String text = intent.getStringExtra("com.melrevik.strongestga3asi.extra.ERROR_MESSAGE");
            if (text != null) {
              setTitleText(text);
            }
          }
        }
      }
    }

  // Handles intents/broadcasts from SetRingtoneService.
  public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
  }

  // Handles intents/broadcasts from AudioCacheService.
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The screen's cache records have loaded.
        startCacheSync();
      }
  }

  /**
   * Background pass that reconciles cache records with files on disk and with the service's
   * playback. The Boolean result says whether rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
      // Reads the actual cache; requests an update only if UI changes are necessary.
      Audio93615 activity;
      
      @Override
      protected final Object doInBackground(Object[] params) {
        boolean dataChanged;
        if (activity.playlist != null && activity.cacheService != null) {
          boolean cacheEnabled = CachePreferences.isCachingEnabled();
          boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
          if (activity.audioService != null) {
            boolean onActivePlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
            // The current track, used for updating the cache while going through the list.
            AudioItem currentItem = (onActivePlaylist) ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            dataChanged = false;
            // Update all tracks on the current playlist.
            for (int pos = 0; pos < count && !isCancelled(); ++pos) {
              AudioItem item = activity.playlist.getItem(pos);
              if (item != null) {
                String cacheItemUri = item.uri;
                boolean isCurrent = item.matches(currentItem);
                if (activity.cacheService.isTracked(cacheItemUri)) {
                  // There is an existing cache item at this URI.
                  CacheItem cacheItem = activity.cacheService.getItem(cacheItemUri);
                  // A record marked complete is demoted when caching is disabled or its file is
                  // gone. With caching disabled, every complete record is demoted.
                  if (cacheItem.completed && !(cacheEnabled && activity.cacheFileExists(cacheItemUri))) {
                    // The cached file is missing.
                    activity.cacheService.setCompleted(cacheItemUri, false);
                    dataChanged = true;
                  }
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // Queued downloads are restarted only with auto-download on, and never for live
                  // streams or non-downloadable items. The arguments match the queue action of the
                  // context menu.
                  if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                    // Restore pending downloads.
                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                      activity.cacheService.download(item.uri, false, false);
                    }
                  } else if ((cacheState == CacheItem.CacheState.PLAYING
                       || cacheState == CacheItem.CacheState.STREAMING)
                       && (!onActivePlaylist || !isCurrent)) {
                    // Reset a stale play state.
                    activity.cacheService.setStatus(cacheItemUri, CacheItem.CacheState.STOPPED);
                    dataChanged = true;
                  }
                }
                // The current track's mark follows the service: STREAMING or PLAYING while
                // playing, PAUSED when paused. A stopped service leaves the mark as it is.
                if (onActivePlaylist && isCurrent) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(cacheItemUri, CacheItem.CacheState.STREAMING);
                      dataChanged = true;
                    } else {
                      activity.cacheService.setStatus(cacheItemUri, CacheItem.CacheState.PLAYING);
                      dataChanged = true;
                    }
                  } else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(cacheItemUri, CacheItem.CacheState.PAUSED);
                    dataChanged = true;
                  }
                }
              }
            }
          } else {
            // Without a bound audio service, only the missing-file check runs.
            int count = activity.playlist.size();
            dataChanged = false;
            // Update all tracks on the current playlist.
            for (int pos = 0; pos < count && !isCancelled(); ++pos) {
              AudioItem item = activity.playlist.getItem(pos);
              if (item != null) {
                String cacheItemUri = item.uri;
                if (activity.cacheService.isTracked(cacheItemUri)
                    && activity.cacheService.getItem(cacheItemUri).completed
                    && !(cacheEnabled && activity.cacheFileExists(cacheItemUri))) {
                  // The cached file is missing.
                  activity.cacheService.setCompleted(cacheItemUri, false);
                  dataChanged = true;
                }
              }
            }
          }
        } else {
          dataChanged = false;
        }
        return dataChanged;
      }

      @Override
      protected final void onCancelled() {
      }    

      @Override
      protected final void onPostExecute(Object result) {
        // Refresh the list if indicators changed.
        Boolean dataChanged = (Boolean)result;
        // Rows are redrawn only when a change was reported and the task was not cancelled.
        if (!isCancelled() && dataChanged && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  // Handles intents/broadcasts from the playlist manager. 
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // activate is computed before playlist is replaced, because isSameAs has to
          // compare against the list the activity held before this broadcast.
          boolean activate =
            audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSameAs(playlist));
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          Playlist.ShuffleMode playlistMode = loadShuffleMode();
          Playlist freshList = 
            Audio93615_PlaylistManager.getCurrentPlaylist();
          // A null result from the manager leaves the current list and the UI unchanged. Repeat
          // and shuffle modes come from preferences and override whatever the loaded list carried.
          if (freshList != null) {
            playlist = freshList;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = playlistMode;
            attachPlaylistToService(playlist);
            refreshList();
            startCacheSync();
            updateModeIndicators();
            // The loaded list is written back through savePlaylist right after it is shown.
            savePlaylist();
            if (activate) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        } else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // An expanded playlist will be requested, since it can't be loaded.
          expandPlaylist();
        } else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // Same ordering as the load branch: activate is decided against the old list before it
          // is replaced.
          boolean activate =
            audioService != null &&
              (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          Playlist.ShuffleMode playlistMode = loadShuffleMode();
          Playlist freshList = 
            Audio93615_PlaylistManager.getCurrentPlaylist();
          if (freshList != null) {
            playlist = freshList;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = playlistMode;
            attachPlaylistToService(playlist);
            refreshList();
            startCacheSync();
            updateModeIndicators();
            if (activate) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
          }
          // The spinner stops even when the manager returned no list.
          hideRefreshing();
        } else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS");
          if (status != null) {
            // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
            // constant. Only ERROR_EXPANDING has a visible effect, which is to stop the refresh
            // spinner.
            switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshing();
              break;
            default:
              break;
            }
          }
        }
      }
    }

    private boolean canWriteSettings() {
      boolean canWrite = true;
      // Before API 23 there is no per-app write-settings grant, so the answer is true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
    }
    
    private void requestWriteSettingsPermission(int requestType, int selectedItem) {
      // The request is stored so onActivityResult can resume it; the negative button and cancel
      // clear it.
      pendingRequestType = requestType;
      pendingRequestIndex = selectedItem;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the settings page for this app.
              intent.setData(Uri.parse("package:com.melrevik.strongestga3asi"));
              startActivityForResult(intent, WRITE_SETTINGS_ACTION_REQUEST_CODE);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingRequestIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingRequestIndex = -1;
        }
      });
    }

    private boolean hasTelephony() {
      TelephonyManager telephonyManager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means absent.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void requestStoragePermissionThenSet(int requestType, int selectedItem) {
      // The set type (1, 2 or 3) doubles as the permission request code, so
      // onRequestPermissionsResult can pick the sound type.
      pendingRequestType = requestType;
      pendingRequestIndex = selectedItem;
      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        // Don't have permission to write to external storage.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // Show an explanation before requesting the permission.
          showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio93615.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                  // Fall through.
                default:
                  pendingRequestType = -1;
                  pendingRequestIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingRequestIndex = -1;
            }
          });
        } else {
          // No explanation needed; request the permission.
          ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
          // Result is handled in onRequestPermissionsResult().
        }
      } else {
        // Permission has already been granted.
        switch (requestType) {
          case SET_RINGTONE_REQUEST_CODE:
            setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
            break;
          case SET_SOUND_REQUEST_CODE:
            setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case SET_ALARM_REQUEST_CODE:
            setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_ALARM);
            break;
          default:
            break;
        }
        // Cleared after a direct set so a stale request cannot run again.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
      }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
      // Empty grantResults means the request was cancelled. Pending values are cleared for every
      // code after handling, so pendingRequestIndex is read before that.
      switch (requestCode) {
        case SET_RINGTONE_REQUEST_CODE:
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case SET_SOUND_REQUEST_CODE:
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case SET_ALARM_REQUEST_CODE:
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }

      pendingRequestType = -1;
      pendingRequestIndex = -1;
    }
    
    private String getTypeLabel(int type) {
      String typeLabel = null;
      // Only the three RingtoneManager types are accepted; any other value throws.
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
    
    private void setAsRingtoneOrSound(int position, int type) {
      // Checks run in order: storage mounted, a playlist, a valid position, not a live stream, and
      // telephony for ringtones. Each failure shows a toast, and the work itself goes to
      // SetRingtoneService.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        if (playlist != null) {
          AudioItem item = null;
          if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
          }
          if (item != null) {
            if (item.trackType.isLiveStream()) {
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
    }
    
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      // The same listener serves both buttons and switches on which.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(messageText)
             .setPositiveButton(android.R.string.ok, onClickListener)
             .setNegativeButton(android.R.string.cancel, onClickListener)
             .setOnCancelListener(onCancelListener);
      AlertDialog dialog = builder.create();
      dialog.show();
    }

    // Fills the track info fields from the item and optional stream details.
    private void setTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
      // Example: title "Song" with stream title "Live" gives "Song", two line separators, then
      // "Live". A non-zero status reads as online. Artist, album and year are always emptied, so
      // onPrepareDialog hides those rows. A null streamInfo leaves only title and description.
      String endOfLine = System.getProperty("line.separator");
      // StreamInfo.empty() is compared by reference, so only that instance counts as empty here.
      if (streamInfo != null && streamInfo != StreamInfo.empty()) {
        String streamTitle = streamInfo.getStreamTitle();
        if (streamTitle.length() > 0) {
          trackInfoTitle = trackItem.title + endOfLine + endOfLine + streamTitle;
        } else {
          trackInfoTitle = trackItem.title;
        }
        trackInfoShoutcast =
          ((streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          + endOfLine +
          getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
          + endOfLine + 
          getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
          + endOfLine + 
          getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
          + endOfLine + 
          getString(R.string.metadata_bitrate, streamInfo.bitrate);
      } else {
        trackInfoTitle = trackItem.title;
        trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = trackItem.description;
    }

    /**
     * Clears infoTask and pendingItem at once, then posts the dialog swap to the handler. Inside
     * the runnable, the progress dialog is removed before the info dialog is shown. Static, so
     * that TrackLookupHandler can deliver the stream details here.
     */
    static void showTrackInfo(final Audio93615 activity, final AudioItem trackItem, final StreamInfo streamInfo) {
      activity.infoTask = null;
      activity.pendingItem = null;
      if (activity.handler != null) {
        activity.handler.post(new Runnable() {
          @Override
          public void run() {
            // Clean up the progress dialog.
            activity.removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
            activity.setTrackInfo(trackItem, streamInfo);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACKINFO_DIALOG_ID);
          }
        });
      }
    }

    // The steps of the dialog swap that TrackInfoResultHandler and TrackInfoFallbackRunnable call.

    /**
     * Stops the lookup: the task and the item are forgotten, so a later save does not store
     * GettingTrackInfo.
     */
    static void clearPendingTrackInfo(Audio93615 activity) {
      activity.infoTask = null;
      activity.pendingItem = null;
    }

    /**
     * Freshly filled fields are shown from the top of the scroll view.
     */
    static void resetTrackInfoScroll(Audio93615 activity) {
      activity.trackInfoScrollY = 0;
    }

    /**
     * Drops the progress dialog, if it is still there, before the info dialog is shown.
     */
    static void removeTrackInfoProgressDialog(Audio93615 activity) {
      activity.removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
    }

    /**
     * These are managed dialogs: each id is created once and reused, and onPrepareDialog fills the
     * content on every show. Dialog ids 2 and 3 are numbered separately from the request codes
     * that share those values.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
        case TRACKINFO_DIALOG_ID:
          LayoutInflater inflater = LayoutInflater.from(this);
          // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
          // can reach its fields and scroll position.
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          dialog = builder.setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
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
        case TRACKINFO_PROGRESS_DIALOG_ID:
          dialog = new ProgressDialog(this);
          ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
          ((ProgressDialog)dialog).setIndeterminate(true);
          ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  // Cancelling while a query runs cancels it and forgets the item. With no task
                  // running, cancel leaves pendingItem set.
                  if (infoTask != null) {
                      infoTask.cancel(true);
                      infoTask = null;
                      pendingItem = null;
                      removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
        case TRACKINFO_DIALOG_ID:
          // Nothing is filled when the dialog is being restored after OK or cancel has already
          // cleared showingTrackInfo.
          if (!showingTrackInfo) {
            break;
          }
          if (trackInfoView == null) {
            break;
          }
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            // The title row always appears; an empty title shows track_has_no_title.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              text.setText(trackInfoTitle);
            } else {
              text.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each optional section (heading, line and text) is shown only for a non-empty value and
          // hidden entirely otherwise. The same pattern repeats for album, year, stream status and
          // description.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll restore is posted so it runs after the text has been laid out.
              // trackInfoScrollY is 0 for a freshly queried track and the saved value after
              // recreation.
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() { 
                  @Override
                  public void run() { 
                    scroll.scrollTo(0, trackInfoScrollY);
                  } 
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
          break;
        case TRACKINFO_PROGRESS_DIALOG_ID:
          // The progress dialog doubles as the trigger for the query. Every time it is prepared,
          // including when the platform shows it again after recreation, a query starts for
          // pendingItem.
          final AudioItem trackItem = pendingItem;
          if (trackItem == null) {
            // Nothing to query; drop the progress dialog and say so.
            if (handler != null) {
              // Removal is posted rather than done here, so it runs after the current showDialog
              // call has returned.
              handler.post(new TrackInfoErrorRunnable(this));
            }
            break;
          }
          if (trackItem.trackType.isLiveStream()) {
            // A stream whose URL last returned no usable info (lastBadHtml) is not queried again,
            // and generic info is shown instead.
            if (isNewBadHtml(trackItem.uri)) {
              // Query the stream's metadata page. TrackLookupHandler records a null or empty
              // result in lastBadHtml, so the next request for the URL skips the query.
              StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackLookupHandler(this, trackItem));
              infoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{trackItem.uri});
            } else {
              // This page recently gave a bad response; show the generic info.
              showTrackInfo(this, trackItem, StreamInfo.empty());
            }
          } else {
            // Get the track info from the metadata fields. The result arrives on the UI thread,
            // where TrackInfoResultHandler swaps the dialogs.
            TrackInfoTask.MetadataListener listener = new TrackInfoResultHandler(this, trackItem);
            
            // Check if the track is a local asset.
            if (trackItem.isAsset()) {
              AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
              infoTask = assetInfoTask;
              try {
                String fileName = trackItem.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and file "a.mp3" give "music/a.mp3". A null or empty
                // folder uses the file name alone.
                String urlString = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(urlString)});
              } catch (IOException e) {
                e.printStackTrace();
                if (handler != null) {
                  // Show what is known about the track.
                  handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                }
              }
            } else {
              RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
              infoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{trackItem.uri});
            }
          }
          break;
        default:
          break;
      }
    }
}
