/*
 * Runs playlist loading, expansion and saving as queued background work on the IntentService
 * worker thread, one request at a time, and reports each outcome through local broadcasts. Callers
 * start it with action intents, and createLoadIntent builds a load request. onHandleIntent sends
 * load, expand and save requests to their handlers, while a cancel request is caught in
 * onStartCommand on the main thread so it can reach work that is already running. Each step
 * records a PlaylistStatus both in memory and in a shared preferences file, so the static
 * readStatus helpers can query progress from outside the service. A loaded or expanded playlist is
 * kept in the static lastPlaylist, which later expand and save requests in the same process work
 * on, so those requests need an earlier successful load or a call to setLastPlaylist.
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

public class Audio46144_PlaylistManager extends IntentService {

    /**
     * Action strings for requests to this service; onHandleIntent and onStartCommand match them
     * with equals, so a sender must use these exact values.
     */
    private static final String ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46144.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra keys are shared between incoming requests and outgoing broadcasts, so EXTRA_FILENAME,
     * for example, is read from a request and written back into the reply.
     */
    private static final String EXTRA_PREFIX = "fr.norvivan.naturesounds.PlaylistManager.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These broadcasts are sent only through LocalBroadcastManager, so they reach only receivers
     * registered with that manager in the same process.
     */
    private static final String POST_ACTION_PREFIX = "fr.norvivan.naturesounds.Audio46144.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = POST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = POST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = POST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = POST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = POST_ACTION_PREFIX + "broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Name of the private preferences file, and the key under which setStatus stores the status
     * name and readStatus reads it back.
     */
    private static final String PLAYLIST_MANAGER_NAME = "fr.norvivan.naturesounds.Audio46144.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load and each save replaces loader; onDestroy and onStartCommand read both fields from
     * the main thread to cancel work on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand handlers on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance and is shared with getLastPlaylist and
     * setLastPlaylist; a load or expand replaces it, and expand and save read it.
     */
    private static Playlist lastPlaylist;

    public Audio46144_PlaylistManager() {
        super("Audio46144_PlaylistManager");
    }

    /**
     * Updates the in-memory status and the preferences file; commit finishes the write before
     * returning, so readStatus called elsewhere afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcast carrying the status name set just before the call, so receivers can tell
     * which step failed; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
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

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on destroy, but not while SAVING, because
        // loader then holds a save under way, which is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
        if (ACTION_LOAD.equals(action)) {
            handleLoadAction(intent);
        } else if (ACTION_EXPAND.equals(action)) {
            handleExpandAction(intent);
        } else if (ACTION_SAVE.equals(action)) {
            handleSaveAction(intent);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each request arrives, before the request waits behind the current
     * one, so a cancel here reaches a load or expand already running; the cancel intent is still
     * passed on and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes an empty action, so the equals check below stays false.
        final String action = intent == null ? "" : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleLoadAction(final Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the maximum age defaults to 86400000 ms, which is one day;
        // createLoadIntent sends 0 instead.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked after load returns because a cancel may arrive mid-load; a set
        // flag, cancelled loader or cancelled expander all give CANCELLED_LOADING, whatever was
        // loaded.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // A null playlist is broadcast as not loaded, carrying whatever status loadPlaylist set,
        // such as STALE or NOT_FOUND.
        if (playlist == null) {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        } else {
            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before broadcasting, so a receiver that calls getLastPlaylist gets this
                // playlist.
                lastPlaylist = playlist;

                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }

        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and is recent
     * enough; otherwise it returns null, with NOT_FOUND for a missing file, ERROR_LOADING for an
     * IOException or a reported failure, and STALE when too old, while a cancelled load sets no
     * status here and the caller reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when this request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A non-positive maximum age accepts a playlist of any age.
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMs 86400000 and a timestamp 25 hours back, age is
                    // 90000000, over the limit, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the loaded broadcast goes
                    // out.
                    AudioService.onPlaylistLoaded(result);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Builds a new playlist from lastPlaylist and four string arrays named by resource ids in the
     * intent, copying its description, author, category and version; on success it replaces
     * lastPlaylist, broadcasts the new id and can then save the result.
     */
    private void handleExpandAction(final Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = lastPlaylist;
        Playlist newPlaylist = null;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        // Kept so that the error broadcasts after expansion still carry the source playlist's id.
        String playlistId = playlist.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving after expansion is requested by the boolean extra; an empty filename turns it
        // off.
        boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;

        } else {
            if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // The four arrays go to expand in this order: registry keys, titles,
                        // descriptions, track types.
                        String[] registryKeys = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.version = playlist.version;

                        newPlaylist = expander.expand(registryKeys, titles, descriptions, trackTypes).build();
                    }
                }

            }

        }
        // A cancel during expansion is reported as CANCELLED_EXPANDING even when no playlist was
        // built.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;

        } else if (newPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        {
            if (newPlaylist != null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // From here on, a save request writes the expanded playlist.
                lastPlaylist = newPlaylist;

                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(i);
            }
        }

        // Saving happens after the expanded broadcast, so receivers get EXPANDED before SAVED or
        // the save error.
        if (savePlaylist) {
            savePlaylist(newPlaylist, filename);
        }

    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }


    private void handleSaveAction(final Intent intent) {
        // SAVING is set first, so onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename; success sets SAVED, broadcasts
     * with the filename and returns early, while a null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN until a status has been stored; after that it returns the enum constant
     * whose name setStatus wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        result = preferences != null && preferences.contains(STATUS_KEY) ? PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : result;
        return result;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Builds a load request with maximum age 0, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46144_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

}
