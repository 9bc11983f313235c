/*
 * Shows one fixed playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService that tracks downloads and cached files. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by the
 * Audio93617_PlaylistManager service, which replies through broadcasts handled by
 * PlaylistManagerReceiver; each new playlist is then synced into the audio service. onStart binds
 * both services and registers four receivers, and onStop saves the playlist, cancels the cache
 * sync task, unbinds and unregisters. Shuffle and repeat modes are kept in shared preferences and
 * read back by getShuffleMode and getRepeatMode. Per-track context menu actions set a sound
 * through SetRingtoneService after a write-settings then storage permission chain, share a
 * description, or show a track info dialog filled by background lookup tasks.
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

public class Audio93617 
	extends AndromoActivity 
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	/**
	 * Preference file for the shuffle and repeat modes only; the list scroll position and playback
	 * index go to the activity's own getPreferences file instead.
	 */
	private static final String SHARED_PREFS_NAME = "com.melrevik.strongestga3asi.AudioActivity";
	/**
	 * Both mode keys store an enum constant name, which getShuffleMode and getRepeatMode turn back
	 * into the enum with valueOf.
	 */
	public  static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	public  static final String SHARED_PREF_REPEAT_MODE   = "REPEAT_MODE";
	
	/**
	 * Despite the prefix these three keys are written into the activity preferences by
	 * savePlaylistPosition, and BUNDLE_LIST_INDEX is read back by refreshPlaylistAdapter to
	 * restore the scroll position.
	 */
	private static final String BUNDLE_STATE         = "playerState";
	private static final String BUNDLE_INDEX         = "currentTrack";
	private static final String BUNDLE_LIST_INDEX    = "listIndex";
	
	private static boolean sHasShownWelcome = true;
	
	/**
	 * One static helper shared by every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Keys for the saved instance state of the track info dialog, so an open dialog or a pending
	 * lookup survives recreation.
	 */
	private static final String BUNDLE_TRACK_INFO_PENDING = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	
	/**
	 * Name of the playlist file handed to the playlist manager on every load, save and expand
	 * request.
	 */
	private static final String RESOURCE_PLAYLIST_FILENAME = "Audio93617_playlist.json";
	
	private static final String BUNDLE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_REFRESH_ON_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_ADD_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids: onCreateDialog builds each one, and onPrepareDialog fills the info view
	 * or starts the lookup every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * onCreateItemContextMenu adds every entry with the list position as its item id, so
	 * onContextItemSelected picks the action by group id and the track by item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DETAILS = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_AUDIO = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_START_TRACK = 14;
	private static final int MENU_GROUP_CONTINUE_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE_CACHED_TRACK = 19;

	// Permission request codes
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 are both the runtime permission request codes and the values kept in
	 * pendingPermissionRequestCode; each maps to one sound type in requestStoragePermissionThenSet
	 * and onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;
	/**
	 * Result code that onActivityResult watches for on return from the system write settings
	 * screen.
	 */
	private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS = 50;

	// Sound types passed to the SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * Equal to the RingtoneManager type constants, so they can be sent to SetRingtoneService as
	 * they are and used as case labels in getSoundTypeName.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * Extra keys shared with the audio and cache services: track index and player type go with
	 * play intents, and the URI and autoplay flag go with cache download or delete intents.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.melrevik.strongestga3asi.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.melrevik.strongestga3asi.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.melrevik.strongestga3asi.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.melrevik.strongestga3asi.extra.AUTOPLAY";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD";

	/**
	 * Broadcast actions sent by the audio service; onStart registers AudioServiceReceiver for all
	 * five.
	 */
	private static final String INTENT_AUDIO_SERVICE_STATE_CHANGED = "com.melrevik.strongestga3asi.broadcast.STATE_CHANGED";
	private static final String INTENT_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String INTENT_AUDIO_SERVICE_POSITION_CHANGED = "com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED";
	private static final String INTENT_AUDIO_SERVICE_TRACK_CHANGED = "com.melrevik.strongestga3asi.broadcast.TRACK_CHANGED";
	private static final String INTENT_AUDIO_SERVICE_ERROR = "com.melrevik.strongestga3asi.broadcast.ERROR";

	private static final String INTENT_RINGTONE_SET = "com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_SET";
	private static final String INTENT_SET_RINGTONE_ERROR = "com.melrevik.strongestga3asi.SetRingtoneService.ERROR";

	/**
	 * Replies from the playlist manager service; PLAYLIST_LOADED and PLAYLIST_EXPANDED carry no
	 * playlist, which is fetched from Audio93617_PlaylistManager.getCurrentPlaylist.
	 */
	private static final String INTENT_PLAYLIST_LOADED = "com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_PLAYLIST_NOT_LOADED = "com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_PLAYLIST_SAVED = "com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_PLAYLIST_EXPANDED = "com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_PLAYLIST_ERROR = "com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.ERROR";

	/**
	 * Set only by the service connections; audioService is cleared in onDestroy but not on
	 * disconnect, so code checks it for null before each use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Receivers are non-null only between onStart and onStop; the null check in onStart prevents
	 * registering the same kind twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; it may be replaced by the service's own instance when both are the
	 * same playlist, so index and state changes then show in both.
	 */
	private Playlist playlist;
	
	private int toolbarColor;
	
	/**
	 * At most one cache sync task is tracked; startCacheSync cancels the previous one before
	 * starting another.
	 */
	private CacheStateSyncTask cacheStateTask;

	// Display rotation when the activity was created
	private int lastRotation = -1;

	private CacheStore cacheMonitor;

	private boolean playlistExpandable;
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * Holds the URI of the last live stream whose info lookup came back null or empty;
	 * hasNewStatusHtml compares against it to skip repeating that lookup.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then shows the spinner.
	 */
	private boolean startProgressOnActionReady;
	/**
	 * When true, refreshPlaylistAdapter or the service connection starts the first track once both
	 * playlist and service are ready, then clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; saved across recreation together
	 * with playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * -1 until onCreate fills it from ThemeColors.getDefault; used for the app name in fallback
	 * share text.
	 */
	int appNameResId = -1;

	/**
	 * Track position and request code waiting on a permission decision; -1 in either means nothing
	 * is pending.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
	 * so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound   = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfiguration;

	// Player controls
	private ImageButton playButton;
	/**
	 * Views are looked up lazily; trackTitleView and seekBar are set to null in onStop and
	 * playTrackAt so the next use fetches them again.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean timeBlinkVisible = false;

	/**
	 * Placeholder colors; applyThemeColors replaces both from the given color or the toolbar
	 * theme.
	 */
	private int normalIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
	 * removed; the spinner methods check it.
	 */
	private MenuItem refreshMenuItem;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Track info dialog content: filled before showDialog(DIALOG_TRACK_INFO), read by
	 * onPrepareDialog and saved in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before the progress dialog opens, cleared when a
	 * result arrives or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * A single Toast is reused so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	///////////////////////////////////////////////////////////////////////////
	// Menu options
	///////////////////////////////////////////////////////////////////////////

	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate both the creation of the context menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the toolbar share action is always shown with an icon; otherwise it is removed
	 * from the menu.
	 */
	private boolean shareActionEnabled = true;

	// Blinks the player's current time indicator.
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick sets the view visible when the flag is true and invisible otherwise, then
			// flips the flag, so successive ticks alternate.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Used to update the player's seekbar
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second and reposts itself only while playing, so the chain ends on
	 * pause or stop and refreshSeekBarState starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position yet; the bar is given that value and
					// the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposting through the seek bar ties the next tick to this view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds "title (artist, album, year)" skipping empty parts, adds the URI when the item says
	 * it is shareable, and falls back to the URI alone when there is no title; the result is
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist  = item.artist;
				String album   = item.album;
				String year    = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum  = album  != null && album.length()  > 0;
				boolean hasYear   = year   != null && year.length()   > 0;
				// Example: title "Song", no artist, album "Live", year "2001" gives "Song (Live,
				// 2001)"; with only a title the text is just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year; 
					}
					description += ")";
				} else {
					description = title;
				}
				// Append the track's URI where it can be shared
				if (item.isUriShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// With no title the URI stands alone; with neither title nor URI the description
				// stays empty and is still passed to listening_to.
				String desc = item.uri;
				if (desc != null && desc.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request code and position first, because the permission result and the rationale
	 * dialog button only get them back from these fields.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission already granted: the code picks the sound type and the track is set at
			// once.
			switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				setItemAsSound(position, RINGTONE_TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				setItemAsSound(position, RINGTONE_TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				setItemAsSound(position, RINGTONE_TYPE_ALARM);
				break;
			}
			// Nothing is pending once the sound has been set, so the markers go back to -1.
			pendingPermissionRequestCode = -1;
			pendingPermissionPosition = -1;
		} else {
			// When a rationale is due, a confirm dialog comes first; OK asks for the permission
			// and Cancel, back or an outside tap clear the pending markers.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // Yes
								// Uses the stored field rather than the parameter, which holds the
								// same value set at the start of this method.
								ActivityCompat.requestPermissions(Audio93617.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // No
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequestCode = -1;
							pendingPermissionPosition = -1;
						}
					});
			} else {
				// The answer arrives in onRequestPermissionsResult, which uses
				// pendingPermissionPosition to pick the track.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAge is passed through as
	 * milliseconds, and the reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent msgIntent = new Intent("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.LOAD", null, this, Audio93617_PlaylistManager.class);
		msgIntent.putExtra(EXTRA_PLAYLIST_FILENAME, RESOURCE_PLAYLIST_FILENAME);
		msgIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msgIntent);
	}

	///////////////////////////////////////////////////////////////////////////

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing these first marks the lookup finished, so a later cancel does nothing and
		// onSaveInstanceState no longer stores the pending item.
		trackInfoTask = null;
		pendingItem = null;
		// The dialog work is posted to the handler created with the activity, so the result
		// callback may run on any thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown so the two
					// never stack.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// StreamInfo.empty() is compared by identity, so only that exact object counts
					// as no data.
					if (info != null && info != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						// Example: item title "Radio" with stream title "Song" gives "Radio", a
						// blank line, then "Song"; an empty stream title leaves just "Radio".
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 counts as offline; any other value counts as online.
						String statusString =
								(info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
							trackInfoShoutcast = statusString + nl
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams have no artist, album or year lines; only the playlist item's
					// description is kept.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator to show the current shuffle mode.
	 * 
	 * @param mode the current shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		// SHUFFLE keeps the current drawable and uses normalIconColor. Every other mode restores
		// the shuffle icon with inactiveIconColor.
		ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleControl != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleControl.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleControl.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleControl.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode according to the calling UI control, then updates
	 * the UI accordingly.
	 * 
	 * @param displayMessage a message to display after setting the shuffle mode
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String displayMessage) {
		// Applies the mode to the activity's playlist and to the service's playlist, then redraws
		// the list, updates the indicator, saves the mode and shows the message.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles at once; choosing SEQUENTIAL only changes the mode
			// field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			boolean shuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
			// If the service's playlist already shares its order with this one, it was just
			// shuffled above, so it is not shuffled a second time.
			if (shuffle && playlist != null) {
				shuffle = !current.sharesOrderWith(playlist);
			}
			if (shuffle) {
				current.shuffle();
			}
		}
		// recyclerView is set in onCreate, so it is assumed non-null here.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);

		// Save new shuffle mode to preferences.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The enum name is stored so getShuffleMode can read it back with valueOf.
				editor.putString(SHARED_PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	/**
	 * Updates the repeat indicator to show the current repeat mode.
	 * 
	 * @param mode the current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		// Each mode picks an icon and a color: OFF and unknown values use the plain repeat icon in
		// the inactive color, ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain icon in
		// the normal color.
		ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatControl != null) {
			switch (mode) {
			case OFF:
				repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatControl.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode according to the calling UI control, then updates
	 * the UI accordingly.
	 * 
	 * @param displayMessage a message to display after setting the repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
		// The service is updated first so playback follows the new mode even when this activity
		// has no playlist; the mode is still saved to preferences.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save new repeat mode to preferences.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	/**
	 * Both buttons share one listener that switches on the button id; the cancel listener covers
	 * back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Play and pause are shown opposite each other; pause shows only when the caller says playing
	 * and the service holds this same playlist.
	 */
	private void updatePlayPauseButtons(boolean testPlaying) {

		boolean myPlaylistIsPlaying = testPlaying && isPlayingCurrentPlaylist();

		// Show or hide Play button depending on player state
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (myPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show or hide Pause button depending on player state
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (myPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null URI and true unless the URI is the stream whose last lookup failed,
	 * so a failing stream is not queried again.
	 */
	private boolean hasNewStatusHtml(String uri) {
		if (uri == null) return false;
		return !uri.equals(lastBad7Html);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for that URI.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Stores the pending action, then asks the user to open the system write settings screen;
	 * onActivityResult continues the chain when the app returns.
	 */
	private void requestWriteSettingsPermission(final int code, int position) {
		pendingPermissionRequestCode = code;
		pendingPermissionPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: // Yes
						Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						permissionsIntent.setData(Uri.parse("package:com.melrevik.strongestga3asi"));
						startActivityForResult(permissionsIntent, REQUEST_CODE_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE: // No
					default:
						pendingPermissionRequestCode = -1;
						pendingPermissionPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequestCode = -1;
					pendingPermissionPosition = -1;
				}
			});
	}

	///////////////////////////////////////////////////////////////////////////

	private void showToast(String string) {
		// Empty or null messages are ignored; the lazily created toast is reused for every
		// message.
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means take the text color of the toolbar theme; the inactive color is the
	 * theme's secondary text color, defaulting to the normal color.
	 */
	private void applyThemeColors(int color) {

		// Base icon color: the given color, or the toolbar theme's color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			normalIconColor = color;
		}

		// Inactive icon color: derived from the toolbar theme, falling back to the base color.
		inactiveIconColor = normalIconColor;
		// Example: called with 0xffffffff, normal icons become white and inactive ones take the
		// theme's secondary color, or stay white when no toolbar theme resolves.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), normalIconColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
		if (nowPlayingText != null) {
			nowPlayingText.setTextColor(normalIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalIconColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// Shuffle and repeat start in the inactive color; updateShuffleIndicator and
			// updateRepeatIndicator set the active color when a mode is on.
			shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalIconColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid
	 * and the track is not a live stream, then asks SetRingtoneService to install it as the chosen
	 * sound type.
	 */
	private void setItemAsSound(int position, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become a sound; the message names the sound type through
					// getSoundTypeName.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
						// Send intent to SetRingtoneService to set the selected track as the default sound.
						Intent msgIntent = new Intent(this, SetRingtoneService.class);
						msgIntent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_ITEM", item);
						msgIntent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msgIntent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(msgIntent);
					} else {
						// Reached only for the ringtone type on a device whose telephony manager
						// reports no phone type.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the total time view on first use and reuses it afterwards.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Selects the position, checks via the adapter that an item exists there, then hands the
	 * playlist to the service with start position 0 and auto resume off and sends the play action
	 * with the index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			// Change modes before starting
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play intent starts the service as well, so binding below attaches to a service
			// that is already running.
			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			msgIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(msgIntent);

			// Dropping the cached title view makes refreshSeekBarState fetch it again and set the
			// now-playing text from the service.
			trackTitleView = null;

			// If the connection has not arrived yet, binding here lets onServiceConnected refresh
			// the seek bar instead.
			if (serviceBound) {
				refreshSeekBarState();
			} else {
				serviceBindRequested = true;
				bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Only the three sound type constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RINGTONE_TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RINGTONE_TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Keeps the text in statusText so it can be saved across recreation and compared with the
	 * no_track string by the service receiver.
	 */
	private void setTrackTitle(String statusString) {
		statusText = statusString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusString);
		}
	}

	/**
	 * Installs an empty playlist with the same id and current modes as the manager's current
	 * playlist, then asks the manager to expand it from the resource arrays and save the result;
	 * the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93617_PlaylistManager.class);

		// Make sure there is a Playlist in place
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		// Same id string as the playlist built in onCreate.
		b.id = "Audio93617/playlist_525787_550641_93617";
		b.sourceType = Playlist.SourceType.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.activityClassName = getClass().getName();
		Playlist newPlaylist = b.build();
		Audio93617_PlaylistManager.setCurrentPlaylist(newPlaylist);

		msgIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID",          R.array.Audio93617_track_files);
		msgIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID",         R.array.Audio93617_track_titles);
		msgIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Audio93617_track_descriptions);
		msgIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio93617_track_types);

		msgIntent.putExtra(EXTRA_PLAYLIST_FILENAME,           RESOURCE_PLAYLIST_FILENAME);
		// With SAVE_AFTER_EXPANDING set, the manager is asked to save the expanded list to
		// RESOURCE_PLAYLIST_FILENAME.
		msgIntent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
		startService(msgIntent);
		showRefreshSpinner();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as item and context menu
			// listener; later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio93617);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the saved list position.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll position savePlaylistPosition stored, or the top when
				// nothing was saved.
				int scrollPosition = prefs.getInt(BUNDLE_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollPosition);
				}
			}
			// Runs only once per flag set, because the flag is cleared after the check whatever
			// the outcome.
			if (startProgressWhenReady  && playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final boolean stopped   = audioService.isStopped();
				final boolean paused = audioService.isPaused();
				
				// Example: service paused on another playlist means playing=false,
				// currentPlaylist=false, so the first track starts; paused on this playlist leaves
				// it paused.
				if (stopped || (paused && !currentPlaylist)) {
					playTrackAt(0);
				}
				startProgressWhenReady = false;
			}
		}
	}

	/**
	 * Gets repeat mode based on the latest selection. This is the saved
	 * preference; if none can be read, the current playlist's repeat mode
	 * or the repeat mode from the service.
	 * 
	 * @return preferred repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// repeat stays null only if no preferences object is returned; otherwise a missing key
		// yields OFF.
		Playlist.RepeatMode repeat = null;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String value = Playlist.RepeatMode.OFF.name();
			value = settings.getString(SHARED_PREF_REPEAT_MODE, value);
			repeat = Playlist.RepeatMode.valueOf(value);
		}
		// If nothing was saved, fall back on current playlist or service.
		if (repeat == null) {
			// Fallback order: the activity's playlist, then the service, then OFF.
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeat = audioService.getRepeatMode();
				} else {
					repeat = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeat;
	}

	/**
	 * Gets shuffle mode based on the latest selection. This is the saved
	 * preference; if none can be read, the current playlist's shuffle mode
	 * or the shuffle mode from the service.
	 * 
	 * @return preferred shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode: a missing key yields SEQUENTIAL, and the fallbacks apply
		// only when no preferences object is returned.
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String value = Playlist.ShuffleMode.SEQUENTIAL.name();
			value = settings.getString(SHARED_PREF_PLAYLIST_MODE, value);
			shuffle = Playlist.ShuffleMode.valueOf(value);
		}
		// If nothing was saved, fall back on current playlist or service.
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index, all in the activity preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == RecyclerView.NO_POSITION) {
				scrollPosition = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(BUNDLE_LIST_INDEX, scrollPosition);
					if (playlist != null) {
						// The playback state is stored by enum name, the same way the mode
						// preferences are.
						editor.putString(BUNDLE_STATE, playlist.playbackState.name());
						editor.putInt(BUNDLE_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M the write settings permission is granted at install, so the check is only
	 * needed from M on.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True whenever the service's playlist is the same as this one, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(currentPlaylist);
		}
		return result;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
		// as no phone.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner; without the item yet, the flag
	 * defers it to onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnActionReady = false;
		} else {
			startProgressOnActionReady = true;
		}
	}

	/**
	 * Also clears the deferred request so a later menu creation does not start the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnActionReady = false;
	}

	/**
	 * Attaches the seek bar to the service: when the service holds this playlist the bar is
	 * enabled and set from duration and position, otherwise it is disabled.
	 */
	private void refreshSeekBarState() {
		// Reconnect the seek bar to the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// seekBar is looked up again each call, since onStop set it to null.
		if (seekBar != null) {
			boolean playingCurrentPlaylist = (audioService != null && isPlayingCurrentPlaylist());
			if (playingCurrentPlaylist) {
				seekBar.setEnabled(true);
				// Before the service is prepared there is no duration, so the bar only resets to
				// 0.
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is filled only when the cached view was dropped, as playTrackAt
					// and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Duration is read again for the label; -1 means unknown and shows 0:00.
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starting the poll only while playing matches seekBarUpdater, which stops
					// posting when playback stops.
					boolean playing = audioService.isPlaying();
					// Start updating the SeekBar.
					if (playing) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached each call, replacing the old one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code is ignored, and the service
						// seeks only while it still holds this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Show or hide Play button depending on player state
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static setter before sending SAVE, so the
	 * manager saves this instance.
	 */
	private void savePlaylist() {
		// Send intent to the Playlist Manager Service
		Intent msgIntent = new Intent("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.SAVE", null, this, Audio93617_PlaylistManager.class);
		msgIntent.putExtra(EXTRA_PLAYLIST_FILENAME, RESOURCE_PLAYLIST_FILENAME);
		Audio93617_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Copies the service's state into a newly loaded or expanded playlist
	 * and hands the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set the playlist field to newPlaylist before calling, so isIdenticalTo below
		// compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Don't recopy the state if the service already holds this playlist.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A service playing a different playlist keeps it; the new playlist is not
					// handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Prefer the item that is currently selected in the service.
					int playId = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item the service is
					// playing; otherwise that item is searched in the new playlist, first as an
					// item and then by URI, giving -1 when absent.
					if (playId == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playId), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playId = newPlaylist.indexOf(currentItem);
							// Fall back on a lookup by URI.
							if (playId == -1) {
								playId = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playId = -1;
						}
					}
					// An index not found leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(playId)) {
						newPlaylist.setCurrentIndex(playId);
					}
				}
				// The playback state is copied even when the service already holds the same
				// playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Called when a user clicks (not long-click) a list item.
	 *
	 * @param position the position of the item.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as an unset adapter position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Called when a user long-clicks a list item and it's time to augment
	 * the context menu.
	 * 
	 * @param menu the context menu to augment
	 * @param position the position of the item that was clicked
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry uses the list position as its item id; the track info entry needs a non-null
		// item, and the ringtone entry also needs phone service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93617_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write settings screen: if the permission is now granted and a
		// request is pending, the storage permission step runs next; otherwise the pending request
		// is dropped.
		switch (requestCode) {
		case REQUEST_CODE_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionPosition != -1) {
					requestStoragePermissionThenSet(pendingPermissionRequestCode, pendingPermissionPosition);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionPosition = -1;
			}
			break;
		}
		// super runs for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////////////////////
	// View.OnClickListener implementation
	
	@Override
	public void onClick(View view) {
		// Buttons are told apart by view id; each transport action goes to the service as an
		// intent.
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Send intent to the Audio Service
			if (audioService != null) {
				// The play button hands this playlist to the service first, so playback always
				// uses the list on screen.
				audioService.setPlaylist(playlist);

				// Change modes before starting
				audioService.startPosition = 0;

				Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist index 0 is sent.
				msgIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				msgIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(msgIntent);
			}
		} else if (viewId == R.id.pause) {
			// Send intent to the Audio Service
			if (audioService != null) {
				Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(msgIntent);
			}
		} else if (viewId == R.id.stop) {
			// Send intent to the Audio Service
			if (audioService != null) {
				Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(msgIntent);
			}
		} else if (viewId == R.id.prev) {
			// Prev and next act through the service only when it holds this playlist; otherwise
			// they just move the local selection and redraw the list without playing.
			boolean myPlaylistIsPlaying = isPlayingCurrentPlaylist();
			if (myPlaylistIsPlaying) {
				Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(msgIntent);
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
			boolean myPlaylistIsPlaying = isPlayingCurrentPlaylist();
			if (myPlaylistIsPlaying) {
				Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(msgIntent);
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
			// Toggles between the two shuffle modes based on the saved preference, not the
			// playlist field.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	///////////////////////////////////////////////////////////////////////////
	// Context menu: selection

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries from onCreateItemContextMenu carry the list position as item id; id -1 and
		// unknown groups go to super, and handled groups return true.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				// Sound actions run a chain: write settings permission first if missing, then
				// storage permission, then setItemAsSound.
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(PERMISSIONS_REQUEST_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(PERMISSIONS_REQUEST_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(PERMISSIONS_REQUEST_ALARM, position);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						String shareText = describeItem(playlistItem);
						// Do not send an empty string.
						if (shareText.length() == 0) {
							// Fallback share text uses the app name from ThemeColors when the
							// description came back empty.
							shareText = getString(R.string.listening_to, ThemeColors.getName(this, appNameResId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case MENU_GROUP_DETAILS:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					// Setting pendingItem before showDialog lets onPrepareDialog start the lookup
					// for this item.
					pendingItem = playlistItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					// Both download groups skip live streams and items that are not downloadable;
					// the bound service is called directly, otherwise an intent starts the cache
					// service.
					if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
						// Use the bound cache service when possible
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.uri, false, true);
						} else {
							Intent msgIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
							// The autoplay flag matches the third argument of the direct call:
							// true for DOWNLOAD, false for DOWNLOAD_AUDIO.
							msgIntent.putExtra(EXTRA_AUTOPLAY, true);
							startService(msgIntent);
						}
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_AUDIO:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
						// Use the bound cache service when possible
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.uri, false, false);
						} else {
							Intent msgIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
							msgIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(msgIntent);
						}
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					audioCacheService.cancelDownload(playlistItem.uri);
				}
			}
			break;
		case MENU_GROUP_START_TRACK:
			playTrackAt(position);
			break;
		case MENU_GROUP_CONTINUE_TRACK:
			playTrackAt(position);
			break;
		case MENU_GROUP_PAUSE_TRACK:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when this playlist is the service's and the position is
				// its current track.
				boolean myPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (myPlaylistIsPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
			}
			break;
		case MENU_GROUP_STOP_TRACK:
			if (audioService != null && playlist != null) {
				boolean myPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (myPlaylistIsPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
			}
			break;
		case MENU_GROUP_RESET_TRACK:
			if (audioService != null && playlist != null) {
				// Reset seeks the playing track to 0 and clears its cached progress; for any other
				// track it only clears cached progress, which needs the bound cache service.
				boolean changed = false;
				boolean myPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (myPlaylistIsPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}

				if (changed) {
					// Update UI to show current track and seek position.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE_CACHED_TRACK:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					if (audioCacheService != null) {
						// Deletion goes to the bound cache service, or to an intent that starts
						// it.
						audioCacheService.deleteCachedFile(playlistItem.uri);
					} else {
						Intent msgIntent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						msgIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
						startService(msgIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93617_activity_title);

		// Inflates the music controls layout into the stub; the stub is hidden when inflation
		// returns no view.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View buttonsView = stub.inflate();
			if (buttonsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button listeners
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set up mode indicators
		ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			shuffleControl.setOnClickListener(this);
		}

		ImageButton repeatControl = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatControl != null) {
			repeatControl.setOnClickListener(this);
		}

		// recyclerView is used without null checks elsewhere, so the layout must contain this id.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Items are all the same size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ThemeColors.getDefault(this);
		}

		boolean trackInfoShowingOrPending = false;
		// Restores the dialog state, status text and menu flags that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO_SHOWING);
			lastBad7Html = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_PENDING);
			// True if the info dialog was open or a lookup was pending when the activity was
			// destroyed.
			trackInfoShowingOrPending = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressOnActionReady = savedInstanceState.getBoolean(BUNDLE_REFRESH_ON_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_ADD_REFRESH_ACTION);
			playlistExpandable   = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared on every creation so no track starts automatically unless set again.
		startProgressWhenReady = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new request is sent.
		if (!Audio93617_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93617_track_types, R.array.Audio93617_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, refreshing it once a day.
				long maxAge = (showingTrackInfo || trackInfoShowingOrPending) ? 0L : DateUtils.DAY_IN_MILLIS;
				// maxAge is 0 when the info dialog was open or pending, and one day otherwise.
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Make sure there is a Playlist ready.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				// Non-expandable playlists are built here directly from the resource arrays and
				// shown at once.
				b.id = "Audio93617/playlist_525787_550641_93617";
				b = b.addTracks(this,
					R.array.Audio93617_track_files,
					R.array.Audio93617_track_titles,
					R.array.Audio93617_track_descriptions,
					R.array.Audio93617_track_types);
				// Set some playlist properties
				b.sourceType = Playlist.SourceType.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.activityClassName = getClass().getName();
				playlist = b.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, expandability is computed only on a fresh start; after
			// recreation the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio93617_track_types, R.array.Audio93617_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio93617_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			} 
		}

		// Volume rocker controls media by default
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are used until onToolbarSwatchReady supplies a text color.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int themedColor, int textColor) {
		// A themed color of -1 leaves the transport bar background unchanged; the text color is
		// always applied.
		if (themedColor != -1) {
			toolbarColor = themedColor;
			LinearLayout transport = (LinearLayout) findViewById(R.id.music_controls);
			if (transport != null) {
				transport.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the track info dialog once and keeps its view in trackInfoView for
		// onPrepareDialog; the progress dialog's cancel stops the lookup task.
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder;
			builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onSaveInstanceState from restoring an info
						// dialog the user dismissed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialogBox = new ProgressDialog(this);
			dialog = dialogBox;
			dialogBox.setMessage(getString(R.string.getting_track_info));
			dialogBox.setIndeterminate(true);
			dialogBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling removes the progress dialog only when a task exists; otherwise
					// the dialog just closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced onto the toolbar with its icon or removed entirely.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only when needed and replays a spinner request that came before
		// the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnActionReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Stops a running lookup and drops the service reference; unbinding has already happened
		// in onStop.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true; anything else falls through to super.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			// Send intent to stop the Audio Service, if available
			if (audioService != null) {
				Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(msgIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saving the scroll position first lets refreshPlaylistAdapter restore it after the
			// expanded list arrives.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			// Announce what I am listening to
			String shareText = "";

			// Share text prefers the service's now-playing text, skipping the no_track string, and
			// appends the current item's URI when shareable.
			if (audioService != null && audioService.isPrepared()) {
				String mediaName = audioService.getNowPlayingText();
				if (mediaName != null && mediaName.length() > 0) {
					if (!mediaName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, mediaName);
					}
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isUriShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a prepared service, the current playlist item is described instead.
				shareText = describeItem(playlist.getCurrentItem());
			}
			// Do not show a blank string.
			if (shareText.length() == 0) {
				// A share never goes out empty; the app name fills in.
				shareText = getString(R.string.listening_to, ThemeColors.getName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// Add selection behavior for shuffle mode menu items
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The shuffle entries leave handled false, so super also sees these items.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Add selection behavior for repeat mode menu items
			if (playlist != null) {
				// Repeat entries are handled only when a playlist exists.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// This entry only shows a message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position each time the activity leaves the foreground.
		savePlaylistPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The info dialog shows each section only when its text is non-empty; the progress dialog
		// starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs only while showingTrackInfo is set, so the fields hold the current lookup's
			// data.
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title)); 
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line    = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, line and text toggle together, all visible or all gone.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line    = trackInfoView.findViewById(R.id.album_line); 
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { 
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line    = trackInfoView.findViewById(R.id.year_line); 
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { 
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line    = trackInfoView.findViewById(R.id.shoutcast_line); 
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { 
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line    = trackInfoView.findViewById(R.id.description_line); 
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line    != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { 
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrollview is inside the dialog view
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the description text has been laid
						// out, restoring the saved scroll offset.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line    != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			// Start new metadata task.
			final AudioItem item = pendingItem;
			// pendingItem is saved across recreation, so if this dialog is prepared again the
			// lookup starts over.
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A live stream is queried only if its URI is not the last failed one;
					// otherwise the info shows at once without stream data.
					if (hasNewStatusHtml(item.uri)) {
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfoRetrieved(StreamInfo info) {
								// A null or empty result records the URI so the next request for
								// it skips the network.
								if (info == null || info == StreamInfo.empty()) {
									lastBad7Html = item.uri;
								}
								showTrackInfo(item, info);
							}
						});
						// The stream task is stored in trackInfoTask so cancelling the progress
						// dialog stops it.
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Shared callback for asset and remote lookups; it clears the task state and
					// posts the dialog change to the handler.
					TrackInfoTask.MetadataListener callback = new TrackInfoTask.MetadataListener() {
						@Override
						public void onMetadataRetrieved(final String title, final String album, final String artist, final String year) {
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// An empty looked-up title falls back to the playlist
										// title; artist, album and year are used as returned.
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset paths are prefixed with the playlist folder when one is set, e.g.
					// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String file = item.uri;
							String path = (playlist != null) ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								file = path + "/" + file;
							}
							// openFd can throw before the task starts, which the catch below
							// handles.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								// Show the information stored in the playlist instead.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Non-asset tracks are looked up from their URI by the remote task.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// Nothing to look up.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// With no pending item the progress dialog is removed at once.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Marks the submenu entry matching the current shuffle mode and then the one matching the
		// repeat mode.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Unknown repeat modes check the off entry.
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The result carries only the request code, so the track comes from
		// pendingPermissionPosition; a denial does nothing.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_RINGTONE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionPosition, RINGTONE_TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_NOTIFICATION:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionPosition, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_ALARM:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionPosition, RINGTONE_TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending markers are cleared after every result, including codes passed to super.
		pendingPermissionRequestCode = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status re-expands, SAVED
		// reloads with a one day age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio93617_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause clears
		// it.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is stored only when a lookup is running; onCreate reads it back and reloads
		// with maxAge 0.
		if (pendingItem != null)
			savedInstanceState.putParcelable(BUNDLE_TRACK_INFO_PENDING, pendingItem);
		savedInstanceState.putString(BUNDLE_LAST_BAD7_HTML, lastBad7Html);
		savedInstanceState.putBoolean(BUNDLE_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is not saved.
		if (showingTrackInfo && trackInfoView!= null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(BUNDLE_REFRESH_ON_READY, startProgressOnActionReady);
		savedInstanceState.putBoolean(BUNDLE_ADD_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the Audio Service
		final boolean canStart = !serviceBound && !serviceBindRequested;
		// Both services are bound under the same guard, so a second onStart before onStop binds
		// neither again.
		if (canStart) {
			serviceBindRequested = true;
			// The binding intent names SoundboardService with the START action and player type 0.
			Intent msgIntent = new Intent(
				"com.melrevik.strongestga3asi.audio.action.START", null, this, SoundboardService.class);
			msgIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service connection sets cacheServiceBound, which onStop uses to decide
			// whether to unbind it.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create an intent filter and receiver for notifications from the Audio Service
		if (audioServiceReceiver == null) {
			// All five audio service actions share one filter and one receiver.
			IntentFilter intentFilter = new IntentFilter(INTENT_AUDIO_SERVICE_STATE_CHANGED);
			intentFilter.addAction(INTENT_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(INTENT_AUDIO_SERVICE_POSITION_CHANGED);
			intentFilter.addAction(INTENT_AUDIO_SERVICE_TRACK_CHANGED);
			intentFilter.addAction(INTENT_AUDIO_SERVICE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create an intent filter and receiver for notifications from the Set Ringtone Service
		if (setRingtoneReceiver == null) {
			// Success and error results from SetRingtoneService share one receiver.
			IntentFilter intentFilter = new IntentFilter(INTENT_RINGTONE_SET);
			intentFilter.addAction(INTENT_SET_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Create an intent filter and receiver for notifications from the Playlist Manager Service
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(INTENT_PLAYLIST_LOADED);
			managerFilter.addAction(INTENT_PLAYLIST_NOT_LOADED);
			managerFilter.addAction(INTENT_PLAYLIST_SAVED);
			managerFilter.addAction(INTENT_PLAYLIST_EXPANDED);
			managerFilter.addAction(INTENT_PLAYLIST_ERROR);
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		// Create an intent filter and receiver for the cache records loaded by the Audio Cache Service
		if (audioCacheServiceReceiver == null) {
			// Only the cache LOADED broadcast is watched; it triggers a new cache sync.
			IntentFilter cacheFilter = new IntentFilter("com.melrevik.strongestga3asi.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// On a first start audioService is still null, so this disables the seek bar; the
		// connection callback refreshes it again.
		refreshSeekBarState();
	}

	/**
	 * Service Connection for the Audio Service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance comes from the binder's reference; serviceBindRequested stays
			// true until onStop.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Refreshed first so the seek bar reflects the service before playlists are reconciled
			// below.
			refreshSeekBarState();
			// If paused, start the blinker
			AudioService.PlaybackState state = audioService.getPlaybackState();
			// A paused service starts the blinking time display right away.
			if (state == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) timeBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; a service with the same playlist is
				// adopted, so this activity and the service share one instance; a service on
				// another playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Swapping the adapter onto the service's instance makes the list show the
					// service's current index and state.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A deferred autoplay request fires once the service is connected.
				if (startProgressWhenReady) {
					playTrackAt(0);
					startProgressWhenReady = false;
				}
			}

			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Service Connection for the Audio Cache Service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// Points the cache service at this screen's cache file before the first sync pass
			// reads it.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio93617_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Clears the cache monitor reference along with the bound flag.
			cacheMonitor = null;
		}
	};

	// Runs the cache sync pass over the list while the cache service is bound, in place of one
	// still running.
	private void startCacheSync() {
		// Runs only while the cache service is bound, because the task reads it directly.
		if (cacheServiceBound) {
			// A running pass is cancelled so only the newest pass can notify the adapter.
			if (cacheStateTask != null) {
				cacheStateTask.cancel(true);
			}
			cacheStateTask = new CacheStateSyncTask();
			cacheStateTask.activity = this;
			cacheStateTask.execute();
		}
	}

	@Override
	protected void onStop() {
		// Saves the playlist unless the manager is already saving or expanding, stops the sync
		// task, unbinds both services, unregisters receivers and drops cached views.
		super.onStop();

		// Only expandable playlists are saved to the playlist file.
		if (playlistExpandable) {
			if (!Audio93617_PlaylistManager.isSavingOrExpanding(this)) {
				// Save playlist, if loaded
				savePlaylist();
			}
		}

		// Stop background tasks.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}


		// Unbind from the Audio Service if bound or binding, do not destroy
		if (serviceBound || serviceBindRequested) {
			// Unbinding also covers a bind that was requested but not yet connected, since
			// bindService already registered the connection.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister the audio service receiver if registered
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone service receiver if registered
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Unregister the playlist manager receiver if registered
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so onStart and refreshSeekBarState fetch them again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Supplies the layout that the base activity installs.
	 */
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }


	/**
	 * Broadcast receiver. Listens for changes related to the status of the
	 * Audio Playback Service that should trigger UI updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback does not change these controls.
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if (INTENT_AUDIO_SERVICE_STATE_CHANGED.equals(action)) {
					// Get the state and update the UI accordingly
					String playbackState = intent.getStringExtra("com.melrevik.strongestga3asi.extra.STATE");

					// The state travels as an enum name; valueOf turns it back into the enum.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					switch(state) {
					// Preparing shows the pause button, stops blinking and resets time to 0:00
					// before any position exists.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (timeBlinker != null) {
							if (currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and clears the title, unless the title already shows
					// the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (timeBlinker != null) {
							if (currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing calls refreshSeekBarState, which sets the duration and restarts the
					// one-second updater.
					case Playing:
						refreshSeekBarState();
						updatePlayPauseButtons(true);

						if (timeBlinker != null) {
							if (currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused blinks the time display until another state arrives.
					case Paused:
						updatePlayPauseButtons(false);

						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
						break;
					}
					// Every state change redraws the list so rows can show the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (INTENT_AUDIO_SERVICE_POSITION_CHANGED.equals(action)) {
					// Position updates apply only when a seek bar is attached.
					if (seekBar != null) {
						final int pos = intent.getIntExtra("com.melrevik.strongestga3asi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if (INTENT_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String mediaName = intent.getStringExtra("com.melrevik.strongestga3asi.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped, new text is blanked unless the
					// title already reads no_track.
					if (mediaName == null || mediaName.length() == 0) {
						mediaName = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							mediaName = "";
						}
					}
					// Update the now playing text.
					setTrackTitle(mediaName);
				} else if (INTENT_AUDIO_SERVICE_ERROR.equals(action)) {
					// Error messages replace the title; a null message changes nothing.
					String feedback = intent.getStringExtra("com.melrevik.strongestga3asi.extra.ERROR_MESSAGE");
					if (feedback != null) {
						setTrackTitle(feedback);
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for completion and error messages from the
	 * SetRingtone Service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast receiver. Listens for completion messages from PlaylistManager
	 * Service and updates the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Loaded and expanded replies adopt the manager's playlist and rebuild the screen from
			// it; NOT_LOADED starts an expansion instead.
			String action = intent.getAction();

			if (INTENT_PLAYLIST_LOADED.equals(action)) {
				// Checked before the playlist field is replaced, so it compares the service
				// against the old playlist; a service with no playlist also counts.
				boolean playingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get the current playlist settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				// Modes are read before replacement so the new playlist keeps the user's current
				// choices.
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// Save the saved or new playlist.
				Playlist newPlaylist = Audio93617_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the screen unchanged.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Sync runs before the adapter refresh so the list shows the index copied from
					// the service.
					syncServicePlaylist(playlist);

					// Adapter refresh restores the scroll position and may autoplay the first
					// track.
					refreshPlaylistAdapter();
					startCacheSync();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded or expanded list
					savePlaylist();

					// Refresh audio items.
					if (audioService != null && playingCurrentPlaylist) {
						// A service that was on the old playlist, or had none, is given the new
						// instance with start position 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Seek bar and blinker are refreshed to match the service's state with the new
					// playlist.
					refreshSeekBarState();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						// If paused, start the blinker
						if (state == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) timeBlinker.start();
						}
					}
				}
			} else if (INTENT_PLAYLIST_NOT_LOADED.equals(action)) {
				// Try to automatically expand this playlist
				expandPlaylist();
			} else if (INTENT_PLAYLIST_EXPANDED.equals(action)) {
				// Same handling as a load, without saving or seek bar refresh; the spinner is
				// hidden whether or not a playlist arrived.
				boolean playingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get the current playlist settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// Save the saved or new playlist.
				Playlist newPlaylist = Audio93617_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					startCacheSync();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Refresh audio items.
					if (audioService != null && playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			} else if (INTENT_PLAYLIST_SAVED.equals(action)) {
				// No UI update is necessary.
			} else if (INTENT_PLAYLIST_ERROR.equals(action)) {
				// The status travels as a PlaylistStatus name; only ERROR_EXPANDING hides the
				// spinner.
				String statusString = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Restore the refresh icon.
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the Audio Cache Service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Each cache LOADED broadcast restarts the sync pass so the list reflects the loaded
		 * records.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The screen's cache records have loaded.
			startCacheSync();
		}
	}

	/**
	 * Runs a pass over the playlist in the background reconciling cache records with the files and
	 * the service, then redraws the list if any record changed; activity must be set before
	 * execute, as startCacheSync does.
	 */
	final class CacheStateSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before the task runs; all state is read through it.
		 */
		Audio93617 activity;

		@Override
		protected Object doInBackground(
			Object inputs[])
		{
			// The result is a Boolean telling onPostExecute whether any cache record changed.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				// Cache settings for this activity
				final boolean cacheEnabled = CachePreferences.isCachingEnabled();
				// Both cache settings are read once per pass.
				final boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				AudioItem item = null;
				// With a connected service the pass also fixes play states; without it only the
				// downloaded flags are checked.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is matched
					// against instead of the service's current item.
					item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String uri = null;
					int itemCount = activity.playlist.size();

					CacheItem cacheItem;
					CacheItem.CacheState cacheState;
					boolean isCurrentItem;

					// The loop checks for cancellation on each item so a replaced pass stops
					// early.
					for(int j = 0; j < itemCount && !isCancelled(); j++) {
						AudioItem playlistItem = activity.playlist.getItem(j);
						if (playlistItem != null) {
							uri = playlistItem.uri;
							isCurrentItem = playlistItem.matches(item);

							if (activity.audioCacheService.isTracked(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);
								// Clear the downloaded flag if the cached file is gone.
								if (cacheItem.completed && !(cacheEnabled && activity.hasCachedFile(uri))) {
									// A record marked completed is reset when caching is disabled
									// or the file is gone, e.g. caching off with the file present
									// still clears it.
									activity.audioCacheService.setCompleted(uri, false);
									changed = true;
								}

								cacheState = cacheItem.state;
								// Auto download starts queued items that can be downloaded and are
								// not live streams.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Set a track that is not current as stopped.
									if (!isCurrentPlaylist || !isCurrentItem) {
										// A record showing playing or streaming that is not the
										// service's current item is set to stopped.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
								
							}
							// Restore state for running track.
							if (isCurrentPlaylist && isCurrentItem) {
								// The current item's record follows the service: streaming or
								// playing while playing, paused while paused, and unchanged when
								// stopped.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					String uri = null;
					int itemCount = activity.playlist.size();
					for(int j = 0; j < itemCount && !isCancelled(); j++) {
						AudioItem playlistItem = activity.playlist.getItem(j);
						if (playlistItem != null) {
							uri = playlistItem.uri;
							// Without a service only the completed check runs, with the same rule
							// as above.
							if (activity.audioCacheService.isTracked(uri)
									&& activity.audioCacheService.getItem(uri).completed
									&& !(cacheEnabled && activity.hasCachedFile(uri))) {
								activity.audioCacheService.setCompleted(uri, false);
								changed = true;
							}
						}
					}
				}

			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(
			Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();
			// A cancelled pass does not touch the list even if it changed records.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
