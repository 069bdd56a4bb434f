/*
 * Runs playlist work on the IntentService's single worker thread. Load intents read a playlist
 * file and check its age, expand intents rebuild the static current playlist from four
 * string-array resources, and save intents write it to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can report progress
 * without a service instance. Results go out as local broadcasts, and a successful load or
 * expansion replaces the current playlist. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the volatile loader, expander and cancelled fields that the worker then
 * tests.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46118_PlaylistManager extends IntentService {
    /**
     * Prefixes every intent and broadcast action this service uses; receivers get it through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "fr.norvivan.naturesounds.Audio46118.PlaylistManager.";
    /** extras use a prefix without the activity name */
    private static final String EXTRA_PREFIX =
            "fr.norvivan.naturesounds.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** maximum milliseconds since file modification, for cached playlist to be considered fresh */
    private static final long DEFAULT_PEM = 24 * 60 * 60 * 1000;

    /** current playlist */
    private static Playlist currentPlaylist;
    /** object used to load playlist */
    private volatile Playlist.PlaylistLoader loader;
    /** object used to expand playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** status, saved to shared preferences */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** used to broadcast information about updates to playlist */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /** cancel loading or expanding */
    private volatile boolean cancelled;


    public Audio46118_PlaylistManager() {
        super("Audio46118_PlaylistManager");
    }

    /**
     * Builds an intent the caller must start the service with; the max age of 0 turns the
     * staleness check off, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
                context, Audio46118_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough. On cancel, failure, staleness
     * or a missing file it returns null, and except on cancel it leaves a matching status for the
     * caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long ts = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long condate = loader.timestamp;
                long age = ts - condate;
                // A max age of 0 or less skips the check. With 86,400,000 ms and a timestamp 25
                // hours earlier, age is 90,000,000 and the playlist is stale. A negative age, from
                // a timestamp later than ts, counts as stale too.
                if (maxage > 0L && (age < 0L || age > maxage)) {
                    // status: cached playlist is stale
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                // status: loaded and fresh
                updateStatus(PlaylistStatus.FRESH);
                // The audio service hears of the playlist before onHandleIntent stores it as
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // status: not found
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                // FileNotFoundException is a subclass of IOException and is caught above; any
                // other IOException is logged and reported as a load error.
                ioex.printStackTrace();
                // status: error loading
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last committed status from the same preferences file that updateStatus writes, and
     * returns UNKNOWN when no status was ever stored; it needs no running service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextw.getSharedPreferences("fr.norvivan.naturesounds.Audio46118.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Broadcast actions sent here are this prefix plus broadcast.PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the static playlist that expand and save intents read; a later load or expansion
     * overwrites it.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, or a null or empty filename, gives ERROR_SAVING and an
     * error broadcast without writing anything.
     */
    private void savePlaylist(Playlist plst, String filename) {
        if (plst == null || filename == null || "".equals(filename)) {
            // status: error saving
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // status: saving playlist
        updateStatus(PlaylistStatus.SAVING);
        // Keeping the wrapper in loader lets onDestroy see it, and onDestroy leaves it alone while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(plst);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // status: saved playlist
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the in-memory status and commits it synchronously, so readStatus in another component
     * sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences sp = getSharedPreferences("fr.norvivan.naturesounds.Audio46118.PlaylistManager",
                MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast that carries the current status name, so callers set the specific
     * error status first. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String plstId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if (plstId != null)
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", plstId);
        localBroadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextw) {
        return (readStatus(contextw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, so they report what the last update stored, even when
     * called from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextw) {
        PlaylistStatus stat = readStatus(contextw);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextw) {
        PlaylistStatus stat = readStatus(contextw);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // The broadcast manager set below is used by every result path, and onCreate finishes
        // before any intent reaches onHandleIntent.
        super.onCreate();
        // get a local broadcast manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is under way, so
        // stopping the service does not cancel a save.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        // now destroy the service
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The load path validates the filename, loads, then broadcasts one of three outcomes.
            if (ACTION_LOAD.equals(action)) {
                // status: load playlist
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Without a max-age extra the default of 24*60*60*1000 = 86,400,000 ms applies;
                // createLoadIntent always sends 0 instead.
                long maxage = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_PEM);
                // A missing or empty filename ends with ERROR_LOADING and an error broadcast
                // without creating a loader.
                if (filename == null || "".equals(filename)) {
                    // status: error loading
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist plst = loadPlaylist(filename, maxage);
                // Cancellation is checked first, because a cancelled load also returns null and
                // would otherwise be reported as PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // status: cancelled loading
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (plst != null) {
                    if (plst != null) {
                        Intent bcst_intent = new Intent();
                        bcst_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        bcst_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = plst;
                        bcst_intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        bcst_intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                                plst.id);
                        localBroadcastManager.sendBroadcast(bcst_intent);
                    }
                }
                else {
                    Intent bcst_intent = new Intent();
                    bcst_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    bcst_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is what loadPlaylist left, for example STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    bcst_intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    bcst_intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bcst_intent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // status: expand playlist
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist; without one it ends with
                // ERROR_EXPANDING and an error broadcast.
                Playlist plst = currentPlaylist;
                if (plst == null) {
                    // status: error expanding
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String plstid = plst.id;
                Playlist eplst = null;
                String filename = "";
                boolean saveAfterExpanding = false;
                // Each resource-id extra defaults to 0 when absent. The ids must name string-array
                // resources, because getStringArray throws Resources.NotFoundException for an id
                // it cannot find.
                int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                int descsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int typesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Only an empty filename turns saving off. A null one still reads the flag, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    // status: expansion was cancelled
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plst.id);
                    return;
                }
                else if (plst != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander receives only the id and name, so the rest of the playlist
                        // metadata is copied across below before expanding.
                        expander = new Playlist.PlaylistExpander(plst.id, plst.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descsId);
                            String[] types = res.getStringArray(typesId);
                            expander.description = plst.description;
                            expander.date = plst.date;
                            expander.creator = plst.creator;
                            expander.image = plst.image;
                            eplst = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives during expansion wins over any result, so a built playlist
                // is discarded and does not become current.
                if (expander != null && expander.isCancelled()) {
                    // status: expansion was cancelled
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plstid);
                }
                else if (eplst != null) {
                    // status: playlist expanded
                    updateStatus(PlaylistStatus.EXPANDED);
                    // notify audio service
                    AudioService.onPlaylistExpanded(plst);
                    if (eplst != null) {
                        Intent bcst_intent = new Intent();
                        bcst_intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        bcst_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, and
                        // it is the one saved when saving is requested.
                        currentPlaylist = eplst;
                        bcst_intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                                eplst.id);
                        localBroadcastManager.sendBroadcast(bcst_intent);
                    }
                    // Saving runs on this same worker thread, so the status moves on from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(eplst, filename);
                    }
                }
                else {
                    // status: error expanding playlist
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plstid);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // status: save current playlist to file
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist plst = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(plst, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if service is cancelled, do necessary cleanup
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread, so these volatile writes become visible to
            // the worker thread, which tests them once load or expand returns.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Stop the service
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
