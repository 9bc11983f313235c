/*
 * Runs an audio player screen that keeps a playlist, drives a bound playback service and reflects
 * that service's state in its controls and list. It also keeps a bound cache service's records in
 * step with the list. onCreate builds the list from resource arrays, or asks a playlist manager
 * service to load or expand it; the manager's result arrives later as a broadcast. onStart binds
 * both services and registers the broadcast receivers, and onStop saves the list, unbinds and
 * unregisters. Control taps, list taps and context-menu choices become intents to the playback
 * service, permission prompts, a set-ringtone service or the track-info dialogs, and shuffle and
 * repeat modes are stored in shared preferences between visits.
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

/**
 * The screen is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, which refreshPlaylistView builds with this
 * passed three times.
 */
public class Audio93618 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean trackInfoEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared only in
     * onDestroy, so callers null-check this field rather than rely on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Gates startCacheSync, so no cache pass runs before onServiceConnected has switched the
     * service to this screen's cache file.
     */
    private boolean cacheServiceBound;
    /**
     * Set from the cache binder; the cleanup task and the context-menu cache actions use it
     * directly when it is non-null and fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one pass is kept; startCacheSync cancels the previous one before starting a new one,
     * and onStop cancels it.
     */
    private CacheCleanupTask cacheCleanupTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, read from the live view in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated screen can restart the fetch, and it is cleared when a result
     * arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled with interruption when the progress dialog is cancelled and in
     * onDestroy. The stream, asset and remote tasks are all stored here.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose details came back null or empty; isNewHtml compares
     * against it to skip a repeat fetch. volatile makes a write from the fetch callback visible to
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It selects
     * the load or expand path in onCreate and onRestart and decides whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; showRefreshSpinner needs it
     * to expand the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 should be shown. It is saved in the instance state, cleared
     * by the dialog's OK button or cancel, and while it is set onCreate asks for a fresh load with
     * a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The screen's list. onServiceConnected may replace it with the service's own instance when
     * isSameAs matches, so both then share one index and playback state.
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
     * -1 until onCreate fills it from ThemeColors.getDefault; the share fallbacks pass it to
     * ThemeColors.getName.
     */
    int appNameResId = -1;
    /**
     * -1 means nothing is pending. Values 1, 2 and 3 stand for ringtone, notification and alarm
     * and double as the permission request code; pendingPermissionTrack holds the playlist
     * position. Every result, refusal and cancel path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPlayMode = PlayerType.STREAM;
    /**
     * Created lazily on the first showToast call and reused afterwards.
     */
    private Toast statusToast = null;
    /**
     * Starting tints, overwritten by applyThemeColors in onCreate and again when the toolbar
     * swatch is ready. Active marks enabled controls and modes, inactive marks modes that are off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Set by the player connection callback and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, before the callback arrives, so onStart does not bind
     * twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each of these flags gates one context-menu entry or the share action. Both menu building and
     * onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; each tick shows or hides the time label and then flips this value.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; fetch callbacks post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;

    /**
     * Used by the bind in onStart and by the bind in playTrackAt; onStop unbinds it when a bind is
     * live or requested.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        // Reconciles playlists once the service is bound. If the service already has a non-empty
        // list that isSameAs this one, its instance is adopted, so the current index and state
        // survive a screen restart. Otherwise this screen's list is handed to the service. Both
        // paths set startPosition to 0 and call setAutoResume(false), so binding alone does
        // not start playback.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            Audio93618.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio93618.this.serviceBound = true;
            // Runs before the lists are reconciled, so isPlaylistActive is judged against the
            // lists as they stood at connection; the PLAYLIST_LOADED handler calls updateSeekBar
            // again after its own sync.
            Audio93618.this.updateSeekBar();
            // A service that is already paused makes the time label blink at once, without waiting
            // for a state broadcast.
            if (Audio93618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio93618.this.startBlinking();
            }

            if (Audio93618.this.playlist != null && Audio93618.this.audioService != null) {
                Playlist servicePlaylist = Audio93618.this.audioService.getPlaylist();
                // A null or empty service list receives this screen's list. A non-empty one is
                // kept and compared below.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service list that is not the same as this one is left untouched,
                    // so a list another screen handed to the service keeps playing.
                    if (Audio93618.this.playlist.isSameAs(servicePlaylist)) {
                        Audio93618.this.playlist = servicePlaylist;
                        Audio93618.this.audioService.startPosition = 0;
                        Audio93618.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio93618.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio93618.this.audioService.setPlaylist(Audio93618.this.playlist);
                    Audio93618.this.audioService.startPosition = 0;
                    Audio93618.this.audioService.setAutoResume(false);
                }

                // Only after one of the branches above has given the service a list can the play
                // intent for track 0 refer to it.
                if (Audio93618.this.refreshPending) {
                    Audio93618.this.playTrackAt(0);
                    Audio93618.this.refreshPending = false;
                }
            }

            // Redraws the shuffle and repeat icons from the stored preferences now that the
            // service's modes can be read.
            Audio93618.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio93618.this.serviceBound = false;
        }
    };

    /**
     * Bound in onStart next to the player service and unbound in onStop when cacheServiceBound is
     * set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio93618.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio93618.this.cacheServiceBound = true;
            // The switch comes before the sync so that the cleanup pass reads this screen's cache
            // records and not those of the previous user of the service.
            Audio93618.this.audioCacheService.switchCache("Audio93618_cache.dat");
            Audio93618.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio93618.this.cacheServiceBound = false;
            // Dropped on disconnect because it belongs to the service connection that just ended.
            Audio93618.this.cacheLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the label's space, so the controls beside it do not shift while paused.
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so a tick before that lookup
            // changes nothing.
            if (Audio93618.this.currentTimeView != null) {
                if (Audio93618.this.blinkVisible) {
                    Audio93618.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio93618.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio93618.this.blinkVisible = !Audio93618.this.blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself on the seek bar every second while the service reports playing, and stops
     * once it does not. updateSeekBar starts the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio93618.this.audioService != null) {
                if (Audio93618.this.seekBar != null) {
                    // -1 means the service has no position. It is still passed to setProgress,
                    // which ProgressBar clamps into its range, and the label shows 0:00.
                    int seekOffset = Audio93618.this.audioService.getCurrentPosition();
                    if (seekOffset != -1) {
                        Audio93618.this.seekBar.setProgress(seekOffset);
                        Audio93618.this.setCurrentTimeText(TimeFormatter.format(seekOffset));
                    } else {
                        Audio93618.this.seekBar.setProgress(seekOffset);
                        Audio93618.this.setCurrentTimeText("0:00");
                    }

                    // A paused or stopped service ends the cycle; a later updateSeekBar call
                    // restarts it.
                    if (Audio93618.this.audioService.isPlaying()) {
                        Audio93618.this.seekBar.postDelayed(Audio93618.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track. With a title it appends the non-empty fields in
     * parentheses and, for a shareable uri, the uri after a space: title "Song", album "A", year
     * "2001", uri "u" gives "Song (A, 2001) u". Without a title the uri alone, or "", is used, and
     * no uri is appended. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if(item != null) {
            String title = item.title;
            // A null or empty title falls back to the uri, and in this branch no metadata is
            // added.
            if(title == null || title.length() <= 0) {
                String link = item.uri;
                if(link != null && link.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
                trackTitle = title;
            } else {
                trackTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist and year is
                // non-empty; the fields keep the order album, artist, year and are joined by ", ".
                if(hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if(hasAlbum) {
                        trackTitle = trackTitle + album;
                        if(hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }

                        if(hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if(hasArtist) {
                        trackTitle = trackTitle + artist;
                        if(hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if(hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                // The space is inserted only when text precedes the uri, so an empty description
                // does not start with a blank.
                if(item.isUriShareable()) {
                    title = trackTitle;
                    if(trackTitle.length() > 0) {
                        title = trackTitle + " ";
                    }

                    trackTitle = title + item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Remembers the request type and track, then checks the storage permission. When it is already
     * granted, the type is mapped to a RingtoneManager type and the set-ringtone service starts at
     * once. Otherwise the system request or the rationale dialog hands over to
     * onRequestPermissionsResult, which reads the remembered track.
     */
    private void requestStoragePermissionAndSave(int requestType, int saveTrack) {
        this.pendingPermissionType = requestType;
        this.pendingPermissionTrack = saveTrack;
        // A denied result goes through the rationale dialog or a direct request.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Only the positive button goes on to the system request, and the
                            // pending pair stays set for its result.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93618.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio93618.this.pendingPermissionType);
                                break;
                            default:
                                Audio93618.this.pendingPermissionType = -1;
                                Audio93618.this.pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio93618.this.pendingPermissionType = -1;
                                Audio93618.this.pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio93618.this.pendingPermissionType = -1;
                        Audio93618.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The request type, 1 to 3, is the request code, so onRequestPermissionsResult can
                // pick the ringtone kind from it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request type 3 becomes TYPE_ALARM, which startSetRingtone and getSetTypeName
            // expect. Types 1 and 2 carry over unchanged.
            switch(requestType) {
                case 1:
                    this.startSetRingtone(saveTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtone(saveTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtone(saveTrack, RingtoneManager.TYPE_ALARM);
            }

            // Cleared right away because this path needs no permission callback.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * maxAgeMillisecs goes to the playlist manager with the file name. Callers pass 24 hours
     * or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // The manager reports back with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; NOT_LOADED makes that receiver expand the list from
        // resources.
        Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.action.LOAD", null, this, Audio93618_PlaylistManager.class);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", "Audio93618_playlist.json");
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A non-empty stream title is placed after the item
     * title with a blank line between them. Artist, album and year are cleared, so onPrepareDialog
     * hides their rows, and the description comes from the item.
     */
    private void setTrackInfoText(AudioItem item, StreamInfo info) {
        // The platform line separator joins the title parts and the lines of the status block.
        String br = System.getProperty("line.separator");
        // The comparison with StreamInfo.empty() is by reference, so only that shared empty value
        // counts as no data here.
        if(info != null && info != StreamInfo.empty()) {
            if(info.getStreamTitle().length() > 0) {
                this.trackInfoTitle = item.title + br + br + info.getStreamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Five lines: online or offline (status 0 means offline), current and unique
            // listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = (info.status != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline)) + br + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + br + this.getString(R.string.metadata_max_listeners, info.maxListeners) + br + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Live streams carry no tag metadata, so these rows are emptied even if an earlier track
        // had set them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from a fetch callback. The task and pending item are cleared first, so a save after
     * this point does not restore the progress dialog. The dialog work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog(3)
                    // builds it again and onPrepareDialog(3) starts a new fetch.
                    Audio93618.this.removeDialog(3);
                    Audio93618.this.setTrackInfoText(item, info);
                    Audio93618.this.trackInfoScrollY = 0;
                    Audio93618.this.showingTrackInfo = true;
                    Audio93618.this.showDialog(2);
                }
            });
        }

    }

    /**
     * Applies the mode to the screen's list and to the service's list and shuffles both on
     * SHUFFLE. The service list is shuffled only when sharesOrderWith reports it does not already
     * share the screen list's order. The mode name is stored under PLAYLIST_MODE, where
     * getShuffleMode reads it, and commit writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service list may be a different instance from this screen's list, so its mode is set
        // separately.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if(this.playlist != null) {
                    needsShuffle = !servicePlaylist.sharesOrderWith(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if(needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // recyclerView is assigned in onCreate, so it is expected to be non-null here.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.updateShuffleIndicator(mode);
        // The same preferences file is read by getShuffleMode and getRepeatMode and written by
        // setRepeatMode.
        SharedPreferences prefs = this.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Passing null or "" changes the mode without a toast; the options-menu items do that.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and use the inactive tint. SHUFFLE
     * only changes the tint to active and keeps the icon already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // No drawable is set for SHUFFLE, so the icon from the layout or an earlier call
                // stays.
                case SHUFFLE:
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the mode to the service first, then to the screen's list, updates the icon and stores
     * the name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * this screen's list is the service's list; playing audio from another screen's list therefore
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service holds another list, so isPlaying is false and
        // the play button shows.
        boolean isPlaying = playing && this.isPlaylistActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Counts a uri as cached only when the cache service is bound and a file exists at the path it
     * maps the uri to.
     */
    private boolean isCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null link is never new, so no stream fetch starts for it; any link other than the last one
     * that failed is new.
     */
    private boolean isNewHtml(String link) {
        return link != null && !link.equals(this.lastBadHtml);
    }

    /**
     * Shows the write-settings rationale. OK opens the system screen for this package with request
     * code 50, and onActivityResult then continues into the storage permission step with the
     * remembered type and track.
     */
    private void requestSettingsWriteAndSave(int requestType, int saveTrack) {
        this.pendingPermissionType = requestType;
        this.pendingPermissionTrack = saveTrack;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The Settings screen for this permission is keyed by the package uri set
                        // on the next line.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrevik.strongestga3asi"));
                        Audio93618.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio93618.this.pendingPermissionType = -1;
                        Audio93618.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio93618.this.pendingPermissionType = -1;
                        Audio93618.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio93618.this.pendingPermissionType = -1;
                Audio93618.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the track that is
     * playing. If the service list is identical to the old screen list, the new list takes over
     * without an index search. If it is neither identical nor the same as the new list, the method
     * returns and the service keeps its list. Otherwise the playing index is worked out, applied
     * if valid, and the playback state is copied.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // An identical list needs no index translation, only the state copy and handover
                // below.
                if(!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // A service list belonging to some other list is left alone: this early return
                    // skips the handover.
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the new list is searched first by item
                    // and then by uri: if the service plays X and X sits at position 6 of the new
                    // list, the index becomes 6.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if(playingIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if(playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new list's current index as it was.
                    if(newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The new list takes over the service's state, so the adapter shows the right
                // playing or paused mark.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached when the service has no list as well. startPosition is reset so the
            // handover does not seek the new list to an old offset.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }

    }

    /**
     * One toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // The first call creates the toast; later calls only change its text.
            if(this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.statusToast != null) {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }

    }

    /**
     * Picks the active tint from an explicit color, or from the toolbar theme's text color when
     * color is -1. It then derives the inactive tint from the theme's secondary text color and
     * tints the transport buttons, the labels and both mode icons.
     */
    private void applyThemeColors(int color) {
        // -1 means no color was supplied: onCreate passes -1, and the toolbar swatch may report -1
        // as its text color.
        if(color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            this.activeTint = color;
        }

        // When no toolbar theme resolves, the inactive tint equals the active one.
        this.inactiveTint = this.activeTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.activeTint);
        }

        // Each view is looked up and null-checked on its own, so a layout without one of these
        // controls still gets the rest tinted.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.activeTint);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.activeTint);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        // The mode icons start in the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active where a mode is on.
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.activeTint);
        }

    }

    /**
     * Validates and then starts SetRingtoneService with the item, the list's folder and the
     * RingtoneManager type. The checks run in this order: external storage mounted, playlist
     * present, position valid, not a live stream, and for TYPE_RINGTONE only on a device with a
     * phone radio. Each failure shows its own long toast. The service reports back with the
     * RINGTONE_SET or ERROR broadcast registered in onStart.
     */
    private void startSetRingtone(int position, int type) {
        // The string "mounted" is Environment.MEDIA_MOUNTED; any other storage state stops here.
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    // A live stream has no fixed file to install, so it is refused before the
                    // service is started.
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item travels as an intent extra and the folder comes from the
                        // playlist, so the service can find asset tracks.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    }

    private void setTotalTimeText(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Makes position the current index, hands the whole list to the service with startPosition 0
     * and auto-resume off, and starts the play action with TRACK_INDEX. It binds if no connection
     * exists yet, and otherwise refreshes the seek bar at once.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so a missing adapter or item stops here without
        // starting the service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }

        // Without a bound service nothing is sent, although the current index set above stays
        // changed.
        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again,
            // because it sets the title only while this field is null.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested stops onStart from issuing a second bind before the
                // connection callback arrives.
                this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Maps the RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so request type 3 must be converted to TYPE_ALARM before it
     * reaches here.
     */
    private String getSetTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Also stores the text in statusText, which onSaveInstanceState keeps and the Stopped and
     * now-playing handlers compare against the no_track string.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the playlist manager to expand the list from the resource arrays, save the result and
     * broadcast PLAYLIST_EXPANDED. It shows the refresh spinner, which the receiver hides on that
     * broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio93618_PlaylistManager.class);
        // The built list has no tracks. It passes the id, source type, modes and activity class
        // name to the manager, which fills in the tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio93618/playlist_525787_550641_93618";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The manager reads this static current playlist when it handles the intent, so it must be
        // set before startService.
        Audio93618_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93618_track_files);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93618_track_titles);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93618_track_descriptions);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93618_track_types);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", "Audio93618_playlist.json");
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the options menu is not created yet, the spinner request is remembered and started by
        // onCreateOptionsMenu.
        this.showRefreshSpinner();
    }

    /**
     * Builds the adapter on the first call and swaps its list afterwards, then scrolls to the row
     * index that savePlaylistPosition stored. With refreshPending set and a bound service, it may
     * start track 0 and then clears the flag.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            // The adapter is created with this screen as all three listeners and the row layout
            // for this screen.
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio93618);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences uses this activity's private preferences file, not the shared
            // AudioActivity file; the key listIndex defaults to row 0.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // The flag is cleared only inside this branch, so it stays set while the list or the
            // service is missing.
            if(this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean playlistChanged = !this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback restarts when the service is stopped, or
                // when it is paused on a different list; a playing service is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && playlistChanged) {
                    this.playTrackAt(0);
                }

                this.refreshPending = false;
            }
        }

    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent. A stored name that
     * is not a RepeatMode makes valueOf throw IllegalArgumentException. The
     * list-then-service-then-OFF chain applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            // The name stored by setRepeatMode is turned back into the enum value.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Only reached as null when getSharedPreferences returned null, because valueOf either
        // returns a value or throws.
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for shuffle: stored PLAYLIST_MODE name first with SEQUENTIAL as the
     * default, then the list's mode, the service's mode and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.melrevik.strongestga3asi.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. It also saves the
     * player state and current track. commit writes synchronously, because this runs from onPause.
     */
    private void savePlaylistPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is held, the screen has a list, and isSameAs reports that list as
     * the one the service holds. Most control and broadcast handling depends on this test.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean configured = true;
        // From M on, Settings.System.canWrite reports whether the user has granted this app write
        // access.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            configured = Settings.System.canWrite(this);
        }

        return configured;
    }

    /**
     * Also requires the time view to have been looked up, so no label is left hidden after the
     * blink stops.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony service counts as a phone, so the ringtone option stays available in
     * that case.
     */
    private boolean isCellularPhone() {
        // "phone" is the telephony service name; PHONE_TYPE_NONE marks a device without a phone
        // radio.
        TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item it sets
     * startProgressWhenReady, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the spinner if the item exists and always drops a pending spinner request.
     */
    private void hideRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Returns the seek bar and the time label to zero for a stopped player.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. When this list is
     * active and the track is prepared, it sets max, position, labels and the one-second updater.
     * It installs the drag listener and syncs the play and pause buttons. An inactive list leaves
     * the bar disabled.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call even though other methods look it up only while the
        // field is null.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // Another screen's list keeps this bar disabled, so dragging cannot seek audio from
            // that list.
            if(this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                // Before preparation the duration is unknown, so the bar only resets to 0.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total, while setMax above already
                    // received -1.
                    int max = this.audioService.getDuration();
                    if(max != -1) {
                        this.setTotalTimeText(TimeFormatter.format(max));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The updater is started only while playing; a paused track keeps its bar
                    // still.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on every call, so only the latest listener is attached.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from the updater
                        // and from broadcasts, so they do not seek.
                        if(fromUser && Audio93618.this.audioService != null) {
                            if(Audio93618.this.isPlaylistActive()) {
                                Audio93618.this.audioService.seekTo(progress);
                            }

                            Audio93618.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }
                });
                // Runs even when the track is not prepared, so the buttons reflect the current
                // state either way.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Passes the list to the manager through its static current playlist and starts a SAVE to the
     * same JSON file that loads read. The PLAYLIST_SAVED reply needs no action in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.action.SAVE", null, this, Audio93618_PlaylistManager.class);
        intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", "Audio93618_playlist.json");
        // Must precede startService, because the manager takes the list from this static field.
        Audio93618_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The blink runs through the BlinkTimer field; stopBlinking restores the label.
     */
    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both icons follow the stored preferences, not the list fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrackAt(position);
        }
    }

    /**
     * Builds a long-press menu whose group id names the action and whose item id is the list
     * position; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. The track info entry is added only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Order 0 for each item keeps the order in which they are added.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a device with a phone radio, matching the
            // check in startSetRingtone.
            if(this.ringtoneMenuEnabled && this.isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio93618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens are named by the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles request code 50 from the write-settings screen. When access was granted and a
     * request is pending, it goes on to the storage permission step; otherwise the pending pair is
     * cleared. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used: canWriteSettings is asked directly instead.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermissionAndSave(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the list to the service and plays the current index.
     * Pause and stop send service actions. Previous and next go to the service when this list is
     * active, and otherwise move only the screen's own index and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Without a bound service the play button does nothing.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no list the service is told to play index 0; PLAYER_TYPE 0 matches the
                    // value sent on binding in onStart.
                    intent.putExtra("com.melrevik.strongestga3asi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Before playback moves to this list, previous and next only move the highlighted
                // current row, so a later play starts from there.
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    // The list's own current index moves here and the adapter redraws to show it.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle follows what was stored
                // last rather than the list field.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Example: stored ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                // toast, and a further tap turns repeat off.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the menu item: the group id picks the action and the item id is the list position.
     * Groups 1 to 3 first need write-settings access and then storage permission, with the group
     * number as the pending type. 4 shares, 6 fetches track info, and 11 to 19 are cache and
     * playback actions. A known group returns true; an unknown one goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // An item id of -1 carries no position, so the superclass handles it.
        if(itemId != -1) {
            // The group number also becomes the pending permission type, so 1, 2 and 3 must stay
            // aligned with requestStoragePermissionAndSave and onRequestPermissionsResult.
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        // With write access the storage step follows at once; without it the
                        // rationale dialog runs first and onActivityResult resumes the chain.
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSave(1, itemId);
                            break;
                        }
                        this.requestSettingsWriteAndSave(1, itemId);
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSave(2, itemId);
                            break;
                        }
                        this.requestSettingsWriteAndSave(2, itemId);
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSave(3, itemId);
                            break;
                        }
                        this.requestSettingsWriteAndSave(3, itemId);
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent intent;
                        // getItem is called with the raw item id, so the position from the menu
                        // must still match the list.
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                String description = this.describeTrack(selected);
                                // Shares describeTrack's text, or the listening_to sentence with
                                // the app name when that text is empty.
                                String shareText = description.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColors.getName(this, this.appNameResId)) : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            // showDialog(3) shows the progress dialog, and onPrepareDialog(3)
                            // reads this item to start the fetch.
                            this.pendingTrackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads and then plays; group 12 only downloads. The third download
                // argument matches the AUTOPLAY extra used on the intent path. Both skip live
                // streams and items that are not downloadable.
                case 11:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // When the bound service takes the request, the break skips the intent fallback.
                case 12:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.melrevik.strongestga3asi.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            this.audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen position through playTrackAt.
                case 14:
                    this.playTrackAt(itemId);
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    break;
                // Pause and stop (16 and 17) act only when this list is the service's list and the
                // chosen row is its current track. Auto-resume is turned off first, so the service
                // does not pick the track up again.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Stop uses the same guard as pause and sends the service's stop action.
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewinds one track. For the current track of the active list it seeks to 0 and
                // zeroes the cache progress; for any other row it zeroes only the cache progress,
                // which needs the cache service. The adapter redraws only when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Example: row 3 is the current track of the active list, so the player
                        // seeks to 0 and row 3's stored progress becomes 0.
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file through the bound service, or through a DELETE intent
                // when none is bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selected.uri);
                                break;
                            }

                            Intent intent = new Intent("com.melrevik.strongestga3asi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.strongestga3asi.extra.FROM_URI", selected.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list, restores saved fields, then builds the list from
     * resources or asks the manager for it. The receivers registered in onStart deliver the
     * manager's answer, and the service connection bound there reconciles it with the player.
     * Theme tints come last, because they need the inflated controls.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio93618_activity_title);
        // The stub is replaced by the music controls layout, so the play and pause lookups below
        // find those buttons.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; the next line dereferences it without a
        // check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the field as not yet set, so a value set earlier is kept.
        if(this.appNameResId == -1) {
            this.appNameResId = ThemeColors.getDefault(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog text, flags and status line saved in onSaveInstanceState; the keys
        // must match those written there.
        if(bundle != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress or a dialog that was showing means track info is being restored;
            // that choice makes the load below use a zero max age.
            restoringTrackInfo = this.pendingTrackInfoItem != null || wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            // Restored before onCreateOptionsMenu runs, so a spinner shown before recreation comes
            // back.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A refresh carried over from earlier state must not start playback after recreation.
        this.refreshPending = false;
        // When the manager is not already working, an expandable list is loaded from the saved
        // JSON and a fixed list is built here from the arrays. While the manager is busy, the
        // flags are derived only on a fresh start and the spinner shows if it is expanding; the
        // result then arrives as a broadcast.
        if(!Audio93618_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93618_track_types, R.array.Audio93618_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day, or 0 while a track info dialog is shown or being restored.
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built synchronously from the four parallel resource arrays, with
                // the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio93618/playlist_525787_550641_93618";
                builder.addTracks(this, R.array.Audio93618_track_files, R.array.Audio93618_track_titles, R.array.Audio93618_track_descriptions, R.array.Audio93618_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags already hold these values, so they are recomputed
            // only on a fresh start.
            if(bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93618_track_types, R.array.Audio93618_track_files);
            }

            // A load in progress shows no spinner; only expansion does.
            if(Audio93618_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window manager service; the default display's rotation is recorded at
        // creation.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }

        // -1 asks for the toolbar theme's text color, since the swatch color is not known yet.
        this.applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the fetch progress. The activity caches
     * each dialog until removeDialog, and onPrepareDialog runs before every showing. trackInfoView
     * is kept for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Inflated once per dialog creation; onPrepareDialog fills it again on each show.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the dialog by OK or cancel clears the flag, so it does not
                        // reopen after recreation.
                        Audio93618.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio93618.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running fetch, clears the pending
                // item and discards the dialog, so the next request builds it fresh. Without a
                // running task, cancel only hides the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio93618.this.trackInfoTask != null) {
                            Audio93618.this.trackInfoTask.cancel(true);
                            Audio93618.this.trackInfoTask = null;
                            Audio93618.this.pendingTrackInfoItem = null;
                            Audio93618.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when the playlist can be expanded, and a spinner requested
     * earlier is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon; with the action off it is removed
        // from the menu.
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload also receives the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any fetch, so its callback does not post dialogs for a destroyed screen, and drops
     * the player service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the toolbar items. Share builds its text from the service when a track is prepared,
     * and otherwise from describeTrack on the screen's current item, with the app-name sentence as
     * the fallback. Stop, refresh, shuffle, repeat and go-to-current are handled here. Whatever
     * returns false also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Service text wins: the now-playing line, unless it is empty or the no_track
                // string, followed by the current item's uri when it can be shared.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUriShareable()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                // An empty text falls back to "listening to" followed by the app name.
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getName(this, this.appNameResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                this.savePlaylistPosition();
                this.expandPlaylist();
                handled = true;
                break;
            // The shuffle items change the mode silently and return false, so the superclass also
            // sees them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items need a screen list; without one, nothing changes and the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This screen has no jump to the current track and only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Evaluation stops at handled, so the superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, player state and current track while the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title and shows each row (heading, divider and text) only when its
     * value is non-empty. For dialog 3 it starts a fetch suited to the pending item: stream
     * details for a live stream, tag metadata from an asset file descriptor, or remote metadata by
     * uri. With no pending item, the progress dialog is posted for removal.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView text;
        if(id == 2) {
            // When the flag is cleared, the view keeps its previous contents.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, status and description each follow the same pattern: a row
                // with a null or empty value collapses with GONE.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Only the description restores the saved scroll offset, and only when it is
                // shown.
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting waits for layout, so the saved offset is not clamped against
                            // a scroll range that has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio93618.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Read once into a final local, so the callbacks keep the item even after the field is
            // cleared.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    // A uri that failed last time skips the network and shows the dialog with the
                    // empty details straight away.
                    if(this.isNewHtml(item.uri)) {
                        StreamInfoTask newTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoRetrieved(StreamInfo info) {
                                // A null or empty result records the uri, so the next request for
                                // it skips the fetch.
                                if(info == null || info == StreamInfo.empty()) {
                                    Audio93618.this.lastBadHtml = item.uri;
                                }
                                Audio93618.this.showTrackInfoDialog(item, info);
                            }
                        });
                        this.trackInfoTask = newTask;
                        newTask.execute(item.uri);
                    } else {
                        // StreamInfo.empty() leads setTrackInfoText to show only the item title
                        // with no status block.
                        this.showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    // One listener serves both the asset and the remote task. The fields it writes
                    // are read by onPrepareDialog(2) when showDialog(2) runs.
                    TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                        @Override
                        public void onMetadataRetrieved(final String title, final String album, final String artist, final String year) {
                            // Cleared before posting, so a save in the meantime does not restart
                            // this fetch.
                            Audio93618.this.trackInfoTask = null;
                            Audio93618.this.pendingTrackInfoItem = null;
                            if(Audio93618.this.handler != null) {
                                Audio93618.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio93618.this.removeDialog(3);
                                        // A null or empty metadata title falls back to the item
                                        // title. Null or empty album, artist and year hide their
                                        // rows.
                                        Audio93618.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio93618.this.trackInfoAlbum = album;
                                        Audio93618.this.trackInfoArtist = artist;
                                        Audio93618.this.trackInfoYear = year;
                                        Audio93618.this.trackInfoShoutcast = "";
                                        Audio93618.this.trackInfoDescription = item.description;
                                        Audio93618.this.trackInfoScrollY = 0;
                                        Audio93618.this.showingTrackInfo = true;
                                        Audio93618.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read from the APK through a file descriptor; other items are
                    // fetched by their uri.
                    if(item.isAsset()) {
                        AssetTrackInfoTask newTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = newTask;

                        try {
                            String fileName = item.uri;
                            String folderName = (this.playlist != null) ? this.playlist.folder : null;
                            // The item uri is joined to the list's folder: folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3". A null or empty folder uses the uri
                            // alone.
                            String source = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            newTask.execute(this.getAssets().openFd(source));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio93618.this.showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask newTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = newTask;
                        newTask.execute(item.uri);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio93618.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch(repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSave and map to ringtone,
     * notification and alarm. A grant starts the set-ringtone service with the remembered track; a
     * denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return to a stopped screen with an expandable list, it refreshes ads and picks up the
     * manager's state: an EXPANDED list is expanded again, and a SAVED one is reloaded if less
     * than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed lists built in onCreate need no reload.
        if(this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio93618_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog state, flags and status line that onCreate reads back. The scroll offset
     * is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Without the live view, the scroll offset is not written and onCreate's default of 0
        // applies.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services once and registers the four receivers for service state,
     * ringtone results, playlist manager results and cache loading. It ends by refreshing the seek
     * bar. onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.podcastPlayMode = PodcastPreferences.getPlayerType(this);
        // One guard covers both binds, so the cache service is bound only when the player bind is
        // also issued.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action goes to SoundboardService with PLAYER_TYPE 0.
            Intent intent = new Intent("com.melrevik.strongestga3asi.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.melrevik.strongestga3asi.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache connection switches the service to this screen's cache file before the
            // first sync.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop sets the field back
        // to null, so a second onStart does not register it twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrevik.strongestga3asi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.registerReceiver(this.audioServiceReceiver, filter);
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.strongestga3asi.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(this.playlistManagerReceiver, filter);
        }

        if(this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.strongestga3asi.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Before the service connects, updateSeekBar finds no service and disables the bar.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * cache pass, unbinds both services, unregisters the receivers, and drops cached views so they
     * are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager works keeps this older list from overwriting the one
        // being produced.
        if(this.playlistExpandable && !Audio93618_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }

        // A bind that was requested but not yet connected is also released, and both flags reset
        // so onStart binds again.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Cleared so that updateSeekBar, which looks the title up when this field is null,
        // refreshes the now-playing text after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * Called with the toolbar's colors. A background other than -1 paints the music controls bar,
     * and the text color becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was found, so the controls keep their layout color.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // textColor may itself be -1, and applyThemeColors then takes the theme's text color.
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's answers. LOADED and EXPANDED install the manager's current list with
     * the stored modes, sync it with the service, redraw and restart the cache pass. LOADED also
     * saves the list and refreshes the seek bar and blink, while EXPANDED hides the spinner.
     * NOT_LOADED triggers an expansion, SAVED needs nothing, and an ERROR with ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            Playlist incomingPlaylist;
            if("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list field is replaced: the service is handed the new list
                // when it has none or when it held the list this screen had until now.
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode storedRepeat = Audio93618.this.getRepeatMode();
                shuffleMode = Audio93618.this.getShuffleMode();
                incomingPlaylist = Audio93618_PlaylistManager.getCurrentPlaylist();
                if(incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = storedRepeat;
                    playlist.shuffleMode = shuffleMode;
                    Audio93618.this.syncPlaylistWithService(playlist);
                    Audio93618.this.refreshPlaylistView();
                    Audio93618.this.startCacheSync();
                    Audio93618.this.updateModeIndicators();
                    // The loaded list is saved again at once.
                    Audio93618.this.savePlaylist();
                    // This handover also covers a service with no list, which
                    // syncPlaylistWithService already handled, and resets startPosition.
                    if(needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audio93618.this.updateSeekBar();
                    if(audioService != null && Audio93618.this.isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio93618.this.startBlinking();
                    }
                }
            } else {
                // A missing or stale file leads to a fresh expansion from resources.
                if("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio93618.this.expandPlaylist();
                } else if("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode storedRepeat = Audio93618.this.getRepeatMode();
                    shuffleMode = Audio93618.this.getShuffleMode();
                    incomingPlaylist = Audio93618_PlaylistManager.getCurrentPlaylist();
                    if(incomingPlaylist != null) {
                        playlist = incomingPlaylist;
                        playlist.repeatMode = storedRepeat;
                        playlist.shuffleMode = shuffleMode;
                        Audio93618.this.syncPlaylistWithService(playlist);
                        Audio93618.this.refreshPlaylistView();
                        Audio93618.this.startCacheSync();
                        Audio93618.this.updateModeIndicators();
                        if(needSync) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    Audio93618.this.hideRefreshSpinner();
                } else if(!"com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if("com.melrevik.strongestga3asi.Audio93618.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS");
                        if(statusName != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch(status) {
                                case ERROR_EXPANDING:
                                    Audio93618.this.hideRefreshSpinner();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen's cache records have loaded.
            Audio93618.this.startCacheSync();
        }
    }

    // Runs the cache sync pass over the list while the cache service is bound, in place of one
    // still running.
    private void startCacheSync() {
        // Without the bound cache service the pass is skipped; onServiceConnected starts it once
        // binding completes.
        if(this.cacheServiceBound) {
            if(this.cacheCleanupTask != null) {
                this.cacheCleanupTask.cancel(true);
            }
            // The activity field must be set before execute, because doInBackground reads it on
            // the worker thread.
            this.cacheCleanupTask = new CacheCleanupTask();
            this.cacheCleanupTask.activity = this;
            this.cacheCleanupTask.execute();
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while this screen's list is the
     * service's list. STATE_CHANGED updates the title, buttons, blink and list. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the
     * title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's list are dropped entirely.
            if(Audio93618.this.isPlaylistActive()) {
                if("com.melrevik.strongestga3asi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melrevik.strongestga3asi.extra.STATE");
                    // A missing STATE extra or a name that is not a PlaybackState makes valueOf
                    // throw.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if(Audio93618.this.audioService != null) {
                                Audio93618.this.setTrackTitleText(Audio93618.this.audioService.getNowPlayingText());
                            }
                            Audio93618.this.updatePlayPauseButtons(true);
                            Audio93618.this.stopBlinking();
                            if(Audio93618.this.seekBar != null) {
                                Audio93618.this.seekBar.setProgress(0);
                            }
                            Audio93618.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio93618.this.resetSeekBar();
                            Audio93618.this.updatePlayPauseButtons(false);
                            Audio93618.this.stopBlinking();
                            // Stopping blanks the title line, unless it already shows the no_track
                            // text.
                            if(Audio93618.this.statusText != null && !Audio93618.this.statusText.equals(Audio93618.this.getString(R.string.no_track))) {
                                Audio93618.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            Audio93618.this.updateSeekBar();
                            Audio93618.this.updatePlayPauseButtons(true);
                            Audio93618.this.stopBlinking();
                            break;
                        case Paused:
                            Audio93618.this.updatePlayPauseButtons(false);
                            Audio93618.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the playing row's mark follows.
                    RecyclerView.Adapter adapter = Audio93618.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.melrevik.strongestga3asi.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio93618.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melrevik.strongestga3asi.extra.SEEK_POSITION", 0);
                        Audio93618.this.seekBar.setProgress(seekPosition);
                        Audio93618.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.melrevik.strongestga3asi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.melrevik.strongestga3asi.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped blanks the line instead, unless the line already
                    // shows no_track.
                    if(trackTitle != null && trackTitle.length() != 0) {
                        if(Audio93618.this.audioService != null && Audio93618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio93618.this.statusText != null && !Audio93618.this.statusText.equals(Audio93618.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = Audio93618.this.getString(R.string.no_track);
                    }
                    Audio93618.this.setTrackTitleText(trackTitle);
                } else if("com.melrevik.strongestga3asi.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.melrevik.strongestga3asi.extra.ERROR_MESSAGE");
                    if(statusMessage != null) {
                        Audio93618.this.setTrackTitleText(statusMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the list and the player. It
     * clears completed flags for files that are gone or when caching is off, and re-queues
     * downloads when auto download is set. It marks the current track STREAMING, PLAYING or PAUSED
     * and resets other playing rows to STOPPED. It returns whether anything changed, so
     * onPostExecute can redraw.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
        Audio93618 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean needUpdate;
            // Without a list or a bound cache service there is nothing to compare, and false is
            // returned.
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For an inactive list, playingItem is AudioItem.empty(); isCurrent is only
                    // acted on together with isActive below.
                    AudioItem playingItem = isActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    needUpdate = false;

                    // The loop checks isCancelled between items, so a newer pass or onStop can
                    // stop it partway through.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(playingItem);
                            // Only uris the cache service already tracks have their records
                            // corrected; untracked items skip to the playing-state step.
                            if(this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem localItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded has the flag cleared unless
                                // cacheEnabled is on and the file still exists at its cached
                                // path.
                                if(localItem.completed && !(cacheEnabled && this.activity.isCachedFile(uri))) {
                                    this.activity.audioCacheService.setCompleted(uri, false);
                                    needUpdate = true;
                                }

                                CacheItem.CacheState currentCacheState = localItem.state;
                                // With autoDownload set, queued remote tracks that are not live
                                // streams are passed to download again. Live and local items are
                                // left queued.
                                if(autoDownload && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track of the active list takes the player's state:
                            // streaming or local playback while playing, PAUSED while paused, and
                            // nothing when stopped.
                            if(isActive && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the completed-flag check runs, since no track
                    // can be current.
                    int count = this.activity.playlist.size();
                    needUpdate = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.isTracked(uri) && this.activity.audioCacheService.getItem(uri).completed && !(cacheEnabled && this.activity.isCachedFile(uri))) {
                                this.activity.audioCacheService.setCompleted(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needUpdate = false;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass or one with no changes leaves the list as it is.
            if(!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

}
