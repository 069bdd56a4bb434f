/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the shared playlist from string-array resources and may then save it, and SAVE writes
 * the shared playlist to a file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so the static query methods can read it from any context, and reports its
 * result through local broadcasts. The playlist from the last successful LOAD or EXPAND is held in
 * a static field that EXPAND and SAVE read, so one of them must succeed first. CANCEL is acted on
 * in onStartCommand on the main thread by flagging the current loader or expander, and the worker
 * checks those flags after each step.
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

public class Audio46148_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into error intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by the worker; nothing in this
     * class clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each EXPAND and cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives this service instance; LOAD and EXPAND set it on success, and EXPAND
     * and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    
    public Audio46148_PlaylistManager()
    {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audio46148_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader is
     * cancelled or failed. A failed loader sets ERROR_LOADING; after a cancel no status is set
     * here, so it stays LOADING. A max age of 0 or less skips the age check. Example: with max age
     * 86400000 and a file written 25 hours ago, the age is 90000000, so the result is STALE.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // A new loader for each call, stored in the field so a CANCEL or onDestroy on the main
        // thread can reach it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before load, so the time spent loading is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                // May throw FileNotFoundException, which is caught before the broader IOException
                // because it is a subclass, so a missing file reports NOT_FOUND rather than
                // ERROR_LOADING.
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A positive maximum age rejects files that are too old or dated in the future
                    final long age = now - this.loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, but loadedPlaylist is only set later by
                    // onHandleIntent, after its cancel check.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch paths end here with the playlist still null, so the caller sends
            // PLAYLIST_NOT_LOADED carrying this status.
            this.setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Puts a max age of 0, so loads started with this intent skip the age check; without the
     * extra, onHandleIntent would use one day, 86400000 ms.
     */
    static Intent newLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.LOAD", null, context, Audio46148_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, not the field, so callers with no service instance
     * still see the last status recorded; when nothing is stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus storedStatus = null;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("fr.norvivan.naturesounds.Audio46148.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        PlaylistStatus playlistStatus;
        if (storedStatus != null) {
            playlistStatus = storedStatus;
        }
        else {
            playlistStatus = defaultStatus;
        }
        return playlistStatus;
    }

    /**
     * Wraps the playlist in a new loader and writes it; on success the status is SAVED and
     * PLAYLIST_SAVED carries the file name. A null playlist, a null or empty file name, or an
     * IOException all end in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field while the status is SAVING, which onDestroy checks before flagging
            // the loader cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Updates both the field and the preferences; commit writes synchronously, so the static
     * getters see the new status once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("fr.norvivan.naturesounds.Audio46148.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The intent carries the current status name so receivers can tell which step failed; the file
     * name and playlist id are added only when not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the other static checks, this reads the persisted status, so it reflects the last
     * recorded state even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "fr.norvivan.naturesounds.Audio46148.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audio46148_PlaylistManager.loadedPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return Audio46148_PlaylistManager.loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onHandleIntent only runs after onCreate, and every broadcast goes
        // through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is flagged cancelled unless a save is under way, so a save
        // started by SAVE or after EXPAND is not flagged.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // time the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the max age is one day in milliseconds; newLoadIntent
                // puts 0 to turn the check off.
                final long maxAge = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result is published: a cancel from
                // onStartCommand, a cancelled loader, or a cancelled expander left from an earlier
                // EXPAND all give CANCELLED_LOADING and leave loadedPlaylist unchanged.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // gets this playlist.
                        Audio46148_PlaylistManager.loadedPlaylist = playlist;
                        loadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            else {
                if ("fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND works on the shared playlist from the last LOAD, EXPAND or
                    // setLoadedPlaylist; with none it fails at once with ERROR_EXPANDING.
                    final Playlist current = Audio46148_PlaylistManager.loadedPlaylist;
                    if (current == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    final String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // Each extra names a string array resource and defaults to 0 when absent.
                    final int filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name, and the next
                            // lines copy its description, cover, author and category before the
                            // four arrays are expanded and built into a new playlist.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.description = current.description;
                                currentExpander.coverImage = current.coverImage;
                                currentExpander.author = current.author;
                                currentExpander.category = current.category;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion because onStartCommand may cancel the expander while
                    // it runs on this thread.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers and the save that follows use it.
                            Audio46148_PlaylistManager.loadedPlaylist = playlist;
                            expandedIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, and moves the status on to SAVED
                            // or ERROR_SAVING.
                            this.savePlaylist(playlist, fileName);
                        }
                        return;
                    }
                    // Reached when resources were unavailable or the build returned null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else {
                    if ("fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.SAVE".equals(action)) {
                        this.setStatus(PlaylistStatus.SAVING);
                        // Saves whatever playlist is currently shared; with none, savePlaylist
                        // reports ERROR_SAVING.
                        this.savePlaylist(Audio46148_PlaylistManager.loadedPlaylist, intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                    "fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.CANCEL".equals(action);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // load or expand instead of waiting behind it.
        if (intent != null && "fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels a loader or expander that is still
            // pending or running.
            this.stopSelf();
        }
        // The intent is still queued, CANCEL included, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
