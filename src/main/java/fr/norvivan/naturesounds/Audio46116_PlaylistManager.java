/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a file
 * through Playlist.PlaylistLoader, EXPAND builds a larger playlist from four string-array
 * resources with Playlist.PlaylistExpander, and SAVE writes the current playlist. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so static helpers
 * such as isLoading can be queried from other components, and each outcome is announced through
 * LocalBroadcastManager. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it. CANCEL is caught in onStartCommand on the main thread,
 * where it marks the running loader or expander cancelled.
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
 * Loads, expands and saves playlists in the background, without blocking the UI thread.
 */
public class Audio46116_PlaylistManager extends IntentService {
    
    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field, like the loader, so onStartCommand and onDestroy on the main thread can
     * cancel work running on the worker thread; volatile makes the worker's assignment visible
     * there.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Whether this service has been cancelled
    private volatile boolean cancelled;
    
    // Current playlist
    private static Playlist currentPlaylist;
    
    /**
     * Service constructor
     */
    public Audio46116_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio46116_PlaylistManager");
    }
    
    /**
     * Create intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The action equals actionPrefix() plus "action.LOAD", while the extra keys use the
        // shorter "fr.norvivan.naturesounds.PlaylistManager.extra." prefix, so receivers must use
        // those exact keys.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.LOAD", null, context, Audio46116_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the age test in loadPlaylist, which only runs when maxAgeMillis
        // > 0, so this intent never yields STALE; an intent without this extra gets the one-day
        // default in onHandleIntent instead.
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading starts so a CANCEL arriving meanwhile can set its
        // state to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                // Blocks the worker thread until the file is read, cancelled or failed.
                loader.load(this, fileName);
                // Returns null. A failure sets ERROR_LOADING before PLAYLIST_NOT_LOADED is sent;
                // a cancellation becomes CANCELLED_LOADING in onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Stopped while loading
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                // Check age
                long age = start - loader.timestamp;
                // Example: start 1,000,000 and timestamp 900,000 give age 100,000, which passes a
                // one-day limit of 86,400,000; a timestamp later than start gives a negative age
                // and is treated as stale too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // FRESH is stored before AudioService.onPlaylistLoaded runs, so a readStatus call
                // made from there already sees the load as done.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Reached only after a caught exception, so the result is null with NOT_FOUND or
        // ERROR_LOADING already stored.
        return playlist;
    }

    /**
     * Read status from preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preference file setStatus writes, so any component with a Context can see
        // the service's latest status without binding to it.
        SharedPreferences prefs = context.getSharedPreferences("fr.norvivan.naturesounds.Audio46116.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text is turned back with valueOf, which throws IllegalArgumentException
            // if it names no PlaylistStatus constant, so renaming a constant stops values stored
            // under the old name from being read.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Return the string at the beginning of each intent action this service gets
     */
    public static String actionPrefix() {
        // Action strings are this prefix plus "action." and a verb (LOAD, EXPAND, SAVE, CANCEL);
        // broadcasts use it plus "broadcast." and an event name.
        return "fr.norvivan.naturesounds.Audio46116.PlaylistManager.";
    }
    
    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so the value outlives a service instance and is shared by every
        // instance and caller in the process.
        Audio46116_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Save a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name ends here with ERROR_SAVING and an error
        // broadcast, which carries the file name only if it is not null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Storing SAVING early also keeps onDestroy from marking the loader cancelled while the
        // save runs.
        setStatus(PlaylistStatus.SAVING);
        
        // The loader is built around the playlist to use its save method, and replaces any loader
        // left from an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            // Reached only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            
            // Notify listeners
            Intent intent = new Intent();
            intent.setAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Save status in preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcastError and onDestroy in this instance; the preference copy
        // serves readStatus. commit() writes synchronously, so the new status is stored before any
        // broadcast that follows.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("fr.norvivan.naturesounds.Audio46116.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send an error broadcast to listeners
     */
    private void broadcastError(String fileName, String playlistId) {
        // Error
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the field's current value, so each caller stores the error status
        // first, as every call here does.
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());

        // File name and playlist ID are optional and added only when non-null, so receivers must
        // expect either to be missing.
        if (fileName != null) {
            intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Get whether the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get whether the playlist is currently being loaded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, since an EXPAND can end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get whether the playlist is currently being saved
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Set in onCreate, which runs before any onHandleIntent, so every send below has a
     * broadcaster.
     */
    private LocalBroadcastManager broadcaster;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left untouched so the save in progress is not marked
        // cancelled; otherwise a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // A pending or running expansion is cancelled as well.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
        if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so isLoading is true as soon as
            // the intent starts running.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            // Load from file
            String fileName = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");

            // When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
            // createLoadIntent always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60 * 60 * 1000);

            // Load
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;                
            }
            playlist = loadPlaylist(fileName, maxAgeMillis);

            // Checked after loading: the cancelled flag from onStartCommand or a cancelled loader
            // turns any result into CANCELLED_LOADING. The expander field keeps its value from an
            // earlier EXPAND on this instance, so its cancelled state also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers calling
                    // getCurrentPlaylist see the new playlist; the broadcast itself carries only
                    // the file name and playlist ID.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else {
                // Not loaded
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra gives the reason stored by loadPlaylist, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                notLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
            // come first; with none, the else branch reports ERROR_EXPANDING with no ID.
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            
            if (originalPlaylist != null) {
                playlistId = originalPlaylist.id;
                // Each resource ID defaults to 0 when its extra is missing; 0 is not a valid
                // resource ID, so getStringArray would throw Resources.NotFoundException, and
                // callers must supply all four.
                int filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
                // Only an empty name disables saving: a missing name gives null, the test passes,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // Expand
                if (cancelled) {
                    // A CANCEL handled before expansion starts stops here without reading any
                    // resources.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before the expansion runs so a CANCEL from
                        // onStartCommand can reach it.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            String [] files = resources.getStringArray(filesResId);
                            String [] titles = resources.getStringArray(titlesResId);
                            String [] descriptions = resources.getStringArray(descriptionsResId);
                            String [] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // Copies the original's metadata onto the expander before building.
                            expander.title = originalPlaylist.title;
                            expander.description = originalPlaylist.description;
                            expander.author = originalPlaylist.author;
                            expander.category = originalPlaylist.category;
                            
                            // Expansion and build run synchronously on the worker thread; the four
                            // arrays are passed in the same order they were read.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((expander != null && expander.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the original playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null) {
                        // Expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving comes after the broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, and receivers get
                    // PLAYLIST_EXPANDED before any save result.
                    if (saveAfterExpanding) {
                        // Save
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else {
                // Error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is stored before savePlaylist checks its input; a null current playlist or
            // missing name then turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Save to file
            savePlaylist(currentPlaylist, intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME"));
        } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with earlier work instead of waiting its turn.
        if (intent != null && "fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() ends the service, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }
        // CANCEL is still passed on and queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
