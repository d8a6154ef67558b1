package com.gallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load and save playlists to a file in a separate thread. 
 */
public class Audio482844_PlaylistManager extends IntentService {
	// @formatter:off
	// Playlist status
	private static final String PREFS_NAME = "com.gallabex.Audio482844.PlaylistManager";

	private static Playlist currentPlaylist;
	
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";
	// Broadcast to notify end of operations
	private static final String PLAYLIST_LOADED = 
			"com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = 
			"com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = 
			"com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = 
			"com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = 
			"com.gallabex.Audio482844.PlaylistManager.broadcast.ERROR";
	// Actions
	private static final String ACTION_LOAD = 
			"com.gallabex.Audio482844.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.gallabex.Audio482844.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.gallabex.Audio482844.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.gallabex.Audio482844.PlaylistManager.action.CANCEL";
	// Parameters
	private static final String EXTRA_FILENAME = 
			"com.gallabex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = 
			"com.gallabex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// A playlist ID
	private static final String EXTRA_PLAYLIST_ID = 
			"com.gallabex.PlaylistManager.extra.PLAYLIST_ID";
	// Parameters for station expansion
	private static final String EXTRA_FILES_RES_ID = 
			"com.gallabex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.gallabex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Save playlist after expansion
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// @formatter:on

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// So can notify end of operation
	private LocalBroadcastManager broadcaster;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Create an Intent to retrieve a Playlist.
	 * 
	 * @param context
	 *            The Context within which to work
	 * @param filename
	 *            The name of the file containing the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Old playlist is acceptable
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio482844_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age; without this extra, onHandleIntent falls back
		// to one day (86400000 ms).
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The name is given to the single worker thread on which onHandleIntent runs, one intent at a
	 * time.
	 */
	public Audio482844_PlaylistManager() {
		super(Audio482844_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Attempt to read a playlist from a file, keeping track of its status.
	 * 
	 * @param filename
	 *            The name of the file from which to retrieve the playlist
	 * @param maxAgeMillis
	 *            The maximum age for an acceptable file (0 or less for any age)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null unless the file was read without cancel or error and passed the age check.
		// On cancel the status set by the caller is left unchanged; a reader error stores
		// ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before reading, so a slow read does not add to the file's age.
			long now = System.currentTimeMillis();
			loader.readFile(this, filename);
			if (loader.isCancelled() || loader.hasError()) {
				// Cancellation or error while reading file
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// With maxAgeMillis 86400000 and a file saved 25 hours ago, ageMillis is 90000000,
				// so the file is STALE and no playlist is returned. A saved time in the future
				// gives a negative age, which is also STALE when a maximum is set.
				long ageMillis = now - loader.savedTimeMillis;
				if ((maxAgeMillis > 0)
						&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					// invalid age or older than maximum
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Determine the status of the Services's playlist, possibly kept in
	 * SharedPreferences.
	 * 
	 * @param context
	 *            The ContextWrapper defining the context
	 * @return The Status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Will be UNKNOWN if saved value is not found
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_PLAYLIST_STATUS)) {
			// Only setStatus writes this key, always with an enum name(), so valueOf finds a
			// constant.
			curStatus = PlaylistStatus.valueOf(settings.getString(
					PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return curStatus;
	}

	public static String getActionPrefix() {
		// The trailing dot lets callers put an action or broadcast name after it.
		return PREFS_NAME + '.';
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            The playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a file, keeping track of its (save) status.
	 * 
	 * @param playlist
	 *            The playlist to be saved
	 * @param filename
	 *            File to contain the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name is reported with ERROR_SAVING. The name, possibly null, goes into
		// the error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the playlist status, keeping a copy in SharedPrefs (Should be set in
	 * SharedPrefs only by this Service)
	 * 
	 * @param curStatus
	 *            The new status
	 */
	private void setStatus(PlaylistStatus curStatus) {
		// The volatile field serves broadcastError and onDestroy. The committed preference serves
		// the static getStatus checks, which have no service instance.
		status = curStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_PLAYLIST_STATUS,
						curStatus.name());
				// commit writes before returning, so a getStatus call made right after sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Send error broadcast. Depending on the status attribute at the time of the
	 * call, can return the filename associated with a load or save (optional)
	 * and other info (optional).
	 * 
	 * @param filename
	 *            The name of the file containing the playlist
	 */
	private void broadcastError(String filename, String miscInfo) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Some other info
		if (miscInfo != null) {
			// Extra info travels under the playlist ID key; expansion errors put the playlist id
			// here.
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, miscInfo);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Return the current playlist, whether expanded or not.
	 * 
	 * @return The Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if an expansion is currently in progress.
	 * 
	 * @param context
	 *            The ContextWrapper defining the context
	 * 
	 * @return True if expansion is in progress; otherwise, returns false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if loading or expanding is currently in progress.
	 * 
	 * @param context
	 *            The ContextWrapper defining the context
	 * 
	 * @return True if service is loading or expanding; otherwise, returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if saving or expanding is currently in progress.
	 * 
	 * @param context
	 *            The ContextWrapper defining the context
	 * 
	 * @return True if service is saving or expanding; otherwise, returns false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// So can broadcast message when done
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving, stop a load or save that is still running
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// So will quit reading or writing
			if (loader.isReading()
					|| loader.isWriting()) {
				// The loader checks this state while reading or writing and stops.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	// Stop an expansion that is still running
	if (expander != null) {
		if (expander.isStarting() || expander.isExpanding()) {
			expander.cancel();
		}
     }
	super.onDestroy();
	}

	/**
	 * Handle the Intent -- can start loading, expanding or saving of a playlist.
	 * 
	 * @param intent
	 *            The Intent with the information needed for the action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the worker thread, while onStartCommand runs on the main thread. That is
		// why the fields shared with cancellation are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding is true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day by default
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a result: a playlist read just before a cancel is dropped
				// and CANCELLED_LOADING is reported.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A later EXPAND intent works on this static field.
						currentPlaylist = playlist;	// So can expand
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				}
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
				
			} 
			// Expand possibly giving a filename for saving, at the end
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local copy shadows the static field, so the whole expansion uses one
				// playlist even if setCurrentPlaylist is called meanwhile.
				Playlist currentPlaylist = Audio482844_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				// Resource ids default to 0 when the intent does not carry them.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// Only an empty name turns saving off; a null name still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Indicate if playlist was or wasn't expanded
				Playlist playlist = null;
				// Cancelled immediately after loading
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] stationFiles = resources.getStringArray(filesId);
							String[] stationTitles = resources.getStringArray(titlesId);
							String[] stationDescriptions = resources
									.getStringArray(descriptionsId);
							String[] stationTypes = resources.getStringArray(trackTypesId);
							expander.description = currentPlaylist.description;
							expander.source = currentPlaylist.source;
							expander.version = currentPlaylist.version;
							expander.updated = currentPlaylist.updated;
							playlist = expander.addTracks(stationFiles, stationTitles,
									stationDescriptions, stationTypes).buildPlaylist();
						}
					}
				}
				// A cancel during expansion is reported even if the expander returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Current playlist is now the expansion
					Audio482844_PlaylistManager.currentPlaylist = playlist;
					// Some other info
					expandedIntent.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// The save comes after the expanded broadcast, so receivers hear of the expansion
				// before the save result.
				if (save) {
					savePlaylist(playlist, filename);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before the checks in savePlaylist, which may replace it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation handled in onStartCommand
			}
		}
	}

	/**
	 * To cancel loading or expanding, if in progress.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancelled will only be modified in this context
		if (intent != null) {
			// A cancel is acted on here, on the main thread, because onHandleIntent would see it
			// only after the current work ends.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// In case load was in progress
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// So will quit reading
				}
				// In case expansion was in progress
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any loader or expander still
				// running.
				this.stopSelf();
			}
		}
		// The super call still queues the intent; an ACTION_CANCEL then reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
