/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to private SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isSaving helpers can query it from any context. A
 * successful load or expand stores its result in the static loadedPlaylist, which later expand and
 * save requests read, so those requests need a prior load or a call to setLoadedPlaylist. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the current loader or expander; onHandleIntent does nothing for them.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio46146_PlaylistManager extends IntentService {
    /**
     * The four action names and the five broadcast names share the prefix returned by
     * getActionPrefix; the extra keys use a different prefix.
     */
    private static final String ACTION_CANCEL = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. createLoadIntent puts 0, which disables the age check, while an
     * intent without this extra gets 86400000 ms (one day) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays handed to the expander; an intent without them yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
    
    /**
     * Status is stored under PREFERENCES_STATUS as the enum constant's name and read back with
     * valueOf.
     */
    private static final String PREFERENCES_NAME = "fr.norvivan.naturesounds.Audio46146.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    
    /**
     * Static so it outlives a single service instance; load and expand write it, and expand and
     * save read it.
     */
    private static Playlist loadedPlaylist = null;       // Holds the most recently loaded or expanded playlist
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    
    public Audio46146_PlaylistManager() {
        super("Audio46146_PlaylistManager");
    }

    /**
     * With max age 0, loadPlaylist accepts a cached playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46146_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeded and passed the age check, and sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING on the way; the caller decides what to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled, the status is left as the caller set it (LOADING)
                // and null is returned. If it failed, null is returned with ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    
                    // Example: timestamp 1000 and now 5000 give an age of 4000 ms, accepted with a
                    // one-day limit; a timestamp later than now gives a negative age, which counts
                    // as stale.
                    long actualAge = now - playlistLoader.timestamp;
                    if (maxAge <= 0 || (actualAge >= 0 && actualAge <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
    
                        setStatus(PlaylistStatus.FRESH);
                            
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {    // Cached playlist is stale!
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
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
     * Returns UNKNOWN when nothing has been stored yet. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }
    
    public static String getActionPrefix() {
        return "fr.norvivan.naturesounds.Audio46146.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to the error path. On success
     * it sets SAVED and broadcasts PLAYLIST_SAVED with the filename; on an IOException it sets
     * ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // The loader is stored in the shared field so onDestroy and onStartCommand can reach
            // it; onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    
                    success = true;
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Playlist was saved to file - broadcast event!
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * isExpanding, isLoading and isSaving read the persisted status, not the instance field, so
     * they work without a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every broadcast finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
        // not turned into a cancelled one.
        if (status != PlaylistStatus.SAVING) {
            // Only cancel a pending load request if there is one
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // Cancel expanding if there's an expander still working
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Handles the load, expand and save requests on the worker thread, one
     * Intent at a time.
     * 
     * @param intent
     *            The value passed to {@link android.content.Context#startService(android.content.Intent)} .
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so a request without a filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Any of three signals marks the load as cancelled: the service flag, the
                    // loader's own state, or a cancelled expander from an earlier request.
                    if (!cancelled 
                            && (playlistLoader == null || !playlistLoader.isCancelled()) 
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;  // Save loaded playlist into static holding cell
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                            
                        } else {    // Error loading playlist
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {    // Loading was cancelled
                        // A cancelled load gets CANCELLED_LOADING and an ERROR broadcast, even if
                        // a playlist was returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {    // Required parameter was missing, don't even bother trying to process
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding works only on the playlist left by an earlier load, expand or
                // setLoadedPlaylist call.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);   // Used as save filename
                    // A missing filename is null, and a null filename passes this test, so the
                    // save flag is still read; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
    
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request stops it here, with no expander
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // Each id must name a string array resource; otherwise
                                // getStringArray throws Resources.NotFoundException, including for
                                // the default 0.
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the URL prefix and the three sid values from
                                // the source playlist; the track arrays come from resources.
                                playlistExpander.trackUrlPrefix = playlist.trackUrlPrefix;
                                playlistExpander.speakerSid = playlist.speakerSid;
                                playlistExpander.programSid = playlist.programSid;
                                playlistExpander.cardSid = playlist.cardSid;
                                expandedPlaylist = playlistExpander.expand(
                                        trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                
                    // Cancellation is checked before success, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Was expanding cancelled?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
        
                        AudioService.onPlaylistExpanded(playlist);
                    
                        // Playlist was expanded - broadcast event!
                        if (expandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later save writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;  // Save expanded playlist into static holding cell
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
        
                        // Should playlist be saved to file after expanding?
                        if (saveAfterExpanding) {
                            // Save playlist without having to call ACTION_SAVE explicitly
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {    // No loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared; a null one ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No need to do anything here - onStartCommand will take care of it
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
