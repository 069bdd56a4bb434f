/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to shared
 * preferences, so other components can check progress through the static getters without binding
 * to the service. A load reads a file through Playlist.PlaylistLoader and hands a fresh result to
 * AudioService. An expand builds a new playlist from the static currentPlaylist plus four resource
 * string arrays, and can then save it. A cancel is handled on the main thread in onStartCommand,
 * which flags the loader or expander that the worker thread is using right now.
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
 * An IntentService subclass for load playlist in a background thread
 */
public class Audio46114_PlaylistManager extends IntentService {
    /**
     * Shared namespace for the action and broadcast strings below, also returned by getPrefix.
     */
    private static final String PREFIX = "fr.norvivan.naturesounds.Audio46114.PlaylistManager.";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
     */
    public static final String ACTION_LOAD      = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND    = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE      = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL    = PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED carry the status name in the STATUS extra.
     */
    public static final String PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR                = PREFIX + "broadcast.ERROR";

    /**
     * The preferences file holds only STATUS_KEY, written by setStatus and read by getStatus, so
     * the last status is still readable after this service instance has stopped.
     */
    public static final String SHARED_PREFS_NAME    = "fr.norvivan.naturesounds.Audio46114.PlaylistManager";

    public static final String STATUS_KEY           = "STATUS";

	/**
	 * Extra carrying the playlist id in loaded, expanded and error broadcasts.
	 */
	public static final String PLAYLIST_ID			= "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";

    public static final String FILENAME             = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";

    /**
     * Resource ids of string arrays used by ACTION_EXPAND; each one is read with a default of 0,
     * so callers must supply all four valid ids.
     */
    public static final String FILES_RES_ID         = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID        = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID  = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID   = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String STATUS               = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
    /**
     * Missing from a load intent it defaults to 24 hours (86,400,000 ms); any value of 0 or less
     * turns off the age check.
     */
    public static final String MAX_AGE_MILLISECS    = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;					// object being used to load playlist from file
    private volatile Playlist.PlaylistExpander expander;				// object being used to expand playlist

    /**
     * Set only by a cancel request; both the load and expand branches check it.
     */
    private volatile boolean cancelled;

    private         LocalBroadcastManager broadcastManager;	// broadcasts intents indicating playlist has been loaded, or that there was an error

    /**
     * In-memory copy of the last status; broadcastError reads it, and onDestroy uses it to leave a
     * running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; only a successful load or expand, or
     * setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;					// holds a reference to the last playlist that was loaded or expanded

    public Audio46114_PlaylistManager() {
        super("Audio46114_PlaylistManager");
    }

    /**
     * Creates an intent to load the specified file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An age limit of 0 accepts a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46114_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads playlist from the specified file.
     *
     * Returns a reference to the loaded playlist.
     *
     * Returns null if an error occurred, or if loading was cancelled. In that case, getStatus()
     * can be called to determine whether there was an error, the loading succeeded, the loading
     * was cancelled, etc.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilisecs) {
        Playlist playlist = null;
        // Kept in the field so that a cancel arriving during load() can mark this loader as
        // CANCELLED.
        loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before load(), so time spent loading counts toward the file's
				// age.
				long nowMilisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the load was cancelled, the status stays as the caller set it; if it failed,
				// it becomes ERROR_LOADING. Either way null is returned. onHandleIntent then checks
				// loader.isCancelled().
				if (!loader.isCancelled() && !loader.hasFailed()) { // check if loading wasn't cancelled
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
                    // a null result; a timestamp in the future gives a negative age and is also
                    // STALE.
                    long ageMilisecs = nowMilisecs - loader.timestamp;
                    if (maxAgeMilisecs > 0L && (ageMilisecs < 0 || ageMilisecs > maxAgeMilisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // send playlist first thing to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

    /**
     * Gets the status of the playlist processing.
     *
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned until the first setStatus call has written a value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
	}

    /**
     * Sets the reference to the current playlist.
     */
	static void setCurrentPlaylist(Playlist p) {
		// Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE requests will use.
		currentPlaylist = p;
	}

    /**
     * A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING; a
     * successful save returns early, so the error path runs only for bad arguments or an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this saving loader, which it leaves running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // playlist was successfully saved, send broadcast
                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME, fileName);
                // broadcastManager is set in onCreate, which the service runs before it handles
                // any intent.
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Error saving playlist, send broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // always write status in shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before calling this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // send error broadcast with the current status
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

	/**
     * Gets reference to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // A loader that is saving is left running; any other pending or running loader is marked
        // CANCELLED so its load stops.
        if (status != PlaylistStatus.SAVING && loader!=null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander!=null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles an intent in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the extras are checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(FILENAME);
                long maxAgeMilisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24*60*60*1000L);
                // A missing or empty name gives an ERROR broadcast with ERROR_LOADING, not
                // PLAYLIST_NOT_LOADED.
                if (fileName == null || "".equals(fileName) ) {
                    // filename not provided, send broadcast
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilisecs);

                    // if loading or expanding was cancelled, report the cancellation instead
                    if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, and receivers get it in STATUS.
                        if (playlist==null) {
                            // playlist is not found or not loaded, send broadcast
                            Intent noPlaylistIntent = new Intent();
                            noPlaylistIntent.setAction(PLAYLIST_NOT_LOADED);
                            noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            noPlaylistIntent.putExtra(STATUS, status.name());
                            noPlaylistIntent.putExtra(FILENAME, fileName);
                            broadcastManager.sendBroadcast(noPlaylistIntent);
                        } else if (playlist!=null) {
                            // playlist was successfully loaded, send broadcast
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME, fileName);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // playlist loading was cancelled, send broadcast
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                final Playlist original = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (original != null) {
                    playlistId = original.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(FILENAME);
                    // A null name with the flag set still gives true, because "" does not equal
                    // null; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // check if cancellation was requested
                    if (cancelled) {
                        // expanding was cancelled, send broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        // expand the current playlist
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so that onStartCommand or onDestroy can cancel
                                // it while expand() is running.
                                expander = new Playlist.PlaylistExpander(original.id, original.name);
                                if (expander != null) {

                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descsResId);
                                    String[] mimeTypes = resources.getStringArray(trackTypesResId);

                                    // These fields are copied onto the expander before expand() so
                                    // the built playlist keeps the original's metadata.
                                    expander.description = original.description;
                                    expander.category = original.category;
                                    expander.artwork = original.artwork;
                                    expander.language = original.language;

                                    playlist = expander.expand(filenames, titles, descriptions, mimeTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand() returns, because a cancel can arrive while it is
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        // expanding was cancelled, send broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);
                            // send playlist expanded to the audio service
                            AudioService.onPlaylistExpanded(original);

                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the static reference is updated before the
                                // broadcast, so receivers see the expanded playlist.
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            // error expanding playlist, send broadcast
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // error expanding playlist, send broadcast
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                ; // nothing to do here, handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already in progress instead of waiting behind it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent here for onHandleIntent, including cancels, which
        // that method ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
