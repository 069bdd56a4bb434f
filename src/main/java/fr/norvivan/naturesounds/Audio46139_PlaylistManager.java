/*
 * Loads, expands and saves the shared playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action: a load stores its result in the static currentPlaylist, an expand reads
 * that playlist and replaces it with the expanded copy, and a save writes it to a file, so an
 * expand or save needs an earlier load or setCurrentPlaylist call. Each step records a
 * PlaylistStatus in the volatile field and also in private shared preferences, which readStatus
 * and the isLoading-style helpers read from any component. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that onHandleIntent checks once the running
 * loader or expander returns.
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
 * A service to manage the current playlist.
 * This service manages loading, expanding and saving in a worker thread apart from the UI thread.
 * Status is kept in a shared preference and broadcasts are sent to the UI under certain
 * circumstances.
 */
public class Audio46139_PlaylistManager extends IntentService {

    /**
     * The current playlist, shared by all intents handled by the manager.
     */
    private static Playlist currentPlaylist;


    /**
     * Created in onCreate and used for every broadcast, so all results stay inside the app process
     * and must exist before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the loader for both load and save; it is volatile because onStartCommand and onDestroy
     * change its state from the main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Set only by the expand action; cancelled from the main thread in onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    // cancelled is set to true on cancel intent, which tells loading and expanding to end
    private volatile boolean cancelled;

    // Status is kept here (shadowed in shared preferences for the PlaylistManager)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared prefix for the action and broadcast names; the static fields below call it during
     * class initialization.
     */
    public static String getPackagePrefix(){
        return "fr.norvivan.naturesounds.Audio46139.PlaylistManager.";
    }

    /**
     * Matched against the incoming intent action in onStartCommand and onHandleIntent.
     */
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * or it will not match.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids of string-array resources read by the expand action; a missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long; 0 turns the age check off, and an absent extra gives 86400000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name() in the not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";

    /**
     * Status is stored under PREFS_STATUS as the enum's name, and readStatus turns it back with
     * valueOf.
     */
    private static final String PREFS = "fr.norvivan.naturesounds.Audio46139.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The name passed to super names the worker thread.
     */
    public Audio46139_PlaylistManager() {
        super("Audio46139_PlaylistManager");
    }

