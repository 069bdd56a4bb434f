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
 * An IntentService that loads, expands and saves {@link Playlist playlists} in the background
 * and reports the outcome through a {@link #broadcaster local broadcaster}.
 * <p>The current status is kept in shared preferences so that clients can query it.
 */
public class Audio46137_PlaylistManager extends IntentService {
    /**
     * Reference to the broadcaster which emits some {@link Intent intents} including error messages
     * as {@link #setStatus(PlaylistStatus) the playlist's status} changes
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Loader and expander in use, kept so that a running operation can be cancelled
     */
    private volatile Playlist.PlaylistLoader playlistWriter;
    /**
     * Kept so that cancellation from onStartCommand or onDestroy can reach the expander while
     * onHandleIntent is using it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread, hence volatile. Nothing resets it while this
     * service instance lives.
     */
    private volatile boolean cancelled;
    /**
     * The status of the playlist being handled by this {@link IntentService service}
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the static accessors and later intents see the playlist left by the last
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    private static final String ACTION_LOAD_PLAYLIST =
        "fr.norvivan.naturesounds.Audio46137.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
        "fr.norvivan.naturesounds.Audio46137.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
        "fr.norvivan.naturesounds.Audio46137.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "fr.norvivan.naturesounds.Audio46137.PlaylistManager.action.CANCEL";
    /**
     * Prefix of the actions broadcast by this service
     */
    private static final String ACTION_BROADCAST_PLAYLIST_PREFIX =
        "fr.norvivan.naturesounds.Audio46137.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PLAYLIST_PREFIX +
        "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PLAYLIST_PREFIX +
        "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PLAYLIST_PREFIX +
        "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PLAYLIST_PREFIX +
        "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PLAYLIST_PREFIX +
        "ERROR";
    /**
     * Extras use a shorter prefix than actions, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Whether the expanded playlist should then be saved to the file named by {@link #EXTRA_FILENAME}
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Name of the {@link SharedPreferences} that hold the current playlist status
     */
    private static final String PREFS_NAME = "fr.norvivan.naturesounds.Audio46137.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    
    /**
     * Default maximum age of a loaded playlist before it is considered stale.
     * A value that is not positive disables the check
     */
    private static final long MAX_AGE_MILLISECONDS = 24l * 60l * 60l * 1000l;
    
    public Audio46137_PlaylistManager() {
        super("Audio46137_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a load started through this intent accepts a
     * playlist of any age. The 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context who, String fileName) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST,
                null,
                who,
                Audio46137_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l);
        return i;
    }
    /**
     * Tries to load a playlist from the specified file
     * @param fileName name of the file from which a playlist can be recovered
     * @param maxAgeMilliseconds if greater than zero, the playlist's actual age
     * will be compared against this one and null will be returned if the former
     * is less than zero or greater than the latter, to signal that the playlist
     * must be updated before it can be used
     * @return the playlist loaded from the file, or null if something goes wrong
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        // Null comes back for a missing file, an I/O error, a stale playlist, or a loader
        // reporting cancelled or failed. Only a cancelled loader leaves the status unchanged.
        Playlist returnValue = null;
        PlaylistStatus errorStatus;
        
        playlistWriter = new Playlist.PlaylistLoader();
        if (playlistWriter == null) return returnValue;
        
        try {
            // Taken before loading, so the age is measured from the start of the load. With the
            // default 86,400,000 ms, a timestamp 25 h old gives 90,000,000 ms and is stale. A
            // timestamp ahead of now gives a negative age and is also stale.
            long currentTime = System.currentTimeMillis();
            playlistWriter.load(this, fileName);
            
            if (playlistWriter.isCancelled() || playlistWriter.hasFailed()) {
                if (playlistWriter.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return returnValue;
            }
            
            long ageMilliseconds = currentTime - playlistWriter.timestamp;
            // Result is only stale if the max age specified is greater than
            // zero and the age is less than zero (i.e. in the future)
            // or greater than the max age specified
            if (maxAgeMilliseconds > 0 &&
                    (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return returnValue;
            }
            
            returnValue = playlistWriter.getPlaylist(this);
            
            // FRESH is set and the playlist handed to AudioService only after the staleness check
            // passes.
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(returnValue);
            return returnValue;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        setStatus(errorStatus);
        
        return returnValue;
    }
    
    /**
     * Gets the persisted status of this playlist
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // The stored string must be a PlaylistStatus constant name, or valueOf throws
        // IllegalArgumentException. setStatus always writes name(), so values written by this
        // class round-trip.
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences ps = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (ps != null && ps.contains(PREF_STATUS_KEY)) {
            state = PlaylistStatus.valueOf(
                    ps.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    /**
     * Returns the common prefix of the actions handled and broadcast by this service
     */
    public static String getActionPrefix() {
        return "fr.norvivan.naturesounds.Audio46137.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file and broadcasts the outcome
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist, such as a save before anything was loaded, or a null or empty name is
        // reported as ERROR_SAVING without throwing.
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        playlistWriter = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistWriter == null) return;
        
        try {
            playlistWriter.save(this, fileName);
            
            // SAVED is persisted before the broadcast, so a receiver calling readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            
            Intent saved = new Intent();
            saved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Updates both the field read by broadcastError and onDestroy and the shared preferences read
     * by the static helpers. commit() writes synchronously, so the status is persisted before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences ps = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (ps != null) {
            SharedPreferences.Editor pse = ps.edit();
            if (pse != null) {
                pse.putString(PREF_STATUS_KEY, newStatus.name());
                pse.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error with the current {@link #setStatus(PlaylistStatus) status},
     * plus the file name and playlist ID when they are given
     */
    private void broadcastError(
            String fileName, String playlistId) {
        // Sends the current status field, so callers must call setStatus before this.
        Intent error = new Intent();
        error.setAction(ACTION_BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * Return the current playlist or null if none has been loaded yet
     * @return the current playlist loaded by this service
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These read the persisted status rather than the field, so any component can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper since) {
        return readStatus(since) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper since) {
        PlaylistStatus status = readStatus(since);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper since) {
        PlaylistStatus status = readStatus(since);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING &&
                playlistWriter != null && (playlistWriter.isPending() || playlistWriter.isRunning())) {
            playlistWriter.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles these one at a time on a worker thread, so an intent queued behind
        // another waits for it to finish.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load, until a later
                // status replaces it.
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECONDS, MAX_AGE_MILLISECONDS);
                
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
                    
                    // Check if the loading operation was cancelled, because in that case
                    // there is no need to notify the client about anything loaded
                    if (cancelled || (playlistWriter != null && playlistWriter.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Takes precedence over a successful result. A cancel arriving just after
                        // loading still drops the playlist, and currentPlaylist keeps its old
                        // value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        // On successfully loading a playlist, the client should be notified
                        if (loadedPlaylist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here; a failed or stale load keeps
                            // the previous one.
                            currentPlaylist = loadedPlaylist;
                            loaded.putExtra(EXTRA_FILENAME, fileName);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so the receiver can tell why nothing was loaded.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on currentPlaylist, so a load or expand must have succeeded
                // earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured here for the error broadcasts below.
                    final String originalPlaylistId = originalPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Missing ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for 0, so all four ids are required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables the save. A null name does not, and savePlaylist then
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    
                    // Nothing is expanded once the operation has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        // Fill in the new playlist from the /res/values arrays
                        Resources activityResources = getResources();
                        if (activityResources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = activityResources.getStringArray(filesResId);
                                String[] titles = activityResources.getStringArray(titlesResId);
                                String[] descriptions = activityResources.getStringArray(descriptionsResId);
                                String[] trackTypes = activityResources.getStringArray(trackTypesResId);
                                
                                // Carry over the original playlist's settings
                                playlistExpander.trackIndex = originalPlaylist.trackIndex;
                                playlistExpander.position = originalPlaylist.position;
                                playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    
                    // Checked after building, so a cancel during expand or build is reported
                    // instead of the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        // On successfully expanding a playlist, the client should be notified
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expanded);
                        }
                        
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first. The
                        // status then moves on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercepted here on the main thread because onHandleIntent would see it only after the
        // running operation ends. The intent still passes to super and reaches onHandleIntent,
        // where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistWriter != null) {
                playlistWriter.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service may drop intents still queued behind the running one.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
