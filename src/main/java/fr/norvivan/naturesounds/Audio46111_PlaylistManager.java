package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import fr.norvivan.naturesounds.Playlist.PlaylistExpander;
import fr.norvivan.naturesounds.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist one request at a time on its
 * worker thread. Each step records its status in shared preferences and reports back through local
 * broadcasts.
 */
public class Audio46111_PlaylistManager extends IntentService {

    // IntentService actions for loading, expanding, saving or cancelling
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action is the prefix plus a suffix, e.g.
     * "fr.norvivan.naturesounds.Audio46111.PlaylistManager.action.EXPAND".
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // IntentService broadcasts for reporting success or failure
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    // IntentService input extras the caller can use to specify the playlist.
    public static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
    /**
     * Extras use a different prefix from actions and broadcasts, so senders must use these
     * constants rather than build keys from getActionPrefix().
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IntentService output extras we include with broadcasts that we send to report errors.
    public static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";

    // Default maximum playlist age (one day) when the load intent gives none.
    public static final long NEVER_EXPIRES_PLAYLIST = 86400000;


    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It is only replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    // The local broadcast manager we use to broadcast success and failure intents.
    private LocalBroadcastManager localBroadcastManager;

    // We need to keep track of our loader so we can cancel if needed
    private volatile PlaylistLoader loader;

    // We need to keep track of our expander so we can cancel if needed.
    private volatile PlaylistExpander expander;

    // Flag if we were cancelled
    private volatile boolean cancelled;

    // Current status of the most recent load or expand or save
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio46111_PlaylistManager() {
        super("Audio46111_PlaylistManager");
    }


    /**
     * Used to create an Intent to start this IntentService to load a playlist
     * from the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Passes 0 as the maximum age, which turns off the age check. The one-day default only
        // applies when the extra is absent.
        Intent intent = new Intent(
                Audio46111_PlaylistManager.ACTION_LOAD,
                null, context, Audio46111_PlaylistManager.class);

        intent.putExtra(Audio46111_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio46111_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }


    /**
     * Load the playlist from the given file.
     * Returns null if loading failed or was cancelled, or if the saved playlist is
     * older than a positive maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Get a new loader.
        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading, so age is measured from when the request started, not when
            // reading finished.
            long nowMillis = System.currentTimeMillis();

            loader.load(this, filename);

            // If we were NOT cancelled...
            if (!loader.isCancelled()) {

                // ...and the load did not fail...
                if (!loader.hasFailed()) {

                    // For example, a timestamp 90,000,000 ms old against a maximum of 86,400,000
                    // is STALE. A negative age (timestamp in the future) is also STALE when a
                    // positive maximum is set.
                    long ageMillis = nowMillis - loader.timestamp;

                    // ...and the saved playlist has NOT timed out (only checked when a
                    // positive maxAgeMillisecs value was passed in)...
                    if (maxAgeMillisecs <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillisecs) {

                        // ...then create the Playlist from the loaded data.
                        playlist = loader.getPlaylist(this);
                        // Status is stored before AudioService is told, so anything it queries
                        // already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);

                        // Now that the playlist has been successfully loaded, pass it to the Audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch has to stay before the
            // general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled load that throws nothing returns null and leaves the status as the
        // caller set it.
        return playlist;
    }


    /*
     * Get the status of the most recent load, expand, or save from the shared preferences.
     * Returns UNKNOWN if not already set.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "fr.norvivan.naturesounds.Audio46111.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusText = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name no longer matches an enum constant, so renaming a
            // constant breaks values already saved.
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }


    public static String getActionPrefix()
    {
        // The same string without its trailing dot is the shared-preferences file name used by
        // getStatus and setStatus.
        return "fr.norvivan.naturesounds.Audio46111.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // No playlist, or a null or empty filename, is reported as ERROR_SAVING; the error
        // broadcast includes the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist under the specified name.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            // Status is stored before the broadcast so receivers that call getStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Send broadcast
            Intent doneIntent = new Intent();
            doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra(Audio46111_PlaylistManager.EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(doneIntent);

            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Saving failed: send a broadcast intent to tell the caller about the error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Save the current load, expand, or save status to a shared preference,
     * so it can be retrieved from other components directly, without the
     * caller having to wait for a broadcast intent,
     * and the volatile <code>status</code> member variable is updated.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Update the volatile member variable
        this.status = status;

        // Must name the same preferences file as getStatus, or other components read a stale or
        // UNKNOWN status.
        SharedPreferences sp = getSharedPreferences(
                "fr.norvivan.naturesounds.Audio46111.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is readable as soon as this returns;
                // blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        // Put the failure in an error broadcast intent
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller sets the status before broadcasting.
        errorIntent.putExtra(Audio46111_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio46111_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio46111_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Audio46111_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Check whether the playlist manager is either loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = Audio46111_PlaylistManager.getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Check whether the playlist manager is either saving or expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = Audio46111_PlaylistManager.getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel the loader (if we were not saving).
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The loader is left alone while SAVING because savePlaylist reuses it for the save.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel the expander if it is still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Nothing to do without an intent.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Stored first, so isLoading is true even while the extras are checked.
            setStatus(PlaylistStatus.LOADING);

            // Get the filename of the playlist to load.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get the maximum age for the saved playlist.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    Audio46111_PlaylistManager.NEVER_EXPIRES_PLAYLIST);

            // Proceed only if a filename was passed in
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Loads the playlist.
            // Returns null if an error occurs, if the playlist is out of date,
            // or if the load was cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // If we were not cancelled, broadcast the result.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                // If we got the playlist, send out a success broadcast intent.
                if (playlist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    doneIntent.putExtra(Audio46111_PlaylistManager.EXTRA_FILENAME, filename);
                    doneIntent.putExtra(Audio46111_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(doneIntent);
                }

                // If we got the new playlist, we are done here.
                if (playlist != null) {
                    return;
                }

                // We did not get the playlist. Send a failure broadcast.
                Intent notDoneIntent = new Intent();
                notDoneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                notDoneIntent.putExtra(Audio46111_PlaylistManager.EXTRA_STATUS, status.name());
                notDoneIntent.putExtra(Audio46111_PlaylistManager.EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(notDoneIntent);
            }
            else {
                // Reached when onStartCommand set the cancel flag or the loader or expander
                // reports cancellation. No loaded or not-loaded broadcast is sent.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Stored before any work, so isLoading, isSaving and isExpanding all report true.
            setStatus(PlaylistStatus.EXPANDING);

            // Get the current playlist, so we can expand it.
            Playlist oldPlaylist = Audio46111_PlaylistManager.getCurrentPlaylist();
            // If we have a current playlist...
            Playlist newPlaylist = null;
            String playlistId = null;
            String filename = null;
            boolean saveAfterExpand = false;
            if (oldPlaylist != null) {
                // Kept outside the block so the error broadcasts below can name the playlist. It
                // stays null when there is no current playlist.
                playlistId = oldPlaylist.id;

                // Get the resource IDs of the string arrays to use when
                // expanding the current playlist.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four IDs default to 0. Each must name a string array resource, or
                // getStringArray throws Resources.NotFoundException.
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the filename to save the expanded playlist to after expanding
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist if the filename is not empty,
                // and if the caller asked to save the playlist.
                saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag set by onStartCommand is checked once, before the expander is
                // created.
                if (cancelled) {
                    // Send a "cancelled" broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {

                    Resources res = oldPlaylist != null ? getResources() : null;

                    // If we had a current playlist,
                    // and were able to get our resources object...
                    if (oldPlaylist != null && res != null) {

                        // Get a new PlaylistExpander object.
                        expander = new PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.name);

                        // Assuming the expander is not null...
                        if (expander != null) {

                            // ...Then get the string arrays for each list of the playlist.
                            String[] trackUrls = res.getStringArray(filesResID);
                            String[] trackArtistsEtc = res.getStringArray(titlesResID);
                            String[] trackAlbumsEtc = res.getStringArray(descsResID);
                            String[] stationTypes = res.getStringArray(typesResID);

                            // Non-track fields are carried over from the current playlist to the
                            // expanded one.
                            this.expander.description = oldPlaylist.description;
                            this.expander.attributes = oldPlaylist.attributes;
                            this.expander.metadata = oldPlaylist.metadata;
                            this.expander.extras = oldPlaylist.extras;

                            // Expand the playlist.
                            newPlaylist = this.expander.expand(trackUrls, trackArtistsEtc, trackAlbumsEtc, stationTypes)
                                    .build();
                        }

                    }
                }
            }

            // If the expander was cancelled, report the cancellation.
            if (oldPlaylist != null && this.expander != null && this.expander.isCancelled()) {
                // Cancellation is checked before success, so a cancelled expander is reported as
                // cancelled even if it produced a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // If we were NOT cancelled and success!
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Now that the playlist has been successfully expanded, pass it to the Audio service.
                AudioService.onPlaylistExpanded(oldPlaylist);

                // If we got the new playlist, send out a success broadcast intent
                if (newPlaylist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    doneIntent.putExtra(Audio46111_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

                    localBroadcastManager.sendBroadcast(doneIntent);
                }

                // If the caller asked us to, save the updated playlist.
                if (saveAfterExpand) {
                    // Runs after the EXPANDED broadcast, so the final status becomes SAVED or
                    // ERROR_SAVING. A null filename passes the earlier empty-string check and then
                    // ends as ERROR_SAVING.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                // If anything went wrong, let the activity know by sending an error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // playlistId is null when there was no current playlist.
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio46111_PlaylistManager.getCurrentPlaylist(),
                            intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand; nothing to do here.
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread, so a cancel takes effect while
            // onHandleIntent is still busy with an earlier request. That is why these fields are
            // volatile.
            if (Audio46111_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Set the cancelled flag so we don't report results.
                cancelled = true;

                // If we are loading a playlist, cancel it
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // If we are expanding a playlist, cancel the expansion.
                if (expander != null) {
                    expander.cancel();
                }

                // Explicitly stop the service.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, so onHandleIntent receives it later and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
