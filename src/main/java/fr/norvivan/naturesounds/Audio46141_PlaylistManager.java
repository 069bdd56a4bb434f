/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from any ContextWrapper. A load stores its result in the
 * static currentPlaylist. An expand request reads that playlist, rebuilds it from four
 * string-array resources and replaces it. A save writes currentPlaylist, or the freshly expanded
 * playlist, to a file, so expand and save need a prior load or setCurrentPlaylist call. Cancel
 * requests are caught in onStartCommand on the main thread, which sets a flag and marks the active
 * loader and expander cancelled for the worker to see.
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

public class Audio46141_PlaylistManager extends IntentService {

    /**
     * Every action string starts with this prefix, which getActionPrefix exposes to other classes.
     */
    private static final String ACTION_PREFIX =
            "fr.norvivan.naturesounds.Audio46141" + ".PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String READY_PREFIX =
            "fr.norvivan.naturesounds.Audio46141" + ".PlaylistManager.broadcast.";

    // Broadcasts sent after loading a playlist.
    private static final String READY_PLAYLIST_LOADED = READY_PREFIX + "PLAYLIST_LOADED";
    private static final String READY_PLAYLIST_NOT_LOADED = READY_PREFIX + "PLAYLIST_NOT_LOADED";

    // Broadcast sent when the playlist is expanded.
    private static final String READY_PLAYLIST_EXPANDED = READY_PREFIX + "PLAYLIST_EXPANDED";

    // Broadcast sent when the playlist is saved.
    private static final String READY_PLAYLIST_SAVED = READY_PREFIX + "PLAYLIST_SAVED";

    // Broadcast sent when an error is encountered.
    private static final String ERROR_PLAYLIST = READY_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME =
            "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When this extra is absent the load path uses a default of 86,400,000 ms (one day).
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras default to 0 when absent and are passed straight to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER =
            "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preference file keeps only the last status, stored as its enum name under
     * PREFS_STATUS_NAME.
     */
    private static final String PREFS_NAME =
            "fr.norvivan.naturesounds.Audio46141" + ".PlaylistManager";

    private static final String PREFS_STATUS_NAME = "STATUS";

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays available to a later EXPAND or SAVE. The worker thread writes it, and so does
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus. broadcastError reads it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy touch it on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Holds the expander of the latest expand request and is shared across threads in the same way
     * as playlistFile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio46141_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio46141_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio46141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loadPlaylist never reports STALE for this request.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status set accordingly.
     * A loader that reports failed after load gives null with ERROR_LOADING. One that reports
     * cancelled gives null without a new status, so the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            final PlaylistStatus errorStatus;

            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the playlist's age.
                final long currentTime = System.currentTimeMillis();

                // Throws FileNotFoundException or IOException, which are mapped to a status in the
                // catch blocks below.
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: currentTime 10,000 and timestamp 4,000 give 6,000 ms. With a max age of
                // 5,000 that is STALE. A timestamp later than now gives a negative value.
                final long loadTime = currentTime - playlistFile.timestamp;

                // A positive maximum age rejects playlists that are too old or dated in the future.
                if (maxAgeMilliSecs > 0L && (loadTime < 0L || loadTime > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only after the status is FRESH, so anything it reads sees
                // the final state.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (final FileNotFoundException e) {
                // This catch must stay above the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Both catch branches share this single status write. The method then returns null.
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the in-memory field, and returns UNKNOWN when the key has
     * never been written. valueOf throws IllegalArgumentException for a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS_NAME)) {
            return PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and broadcasts READY_PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();

                intent.setAction(READY_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached by invalid arguments or by an IOException from save. It must come before
        // broadcastError, which reports the current status.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first. The filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ERROR_PLAYLIST);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status through readStatus, so they work
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running is marked cancelled unless a save is in progress, so a
        // save already under way runs to completion.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {

            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        long maxAgeMilliSecs;
        String filename;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so status readers see the load in
            // progress.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            // A null or empty filename becomes ERROR_LOADING with an error broadcast and never
            // reaches loadPlaylist.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading. A set cancel flag, a loader reporting cancelled, or a
            // cancelled expander all turn the result into CANCELLED_LOADING.
            if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // On success the playlist becomes currentPlaylist, and its id is broadcast with the
            // filename.
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(READY_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            } else {
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(READY_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever the last load or setCurrentPlaylist stored. If nothing
            // is stored, the result is ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns off saving after the expand. A null filename passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

            // The cancel flag is checked before any resource work, so a cancel that arrived
            // earlier skips the expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);

                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The source playlist's metadata is copied onto the expander before
                        // expand, so the built playlist carries it over.
                        final Playlist.PlaylistExpander expander = playlistExpander;

                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.type = playlist.type;
                        expander.cover = playlist.cover;

                        expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Cancellation takes priority over a built result, and a cancelled expansion never
            // replaces currentPlaylist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(READY_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is replaced only after a successful expansion.
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save runs after the EXPANDED broadcast and moves the status on to SAVING, then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its arguments are valid, and otherwise sets
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Set on the main thread and read by the worker, so it is volatile. Nothing in this class
     * clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy. Other actions pass through unchanged.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop. onDestroy then cancels any loader or expander that is
            // still active.
            stopSelf();
        }

        // super queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
