package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand(). Status is written to SharedPreferences so the static isXxx()
 * helpers can read it from any context.
 */
public class Audio93617_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance. The service sets it before sending the
	 * loaded or expanded broadcast, and receivers read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio93617_PlaylistManager() {
		super("Audio93617_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Loads a local playlist.
	 * <p>Must be called on a worker thread.
	 * 
	 * @param fileName The name of the local playlist file. Must be non-null and non-empty.
	 * 
	 * @param maxAgeMillis The maximum age of the saved playlist; an older playlist is
	 * reported as stale and not returned. Specifying a zero or negative value disables the check.
	 * 
	 * @return The playlist that was loaded, or null if it was stale or any error occurred.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled or failed load returns null; a cancelled one leaves the status as it
				// was, usually LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// max age enabled, and the saved playlist is too old (or dated in the future)...
					long elapsedTime = startMillis - loader.timestamp;
					// With the default one-day limit, a file saved 25 hours ago gives 90000000 >
					// 86400000 ms, so it is STALE.
					if (maxAgeMillis > 0 && ((elapsedTime < 0) || (elapsedTime > maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);
					} else { // never enabled, or ok...
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.melrevik.strongestga3asi.Audio93617.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			returnValue = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio93617_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(fileName);
				return; // === success ===
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// error encountered
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// fileName may be null here; broadcastError() then leaves out the FILENAME extra.
		broadcastError(fileName, null);
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences("com.melrevik.strongestga3asi.Audio93617.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// use synchronous write (don't use async apply())
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers of PLAYLIST_LOADED get the new playlist from
		// getCurrentPlaylist().
		currentPlaylist = playlist;
		intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(Playlist playlist, String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries why nothing was returned, for example NOT_FOUND or STALE.
		intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, as in broadcastPlaylistLoaded().
		currentPlaylist = playlist;
		intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// expanding includes loading
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Lifecycle method defined by Android.
	 * <p>Must be called on the main UI thread.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// loader and expander are created in onHandleIntent()
	}

	
	/**
	 * Lifecycle method defined by Android. Overridden to cancel
	 * the loader (unless saving) and the expander.
	 * <p>Must be called on the main UI thread.
	 */
	@Override
	public void onDestroy() {
		// A running save is not cancelled, so the file write can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Lifecycle method defined as part of {@link IntentService}. Has the following semantics.
	 * <ul>
	 * <li>Called every time a client calls {@link Context#startService(Intent)}.
	 * <li>The IntentService creates a default request queue that passes intents one at a time
	 * to {@link #onHandleIntent(Intent)}.
	 * <p>Must not be called on the main UI thread.
	 * 
	 * @param intent The data which was supplied to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
				// Pass zero or a negative value to accept any age.
				final long maxAgeMillis = intent.getLongExtra(
						"com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName != null) && !"".equals(fileName)) {
					// loader instance created in loadPlaylist() [blocking op]
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, fileName);
						}
					} else {
						broadcastPlaylistNotLoaded(playlist, fileName);
					}
				} else { // supplied filename was null, or ""
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a later change to the static field does not affect
				// this run.
				final Playlist simplePlaylist = currentPlaylist;
				if (simplePlaylist != null) {
					final String playlistId = simplePlaylist.id;
					// resource IDs of string arrays used to expand the simple playlist
					final int filesResId =
						intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
						intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
						intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
						intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// name of the local playlist file to write the expanded playlist
					// an empty string => don't save
					final String fileName = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
					// A missing extra gives null, and "".equals(null) is false. With
					// SAVE_AFTER_EXPANDING set, savePlaylist() then reports ERROR_SAVING.
					boolean saveToFile = (!"".equals(fileName) &&
							intent.getBooleanExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						// cancelled before expanding
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.id);
					} else if (simplePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(simplePlaylist.id, simplePlaylist.title);
							if (expander != null) {
								String[] files  = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// copy the common playlist data
								expander.description = simplePlaylist.description;
								expander.version = simplePlaylist.version;
								expander.category = simplePlaylist.category;
								expander.author = simplePlaylist.author;
								
								// blocking
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is broadcast first; a save that follows moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (saveToFile) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(
						"com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand(); the jobs queued after it run as usual
				cancelled = false;
				expander = null;
			}
		}
	}

	
	/**
	 * Lifecycle method defined as part of {@link IntentService}. Overridden to flag
	 * whether the cancel request has arrived.
	 * <p>Must be called on the main UI thread.
	 * 
	 * @param intent An Intent describing the service to start.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 * 
	 * @return One of {@link #START_STICKY}, {@link #START_NOT_STICKY},
	 * or {@link #START_REDELIVER_INTENT}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or
		// EXPAND that is still running in onHandleIntent().
		if ((intent != null) &&
				"com.melrevik.strongestga3asi.Audio93617.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The jobs queued before this CANCEL see it; onHandleIntent() clears it when the
			// CANCEL itself comes up.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// The super call also queues the CANCEL intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
