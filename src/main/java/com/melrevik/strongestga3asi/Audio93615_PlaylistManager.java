/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. The static currentPlaylist carries state between jobs: LOAD
 * sets it, EXPAND reads it and replaces it with a larger playlist, and SAVE writes it to a file,
 * so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Every step stores its status
 * in shared preferences, where the static getStatus helpers read it, and reports its outcome by
 * broadcast. CANCEL acts at once on the main thread in onStartCommand and is cleared later, when
 * its own turn in the queue comes.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93615_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; callers outside the service read and
	 * replace it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status set, read by broadcastError and onDestroy; volatile
	 * because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread when CANCEL arrives; jobs check it between steps.
	 */
	private volatile boolean cancelled;

	public Audio93615_PlaylistManager() {
		super("Audio93615_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none was ever written;
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp =
				ctx.getSharedPreferences("com.melrevik.strongestga3asi.Audio93615.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS"))
			result = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the file opened, was not cancelled and is fresh enough; in
	 * every other case it returns null and leaves the reason in status. A maxAgeMillis of zero or
	 * less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before opening, so the age is measured from the request and
				// not from the end of a slow read.
				long atAttempt = System.currentTimeMillis();

				loader.open(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// also respect cancellations from UI thread
				if (! (loader.isCancelled() || loader.isFailed())) {
					// With the one-day default, a file written two hours ago gives age 7,200,000,
					// which is at most 86,400,000, so it is FRESH; a timestamp in the future gives
					// a negative age and is STALE.
					long age = atAttempt - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * A null or empty filename, or a write that fails, ends as ERROR_SAVING with an error
	 * broadcast; success ends as SAVED followed by PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if ((playlist != null) && (filename != null)
				&& (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The writer takes the loader slot, and onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent notifySaved = new Intent();
					notifySaved.setAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notifySaved.addCategory(Intent.CATEGORY_DEFAULT);
					notifySaved.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(notifySaved);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else
				return;
		} else
			error = true;

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is already stored when the broadcast that
	 * follows reaches receivers calling getStatus.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;

		// export so UI can display status
		SharedPreferences sp =
				getSharedPreferences("com.melrevik.strongestga3asi.Audio93615.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putString("STATUS", theStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyError = new Intent();
		notifyError.setAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.ERROR");
		notifyError.addCategory(Intent.CATEGORY_DEFAULT);
		notifyError.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			notifyError.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			notifyError.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		sendBroadcast(notifyError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if ((intent != null) && ((action = intent.getAction()) != null)
				&& ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.CANCEL".equals(action))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

		}

		// The CANCEL intent is still queued; the jobs queued before it see the flag, and
		// onHandleIntent clears it when the CANCEL comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// respect cancellations from UI thread
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();

			if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra, a file older than one day counts as stale.
				long maxAgeMillis =
						intent.getLongExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				boolean handled = false;

				if ((filename != null) && (! "".equals(filename))) {

					Playlist loaded = loadPlaylist(filename, maxAgeMillis);

					// could have been stopped by sending intent with CANCEL action
					if (cancelled || (loader != null) && loader.isCancelled() ||
							(expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						handled = true;
					}

					if (! handled) {
						if (loaded != null) {
							if (loaded != null) {
								Intent notifyLoaded = new Intent();
								notifyLoaded.setAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notifyLoaded.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = loaded;

								notifyLoaded.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
										filename);

								sendBroadcast(notifyLoaded);
							}
						} else if (filename != null) {
							Intent notifyNotLoaded = new Intent();
							notifyNotLoaded.setAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notifyNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notifyNotLoaded.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS",
									status.name());
							notifyNotLoaded.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(notifyNotLoaded);
						}
					}
				} else {
					// A missing or empty filename fails at once without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on a playlist already held; with none it fails with no
				// playlist id in the broadcast.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// All four ids default to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException; callers must supply
					// every id.
					int filesResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID",
							0),
							titlesResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID",
									0),
									descriptionsResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
											0),
											trackTypesResId = intent.getIntExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
													0);
					String filenameToSave = intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME");
					boolean save = false,
							// override with empty string to disable save
							saveAfterExpanding = !"".equals(filenameToSave) &&
									intent.getBooleanExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (saveAfterExpanding)
						save = true;

					Playlist expanded = null;

					// Checked before building, so a CANCEL that arrived during this job's wait
					// skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.title);

							if (expander != null) {
								// The four arrays are passed side by side, so each resource is
								// expected to list the tracks in the same order.
								String urls[] = res.getStringArray(filesResId),
										titles[] = res.getStringArray(titlesResId),
										descriptions[] = res.getStringArray(descriptionsResId),
										trackTypes[] = res.getStringArray(trackTypesResId);

								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								expander.author = playlistToExpand.author;

								expander.version = playlistToExpand.version;

								expanded = expander.addTracks(urls, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancellation during addTracks wins over any
					// partial result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							Intent notifyExpanded = new Intent();

							notifyExpanded.setAction("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expanded;

							notifyExpanded.putExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);

							sendBroadcast(notifyExpanded);
						}

						// The save follows the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
						if (save)
							savePlaylist(expanded, filenameToSave);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME"));
			} else if ("com.melrevik.strongestga3asi.Audio93615.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand; the jobs queued after it run as usual
				cancelled = false;
				// Without this, a cancelled builder from an earlier EXPAND would make the next
				// LOAD report CANCELLED_LOADING.
				expander = null;
			}
		}
	}
}
