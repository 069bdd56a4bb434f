/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is caught earlier, in onStartCommand on the main thread, and reaches the running
 * work through volatile flags and the live loader or expander. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences under "STATUS", so other components can poll it through
 * readStatus and the isSavingOrExpanding-style helpers. A successful load or expand puts its
 * result in the static currentPlaylist, which later EXPAND and SAVE intents read, so a LOAD or
 * setCurrentPlaylist must come first. Outcomes go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error), and the error broadcast carries the status name.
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

public class Audio46115_PlaylistManager extends IntentService {

    @Override
    public void onCreate () {
        super.onCreate();
        // Set before any intent is handled; every broadcast from onHandleIntent and its helpers
        // goes through this manager, so it reaches only receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While the status is SAVING the loader belongs to a save and is left alone; a load still
        // pending or running is marked CANCELLED, which loadPlaylist and onHandleIntent check
        // through isCancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so cancellation reaches
            // work already running in onHandleIntent; the CANCEL intent is still passed to super
            // and is ignored there.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent (Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the 24 h default applies; createLoadIntent sends 0, which
                // turns the staleness check off.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns because a cancel can arrive from the main
                // thread at any time; a cancelled load ends as CANCELLED_LOADING even when pl is
                // not null, and currentPlaylist keeps its old value.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (pl != null) {
                    if (pl != null) {
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = pl;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    final Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist left; with no playlist it
                // fails as ERROR_EXPANDING, and the broadcast has neither filename nor id.
                Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String pid = pl.id;
                // Each resource id defaults to 0 when its extra is absent; the four ids name
                // string arrays that are passed to expand in this order.
                final int files_res_id =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says, but a null one does
                // not. Example: filename "" with the extra true gives save false; filename null
                // with the extra true reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean save =
                        ("".equals(filename) ?
                         false :
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the loaded playlist's id and name and copies
                        // its author, language, description and version, so those carry over while
                        // the tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            final String[] files =
                                    res.getStringArray(files_res_id);
                            final String[] titles =
                                    res.getStringArray(titles_res_id);
                            final String[] descriptions =
                                    res.getStringArray(descriptions_res_id);
                            final String[] track_types =
                                    res.getStringArray(track_types_res_id);

                            expander.author = pl.author;
                            expander.language = pl.language;
                            expander.description = pl.description;
                            expander.version = pl.version;
                            // The built playlist replaces pl; pid, read before, still names the
                            // playlist in error broadcasts if pl ends up null.
                            pl = expander.expand(files, titles, descriptions, track_types).build();
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }
                }

                // onStartCommand or onDestroy may cancel the expander while expand runs; the
                // result is dropped in that case.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (pl != null) {
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist takes the expanded playlist only here, after the cancel
                        // check, and the broadcast sends its id.
                        currentPlaylist = pl;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    // Saving runs inside this same intent, after the EXPANDED broadcast, and moves
                    // the status on to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds; a null playlist or a missing
                // filename ends as ERROR_SAVING in savePlaylist.
                Playlist pl = currentPlaylist;
                savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Returns the playlist only when the file was read, not cancelled and fresh enough, and leaves
     * FRESH as the status. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or,
     * when cancelled, with the status still LOADING. The new loader is kept in the field so that
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist
    loadPlaylist (String filename, long maxAgeMillis) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header read. Example: saved 25 h ago with the 24 h
                // default gives an age of 90,000,000 ms > 86,400,000, so STALE. A negative age
                // means a future timestamp and also counts as stale. A maxAgeMillis of 0 or less
                // skips the check.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (pl);
                }

                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                }

                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the load before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (pl);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps pl in a new loader, which replaces the field, writes it under
     * filename and broadcasts SAVED with that filename.
     */
    private void
    savePlaylist (Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the EXPAND path arrives here with status EXPANDED; while the status is
        // SAVING, onDestroy leaves this loader alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    public static final String SPN = "fr.norvivan.naturesounds.Audio46115.PlaylistManager";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance, which ends once its queue is empty; later
     * intents and getCurrentPlaylist read it here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Both fields hold the job in progress so the main thread can cancel it; each load or save
     * replaces loader with a new one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent; once it is true, LOAD reports CANCELLED_LOADING and EXPAND
     * reports CANCELLED_EXPANDING for this instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;


    public static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";

    public static String
    getActionPrefix () {
        return (SPN + ".");
    }

    /**
     * This value comes from a method call, so it is not a compile-time constant and must stay
     * declared above the strings built from it; declared below them, they would be built while it
     * is still null. Example: ACTION_LOAD is SPN + "." + "action.LOAD".
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    public Audio46115_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio46115_PlaylistManager");
    }


    static Intent
    createLoadIntent (Context ctx, String filename) {
        Intent intent = new Intent(Audio46115_PlaylistManager.ACTION_LOAD, null,
                                   ctx, Audio46115_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a readable saved
        // playlist loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return (intent);
    }

    static Playlist
    getCurrentPlaylist () {
        return (currentPlaylist);
    }

    static void
    setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void
    setStatus (PlaylistStatus status) {
        // The field and the stored copy change together; commit returns only after the write, so a
        // readStatus that follows sees the new value.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SPN, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name must match a PlaylistStatus constant,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus
    readStatus (ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SPN, 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return (status);
    }

    static boolean
    isSavingOrExpanding (ContextWrapper ctx) {
        // These helpers read the persisted status, so they answer from the last setStatus call
        // even when no service instance is running.
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean
    isLoadingOrExpanding (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean
    isExpanding (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * That is 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = (24L * 60L * 60L * 1000L); //24 hrs


    private void
    broadcastError (String filename, String pid) {
        final Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            bintent.putExtra(EXTRA_PLAYLIST_ID, pid);
        }

        broadcastManager.sendBroadcast(bintent);
    }
}
