/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts named ACTION_PREFIX plus a suffix. Each
 * request records a PlaylistStatus in the status field and in private shared preferences, so other
 * components can poll it through readStatus, isLoading, isSaving and isExpanding. A successful
 * load or expansion replaces the static currentPlaylist before its broadcast is sent, and
 * expansion works on whatever playlist an earlier load or setCurrentPlaylist left there. A CANCEL
 * request is handled on the main thread in onStartCommand, which marks the flag and the live tasks
 * so the worker sees the cancel when it checks.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a background thread, without blocking the UI thread.
 */
public class Audio46109_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are this prefix plus a suffix below, e.g.
     * "fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_LOADED"; receivers
     * must register the joined string.
     */
    private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46109.PlaylistManager.";
    /**
     * The four request actions are full strings matched with equals in onHandleIntent and
     * onStartCommand; unlike the broadcast suffixes below, they are not joined to ACTION_PREFIX.
     */
    private static final String ACTION_LOAD = "fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.CANCEL";
    /**
     * Broadcast suffixes; each is sent as ACTION_PREFIX plus the suffix, with CATEGORY_DEFAULT
     * added.
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "broadcast.ERROR";
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    /**
     * Extra keys read from request intents or written to broadcasts; EXTRA_FILENAME is used in
     * both directions.
     */
    private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file is this prefix plus "PlaylistManager", holding the status as an enum
     * name under SHARED_PREFS_KEY_STATUS; readStatus and setStatus must build the same file name.
     */
    private static final String SHARED_PREFS_ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46109.";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    
    // The tasks which respectively load or save a playlist file,
    // and expand a playlist.
    private volatile Playlist.PlaylistLoader task;
    /**
     * Both task fields are volatile because onStartCommand and onDestroy read and cancel them on
     * the main thread while onHandleIntent runs them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // Cancellation flag, set by a CANCEL action in onStartCommand().
    private volatile boolean cancelled;
    
    // Current status, also persisted in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Local broadcast manager used to notify listeners.
    private LocalBroadcastManager broadcastManager;
    
    /** Current playlist, shared with the rest of the application. **/
    private static Playlist currentPlaylist;
    
    /**
     * Static, so the playlist outlives service instances; it stays null until a load succeeds or
     * setCurrentPlaylist is called, and EXPAND ends in ERROR_EXPANDING while it is null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio46109_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge is above zero.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }
    
    static boolean isExpanding(ContextWrapper w) {
        return (readStatus(w) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expansion shows as busy
     * for both.
     */
    static boolean isLoading(ContextWrapper w) {
        PlaylistStatus currentStatus = readStatus(w);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper w) {
        PlaylistStatus currentStatus = readStatus(w);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * With no stored value this returns UNKNOWN; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(SHARED_PREFS_ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String s = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Returns null on cancel, failure, stale file or I/O error. On cancel the status is left
     * unchanged, at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        if ((task = new Playlist.PlaylistLoader()) == null) {
            return result;
        }
        PlaylistStatus newStatus;
        try {
            // The clock is read before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            task.load(this, filename);
            // A cancelled load returns null with the status still LOADING; onHandleIntent then
            // sees task.isCancelled() and reports CANCELLED_LOADING.
            if (task.isCancelled() || task.hasFailed()) {
                if (task.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            long age = now - task.timestamp;
            // Example: maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms before now
            // gives age 90,000,000, so STALE; a timestamp after now gives a negative age, also
            // STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = task.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the result in currentPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e2) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return result;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader built around it; a null playlist, or a null or
     * empty filename, skips writing and gives ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean sendErrorBroadcast = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well as in onHandleIntent, so a save after expansion also
            // shows as saving and onDestroy leaves it running.
            setStatus(PlaylistStatus.SAVING);
            if ((task = new Playlist.PlaylistLoader(playlist)) == null) {
                return;
            } else try {
                task.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify listeners that the playlist was saved.
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
                i.addCategory(CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast = true;
            }
        } else {
            sendErrorBroadcast = true;
        }
        if (sendErrorBroadcast) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case the error broadcast carries no filename
            // extra.
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is updated before persisting so that broadcastError, which reads status, reports
     * the new value; every error path calls setStatus before broadcastError.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        // Persist the status so that other components can read it.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so once it returns, readStatus in other
                // components sees this value before the following broadcast is sent.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name; filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + ACTION_PLAYLIST_ERROR);
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    
    /**
     * Receivers join this prefix to a broadcast suffix to build the action they register for.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio46109_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio46109_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not cut short; a load, or an
        // expansion, that is still pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && task != null && (task.isPending() || task.isRunning())) {
            task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
     * never overlap; each branch sets its busy status before any work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets intent from startService(), not Activity's intents.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, used only when the extra is
                // missing; intents from buildLoadIntent carry 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, because a cancelled load also
                    // returns null and would otherwise be reported as NOT_LOADED with status still
                    // LOADING.
                    if (cancelled || (task != null && task.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Notify listeners.
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
                            i.addCategory(CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else { // failed
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // This local shadows the static field; the static one is reassigned below by its
                // class-qualified name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // Missing resource-id extras default to 0, which getStringArray cannot resolve
                    // and rejects with Resources.NotFoundException.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdComments = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving is still attempted
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The flag set by a CANCEL in onStartCommand is checked here once, before
                    // expansion starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) { // Not cancelled and valid playlist
                        Resources res = getResources();
                        if (res != null) {
                            if ((expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null) {
                                String[] files = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] comments = res.getStringArray(resIdComments);
                                String[] tracksType = res.getStringArray(resIdTrackTypes);
                                // Metadata is copied so the expanded playlist keeps the category,
                                // author, description and version; id and name go through the
                                // constructor.
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.version = currentPlaylist.version;
                                expandedPlaylist = expander.expand(files, titles, comments, tracksType).build();
                            }
                        }
                    }
                    // A cancel during expand() is detected through the expander itself, as the
                    // cancelled flag was checked only before expansion.
                    if (expander != null && expander.isCancelled()) { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) { // succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // Notify listeners.
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(CATEGORY_DEFAULT);
                            Audio46109_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else { // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }
    
    /**
     * Runs on the main thread as each startService intent arrives, before it is queued, so a
     * CANCEL takes effect while a worker request is still in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, loader state and expander are all marked, as the LOAD branch checks
                // each of them after its work.
                cancelled = true;
                if (task != null) {
                    task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent itself is still queued by super.onStartCommand and does
                // nothing in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
