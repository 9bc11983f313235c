/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome by broadcast. Every status change is written both to a volatile
 * field and to private SharedPreferences, so other components can poll progress through the static
 * getStatus helpers without binding to the service. A loaded or expanded playlist is kept in a
 * static field shared with callers. EXPAND works on that field, so it needs a prior LOAD or
 * setCurrentPlaylist, and SAVE writes it out. CANCEL takes effect in onStartCommand on the main
 * thread by flagging the playlistFile or playlistBuilder that a job is using.
 */
package com.melrevik.strongestga3asi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93616_PlaylistManager
extends IntentService
{
	static final String EXTRA_NAME_FILENAME = "com.melrevik.strongestga3asi.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum file age in milliseconds; LOAD defaults it to one day, and zero or less accepts a
	 * file of any age.
	 */
	static final String EXTRA_NAME_MAX_AGE = "com.melrevik.strongestga3asi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Holds a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	static final String EXTRA_NAME_STATUS = "com.melrevik.strongestga3asi.PlaylistManager.extra.STATUS";

	static final String EXTRA_NAME_PLAYLIST_ID = "com.melrevik.strongestga3asi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Each of these four resource ids must name a string array, because EXPAND reads all four
	 * unconditionally and defaults a missing extra to 0.
	 */
	static final String EXTRA_NAME_FILES_RES_ID = "com.melrevik.strongestga3asi.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_NAME_TITLES_RES_ID = "com.melrevik.strongestga3asi.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_NAME_DESCRIPTIONS_RES_ID = "com.melrevik.strongestga3asi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_NAME_TRACK_TYPES_RES_ID = "com.melrevik.strongestga3asi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_NAME_SAVE_AFTER_EXPANDING = "com.melrevik.strongestga3asi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Each action string is matched in onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.LOAD";
	
	static final String ACTION_EXPAND = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.EXPAND";
	
	static final String ACTION_SAVE = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.SAVE";
	
	static final String ACTION_CANCEL = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.action.CANCEL";

	static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.ERROR";

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Private preferences file holding the last status, so the static helpers can report it from
	 * any component sharing the process.
	 */
	static final String PREFS_NAME = "com.melrevik.strongestga3asi.Audio93616.PlaylistManager";

	static final String PREF_STATUS_NAME = "STATUS";
	
	/**
	 * Static, so a playlist set by one service instance is still there for later jobs and for
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Set by CANCEL in onStartCommand and cleared once that CANCEL intent reaches onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; broadcasts read it as their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file opens, is neither failed nor cancelled, and is fresh
	 * enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylistFile(String file_name, long max_age_millisecs)
	{
		Playlist 
			result = null;
		long 
			now_long;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Time is taken before open, so reading the file does not count toward its age.
				now_long = System.currentTimeMillis();
				
				playlistFile.open(this, file_name);
				
				if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// If the file reports failed or aborted, null is returned; an abort leaves status
				// as the caller set it.
				if (!playlistFile.isFailed() && !playlistFile.isCancelled())
				{
					long 
						age_long = now_long - playlistFile.timestamp;
					
					// With the one-day default of 86,400,000, a file stamped 100,000 ms ago is
					// FRESH. A timestamp in the future gives a negative age and is STALE, unless
					// the age check is off.
					if (max_age_millisecs <= 0 
							|| (age_long >= 0 && age_long <= max_age_millisecs))
					{
						result = playlistFile.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus only stores enum names, so
	 * valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus 
			result = PlaylistStatus.UNKNOWN;
		SharedPreferences
			prefs;
		String
			s;
		
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS_NAME))
			{
				s = prefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
				
				result = PlaylistStatus.valueOf(s);
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist current_playlist)
	{
		currentPlaylist = current_playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean
			result = false;
		PlaylistStatus
			status;
				
		status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * EXPANDING counts here because an expand may end by saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean
			result = false;
		PlaylistStatus
			status;
				
		status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String file_name)
	{
		Intent
			i;
		
		// A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && file_name != null && !"".equals(file_name))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.write(this, file_name);

				setStatus(PlaylistStatus.SAVED);
				
				i = new Intent();

				i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_NAME_FILENAME, file_name);

				sendBroadcast(i);

				// Returning here skips the error tail, which is reached only by invalid input or
				// an IOException from write.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(file_name, null);
	}

	public Audio93616_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio93616_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left alone; only a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * The field is updated first because broadcastError reads it. commit() writes synchronously,
	 * so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences
			prefs;
		SharedPreferences.Editor
			editor;
		
		this.status = status;
		
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS_NAME, status.name());
				
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String file_name, String playlist_id)
	{
		Intent
			i;

		i = new Intent();

		i.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling this, so receivers get the reason for the error.
		i.putExtra(EXTRA_NAME_STATUS, status.name());
		
		if (file_name != null)
		{
			i.putExtra(EXTRA_NAME_FILENAME, file_name);
		}
		
		if (playlist_id != null)
		{
			i.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist_id);
		}

		sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String 
			action, 
			file_name, 
			playlist_id;
		int
			files_res_id, 
			titles_res_id, 
			descriptions_res_id, 
			track_types_res_id;
		String[] 
			files, 
			titles, 
			descriptions, 
			track_types;
		long 
			max_age_millisecs;
		Playlist 
			playlist = null;
		Intent 
			i;
		boolean
			save_after_expanding = false;
			
		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				file_name = intent.getStringExtra(EXTRA_NAME_FILENAME);
				// Without the extra, the maximum age is one day.
				max_age_millisecs = intent.getLongExtra
				(
					EXTRA_NAME_MAX_AGE, 
					DateUtils.DAY_IN_MILLIS
				);
								
				if (file_name == null || "".equals(file_name))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(file_name, null);
				}
				else
				{	
					playlist = loadPlaylistFile(file_name, max_age_millisecs);
					
					// A cancelled file is reported as CANCELLED_LOADING, the same as an explicit
					// cancel.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(file_name, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							i = new Intent();
							
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is published before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one; status stays FRESH.
							setCurrentPlaylist(playlist);
							
							i.putExtra(EXTRA_NAME_FILENAME, file_name);
							
							sendBroadcast(i);
						}
					}
					else
					{
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i = new Intent();
						
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						i.putExtra(EXTRA_NAME_STATUS, status.name());
						
						i.putExtra(EXTRA_NAME_FILENAME, file_name);
						
						sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Check to see whether we have a current valid playlist:
				playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					// Kept apart from playlist because playlist may be nulled below, and the later
					// broadcasts still need the id.
					playlist_id = playlist.id;
					
					files_res_id = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);

					titles_res_id = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);

					descriptions_res_id = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
					
					track_types_res_id = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
					
					file_name = intent.getStringExtra(EXTRA_NAME_FILENAME);
					
					// An empty file name leaves saving off; a null name still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(file_name))
					{
						save_after_expanding = intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel already flagged before building skips the build; the !cancelled
					// guard at the end then prevents a second error broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						
						playlist = null;
					}
					else if (playlist != null)
					{
						Resources
							resources;

						resources = getResources();

						if (resources != null)
						{
							// The builder is stored in the field before building, so a CANCEL
							// arriving mid-build can reach it.
							playlistBuilder = new Playlist.PlaylistBuilder
							(
								playlist.id, 
								playlist.title
							);
							
							if (playlistBuilder != null)
							{
								files = resources.getStringArray(files_res_id);

								titles = resources.getStringArray(titles_res_id);

								descriptions = resources.getStringArray(descriptions_res_id);
								
								track_types = resources.getStringArray(track_types_res_id);
								
								playlistBuilder.description = playlist.description;
								
								playlistBuilder.category = playlist.category;
								
								playlistBuilder.version = playlist.version;
								
								playlistBuilder.author = playlist.author;
								
								// The expanded playlist keeps the current playlist's metadata and
								// gains the tracks read from the four arrays.
								playlist = playlistBuilder
								.addTracks(files, titles, descriptions, track_types)
								.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// A builder cancelled mid-build wins over any playlist it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist_id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							i = new Intent();
							
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The result replaces the shared playlist before receivers are told,
							// as in LOAD.
							setCurrentPlaylist(playlist);
							
							i.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(i);

							if (save_after_expanding)
							{
								// Saving moves status on from EXPANDED to SAVING and then to SAVED
								// or ERROR_SAVING.
								savePlaylist(playlist, file_name);
							}
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					// No current playlist means there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				file_name = intent.getStringExtra(EXTRA_NAME_FILENAME);
				
				// Saves the shared playlist, not one carried by the intent; savePlaylist sets
				// SAVING again itself.
				savePlaylist(currentPlaylist, file_name);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand; the jobs queued after it run as usual.
				cancelled = false;
				
				// Clearing the builder stops a cancelled one from making the next LOAD or EXPAND
				// report itself cancelled through its isCancelled check.
				playlistBuilder = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id)
	{
		// This runs on the main thread before the intent is queued, so it reaches a job that
		// onHandleIntent is still running, and the jobs queued behind it. The CANCEL intent is
		// still queued afterwards, where it clears the flag for the jobs queued after it.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
	
				if (playlistFile != null)
				{
					// Only the state field is set here; the loader runs on the worker thread.
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
			}
		}

		// The superclass queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, start_id);
	}
}
