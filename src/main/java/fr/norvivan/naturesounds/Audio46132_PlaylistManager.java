/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a playlist
 * file, optionally rejecting it by age. EXPAND builds a new playlist from the current one plus
 * four string-array resources and may then save it. SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, where the
 * static helpers read it back. The latest loaded or expanded playlist is kept in a static field. A
 * CANCEL intent is acted on in onStartCommand, which flags the running loader or expander to stop.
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

public class Audio46132_PlaylistManager extends IntentService {
    
    /**
     * Also used, minus its final dot, as the shared preferences file name.
     */
    private final static String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46132.PlaylistManager.";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra, since
     * buildLoadIntent always passes 0, meaning any age.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    // Broadcast actions
    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // Actions
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    // Extras
    public final static String EXTRA_PREFIX = "fr.norvivan.naturesounds.PlaylistManager.extra.";
    /**
     * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so senders and receivers must
     * share these constants rather than rebuild the strings.
     */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    // Shared preferences
    private final static String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * PREFS_NAME is ACTION_PREFIX without its trailing dot; this key stores the PlaylistStatus
     * name written by setStatus.
     */
    private final static String PREFS_STATUS_KEY = "STATUS";
    
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    
    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * IntentService worker thread, so these fields are volatile to make cancellation visible
     * across the two.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Builds a LOAD intent for filename with max age 0, so the file is accepted whatever its
     * timestamp.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46132_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /*
     * maxAgeMillisecs > 0 means the playlist can be loaded only if its age is between 0 and maxAgeMillisecs milliseconds.
     * maxAgeMillisecs <= 0 means the playlist is loaded whatever its age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns the playlist only on success, after setting FRESH and notifying AudioService;
        // the other paths return null with the status explaining why: STALE, NOT_FOUND or
        // ERROR_LOADING.
        PlaylistStatus endStatus;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING. A cancelled one leaves the status the caller set.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: now 10,000 and timestamp 4,000 give age 6,000; with maxAgeMillisecs
                // 5,000 the playlist is STALE, and a timestamp later than now (negative age) is
                // also STALE.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                endStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                endStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(endStatus);
        }
        return result;
    }

    // Attempts to save the playlist in a file whose name is given by filename, then broadcasts the outcome.
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast, without
        // touching the loader field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new PlaylistLoader wraps the playlist to perform the save and replaces the loader
        // field.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Records the status in the field and in shared preferences; commit writes synchronously, so a
     * receiver of the broadcast that follows a status change reads the new value through
     * readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends BROADCAST_ERROR carrying the current status name, which tells receivers which step
     * failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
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

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctxt) {
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving too.
     */
    static boolean isLoading(final ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist; 
    }
    
    public Audio46132_PlaylistManager() {
        super("Audio46132_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly, but not while
        // status is SAVING, because savePlaylist reuses the loader field for the save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String url = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit defaults to 24 hours.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (url == null || "".equals(url)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(url, null);
                return;
            }
            playlist = loadPlaylist(url, maxAgeMillisecs);
            // Cancellation is checked after loading and wins over a successful result, so a
            // cancelled load never replaces currentPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(url, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers can fetch the
                    // playlist with getCurrentPlaylist.
                    Audio46132_PlaylistManager.currentPlaylist = playlist;
                    bIntent.putExtra(EXTRA_FILENAME, url);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
            } else {
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                bIntent.putExtra(EXTRA_STATUS, status.name());
                bIntent.putExtra(EXTRA_FILENAME, url);
                broadcastManager.sendBroadcast(bIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of currentPlaylist; its id is kept for error broadcasts even if
            // expansion fails.
            final Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Callers must supply all four array resource ids; the default 0 is not a resource id,
            // so getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // Saving requires the extra set to true and a non-empty filename; a null filename
            // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander inherits the source's base directory, extension,
                        // subdirectory and MIME type, so the expanded playlist keeps the source's
                        // file settings.
                        expander.baseDir = source.baseDir;
                        expander.extension = source.extension;
                        expander.subDir = source.subDir;
                        expander.mimeType = source.mimeType;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // A cancel during expansion discards the built playlist and reports
            // CANCELLED_EXPANDING with the source id.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the source playlist, before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(source);
                if (playlist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio46132_PlaylistManager.currentPlaylist = playlist;
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
                // Saving follows the EXPANDED broadcast, and its status (SAVED or ERROR_SAVING)
                // overwrites EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now, which may be null; savePlaylist then
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queuing, so a CANCEL reaches the running job at once
        // instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
