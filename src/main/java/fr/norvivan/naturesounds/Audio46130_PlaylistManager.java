/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through in-process LocalBroadcastManager
 * broadcasts. Every step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so the static isLoading, isExpanding, isSaving and readStatus helpers can
 * check progress from any context. The loaded or expanded Playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read as their input, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is handled in onStartCommand on the main thread, where it sets flags on the
 * loader and expander that the worker thread checks.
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

public class Audio46130_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand when a CANCEL arrives. LOAD checks it after loading, and EXPAND checks
     * it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * The loader most recently created by loadPlaylist or savePlaylist. onStartCommand and
     * onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each EXPAND. onStartCommand and onDestroy call cancel() on it, and EXPAND checks
     * isCancelled() after expand() returns.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. EXPAND and SAVE take their input from here.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a LOAD request for the given file. A max age of 0 turns off the staleness test in
     * loadPlaylist, so a file of any age is accepted. An intent without this extra gets the
     * default instead: 86400000 ms = 24 × 3600 × 1000, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent loadIntent = new Intent("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.LOAD", null, context, Audio46130_PlaylistManager.class);

        loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting for a load also waits through an
     * expansion.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN if nothing has been stored yet.
     * valueOf needs the stored text to match a constant name exactly, and it does because
     * setStatus stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("fr.norvivan.naturesounds.Audio46130.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefsName() {
        return "fr.norvivan.naturesounds.Audio46130.PlaylistManager.";
    }

    public Audio46130_PlaylistManager() {
        super("Audio46130_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here and used for every broadcast, so each result reaches only receivers
        // registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap. Each of them ends with either a success broadcast or an ERROR or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the filename is checked, so isLoading reports true as soon as the request
            // starts.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
            final long maxAgeMillisecs = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename fails at once, without reading storage. When the name is
            // null, the ERROR broadcast has no FILENAME extra.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            final Playlist pl = loadPlaylist(playlistFilename, maxAgeMillisecs);

            // Checked before the null test because loadPlaylist returns null for a cancelled load
            // without setting a status of its own. That load then reports CANCELLED_LOADING
            // instead of PLAYLIST_NOT_LOADED.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (pl == null) {
                Intent error = new Intent();
                error.setAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                error.addCategory(Intent.CATEGORY_DEFAULT);
                error.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
                error.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastManager.sendBroadcast(error);
                return;
            }

            if (pl != null) {
                // broadcast that playlist has been loaded:
                Intent broadcast = new Intent();
                broadcast.setAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver that calls getCurrentPlaylist already
                // sees the new playlist.
                currentPlaylist = pl;
                broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            return;
        }

        if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String id = null;
            int filesResId;
            int namesResId;
            int descResId;
            int typesResId;
            String playlistFilename;
            boolean save;

            if (playlist != null) {
                id = playlist.id;
                // Each resource id is 0 when its extra is missing, and Resources.getStringArray(0)
                // throws Resources.NotFoundException. Callers must therefore pass all four ids.
                filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
                namesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                descResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                playlistFilename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a filename that is not empty. A missing filename
                // with the flag set still gives save true, and savePlaylist then rejects the null
                // name with ERROR_SAVING.
                save = !"".equals(playlistFilename) && intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            } else {
                // With no current playlist there is nothing to expand, and the error broadcast has
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist = null;

            // A CANCEL that arrived before this request ran stops it here, before any resources
            // are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] names = res.getStringArray(namesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(typesResId);

                            // The expander starts from the old playlist's id and name. These
                            // copies carry the rest of its metadata onto the expanded playlist.
                            expander.description = playlist.description;
                            expander.comment = playlist.comment;
                            expander.category = playlist.category;
                            expander.source = playlist.source;
                            newPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancel during expand() is seen here. The return comes before currentPlaylist is
            // replaced, so the unexpanded playlist stays current.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (newPlaylist != null) {
                    // broadcast that playlist has been expanded:
                    Intent broadcast = new Intent();
                    broadcast.setAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that read getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // first and then PLAYLIST_SAVED or ERROR.
                if (save) {
                    savePlaylist(newPlaylist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }

            return;
        }

        if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String playlistFilename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");

            // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(playlist, playlistFilename);

            return;
        }

        // The CANCEL intent still reaches this queue because onStartCommand passes it on to super
        // after acting on it.
        if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand()
            return;
        }
    }

    /**
     * Returns the playlist and sets FRESH only when load() succeeds and the file passes the age
     * test. Other paths return null with STALE, NOT_FOUND or ERROR_LOADING set, except a cancelled
     * load, which leaves the status at LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Stored in the field before load(), so a CANCEL handled on the main thread can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Captured before load() so the age is measured from the moment of the request.
                // Example: maxAge 86400000 and a file stamped 25 h earlier give age 90000000,
                // which means STALE.
                final long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                // A failed load reports ERROR_LOADING even if it was also cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                final long age = now - loader.timestamp;

                // A max age of zero or less skips the test. A negative age means the stamp is
                // later than the request time, and that is also STALE: with a stamp 1000 ms in the
                // future, age is −1000.
                if (maxAgeMillisecs > 0) {
                    if (age < 0l || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a loader built around the playlist. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends ERROR.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL during the save sets this loader's state.
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that playlist has been saved:
                Intent broadcast = new Intent();
                broadcast.setAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastManager.sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.CANCEL".equals(action)) {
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

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a save in progress is not marked cancelled. Any other
        // running or pending loader is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Updates the field first because broadcastError reads it for the STATUS extra. It then stores
     * the name with commit(), which writes synchronously, so a readStatus right after it returns
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("fr.norvivan.naturesounds.Audio46130.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so call setStatus first. FILENAME and PLAYLIST_ID
     * are added only when they are not null, so receivers must treat both as optional.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // broadcast error:
        Intent broadcast = new Intent();
        broadcast.setAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

}
