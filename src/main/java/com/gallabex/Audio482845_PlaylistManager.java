package com.gallabex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlist files. Receives commands via {@link Intent}s and reports
 * the results through local broadcasts.
 * @see android.app.IntentService
 */
public class Audio482845_PlaylistManager extends IntentService {
// This is the current state of play (in loading/saving/etc.)
	/**
	 * {@link #status} set here and in {@link #setStatus(PlaylistStatus)}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/*
 * Loader and expander of the current job, kept so that a cancel request
 * can stop them.
 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Written on the main thread by onStartCommand() and onDestroy() and read on the worker thread
	 * running onHandleIntent(), hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	/**
	 * For notifying the app about event completion.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Set here and in {@link #onHandleIntent(Intent)}. The current loaded
	 * playlist for whatever purpose.
	 * @see #onHandleIntent(Intent)
	 * @see Playlist.PlaylistLoader
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Name of the shared preferences file holding the status.
	 */
	private static final String PREFS_NAME = "com.gallabex.Audio482845.PlaylistManager";

	/**
	 * Shared preferences key of the status.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Intent action for loading playlist. Set on input intent
	 * @see #createLoadIntent(Context, String)
	 */
    public static final String ACTION_LOAD = "com.gallabex.Audio482845.PlaylistManager.action.LOAD";

	/**
	 * Intent action for expanding playlist. Set on input intent
	 */
	public static final String ACTION_EXPAND = "com.gallabex.Audio482845.PlaylistManager.action.EXPAND";

	/**
	 * Intent action for saving playlist. Set on input intent
	 */
	public static final String ACTION_SAVE = "com.gallabex.Audio482845.PlaylistManager.action.SAVE";

	/**
	 * Intent action for cancelling loading/expanding. Set on input intent
	 */
	public static final String ACTION_CANCEL = "com.gallabex.Audio482845.PlaylistManager.action.CANCEL";

	/**
	 * Intent extra: String containing the name of the playlist file.
	 */
	public static final String EXTRA_FILENAME = "com.gallabex.PlaylistManager.extra.FILENAME";

	/**
	 * Intent extra: Long containing max age in
	 * milliseconds before playlist file considered stale
	 * and won't load (no check if not positive).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra: ID of the playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.gallabex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent extra: Resource ID for the list of
	 * audio files.<br/>
	 * {@link Resources#getStringArray(int)}<br/>
	 */
	public static final String EXTRA_FILES_RES_ID = "com.gallabex.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent extra: Resource ID for the list of
	 * names/titles associated with each file.<br/>
	 * {@link Resources#getStringArray(int)}<br/>
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.gallabex.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent extra: Resource ID for descriptions associated with each file.<br/>
	 * {@link Resources#getStringArray(int)}<br/>
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra: Resource ID for the track types associated with each file.<br/>
	 * {@link Resources#getStringArray(int)}
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra: Whether or not we should save it after expanding it...
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back into a status with
	 * PlaylistStatus.valueOf().
	 */
	public static final String EXTRA_STATUS = "com.gallabex.PlaylistManager.extra.STATUS";

	// Broadcast items -------------------------------------->

	/**
	 * Broadcasts that the playlist was successfully
	 * loaded from disk and converted to a {@link Playlist}.
	 */
	public static final String BROADCAST_LOADED = "com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME. ERROR carries EXTRA_STATUS, plus the
	 * filename or playlist ID when known.
	 */
	public static final String BROADCAST_NOT_LOADED = "com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = "com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.gallabex.Audio482845.PlaylistManager.broadcast.ERROR";

    public Audio482845_PlaylistManager() {
	    // The name is given to the worker thread, which handles intents one at a time.
	    super(Audio482845_PlaylistManager.class.getSimpleName());
    }

	/**
	 * {@link #ACTION_LOAD} factory.
	 * @param context Yes, context
	 * @param filename name of file to load
	 * @return Load intent without a max age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482845_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Any value of 0 or less turns off the age check in loadPlaylist().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// Cancelled or failed while reading
				if (loader.isCancelled() || loader.hasError()) {
					// A cancel leaves the status the caller set (LOADING) in place.
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				if (maxAge > 0) {
					// Example: maxAge 86400000 and a file modified 25 hours ago gives age
					// 90000000, which is stale. A modification time later than now gives a
					// negative age, which is also stale.
					final long age = now - loader.savedTimeMillis;
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * The default "status" is returned if there's none
	 * stored in the preferences.
	 * @param context
	 * @return The current {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status, so any component can call this without a running service
		// instance.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// The stored string must match a PlaylistStatus constant name, or valueOf() throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared by the ACTION_ and BROADCAST_ constants. The EXTRA_ constants use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.gallabex.Audio482845.PlaylistManager.";
	}

	/**
	 * @see #loadedPlaylist
	 * @param playlist Yes, playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts
	 * the result.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename ends here. broadcastError() leaves out a null filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for writing, so onDestroy() checks for SAVING before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		// Similar to above but realistically these things should never be null
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the status and saves it to the shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes before returning, so the stored status is current before any
				// broadcast that follows.
				editor.putString(STATUS, status.name()).commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * @param filename file concerned, if any
	 * @param playlistID playlist concerned, if any
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus() before this.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * @see #loadedPlaylist
	 * @return That static playlist reference that refers to the playlist loaded
	 * and ready for you to do your thing with it.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param context
	 * @return True while a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/*
		 * To signal UI status updating, broadcasts when load,
		 * save, expand, etc.
		 */
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is left to finish. Only loading is cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isStarting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than 24 hours (86400000 ms) counts as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over any result, including a successful load.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Static, so the playlist outlives this service instance and stays
						// readable through getLoadedPlaylist().
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist current = loadedPlaylist;
			String playlistID = null;
			if (current != null) {
				playlistID = current.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// All four resource IDs are required. A missing extra gives 0, which is not a valid
			// resource ID.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean save = false;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves only when the flag is set and the filename is not empty. A null filename with
			// the flag set still reaches savePlaylist(), which reports ERROR_SAVING.
			if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				save = false;
			} else {
				save = true;
			}
			Playlist playlist = null;

			// Checked once before expansion starts. A cancel that arrives during expansion is
			// caught through the expander below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
			} else if (current != null) {
				Resources resources = getResources();
				// How... can... resources... be... null?
				if (resources != null) {
					// The ID and name pass through the constructor. The other metadata is copied
					// from the loaded playlist before expand().
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResID);
						final String[] titles = resources.getStringArray(titlesResID);
						final String[] descs = resources.getStringArray(descResID);
						final String[] types = resources.getStringArray(trackTypesResID);
						expander.description = current.description;
						expander.creator = current.creator;
						expander.genre = current.genre;
						expander.imageUrl = current.imageUrl;
						playlist = expander.addTracks(files, titles, descs, types).buildPlaylist();
					}
				}
			}
			// A cancelled expander wins over any result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Tell the audio service about the playlist that was expanded
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the optional save.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any in-process activity...
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() runs on the main thread before the intent is queued, so the
				// cancel reaches the running job instead of waiting behind it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service. onDestroy() then cancels any loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
