/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both
 * to a field and to private SharedPreferences, so the static is/readStatus helpers can query
 * progress from any ContextWrapper. The most recent loaded or expanded playlist lives in a static
 * field, and the EXPAND and SAVE actions work from it. So a LOAD or EXPAND must have succeeded
 * before EXPAND or SAVE has anything to work on. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander.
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

public class Audio482856_PlaylistManager extends IntentService
{
	/**
	 * Applied only when a LOAD intent carries no MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS= 86400000L;	//24 hours
	/**
	 * Static, so it outlives any one service instance; set by setLastPlaylist after a successful
	 * load or expand.
	 */
	private static Playlist lastPlaylist= null;
	


	
	/**
	 * These three are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the persisted status, used for the STATUS extra in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	
	
	public Audio482856_PlaylistManager()
	{
		super("Audio482856_PlaylistManager");
	}
	
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent= new Intent("com.gallabex.Audio482856.PlaylistManager.action.LOAD", null, context,
			Audio482856_PlaylistManager.class);
		intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}
	
	
	/**
	 * Returns the playlist, or null after setting a status that says why (ERROR_LOADING, STALE or
	 * NOT_FOUND), or null with the status unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader= new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			// Read before the file so the age is measured from when the load began.
			long now= System.currentTimeMillis();
			loader.readFile(this, filename);
			if (loader.isCancelled() || loader.hasError())
			{
				if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: a max age of 86400000 and a save 25 hours ago give an age of 90000000,
			// which is STALE. A saved time in the future gives a negative age, which is also
			// STALE. A max age of 0 or less skips this check.
			long age= now - loader.savedTimeMillis;
			if (maxAgeMillis > 0
				&& (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist= loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException fnX)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException				ioX)
		{
			ioX.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	
	/**
	 * Derived from the persisted status, so it reflects whichever instance wrote last.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * EXPANDING counts as saving here as well.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * The stored string must be a PlaylistStatus name, as setStatus writes it; with no key stored,
	 * the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs= context.getSharedPreferences("com.gallabex.Audio482856.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains("STATUS"))
		{
			status= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist= playlist;
	}
	
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
			&& filename != null
			&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent= new Intent();
				intent.setAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException ioX)
			{
				ioX.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously, so a reader of the preferences sees the new status once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status= status;
		
		SharedPreferences prefs= getSharedPreferences("com.gallabex.Audio482856.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	
	public static String getActionPrefix()
	{
		return "com.gallabex.Audio482856.PlaylistManager.";
	}


	/**
	 * Carries the current status name, plus the filename and playlist id when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent= new Intent();
		intent.setAction("com.gallabex.Audio482856.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gallabex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.gallabex.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any broadcast; every send goes through this instance.
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, an active loader is left unmarked so its write is not
		// flagged as cancelled; otherwise a reading or writing loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING
			&& loader != null)
		{
			if (loader.isReading()
				|| loader.isWriting())
			{
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isExpanding()
				|| expander.isStarting())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action= intent.getAction();
		
		if ("com.gallabex.Audio482856.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename= intent.getStringExtra("com.gallabex.PlaylistManager.extra.FILENAME");
			// The default applies only when the extra is absent; intents from createLoadIntent
			// carry 0.
			long maxAgeMillis= intent.getLongExtra("com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null
				|| "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked for cancellation before the null result, so a cancel reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			Playlist playlist= loadPlaylist(filename, maxAgeMillis);
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The STATUS extra tells receivers why nothing loaded, such as STALE or NOT_FOUND.
			if (playlist == null)
			{
				Intent notLoadedIntent= new Intent();
				notLoadedIntent.setAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.gallabex.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			if (playlist == null)
				return;
			
			Intent loadedIntent= new Intent();
			loadedIntent.setAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast, so a receiver that calls getLastPlaylist sees the new
			// playlist.
			setLastPlaylist(playlist);
			loadedIntent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", filename);
			loadedIntent.putExtra("com.gallabex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}

		else if ("com.gallabex.Audio482856.PlaylistManager.action.EXPAND".equals(action))
		{
			// Expanding needs a previous playlist; without one the action ends at once with
			// ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist= getLastPlaylist();
			String originalPlaylistID= null;
			if (oldPlaylist != null)
				originalPlaylistID= oldPlaylist.id;
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final int filesResID= intent.getIntExtra("com.gallabex.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResID= intent.getIntExtra("com.gallabex.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResID= intent.getIntExtra("com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID= intent.getIntExtra("com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename= intent.getStringExtra("com.gallabex.PlaylistManager.extra.FILENAME");
			// A missing filename is null, which is not "", so the flag can still be true;
			// savePlaylist then rejects the null and reports ERROR_SAVING.
			final boolean saveAfterExpanding= (!"".equals(filename)
				&& intent.getBooleanExtra("com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			Playlist newPlaylist= null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
			}
			else if (oldPlaylist != null)
			{
				Resources resources= getResources();
				if (resources != null)
				{
					expander= new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					
					if (expander != null)
					{
						String[] files= resources.getStringArray(filesResID);
						String[] titles= resources.getStringArray(titlesResID);
						String[] descriptions= resources.getStringArray(descriptionsResID);
						String[] trackTypes= resources.getStringArray(trackTypesResID);
						
						// The new playlist shares these four members by reference with the old one
						// rather than rebuilding them.
						expander.properties= oldPlaylist.properties;
						expander.options= oldPlaylist.options;
						expander.extras= oldPlaylist.extras;
						expander.settings= oldPlaylist.settings;
						newPlaylist= expander.addTracks(files, titles, descriptions, trackTypes).buildPlaylist();
					}
				}
			}
			// A cancel that arrives during addTracks or buildPlaylist is reported here in place of
			// the expanded result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistID);
				return;
			}
			
			if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null)
				{
					Intent expandedIntent= new Intent();
					expandedIntent.setAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replacing the last playlist here means a later SAVE writes the expanded
					// version.
					setLastPlaylist(newPlaylist);
					expandedIntent.putExtra("com.gallabex.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					//Don't return, in case saveAfterExpanding is set
				}
				
				// Runs after the expanded broadcast, so receivers may see PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED or a save error.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistID);
				return;
			}
		}
		
		else if ("com.gallabex.Audio482856.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets SAVING again itself, once its checks pass.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist= getLastPlaylist();
			savePlaylist(playlist, intent.getStringExtra("com.gallabex.PlaylistManager.extra.FILENAME"));
		}
		
		else if ("com.gallabex.Audio482856.PlaylistManager.action.CANCEL".equals(action))
		{
			//Nothing to do here; cancelling is handled in onStartCommand.
		}
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so it can flag work that onHandleIntent is running; the flag
		// stays set on this instance.
		if (intent != null
			&& "com.gallabex.Audio482856.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled= true;
			if (loader != null)
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			// Asks the service to stop; onDestroy then cancels any loader or expander that is
			// still active.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
