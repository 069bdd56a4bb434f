/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * that setStatus also writes to private shared preferences, so the static isExpanding-style
 * readers can poll it without a service instance. A load reads a file through PlaylistLoader,
 * checks its age and, on success, stores the result in the static currentPlaylist. Expand and save
 * both work on that stored playlist, so a load or a setPlaylist call must come first. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * expander through volatile fields.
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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio46131_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through broadcastManager; ERROR carries EXTRA_STATUS, plus the
	 * filename or playlist id when they are known.
	 */
	static final String ACTION_PLAYLIST_LOADED =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME =
			"fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
			"fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			"fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
			"fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file and key holding the status name, written by setStatus and parsed back by
	 * readStatus.
	 */
	private static final String PREFS_NAME =
			"fr.norvivan.naturesounds.Audio46131.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads the same fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance between requests and is reachable
	 * through getPlaylist and setPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public static String getPrefix() {
		return "fr.norvivan.naturesounds.Audio46131.PlaylistManager.";
	}
	public Audio46131_PlaylistManager() {
		super("Audio46131_PlaylistManager");
		// Sets only the in-memory value; the stored preference keeps its previous status until the
		// first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent asking this service to load the given playlist file,
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String strFilename) {
		Intent intent = new Intent(
				Audio46131_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio46131_PlaylistManager.class);
    	intent.putExtra(Audio46131_PlaylistManager.EXTRA_FILENAME, strFilename);
    	// A max age of 0 skips the freshness check in loadPlaylist, so any file age is accepted;
    	// leaving the extra out would instead give the 24-hour default in onHandleIntent.
    	long nMaxPlaylistAgeMillisecs = 0;
    	intent.putExtra(
    			Audio46131_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
    			nMaxPlaylistAgeMillisecs);
    	return intent;
	}

	/**
	 * Returns the playlist or null, and sets a status for each outcome: FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load sets nothing here, leaving LOADING for onHandleIntent to
	 * replace. The loader is stored in a field so that onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(
            String strFileName, long nMaxPlaylistAgeMillisecs) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// Now is taken before reading, so time spent in load() does not add to the measured
			// age.
			long nNow = System.currentTimeMillis();
			loader.load(this, strFileName);
			// A cancelled or failed load returns null. A failure sets ERROR_LOADING here;
			// onHandleIntent checks cancellation next.
			if (loader.isCancelled() || loader.hasFailed()) {
				playlist = null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Example: with a max of 86,400,000 ms and a file timestamp 90,000,000 ms before
				// now, the age exceeds the max and the result is STALE; a timestamp later than now
				// gives a negative age, which is also STALE.
				long nPlaylistAgeMillisecs = nNow - loader.timestamp;
				if (   nMaxPlaylistAgeMillisecs > 0
					&& (    nPlaylistAgeMillisecs < 0
						 || nPlaylistAgeMillisecs > nMaxPlaylistAgeMillisecs)) {
					playlist = null;
	        		setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told first; the PLAYLIST_LOADED broadcast is sent later by
					// onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			playlist = null;
    		setStatus(PlaylistStatus.NOT_FOUND);
		}
		 catch (IOException e) {
			playlist = null;
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
    }

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE requests work on.
	 */
	static void setPlaylist(Playlist playlistNew) {
		currentPlaylist = playlistNew;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an ERROR broadcast without
	 * writing anything. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING with an ERROR broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String strFileName) {
    	if (    playlist == null
    		 || strFileName == null
    		 || "".equals(strFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName , null);
    		return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a saving loader; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, strFileName);
			setStatus(PlaylistStatus.SAVED);
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(
        			Audio46131_PlaylistManager.ACTION_PLAYLIST_SAVED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcastIntent.putExtra(
        			  Audio46131_PlaylistManager.EXTRA_FILENAME
        			, strFileName);
        	broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so a receiver that calls readStatus after the next broadcast
	 * sees this value.
	 */
	private void setStatus(PlaylistStatus statusNew) {
		status = statusNew;
		SharedPreferences prefs =
				getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, statusNew.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; the filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String strFilename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(
    			Audio46131_PlaylistManager.ACTION_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(
    			  Audio46131_PlaylistManager.EXTRA_STATUS
    			, status.name());
    	if (strFilename != null) {
        	broadcastIntent.putExtra(
        			  Audio46131_PlaylistManager.EXTRA_FILENAME
        			, strFilename);
    	}
        if (playlistId != null) {
        	broadcastIntent.putExtra(
        			  Audio46131_PlaylistManager.EXTRA_PLAYLIST_ID
        			, playlistId);
        }
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they reflect the last value written by setStatus,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if (status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if (   status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = false;
		if (   status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	@Override
    public void onCreate() {
		super.onCreate();
        // Every broadcast uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// A running load is marked cancelled unless a save is in progress, so a save is not cut
		// off; a pending or running expansion is cancelled.
		if (   status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (    expander != null
			 && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

    @SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the read starts, so isLoadingOrExpanding reports it
				// while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String strFilename = intent.getStringExtra(
						Audio46131_PlaylistManager.EXTRA_FILENAME);
				// If the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms, one day.
				long nMaxPlaylistAgeMillisecs = intent.getLongExtra(
						Audio46131_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (    strFilename == null
					 || "".equals(strFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename , null);
					return;
				}
				Playlist playlist =
						loadPlaylist(
								strFilename, nMaxPlaylistAgeMillisecs);
				// Any cancellation signal overrides the status that loadPlaylist set: the flag,
				// the loader's state, or an expander left cancelled by an earlier request.
				if (   cancelled 
					|| (   loader != null
						&& loader.isCancelled())
					|| (   expander != null
						&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(strFilename, null);
					return;
				}
		    	// The NOT_LOADED broadcast carries whichever status loadPlaylist set, such as
		    	// STALE, NOT_FOUND or ERROR_LOADING.
		    	if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
			    			Audio46131_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcastIntent.putExtra(
			    			  Audio46131_PlaylistManager.EXTRA_STATUS
			    			, status.name());
			    	broadcastIntent.putExtra(
			    			  Audio46131_PlaylistManager.EXTRA_FILENAME
			    			, strFilename);
			    	broadcastManager.sendBroadcast(broadcastIntent);
		    		return;
		    	}
				if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
				    			Audio46131_PlaylistManager.ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast, so receivers that call
						// getPlaylist get the new one.
						setPlaylist(playlist);
				    	broadcastIntent.putExtra(
				    			  Audio46131_PlaylistManager.EXTRA_FILENAME
				    			, strFilename);
				    	broadcastIntent.putExtra(
				    			  Audio46131_PlaylistManager.EXTRA_PLAYLIST_ID
				    			, playlist.id);
				    	broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    		return;
				}
				String strFilename = null;
				int nFilesResId;
				int nTitlesResId;
				int nDescriptionsResId;
				int nTrackTypesResId;
				boolean bSaveAfterExpanding;
				// Each missing id falls back to 0, which getStringArray below rejects with
				// Resources.NotFoundException.
				nFilesResId = intent.getIntExtra(
						Audio46131_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				nTitlesResId = intent.getIntExtra(
						Audio46131_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				nDescriptionsResId = intent.getIntExtra(
						Audio46131_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				nTrackTypesResId = intent.getIntExtra(
						Audio46131_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		    	strFilename = intent.getStringExtra(
		    			EXTRA_FILENAME);
				// An empty filename forces no save; a null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				bSaveAfterExpanding = 
						("".equals(strFilename)
								? false
								: intent.getBooleanExtra(
										Audio46131_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false));

				Playlist playlistExpanded = null;
				// A cancel that arrives before expansion starts skips the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
									new Playlist.PlaylistExpander(
											playlist.id, playlist.name);
							if (expander != null) {
								String[] arrayFiles = resources.getStringArray(nFilesResId);
								String[] arrayTitles = resources.getStringArray(nTitlesResId);
								String[] arrayDescriptions = resources.getStringArray(nDescriptionsResId);
								String[] arrayTrackTypes = resources.getStringArray(nTrackTypesResId);

								// Metadata is copied from the source playlist so that the built
								// playlist keeps it.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								playlistExpanded = 
										expander.expand(
												arrayFiles, arrayTitles,
												arrayDescriptions, arrayTrackTypes)
												.build();
							}
						}
					}
				}
				// This catches a cancel made by onStartCommand or onDestroy while expand() was
				// running.
				if (    expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
		    	if (playlistExpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
		    		return;
		    	}
		    	setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives playlist, the one held before expansion; the shared
				// reference switches to playlistExpanded just below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlistExpanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
			    			Audio46131_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setPlaylist(playlistExpanded);
			    	broadcastIntent.putExtra(
			    			  Audio46131_PlaylistManager.EXTRA_PLAYLIST_ID
			    			, playlistExpanded.id);
			    	broadcastManager.sendBroadcast(broadcastIntent);
				}
			    // The save runs after PLAYLIST_EXPANDED is sent, so the status goes EXPANDED, then
			    // SAVING, then SAVED or ERROR_SAVING.
			    if (bSaveAfterExpanding) {
			    	savePlaylist(playlistExpanded, strFilename);
			    }
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				String strFilename = intent.getStringExtra(
						Audio46131_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; a null one ends as ERROR_SAVING.
				savePlaylist(playlist, strFilename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(
    		Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier request is still being handled. The intent is still passed to super, so it
		// also reaches onHandleIntent, where it does nothing.
		if (   intent != null
			&& ACTION_CANCEL.equals(
					intent.getAction()))
		{
			cancelled = true;
			if (loader != null) { 
		    	    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
    }	

}
