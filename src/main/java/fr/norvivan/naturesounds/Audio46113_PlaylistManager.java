/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources and may then save it, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static getStatus and is... helpers can be queried from
 * other components. Results and failures go out as local broadcasts whose actions share
 * getActionPrefix. The static currentPlaylist carries data between steps: LOAD and EXPAND replace
 * it, and EXPAND and SAVE read it, so they need a prior LOAD or setCurrentPlaylist. CANCEL is
 * caught in onStartCommand, so it can reach work already running.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46113_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status; // currently processing status
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives this service instance: a later EXPAND or SAVE intent may arrive at a
	 * new instance that still needs the last playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Published here so onStartCommand and onDestroy, running on the main thread, can cancel work
	 * the worker thread is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	public Audio46113_PlaylistManager() {
		super("Audio46113_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * The max age of 0 means no age limit in loadPlaylist; an intent built without that extra
	 * falls back to 24 hours in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
															 				Audio46113_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0L : no maximum age
		return intent;
	}

	/**
	 * Reads the stored status rather than the field, so it answers even when no service instance
	 * is running; returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"fr.norvivan.naturesounds.Audio46113.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// all actions start with this prefix
	public static String getActionPrefix() {
		return "fr.norvivan.naturesounds.Audio46113.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	// saves the given playlist to the given file and broadcasts the result
	private void savePlaylist(Playlist pl, String fn) {
		// A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast
		// instead of an exception.
		if (pl == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}
				
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field like a load loader, but onDestroy leaves it alone while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			// An IOException falls through to ERROR_SAVING below; the return after the success
			// broadcast is what keeps a saved playlist from reaching that code.
			loader.save(this, fn);
			setStatus(PlaylistStatus.SAVED);
			// broadcast the event
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fn);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fn, null);
	}
	
	// stores the status in the field and in the shared preferences
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference so the field and later broadcasts agree.
		this.status = status;
		SharedPreferences sharedPref = this.getSharedPreferences(
				"fr.norvivan.naturesounds.Audio46113.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a receiver that calls getStatus after the next
				// broadcast already sees this value.
				editor.commit();
			}
		}
	}
	
	// Method for broadcasting error messages
	private void broadcastError(String fn, String plId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so callers must call setStatus first to give receivers the
		// reason, for example ERROR_SAVING versus CANCELLED_LOADING.
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
		if (fn != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fn);
		}
		if (plId != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers go through getStatus, so they report the stored status of the last instance
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not flagged, so the write continues; a pending
		// or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// LOAD, EXPAND, SAVE, CANCEL
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set first so the is... helpers report LOADING while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				String fn = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																								24 * 60 * 60 * 1000L);
				// default: 24 h
				
				if (fn == null || "".equals(fn)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
					return; // bad filename supplied
				}
				
				Playlist pl = loadPlaylist(fn, maxAgeMillis);
				
				// Check if loading was cancelled
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fn, null);
					return;
				}
				
				if (pl != null) {
					// broadcast the event
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed or stale load keeps the previous
					// playlist for EXPAND and SAVE.
					currentPlaylist = pl;
					broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fn);
					broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					broadcaster.sendBroadcast(broadcast);
				}
				else {
					// broadcast the event
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fn);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			
			// EXPAND case
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Works on the static currentPlaylist; with none set it ends at once with
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist psToExpand = currentPlaylist;
				String playlistId;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fn = null;
				boolean saveAfterExpanding = false;
				if (psToExpand != null) {
					playlistId = psToExpand.id;
					// All four ids must come from the caller: a missing extra becomes 0, which is
					// not a valid resource id for getStringArray below.
					filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// A null name passes the empty-name check below, so with SAVE_AFTER_EXPANDING
					// true it reaches savePlaylist and ends as ERROR_SAVING.
					fn = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
					// an empty file name disables saving after expanding
					saveAfterExpanding = !"".equals(fn)
							&& intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(fn, playlistId);
					return;
				}
				
				Playlist expandedPlaylist;
				// A CANCEL that arrived before this point skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (psToExpand != null) {
					Resources r = getResources();
					if (r != null) {
						// Published in the field before expand runs, so a CANCEL in onStartCommand
						// or onDestroy can call cancel on it mid-expansion.
						expander = new Playlist.PlaylistExpander(psToExpand.id, psToExpand.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// Metadata is copied across because the expander is built from id and
							// name only.
							expander.description = psToExpand.description;
							expander.category = psToExpand.category;
							expander.language = psToExpand.language;
							expander.imageUrl = psToExpand.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else expandedPlaylist = null;
					}
					else expandedPlaylist = null;
				}
				else expandedPlaylist = null;
				
				// A cancel during expand is detected after it returns; the result is dropped and
				// currentPlaylist stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives psToExpand, the playlist as it was before expansion.
					AudioService.onPlaylistExpanded(psToExpand);
					
					if (expandedPlaylist != null) {
						// broadcast the event
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver calling getCurrentPlaylist
						// gets the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						// Runs on the same worker thread after the EXPANDED broadcast, moving
						// status on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fn);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			
			// SAVE case
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist,
						intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME"));
				return;
			}
			
			// CANCEL case
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, whereas onHandleIntent only sees it
		// after earlier intents finish; that is why CANCEL is handled here.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy cancelling anything still
				// pending or running.
				stopSelf(); // Indicate that no more intents need be processed!
			}
		}
		
		// The CANCEL intent is still passed on, so if it is handled its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// loads the playlist from the file; returns null if it is not found, too old,
	// failed to load or was cancelled
	private Playlist loadPlaylist(String fn, long maxDiff) {
		Playlist result = null;                         
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the read, so the duration of the load is not counted in the
				// file's age.
				long systemTime = System.currentTimeMillis();
				Playlist pl;
				loader.load(this, fn);
				// A cancelled load returns null and leaves the status as LOADING. A failed load
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = systemTime - loader.timestamp;
					// maxDiff of 0 or less means no limit; otherwise the age must lie from 0 to
					// maxDiff: with the 86400000 ms default, a file written 90000000 ms ago is
					// STALE, and a timestamp later than now gives a negative diff, also STALE.
					if (maxDiff <= 0 || (diff >= 0 && diff <= maxDiff)) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						result = pl;
						// AudioService is told only about fresh playlists; stale ones return null.
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
}
