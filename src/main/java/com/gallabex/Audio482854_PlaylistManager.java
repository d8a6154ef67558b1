/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports results as local broadcasts. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so activities can poll it through readStatus and the is* helpers.
 * A successful load or expand stores the playlist in a static field that later expand and save
 * requests read. A cancel request is handled in onStartCommand on the main thread: it sets a flag
 * and cancels the current loader or expander, which the worker checks after each step.
 */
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

// A service intent for loading, expanding & saving Playlists.
// All Playlist I/O and expansion is initiated and executed outside of the GUI thread.

public class Audio482854_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * copy it into EXTRA_STATUS, and onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read by the worker in onHandleIntent, so it
     * must be volatile for the worker to see the change.
     */
    private volatile boolean cancelled = false;
    private static final String ACTION_PREFIX = "com.gallabex.Audio482854.PlaylistManager.";
    /**
     * Name of the preferences file that holds the single "STATUS" key written by setStatus and
     * read by readStatus.
     */
    private static final String STATUS_PREFS = "com.gallabex.Audio482854.PlaylistManager";
    private static final String ACTION_LOAD = "com.gallabex.Audio482854.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gallabex.Audio482854.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gallabex.Audio482854.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gallabex.Audio482854.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.gallabex.Audio482854.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.gallabex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.gallabex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.gallabex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.gallabex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gallabex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 86400000 ms is 24 hours; used only when a load intent carries no max-age extra, since
     * createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static so it outlives a single service instance. Load and expand results replace it, and the
     * expand and save actions read it as their input.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Replaced on each load or save and reached from the main thread by cancel and onDestroy, so
     * it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast method depends on it being set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio482854_PlaylistManager() {
        super("Audio482854_PlaylistManager");
    }
    
    // Creates an Intent to load a playlist
    static Intent createLoadIntent(Context context, String filename) {
    	// An explicit intent naming this class, so only this service receives the load action.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio482854_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader is
     * cancelled or fails in readFile. In those last two cases no status is set here, and the caller
     * checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Kept in the field rather than a local so a cancel arriving on the main thread can mark
    	// this loader CANCELLED while readFile runs.
    	loader = new Playlist.PlaylistLoader();
    	if (null != loader) {
	    	try {
	    		// The time is taken before readFile, so the time readFile takes does not count
	    		// toward the age.
	    		long timeAtStart = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: start 1,000,000 and saved 900,000 give an age of 100,000, fresh
					// under the 24-hour default. A saved time in the future gives a negative age,
					// which also counts as stale.
					long ageMillis = timeAtStart - loader.savedTimeMillis;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the caller broadcasts it, while
					// the static field is only updated later by broadcastLoadedStatus.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    // Returns playlist loading status from some app context (Activity or Service).
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// With no status ever written, callers get UNKNOWN.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (statusPrefs != null) {
    		if (statusPrefs.contains("STATUS")) {
    			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
    			// constant. setStatus only stores status.name(), so stored values match while the
    			// enum names stay the same.
    			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /**
     * Every action constant begins with this prefix.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio482854_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null name fails at once with ERROR_SAVING and an error
		// broadcast, without touching the file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field like a load, but onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader) {
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
	    this.status = status;
		// The field is set first, so a broadcastError that follows reports the new status even if
		// the preferences are unavailable.
		SharedPreferences statusPrefs = this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (statusPrefs != null) {
    		SharedPreferences.Editor statusEditor = statusPrefs.edit();
    		if (statusEditor != null) {
    			statusEditor.putString("STATUS", status.name());
    			// commit writes synchronously, so a readStatus from another component after this
    			// returns sees the new value.
    			statusEditor.commit();
    		}
    	}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, because the status extra comes from the field.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted value, so it works from an activity without binding to the service.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading because expansion replaces the loaded playlist.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as saving because an expand request may end with a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is allowed to run on; only a reading or writing loader in another
		// state is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Runs on the main thread, possibly while the worker is still inside addTracks or
		// buildPlaylist.
		if (null != expander && (expander.isStarting() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the filename check, so isLoading is briefly true even for
			// a request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checks every cancel source, because a cancel may land before the loader exists,
			// during readFile, or on a leftover expander.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(null != playlist) {
				broadcastLoadedStatus(playlist, filename);
			}
			else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist set, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion needs a prior successful load or expand; without one it fails with
			// ERROR_EXPANDING and no playlist id.
			Playlist loadedCopy = getLoadedPlaylist();
			if (null == loadedCopy) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Saved here so later error broadcasts can name the source playlist.
			String loadedPlaylistId = loadedCopy.id;
			// The four resource IDs have no usable default, so callers must supply all of them:
			// getStringArray is called with whatever ID arrives, and 0 is not a valid resource.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename with the flag true still reaches
            // savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel received before this point skips building, but execution still falls
			// through to the checks below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedCopy.id);
			} else {
				Resources resources = getResources();
				if (null != resources) {
					// Stored in the field so a cancel on the main thread can call expander.cancel
					// during addTracks.
					expander = new Playlist.PlaylistExpander(loadedCopy.id, loadedCopy.title);
					if (null != expander) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						// Configure the PlaylistExpander instance by reusing the settings already loaded from a playlist.
						expander.settings = loadedCopy.settings;
						expander.options = loadedCopy.options;
						expander.properties = loadedCopy.properties;
						expander.attributes = loadedCopy.attributes;
						// A cancel during building is detected by the isCancelled check that
						// follows, before the result is used.
						playlist = expander.addTracks(files, titles, descriptions, trackTypesArray).buildPlaylist();
					}
				}
			}
			// Takes priority over a built playlist, so a cancelled expansion is never broadcast or
			// saved.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}
			if(null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and loadedPlaylist all get the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastExpandedStatus(playlist);
				// The save runs only after the expanded broadcast, so the status goes EXPANDED,
				// then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			// Written before the argument checks, so a save with no loaded playlist shows SAVING
			// briefly before ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Note: the save action looks at the loadedPlaylist directly; it does not expect or accept a playlist via the intent.
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// The cancel work already happened in onStartCommand; when this queued intent arrives
			// there is nothing left to do.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one after another, so a queued
			// cancel would only be seen after the current job ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastLoadedStatus(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is updated before sending, so receivers that call getLoadedPlaylist get
		// this playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpandedStatus(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the loaded playlist with the expanded one before receivers are notified, so a
		// later save writes the expanded tracks.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
