/*
 * Runs queued playlist jobs one at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, and SAVE writes the current playlist. Each job
 * moves a status value that setStatus keeps in memory and in SharedPreferences, and results go out
 * as broadcasts. The static loadedPlaylist is the shared result that SAVE and EXPAND read. CANCEL
 * is caught in onStartCommand on the main thread, so it can flag and stop a running job before its
 * own turn in the queue.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.melrevik.strongestga3asi.Playlist.PlaylistBuilder;
import com.melrevik.strongestga3asi.Playlist.PlaylistFile;
import com.melrevik.strongestga3asi.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93614_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * it into their STATUS extra, so callers set the status first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder of the current job are kept in fields so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel them while the worker thread uses them.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL in onStartCommand and cleared when that CANCEL is handled in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the result outlives this service instance and other classes can read it through
	 * getCurrentPlaylist. It is replaced only after a LOAD or EXPAND succeeds.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio93614_PlaylistManager() {
		super("Audio93614_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, cancelled or unreadable. If open reports
	 * cancel, no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Assigned before open so that a CANCEL arriving during the read can mark this loader
		// cancelled.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so read time does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. With the default of
					// one day (86,400,000 ms) and a file stamped two hours earlier, age is
					// 7,200,000 and the playlist is FRESH. A timestamp in the future gives a
					// negative age and is STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status so other components can check progress without a service
	 * instance. If nothing has been written yet, it returns UNKNOWN. setStatus writes the enum
	 * constant's name, which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.melrevik.strongestga3asi.Audio93614.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * Replaces the shared playlist that a later SAVE or EXPAND will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
	 * broadcast. So does an IOException from write. On success the status is SAVED and
	 * PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedBroadcast);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.melrevik.strongestga3asi.Audio93614.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Any extra whose argument is null is left off, so receivers can tell whether the error
	 * concerns a file, a playlist id or neither.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
	}
	
	/* Convenience methods for testing the playlist status in other classes */
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so an unfinished write is left to complete. A
		// running or pending builder is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = LoaderState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so even a request with no
				// filename passes through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day counts as stale.
				long maxAgeMillis = intent.getLongExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If the loader was cancelled, loadPlaylist left the status at LOADING. It is
					// replaced here by CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist see it.
							loadedPlaylist = playlist;
							loadedBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedBroadcast);
						}
					} else {
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local snapshot, so a setCurrentPlaylist call during the build does
				// not change the source.
				Playlist source = loadedPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// The four resource ids are read with getStringArray, so the caller has to
					// supply valid array ids for them.
					int filesResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. With the flag set, save is true, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					Playlist playlist = null;
					// This flag comes from a CANCEL sent after this EXPAND was queued.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so that onStartCommand can cancel it during
							// addTracks or build.
							playlistBuilder = new PlaylistBuilder(source.id, source.title);
							if (playlistBuilder != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypeStrings = r.getStringArray(trackTypesResId);
								PlaylistBuilder builder = playlistBuilder;
								// Id and title come through the constructor; the other metadata is
								// copied from the source playlist.
								builder.description = source.description;
								builder.author = source.author;
								builder.category = source.category;
								builder.version = source.version;
								playlist = builder.addTracks(files, titles, descriptions, trackTypeStrings)
										.build();
							}
						}
					}
					// The builder's cancel state is checked first, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is set before the optional save, which then moves the status on
						// to SAVING and SAVED, or to ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist see the expanded playlist.
							loadedPlaylist = playlist;
							expandedBroadcast.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedBroadcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a loaded playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again for valid input, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME"));
			} else if ("com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand; the jobs queued after it run as usual.
				cancelled = false;
				// Dropping the builder stops later jobs and onDestroy from seeing the old
				// cancelled builder.
				playlistBuilder = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancelled stays set for every LOAD or EXPAND queued before this CANCEL; onHandleIntent
		// clears it when the CANCEL itself comes up.
		if ((intent != null) && "com.melrevik.strongestga3asi.Audio93614.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so the running
			// job sees the cancel at once.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
		}
		// super still queues the CANCEL intent.
		return super.onStartCommand(intent, flags, startId);
	}

}
