/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * action. Loads go through loadPlaylist. Expansions feed resource string arrays and the current
 * playlist to a PlaylistExpander. Saves write the current playlist through savePlaylist. The
 * static currentPlaylist is shared with callers, so expand and save act on whatever a prior load
 * or setCurrentPlaylist left there. Each step records a PlaylistStatus in SharedPreferences, which
 * the static readStatus and is* helpers read, and cancel intents are caught on the main thread in
 * onStartCommand.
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
 * Non-blocking playlist load/expand/save service
 */
public class Audio46117_PlaylistManager extends IntentService {
	
	static final String PACKAGE_PREFIX = "fr.norvivan.naturesounds.PlaylistManager.";
	/**
	 * Actions and broadcasts are built on PREFIX while extras use PACKAGE_PREFIX, so senders and
	 * receivers must use these constants rather than rebuild the strings.
	 */
	static final String PREFIX = "fr.norvivan.naturesounds.Audio46117.PlaylistManager.";
	
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";

	static final String BROADCAST_LOAD = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOAD = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPAND = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVE = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
	static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	// resources
	static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * SharedPreferences file that holds only the PREF_STATUS key, the latest status name written
	 * by persistStatus.
	 */
	private static final String PREFS_ID = "fr.norvivan.naturesounds.Audio46117.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio46117_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns UNKNOWN if no status was ever written; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it outlives a single service instance; expand and save read it, and each
	 * successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	public Audio46117_PlaylistManager() {
		super("Audio46117_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, after persisting the
	 * matching status; on cancellation nothing is written here and onHandleIntent records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less skips the check, and a negative age means the stored
					// timestamp is in the future. Example: maxAge 86400000 with a timestamp
					// 90000000 ms before now gives an age of 90000000, which is over the limit, so
					// the result is STALE and null.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						playlist = null;
						persistStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						persistStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success this sends BROADCAST_SAVE and returns after SAVED. A null playlist, a null or
	 * empty name, or a failed write falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			persistStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					persistStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		persistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * The field is set first so broadcastError reports it, and commit() writes synchronously, so
	 * readStatus in other components sees the new value once this returns.
	 */
	private void persistStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Carries the current status name so receivers can tell which step failed; the file name and
	 * playlist id are attached only when known.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here, and in isSaving as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING; running or pending loads and
		// expansions are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	 /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			persistStatus(PlaylistStatus.LOADING);
    			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
    			// default maximum age: one day
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (playlistFileName == null || "".equals(playlistFileName)) {
    				persistStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(playlistFileName, null);
    				return;
    			}
    			Playlist playlist = loadPlaylist(playlistFileName, maxAge);
    			// Checked after loading returns, because onStartCommand may set the flag or cancel
    			// the loader or expander from the main thread meanwhile.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				persistStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(playlistFileName, null);
    				return;
    			}
    			
    			if (playlist != null) {
    				// Send playlist info via broadcast to receiver
    				if (playlist != null) {
    					Intent broadcast = new Intent();
    					broadcast.setAction(BROADCAST_LOAD);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					setCurrentPlaylist(playlist);
    					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(broadcast);
    				}
    			} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOAD);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// Status here is STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
    				broadcast.putExtra(EXTRA_STATUS, status.name());
    				broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
    				broadcastManager.sendBroadcast(broadcast);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
    			persistStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = getCurrentPlaylist();
    			if (playlist == null) {
    				persistStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
				String currentPlaylistId = playlist.id;
    			// A missing extra yields id 0, for which Resources.getStringArray throws
    			// Resources.NotFoundException, so callers must supply all four ids.
    			int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null file name passes this test, so a save request with no name reaches
    			// savePlaylist, which reports ERROR_SAVING.
    			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			Playlist expandedPlaylist = null;
    			if (this.cancelled) {
    				persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, currentPlaylistId);
    				return;
    			} else if (playlist != null) {
					Resources r = getResources();
    				if (r != null) {
    					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    					this.expander = expander;
    					if (expander != null) {
	    					String[] taxIds = r.getStringArray(filesArrayResId);
	    					String[] taxTitles = r.getStringArray(titlesArrayResId);
	    					String[] taxDesc = r.getStringArray(descriptionsArrayResId);
	    					String[] taxVideo = r.getStringArray(trackTypesArrayResId);
	    					// The expander is given the current playlist's arrays, then expand
	    					// takes the four resource arrays and build yields the new playlist.
	    					expander.fileNames = playlist.fileNames;
	    					expander.titles = playlist.titles;
	    					expander.descriptions = playlist.descriptions;
	    					expander.trackTypes = playlist.trackTypes;
	    					expandedPlaylist = expander.expand(taxIds, taxTitles, taxDesc, taxVideo).build();
    					}
    				}
    			}
		        // Checked again because a cancel can arrive while expand runs.
		        if (this.expander != null && this.expander.isCancelled()) {
		        	persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, currentPlaylistId);
		        	return;
		        }
		    	if (expandedPlaylist != null) {
		    		persistStatus(PlaylistStatus.EXPANDED);
		    		AudioService.onPlaylistExpanded(playlist);

		    		// Send playlist info via broadcast to receiver
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EXPAND);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before broadcasting, so receivers get
						// the expanded version from getCurrentPlaylist.
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the expand broadcast and moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
		    	} else {
		    		persistStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, currentPlaylistId);
		    	}
            } else if (ACTION_SAVE.equals(action)) {
    			// Saves whatever is current; a null current playlist ends in ERROR_SAVING.
    			persistStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Handled here, before queueing, because onHandleIntent takes one intent at a time and
		// would see the cancel only after the running work ended; the intent still goes to super,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