    // Create an intent to load the playlist file, ignoring its age
    static Intent createLoadIntent(Context context, String filename) {
        // Putting 0 in the max-age extra overrides the 24-hour default that onHandleIntent would
        // apply.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46139_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file
     *
     * @param filename      the name of the file containing the playlist.
     * @param maxAgeMillisecs the maximum age of the file. If 0, age is ignored.  Otherwise, if the
     *                      file is older than this amount, the file isn't loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in the field before loading so a cancel intent can mark it cancelled while the load
        // runs.
        fileTask = new Playlist.PlaylistLoader();
        if(fileTask == null) {
            return playlist;
        }
        try {
            // Captured before the load, so the file's age is measured from the start of the
            // request.
            long currentTimeMilliSecs = System.currentTimeMillis();
            fileTask.load(this, filename);
            // Returns null, setting ERROR_LOADING on failure; onHandleIntent then reports
            // cancellation or NOT_LOADED.
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long fileMillisecs = fileTask.timestamp;
            // For example, with a max age of 86400000 and a file stamped 90000000 ms earlier,
            // elapsed exceeds the limit and the status becomes STALE; a timestamp in the future
            // gives a negative elapsed value and is also STALE.
            long elapsedMillisecs = currentTimeMilliSecs - fileMillisecs;
            // Check if fails age test
            if ( (maxAgeMillisecs > 0) &&
                    ( (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs) ) ) {
                playlist = null;
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only this branch returns a playlist; AudioService gets it before onHandleIntent
                // broadcasts the load.
                playlist = fileTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Save playlist for managing the audio service.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before IOException because it is a subclass; the
            // not-loaded broadcast then carries NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Read playlist status from shared preferences.
     *
     * @param sharedPreferencesHolder - The context's, activity's or application's
     *                                shared preferences are obtained from this parameter.
     * @return {@link PlaylistStatus} - returns the status read from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper sharedPreferencesHolder) {

        // Returns UNKNOWN when no status was ever stored; being static, it can be called from any
        // activity or context, not only this service.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                sharedPreferencesHolder.getSharedPreferences(
                        PREFS, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            String statusName = sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Seeds the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist or an empty file name ends as ERROR_SAVING with an error broadcast
        // and no file is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to write it; onDestroy leaves it running while the status
        // is SAVING.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if(fileTask == null) {
            return;
        }

        try {
            fileTask.save(this, filename);
            // On success it broadcasts SAVED with the file name and returns; an IOException falls
            // through to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast that playlist was saved.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError reads it for EXTRA_STATUS; commit
        // writes synchronously, so readStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences == null) return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(PREFS_STATUS, status.name() );
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // Callers set the status before calling, since the broadcast reports the current field
        // value.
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
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper sharedPreferencesHolder) {
        return readStatus(sharedPreferencesHolder) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper sharedPreferencesHolder) {
        PlaylistStatus status = readStatus(sharedPreferencesHolder);
        // EXPANDING counts as loading here too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper sharedPreferencesHolder) {
        PlaylistStatus status = readStatus(sharedPreferencesHolder);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader and expander are cancelled when the service is destroyed, except that a save in
        // progress is left running.
        if(status != PlaylistStatus.SAVING
                && fileTask != null
                && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // Exactly one of load, expand or save runs per intent; cancel intents also arrive here but
        // do nothing.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the work, so other components see it while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the sender gave no max-age extra.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation is checked after the load returns and wins even when a playlist was
            // loaded, reporting CANCELLED_LOADING instead.
            if (cancelled
                    || (fileTask != null && fileTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // EXTRA_STATUS here is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                // Broadcast that playlist was not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                // Broadcast that playlist was loaded and give its id
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Save playlist for later expanding
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Only the id is sent; receivers get the playlist itself through
                // getCurrentPlaylist.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {

            // EXPANDING is stored before the null check, so a missing playlist moves straight on
            // to ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio46139_PlaylistManager.getCurrentPlaylist();
            if(playlist == null) { // Protect thread against null playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist outPlaylist = null;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save runs only when the flag is true and the name is not empty; a null name
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander gets the source playlist's id, name and metadata, then expand
                    // takes the four resource arrays and build produces the new playlist.
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(expandTask != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expandTask.description = playlist.description;
                        expandTask.author = playlist.author;
                        expandTask.created = playlist.created;
                        expandTask.modified = playlist.modified;
                        outPlaylist = expandTask.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel during expansion still reports
            // CANCELLED_EXPANDING with the source playlist's id.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (outPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (outPlaylist != null) {
                // AudioService receives the source playlist, while the expanded copy becomes
                // currentPlaylist and its id goes in the broadcast.
                setStatus(PlaylistStatus.EXPANDED);

                // Hand the source playlist to the audio service.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast that playlist was expanded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set the expanded playlist as the current playlist
                currentPlaylist = outPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                // maybe save playlist
                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so the status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(outPlaylist, filename);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        } else if (ACTION_SAVE.equals(action)) {

            // Set before savePlaylist, which replaces it with ERROR_SAVING if there is no current
            // playlist or no file name.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio46139_PlaylistManager.getCurrentPlaylist(), filename);
        }
        // Cancel intents still get queued by super.onStartCommand and reach here after the flags
        // were already set.
        if (ACTION_CANCEL.equals(action)) {
            // Do nothing -- this is all handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        // Intercept cancel intent, cancel the loader and the expander so that
        // onHandleIntent aborts its work, then stop the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread, so this takes effect while the worker thread
            // is busy with a queued intent; stopSelf asks the service to stop, and onDestroy
            // repeats the cancellation.
            cancelled = true;
            if(fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
