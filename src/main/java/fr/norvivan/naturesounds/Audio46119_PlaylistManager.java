/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step writes a status through
 * setStatus into private SharedPreferences, so the static getStatus helpers can read it from any
 * ContextWrapper, even while no instance runs. The loaded or expanded playlist lives in a static
 * field shared across instances: expand reads it and replaces it, and save writes it, so a
 * successful load or setCurrentPlaylist must come first. A cancel intent is handled in
 * onStartCommand on the main thread, where it marks the live loader or expander cancelled; the
 * worker checks those marks after each step.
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
 * Loads, expands and saves Playlists
 */
public class Audio46119_PlaylistManager extends IntentService {

    // Preferences
    private static final String PREFS_NAME_PLAYLIST_MANAGER = "fr.norvivan.naturesounds.Audio46119.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name and getStatus reads it back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    // Action prefix
    private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46119.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD    =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  =  ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    =  ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  =  ACTION_PREFIX + "action.CANCEL";

    // Broadcasts Intents
    private static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR        = ACTION_PREFIX + "broadcast.ERROR";


    // Parameters
    private static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The expand branch honours this only when the filename extra is not empty; a missing filename
     * still passes that test and then makes savePlaylist report ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries playlist.id on loaded and expanded broadcasts, and on error broadcasts whenever an
     * id is known.
     */
    private static final String PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras hold string-array resource ids for the expand request; getIntExtra yields
     * 0 when one is absent.
     */
    private static final String EXTRA_TITLES = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TYPES = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";


    /**
     * Static so the playlist outlives each service instance; load and expand write it on the
     * worker thread and setCurrentPlaylist from callers, with no locking.
     */
    private static Playlist currentPlaylist ;
    /**
     * In-memory copy of the last status set by this instance, read by onDestroy and
     * broadcastError; it starts as UNKNOWN for each instance, while the stored preference keeps
     * the previous value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and must see the
     * loader, the expander and the cancel flag as the worker thread left them, and the reverse.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled ;

    // Sends Intents
    private LocalBroadcastManager broadcastManager;

    public Audio46119_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio46119_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ string in this class begins with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Passing 0 as the max age disables the check in loadPlaylist; without this extra
     * onHandleIntent would apply its one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // No age check (always load fresh playlist file)
        return intent;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;}

    /**
     * Works without a running service because it reads only the stored preference; returns UNKNOWN
     * when the key is absent. For example, after a successful load the stored "FRESH" yields
     * PlaylistStatus.FRESH.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String name = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The stored value persists across process restarts, so these report the last status written,
     * not whether work is running now.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Load Playlist from Local file
    // if maxAgeMillis <= 0 the age of the playlist is not checked.

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on cancel, failure, a stale file, a missing file or an I/O error, so
        // callers must read status to tell these apart. On cancel the status is left as the
        // caller set it; a failure sets ERROR_LOADING.
        Playlist playlist = null;
        // Stored in the field before load runs so that a cancel from onStartCommand or onDestroy
        // can reach this loader while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long ageMillis;
                // Taken before loading, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                // fresh under a one-day limit; a timestamp later than now gives a negative age and
                // counts as STALE.
                ageMillis = now - loader.timestamp;
                if (maxAgeMillis > 0) {
                    // Check age of playlist
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        // Playlist timestamp is invalid or too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                // FRESH is stored before AudioService is told, so a status read during that call
                // already reports the playlist as loaded.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null playlist, null filename and empty filename all end as ERROR_SAVING with an error
     * broadcast; success stores SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            errorSaving = true;
        }
        if (!errorSaving) {
            // SAVING is set before the write because onDestroy leaves the loader alone while that
            // status holds.
            setStatus(PlaylistStatus.SAVING);
            // Save playlist to file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Store/update Playlist load/expand status
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, called right after, puts the new status in its
        // extra.
        this.status = status;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    // Send error notification
    private void broadcastError(String filename, String id) {
        // Always carries the current status name, which is how receivers tell the error kinds
        // apart; filename and id are added only when not null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one writing the file, so it is not marked
        // cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an immediately
                // rejected request passes through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load always
                    // reports CANCELLED_LOADING through the error broadcast, never
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            doneIntent.putExtra(EXTRA_FILENAME, filename);
                            doneIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            errorIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Check parameters
                boolean saveAfterExpanding = false;
                String filename = null;
                int titlesResId = 0;
                int filesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                Playlist playlist = null;
				// A local snapshot, so a setCurrentPlaylist call during expansion does not change
				// the playlist being expanded.
				Playlist unexpandedPlaylist = currentPlaylist;
                String id = null;

                if (unexpandedPlaylist != null) {
                    id = unexpandedPlaylist.id;
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so the request must carry all four array ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    typesResId = intent.getIntExtra(EXTRA_TYPES, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return ;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs so onStartCommand and
                                // onDestroy can cancel it.
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // Metadata is copied from the unexpanded playlist; build then
                                    // produces the expanded playlist that replaces it.
                                    expander.title = unexpandedPlaylist.title;
                                    expander.author = unexpandedPlaylist.author;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.version = unexpandedPlaylist.version;
                                    playlist = expander.expand(filenames, titles, descriptions, types).build();
                                }

                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion never replaces
                    // currentPlaylist even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return ;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            doneIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                        // Saving runs after the EXPANDED broadcast; savePlaylist then moves the
                        // status on to SAVING and to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or missing filename makes savePlaylist store
                // ERROR_SAVING and broadcast an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and reaches onHandleIntent, where
            // its branch does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
