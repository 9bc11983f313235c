/*
 * Runs playlist jobs for the app one at a time on the worker thread of an IntentService, and
 * reports each result as a broadcast in the default category. LOAD reads a playlist file and
 * checks its age. EXPAND builds a new playlist from the current one plus tracks from string-array
 * resources, and can then save it. SAVE writes the current playlist. The result is kept in a
 * static field that all instances share, and each status change is also saved to private
 * SharedPreferences so the static helpers can read it from anywhere. A CANCEL is caught in
 * onStartCommand, flags the jobs queued ahead of it and stops the loader or builder now running,
 * then clears itself when its own turn comes.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.melrevik.strongestga3asi.Playlist.PlaylistBuilder;
import com.melrevik.strongestga3asi.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93613_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single run of the service. It is set only after a successful load
	 * or expand, just before the matching broadcast goes out.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Builder of the EXPAND now running; volatile because onStartCommand and onDestroy read it
	 * from the main thread while the worker thread writes it.
	 */
	volatile private PlaylistBuilder expander;

	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast send its name, so
	 * it must be set before those are sent.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader or writer of the current LOAD or SAVE, replaced for each job; the main thread may set
	 * its state to CANCELLED while the worker is using it.
	 */
	volatile private PlaylistFile playlistFile;
	/**
	 * Set by onStartCommand when a CANCEL arrives and cleared when that CANCEL reaches
	 * onHandleIntent.
	 */
	volatile private boolean cancelled;

    public Audio93613_PlaylistManager() {
        super("Audio93613_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the saved status rather than the field, so it works from any component, even when no
     * instance of the service is running. A missing key gives UNKNOWN; a stored string that names
     * no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
    	SharedPreferences storage = contextWrapper.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if (storage != null) {
    		if (storage.contains("STATUS")) {
    			returnValue = PlaylistStatus.valueOf(storage.getString(
    					"STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return returnValue;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A load in progress is marked CANCELLED unless the status is SAVING, so a write that is
    	// still in progress is not flagged as cancelled.
    	if ((status != PlaylistStatus.SAVING) && 
    			(playlistFile != null) && 
    			(playlistFile.isPending() || playlistFile.isRunning())) {
    		playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set first so that isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day; a value of zero or less turns off the age check in
            	// loadPlaylist.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			DateUtils.DAY_IN_MILLIS);
            	if ((filename == null) || 
            			"".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);        		
            	} else {
                	Playlist newPlaylist = loadPlaylist(filename, maxAge);
                	// Any of the three cancel signals wins over the load result, and is reported
                	// as an error with status CANCELLED_LOADING.
                	if (cancelled || 
                			((playlistFile != null) && 
                			 playlistFile.isCancelled()) || 
                			((expander != null) && 
                			 expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else {
	                	if (newPlaylist != null) {
	                    	if (newPlaylist != null) {
	                        	Intent broadcast = new Intent();
	                        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        	// The playlist is stored before the broadcast is sent, so
	                        	// receivers that call getCurrentPlaylist see the new one.
	                        	setCurrentPlaylist(newPlaylist);
	                        	broadcast.putExtra(EXTRA_FILENAME, filename);
	                            sendBroadcast(broadcast);
	                    	}
	                	} else {
	                    	// A null result without cancellation carries the status that
	                    	// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, so
	                    	// receivers can tell these cases apart.
	                    	Intent broadcast = new Intent();
	                    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    	broadcast.putExtra(EXTRA_STATUS, status.name());
	                    	broadcast.putExtra(EXTRA_FILENAME, filename);
	                        sendBroadcast(broadcast);
	                	}
                	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	// EXPAND needs a current playlist, which comes from an earlier LOAD or EXPAND.
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	} else {
	            	String basePlaylistId = playlist.id;
	            	Playlist newPlaylist = null;
	            	// Each of the four ids must name a string-array resource; the arrays are
	            	// handed to addTracks in the order files, titles, descriptions, types.
	            	int filesResId = 
	            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = 
	            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descResId = 
	            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int typesResId = 
	            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = 
	            			intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this check; if the flag is true, savePlaylist then
	            	// rejects the null and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && 
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
	            					false);
	            	if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basePlaylistId);
	            	} else if (playlist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		                	// Stored in the field before the build starts, so a CANCEL arriving
		                	// now can reach it through expander.cancel().
		                	expander = new PlaylistBuilder(playlist.id, 
		                			playlist.title);
		                	if (expander != null) {
		                		String[] files = 
		                				resources.getStringArray(filesResId);
		                		String[] titles = 
		                				resources.getStringArray(titlesResId);
		                		String[] descriptions = 
		                				resources.getStringArray(descResId);
		                		String[] trackTypes = 
		                				resources.getStringArray(typesResId);
		                		PlaylistBuilder builder = expander;
		                		// The id, title, description, category, author and version are
		                		// copied from the base playlist.
		                		builder.description = playlist.description;
		                		builder.category = playlist.category;
		                		builder.author = playlist.author;
		                		builder.version = playlist.version;
			                    newPlaylist = builder.
			                    		addTracks(files, titles, descriptions, trackTypes).
			                    		build();
		                	}
	                	}
	            	}
	            	// The builder is checked again after build, because a CANCEL may have arrived
	            	// during addTracks.
	            	if ((expander != null) && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basePlaylistId);
	            	} else if (newPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	if (newPlaylist != null) {
                        	Intent broadcast = new Intent();
                        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	setCurrentPlaylist(newPlaylist);
                        	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
		            	}
	            		// Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and a
	            		// separate broadcast is sent for the save result.
	            		if (saveAfterExpanding) {
	            			savePlaylist(newPlaylist, filename);
	            		}
	            	} else if (!cancelled) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, basePlaylistId);
	            	}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// A null current playlist or an empty filename ends in ERROR_SAVING and an error
            	// broadcast.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand; the jobs queued after it run as usual.
            	cancelled = false;
            	// Drops the builder of an earlier EXPAND, so a later CANCEL or isCancelled check
            	// does not act on a finished job.
            	expander = null;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	if (ACTION_CANCEL.equals(intent.getAction())) {
            	// The jobs queued before this CANCEL see it; onHandleIntent clears it when the CANCEL
            	// itself comes up.
            	cancelled = true;
            	if (playlistFile != null) {
            		playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
        	}
    	}
    	// The CANCEL is still queued by super, which is how it later reaches onHandleIntent and
    	// clears the flag.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String playlistFilename, 
    		long playlistMaxAge) {
    	Playlist returnValue = null;
    	// Kept in the field so onStartCommand and onDestroy can mark it CANCELLED while it reads.
    	playlistFile = new PlaylistFile();
        if (playlistFile != null) {
        	try {
        		// The time is taken before the file is opened, so time spent reading does not
        		// count toward the playlist's age.
        		long now = System.currentTimeMillis();
        		playlistFile.open(this, playlistFilename);
        		if (playlistFile.isCancelled() || 
        				playlistFile.isFailed()) {
        			// A cancelled load leaves the status at LOADING; onHandleIntent then changes
        			// it to CANCELLED_LOADING.
        			if (playlistFile.isFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		} else {
            		// Example: with maxAge 86,400,000 and a timestamp two days old, the age is
            		// 172,800,000, which is larger, so the status is STALE and null is returned. A
            		// timestamp in the future gives a negative age and is also STALE.
            		long playlistAge = now - playlistFile.timestamp;
            		if ((playlistMaxAge > 0) && 
            				((playlistAge < 0) || 
            				 (playlistAge > playlistMaxAge))) {
                		setStatus(PlaylistStatus.STALE);
            		} else {
            			returnValue = playlistFile.toPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            		}
        		}
        	} catch (FileNotFoundException fnfeException) {
        		// FileNotFoundException extends IOException, so it must be caught first to get its
        		// own status.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioException) {
        		ioException.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return returnValue;
    }
    
    /**
     * Success returns early after the SAVED broadcast. Null or empty input, or an IOException,
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && 
    			(filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the field while the status is SAVING, so onDestroy leaves this write
        	// alone.
        	playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
            	try {
            		playlistFile.write(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	Intent intent = new Intent();
                	intent.setAction(BROADCAST_PLAYLIST_SAVED);
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
            	} catch (IOException ioException) {
            		ioException.printStackTrace();
            	}
            } else {
            	return;
            }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);        		
    }
    
    /**
     * commit() writes synchronously, so getStatus in another component sees the new value once
     * this returns. broadcastError reads the status field, so this must run before it.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences storage = getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if (storage != null) {
        	SharedPreferences.Editor storageEditor = storage.edit();
        	if (storageEditor != null) {
        		storageEditor.putString("STATUS", newStatus.name());
        		storageEditor.commit();
        	}
    	}
    }
    
    /**
     * The filename and playlist id extras are added only when they are non-null; the status extra
     * comes from the field.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        sendBroadcast(broadcast);    		
    }
    
    /**
     * Name of the preferences file that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager";

    private static final String ACTION_CANCEL = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys read from incoming intents and written into the outgoing broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID";
	
	protected static final String ACTION_LOAD = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS";

	public static final String ACTION_EXPAND = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.action.EXPAND";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Broadcast actions are public so receivers can filter on them; every broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.melrevik.strongestga3asi.Audio93613.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
