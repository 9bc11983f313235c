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

/** Loads, saves, and expands playlists in a background thread.
 *
 * Broadcasts all its status, and error messages using intents. 
 */
public class Audio93618_PlaylistManager 
extends IntentService {
	
	/**
	 * The name given to super is used for the worker thread.
	 */
	public Audio93618_PlaylistManager() {
		super("Audio93618_PlaylistManager"); }

	// Fields ..................................................................
	
	private static Playlist 
	currentPlaylist;
	
	static Playlist
	getCurrentPlaylist() {
		return currentPlaylist; }
	
	private volatile PlaylistStatus
	status = PlaylistStatus.UNKNOWN;
	
	static PlaylistStatus
	getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatus = context
				.getSharedPreferences(
						Audio93618_PlaylistManager.intentActionPrefix, 
						Context.MODE_PRIVATE);
		if (	savedStatus != null && 
				savedStatus.contains(Audio93618_PlaylistManager.statusPreference_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant. Status is read from preferences, so callers need no reference to the
			// service, and the last status stays readable after the service stops.
			status = PlaylistStatus.valueOf(
					savedStatus.getString(
							Audio93618_PlaylistManager.statusPreference_KEY, 
							PlaylistStatus.UNKNOWN.name())); }
		return status; }
	
	static void
	setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; }
		
	/**
	 * This is set on the main thread in onStartCommand and read on the worker thread, hence
	 * volatile. Once set, every load or expand queued before the CANCEL is treated as cancelled;
	 * the CANCEL itself clears it in onHandleIntent.
	 */
	private volatile boolean
	cancelRequested;
		
	private volatile Playlist.PlaylistFile
	fileLoader;
	
	private volatile Playlist.PlaylistBuilder
	builder;
	
	// Service ...........................................

	@Override
	public void onCreate() {
		super.onCreate(); }	
	
	@Override
	public void onDestroy() {
		
		// Stop loading or expanding if in progress.
		if (status != PlaylistStatus.SAVING) {
			if (	fileLoader != null &&
					(fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; } }
		if (	builder != null &&
				(builder.isPending() || builder.isRunning())) {
			builder.cancel(); }
		
		super.onDestroy(); }
	
	private void
	setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store the status in the shared preferences, so it can be read later.
		SharedPreferences savedStatus = this.getSharedPreferences(
				Audio93618_PlaylistManager.intentActionPrefix, Context.MODE_PRIVATE);
		if (savedStatus != null) {
			SharedPreferences.Editor editor = savedStatus.edit();
			if (editor != null) {
				editor.putString(
						Audio93618_PlaylistManager.statusPreference_KEY, 
						status.name()); 
				// commit() writes before returning. setStatus is only called from the worker
				// thread, so this never blocks the main thread.
				editor.commit(); } } }	
		
	private void
	broadcastError(String filename, String playlistID)
	{
		// Broadcast the error so listeners and UI can update on the error message.
		Intent broadcast = new Intent();
		// Broadcast suffixes are appended to intentActionPrefix, so receivers must filter on the
		// full string.
		broadcast.setAction(
				Audio93618_PlaylistManager.intentActionPrefix 
				+ Audio93618_PlaylistManager.broadcast_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before, so listeners can tell which failure occurred.
		broadcast.putExtra(Audio93618_PlaylistManager.status_KEY, status.name());
		if (filename != null) {
			broadcast.putExtra(
					Audio93618_PlaylistManager.filename_KEY, filename); }
		if (playlistID != null) {
			broadcast.putExtra(
					Audio93618_PlaylistManager.playlistID_KEY, playlistID); }
		sendBroadcast(broadcast); }	
	
	static boolean
	isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean
	isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING; }
	
	static boolean
	isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING; }	
	
	/** Performs the requested actions based on the intent.
	 */
	@Override
	protected void 
	onHandleIntent(Intent intent) {
		int	
		saveAfterExpanding = 0;
		
		if (intent != null)
		{
			final String 
			action = intent.getAction();

			// Dispatch the requested action ................
			
			if (Audio93618_PlaylistManager.action_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String 
				filename = intent.getStringExtra(Audio93618_PlaylistManager.filename_KEY);
				long 
				maxAgeMillisecs = intent.getLongExtra(
						Audio93618_PlaylistManager.maxAgeMillisecs_KEY, 
						Audio93618_PlaylistManager.maxAgeMillisecsDefaultValue);
				
				// A null or empty filename never reaches the file system and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist
					playlist = loadPlaylist(
							filename, 
							maxAgeMillisecs);
				
					// Cancellation can arrive from onStartCommand at any point during the load, so
					// all three flags are checked before a result is reported.
					if (	!cancelRequested &&	
							(fileLoader == null || !fileLoader.isCancelled()) &&
							(builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							// Broadcast intent: playlist loaded
							if (playlist != null) {

								Intent broadcast = new Intent();
								broadcast.setAction(
										Audio93618_PlaylistManager.intentActionPrefix
										+ Audio93618_PlaylistManager.broadcast_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Update the current playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(
										Audio93618_PlaylistManager.filename_KEY, 
										filename);
								sendBroadcast(broadcast); } }
					// Broadcast intent: playlist not loaded.
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(
									Audio93618_PlaylistManager.intentActionPrefix
									+ Audio93618_PlaylistManager.broadcast_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									Audio93618_PlaylistManager.status_KEY, 
									status.name());
							broadcast.putExtra(
									Audio93618_PlaylistManager.filename_KEY, 
									filename);
							sendBroadcast(broadcast); } }
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); } }
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); }
				}
			else if (Audio93618_PlaylistManager.action_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist
				sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					Playlist
					playlist = null;

					// This is captured before expanding so error broadcasts name the source
					// playlist even when no new one is built.
					String
					playlistID = sourcePlaylist.id;

					// Get the extras needed to expand the playlist.

					int
					filesResID = intent.getIntExtra(
							Audio93618_PlaylistManager.filesResID_KEY, 0),
					titlesResID = intent.getIntExtra(
							Audio93618_PlaylistManager.titlesResID_KEY, 0),
					descriptionsResID = intent.getIntExtra(
							Audio93618_PlaylistManager.descriptionsResID_KEY, 0),
					trackTypesResID = intent.getIntExtra(
							Audio93618_PlaylistManager.trackTypesResID_KEY, 0);

					String 
					filename = intent.getStringExtra(Audio93618_PlaylistManager.filename_KEY);

					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					if (	!"".equals(filename) &&
							intent.getBooleanExtra(
									Audio93618_PlaylistManager.saveAfterExpanding_KEY, 
									false)) {
						saveAfterExpanding = 1; }

					// If cancel was requested earlier ...

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id); }

					// Get the source playlist, and expand it when possible.

					else if (sourcePlaylist != null)
					{
						Resources 
						resources = getResources();

						if (resources != null)
						{
							// Construct a builder instance to create a new, expanded playlist.
							builder = new Playlist.PlaylistBuilder(
									sourcePlaylist.id, 
									sourcePlaylist.title);
							
							// A missing resource ID extra defaults to 0, which getStringArray
							// rejects with Resources.NotFoundException.
							if (builder != null)
							{
								// Expand the playlist. Copy file lists.

								String[] 
								files = resources.getStringArray(filesResID),
								titles = resources.getStringArray(titlesResID),
								descriptions = resources.getStringArray(descriptionsResID),
								trackTypes = resources.getStringArray(trackTypesResID);

								// Copy values and file lists to the new playlist instance ......

								builder.category = sourcePlaylist.category;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.version = sourcePlaylist.version;

								// Expand the source playlist, and copy it to the
								// new instance.

								playlist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build(); 
							} } }

					// Update status, and broadcast a message to listeners.

					if (	builder != null &&
							builder.isCancelled())
					{
						// This is checked before the result so a cancelled build is reported as
						// cancelled, not as an expansion error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID); 
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast intent: playlist expanded

						if (playlist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction(
									Audio93618_PlaylistManager.intentActionPrefix 
									+ Audio93618_PlaylistManager.broadcast_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
							// Update the current playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(
									Audio93618_PlaylistManager.playlistID_KEY,
									playlist.id);
							sendBroadcast(broadcast); 
						}
						
						// Save the playlist if requested
						if (saveAfterExpanding != 0) {
							savePlaylist(
									playlist, 
									filename); } }

					// Playlist not expanded.
					else if (!cancelRequested) {
							setStatus(PlaylistStatus.ERROR_EXPANDING); 
							broadcastError(null, playlistID); } }

				// No playlist to expand.
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); } }
			else if (Audio93618_PlaylistManager.action_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever the last successful load or expand left in currentPlaylist.
				// With none, it reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio93618_PlaylistManager.filename_KEY)); }
			else if (Audio93618_PlaylistManager.action_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand; the jobs queued after it run as usual.
				cancelRequested = false;
				builder = null;
			}
		} }
		
	/**
	 * IntentService handles intents one at a time on its worker thread, so a CANCEL queued behind
	 * a running load or expand would only arrive after that job finished. Cancel is therefore
	 * acted on here, on the main thread, by flagging the running loader and builder and the jobs
	 * queued behind them. The intent is still passed on and reaches onHandleIntent, where it
	 * clears the flag for the jobs queued after it.
	 */
	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId) {
		
		if (	intent != null && 
				Audio93618_PlaylistManager.action_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
			if (builder != null) {
				builder.cancel(); } }
		return super.onStartCommand(intent, flags, startId); }		
	
	/** Loads a playlist from a file, and sets the status accordingly.
	 * 
	 * @param filename - the file to read.
	 * @param maxAgeMilliseconds - max age in milliseconds.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist
	loadPlaylist(
			String filename, 
			long maxAgeMilliseconds) {
		
		Playlist	
		playlist = null;
		fileLoader = new Playlist.PlaylistFile(); 
	
		if (fileLoader != null) {
			try {
				// This is taken before the read so the age does not include the time spent
				// reading.
				long now = System.currentTimeMillis();
				fileLoader.open(this, filename);
				if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING); }
				
				// If the read was cancelled or reported an error, null is returned; a cancelled
				// read leaves status LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.timestamp;
					// A maxAge of zero or less turns this check off. A negative age means the
					// file's timestamp lies after the read started, and it counts as stale. With
					// the default of 86,400,000 ms (24 h), a file written 25 h ago is STALE and no
					// playlist is returned.
					if (	maxAgeMilliseconds > 0L &&
							(age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE); }
					else {
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH); } } }
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); } }

		return playlist; }
	
	/** Saves a playlist to a file. 
	 * 
	 * @param playlist - the playlist to save
	 * @param filename - the file to write.
	 */
	private void 
	savePlaylist(
			Playlist playlist,
			String filename) { 
		if (	playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return; }
			try {
				fileLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED); 
				
				// Broadcast intent: playlist saved
				Intent broadcast = new Intent();
				broadcast.setAction(
						Audio93618_PlaylistManager.intentActionPrefix 
						+ Audio93618_PlaylistManager.broadcast_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(
						Audio93618_PlaylistManager.filename_KEY, 
						filename);
				sendBroadcast(broadcast);
				// Only success returns here. A null playlist, a null or empty filename, or an
				// IOException all fall through to ERROR_SAVING.
				return; }
			catch (IOException e) {
				e.printStackTrace(); } } 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); }

	// Constants ..............................................................

	// Default values
	
	public final static long
	maxAgeMillisecsDefaultValue = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Actions are built on intentActionPrefix and extras on extraPrefix, and the two differ.
	 * intentActionPrefix also names the preferences file holding the status.
	 */
	public final static String	
	intentActionPrefix = "com.melrevik.strongestga3asi.Audio93618.PlaylistManager",
	extraPrefix = "com.melrevik.strongestga3asi.PlaylistManager",
	
	filename_KEY = extraPrefix + ".extra.FILENAME",
	maxAgeMillisecs_KEY = extraPrefix + ".extra.MAX_AGE_MILLISECS",
	saveAfterExpanding_KEY = extraPrefix + ".extra.SAVE_AFTER_EXPANDING",
	
	// Resource IDs of the arrays used when expanding playlists:
	// files, titles, descriptions and track types.
	
	filesResID_KEY = extraPrefix + ".extra.FILES_RES_ID",
	titlesResID_KEY = extraPrefix + ".extra.TITLES_RES_ID",
	descriptionsResID_KEY = extraPrefix + ".extra.DESCRIPTIONS_RES_ID",
	trackTypesResID_KEY = extraPrefix + ".extra.TRACK_TYPES_RES_ID",

	// Status extra sent with broadcasts.
	status_KEY = extraPrefix + ".extra.STATUS",

	playlistID_KEY = extraPrefix + ".extra.PLAYLIST_ID",

	// Key for the preference storing the status.
	statusPreference_KEY = "STATUS",
	
	// Actions this service responds to.
	action_LOAD = intentActionPrefix + ".action.LOAD",
	action_EXPAND = intentActionPrefix + ".action.EXPAND",
	action_SAVE = intentActionPrefix + ".action.SAVE",
	action_CANCEL = intentActionPrefix + ".action.CANCEL",
	
	// Broadcasts sent when complete.
	broadcast_LOADED = ".broadcast.PLAYLIST_LOADED",
	broadcast_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED",
	broadcast_EXPANDED = ".broadcast.PLAYLIST_EXPANDED",
	broadcast_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED",
	broadcast_ERROR = ".broadcast.ERROR"; }
