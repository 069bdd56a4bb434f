package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding or saving a {@link Playlist}.<br>
 * It {@link Playlist.PlaylistLoader#load(Context, String) loads} a Playlist in a background thread<br>
 * and notifies when the load completes, fails or is cancelled.<br>
 */
public class Audio46149_PlaylistManager extends IntentService {

    /**
     * Intent action to load a Playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.LOAD";

    /**
     * Intent action to Save a Playlist.
     */
    private static final String ACTION_SAVE_PLAYLIST = "fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.SAVE";

    /**
     * Intent action to Expand a Playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.EXPAND";

    /**
     * Intent action to Cancel an ongoing load or expand operation, if any.
     * The caller should send the intent to the Service using {@link Context#startService(Intent)}
     * so that it can handle the request in {@link #onStartCommand(android.content.Intent, int, int)}.
     */
    private static final String ACTION_CANCEL_OPERATION = "fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.CANCEL";

    /**
     * Currently working {@link Playlist.PlaylistLoader}.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Currently working {@link Playlist.PlaylistExpander}.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Cancelled flag.
     */
    private volatile boolean cancelled;

    /**
     * Status of the PlaylistManager.
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current {@link Playlist}. Save operation always saves this playlist.<br>
     * A successful load or expand operation replaces it with its result.
     */
    private static Playlist currentPlaylist;

    /**
     * Sends the local broadcasts reporting the results.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService, which uses it for the worker thread that runs
     * onHandleIntent.
     */
    public Audio46149_PlaylistManager() {
        super("Audio46149_PlaylistManager");
    }

    /**
     * Create a full Intent ready to launch an action to load a playlist from a file.
     * @param context The Context to instantiate the Intent.
     * @param filename The name of the file to load the Playlist from.
     * @return the new Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Load intents from this factory always carry a max age of 0, so the file's age is never
        // checked; the one-day default in onHandleIntent applies only when the extra is missing.
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio46149_PlaylistManager.class);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Read the status of the PlaylistManager stored in the shared preferences of the given {@link ContextWrapper}.
     * @param context The ContextWrapper
     * @return the PlaylistStatus
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from preferences, not from the field, so these static helpers work
        // without a running service instance.
        final SharedPreferences prefs = context.getSharedPreferences("fr.norvivan.naturesounds.Audio46149.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored strings must be PlaylistStatus constant names; valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the actions and broadcasts of this service.
     * @return the prefix.
     */
    public static String getActionPrefix() {
        // Extra keys do not start with this prefix.
        return "fr.norvivan.naturesounds.Audio46149.PlaylistManager.";
    }

    /**
     * Set the internal state to the given {@link PlaylistStatus} and store it in the shared preferences.
     * @param s The PlaylistStatus
     */
    private void setStatus(final PlaylistStatus s) {
        this.status = s;
        // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
        final SharedPreferences prefs = getSharedPreferences("fr.norvivan.naturesounds.Audio46149.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * Set the current {@link #currentPlaylist}.
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the {@link #currentPlaylist}.
     * @return the {@link #currentPlaylist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a playlist is being loaded or expanded.
     */
    static boolean isLoading(final ContextWrapper context) {
        // An expansion also counts as loading.
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path broadcasts through this field, so it must be set before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, storage holds the saver created in savePlaylist, so it is left running.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Main logic of the service.<br>
     * Intent action is read to determine if the task is to {@link #ACTION_LOAD_PLAYLIST LOAD_PLAYLIST},
     * {@link #ACTION_EXPAND_PLAYLIST EXPAND_PLAYLIST}
     *  or  {@link #ACTION_SAVE_PLAYLIST SAVE_PLAYLIST}, and the task is run in the worker thread.<br>
     * {@link #ACTION_CANCEL_OPERATION CANCEL_OPERATION} is handled by {@link #onStartCommand(Intent, int, int)}.
     * @param intent The intent that requested this processing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // broadcastError reports the status field, so the status is always set before any
                // broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel may arrive on the main thread at any point during the load, so it is
                // checked after loading. cancelled stays set for the rest of this service
                // instance.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status set by loadPlaylist, e.g. STALE or NOT_FOUND.
                if (result != null) {
                    final Intent broadcastI = new Intent();
                    broadcastI.setAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastI.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is static, so the result outlives this service instance.
                    // AudioService has already received it in loadPlaylist.
                    currentPlaylist = result;
                    broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
                    broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(broadcastI);
                } else {
                    final Intent broadcastI = new Intent();
                    broadcastI.setAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastI.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
                    broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastI);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current playlist. With none, the error broadcast
                // carries neither a filename nor an id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    final Playlist original = p;
                    final String playlistId = p.id;
                    // All four ids are required: 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandFilename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpansion =
                            !"".equals(expandFilename)
                                    && intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources res;
                        if (p != null && (res = getResources()) != null) {
                            // The expander is stored in the volatile field before expand() runs,
                            // so onStartCommand and onDestroy can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descsResId);
                                final String[] types = res.getStringArray(typesResId);
                                // The constructor takes only id and title, so the other fields are
                                // copied from the original playlist.
                                expander.baseUrl = p.baseUrl;
                                expander.author = p.author;
                                expander.description = p.description;
                                expander.category = p.category;
                                p = expander.expand(fileNames, titles, descriptions, types).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }
                    // A cancellation during expand() takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        if (p == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, and
                            // is called before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(original);
                            if (p != null) {
                                final Intent broadcastI = new Intent();
                                broadcastI.setAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastI.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(broadcastI);
                            }
                            if (savePlaylistAfterExpansion) {
                                // The save replaces the EXPANDED status with SAVED or
                                // ERROR_SAVING.
                                savePlaylist(p, expandFilename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, this reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Logic of the cancel action.
     * @param intent The Intent that launched this Service.
     * @param flags flags.
     * @param startId startId;
     * @return the value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while the worker is still
        // handling an earlier intent instead of waiting behind it in the queue.
        if (intent != null) {
            if (ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels the loader and expander again.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent. A cancel intent reaches it there too, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Try to load a Playlist from a given fileName. On success, hands the result
     * to {@link AudioService} and returns it.
     * @param filename The name of the file to load.
     * @param maxAgeMilliSecs Maximum age of the file, in millisecond.<br>
     * If <=0, file is considered fresh <b>and the Service does not check its age</b>;
     * If > 0 and the file is older, or the file's timestamp is in the future, then file is considered stale and not loaded.
     * @return the loaded Playlist, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        PlaylistStatus s = null;
        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age.
                final long before = System.currentTimeMillis();
                storage.load(this, filename);
                // A failure sets ERROR_LOADING; a cancel returns null without changing the status.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAge 86400000 and a file modified 2 hours earlier give an age of
                // 7200000, so it loads. A timestamp in the future gives a negative age, so the
                // file is stale.
                final long age = before - storage.timestamp;
                if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified on the worker thread before any broadcast is sent.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                s = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            }
            // s is always set here, because the only way to reach this line is through one of the
            // catch blocks.
            setStatus(s);
        }
        return result;
    }

    /**
     * Save the given Playlist to a given fileName.<br>
     * If no failure occurred, this sends a broadcast
     * informing that the playlist was saved.
     * @param p The playlist to save. Can be the current playlist, or the playlist that was expanded.
     * @param filename The name of the file to save the Playlist to.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING with no save attempt.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the storage field lets onDestroy recognise a save through the SAVING status.
            storage = new Playlist.PlaylistLoader(p);
            if (storage == null)
                return;
            try {
                storage.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastI = new Intent();
            broadcastI.setAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastI.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastI);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status field must be set before calling this. FILENAME and PLAYLIST_ID are left out when
     * null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastI = new Intent();
        broadcastI.setAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.ERROR");
        broadcastI.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastI.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastI);
    }

}
