/*
 * Runs playlist jobs (load from a file, expand with entries from resource arrays, save to a file)
 * one intent at a time on the IntentService worker thread, and reports outcomes as local
 * broadcasts. setStatus both sets the status field and commits it to private SharedPreferences, so
 * the static status helpers can query progress from any context without a service instance. The
 * static currentPlaylist carries results between jobs: a load sets it, an expand reads and
 * replaces it, and a save writes it out. Cancel requests arrive through onStartCommand on the main
 * thread and reach the worker through volatile fields.
 */
package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio46120_PlaylistManager extends IntentService {
    /**
     * All nine ACTION_ strings start with getActionPrefix(); the EXTRA_ keys use a different
     * prefix and do not match it.
     */
    static final String ACTION_LOAD = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "fr.norvivan.naturesounds.Audio46120.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file and key under which setStatus stores the status enum name and readStatus
     * parses it back.
     */
    private static final String PREFS_NAME = "fr.norvivan.naturesounds.Audio46120.PlaylistManager";
    private static final String PREFERRED_STATUS = "STATUS";

    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast copy its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and jobs; it is assigned before the LOADED and EXPANDED broadcasts
     * go out, so receivers calling getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by a CANCEL intent while the worker may be busy; volatile so the
     * worker thread sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the job in progress, kept so onStartCommand and onDestroy can cancel
     * them from another thread; the loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio46120_PlaylistManager() {
        super("Audio46120_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist; an intent without this extra
     * gets one day instead.
     */
    static Intent createLoadIntent(final Context packageContext, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio46120_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, each with its own status. If the
     * loader fails, it also returns null, with ERROR_LOADING. If it is cancelled, it returns null
     * but leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist result = null;
        try {
            // Age is measured from the start of the load, so time spent reading the file does not
            // count against it.
            final long loadStartMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            final long ageMillisecs = loadStartMillisecs - loader.timestamp;
            // Example: max age 86_400_000 with a timestamp two hours before load start gives age
            // 7_200_000, so FRESH; a timestamp after load start gives a negative age, so STALE,
            // unless max age is 0 or less.
            if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the loaded playlist before the LOADED broadcast is sent.
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
                result = null;
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string must be a PlaylistStatus name,
     * since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERRED_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFERRED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "fr.norvivan.naturesounds.Audio46120.PlaylistManager.";
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status ends at SAVED and a SAVED broadcast carries the filename; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * ACTION_ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy leaves the loader running while the file
        // is saved.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after this
     * returns already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERRED_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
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
        // Created before any intent is handled, because every broadcast this service sends goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // CANCELLED; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed first, so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age defaults to one day; createLoadIntent passes 0 to
            // accept any age.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            final Playlist playlist;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel markers overrides the status loadPlaylist left and
                // reports CANCELLED_LOADING instead of a result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers can fetch the playlist straight
                        // away.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is committed up front, so isExpanding and isSavingOrExpanding report it
            // for the whole job.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // Each id must name a string-array resource; a missing extra yields 0, which
                // getStringArray cannot resolve.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist;
                // A cancel received before expansion starts ends the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources currentResources = getResources();
                    if (currentResources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] titles = currentResources.getStringArray(titlesResId);
                            final String[] files = currentResources.getStringArray(filesResId);
                            final String[] descriptions = currentResources.getStringArray(descriptionsResId);
                            final String[] trackTypes = currentResources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                                       .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel that arrives during expand wins over the built playlist, which is then
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
                // broadcast, then the optional save, which moves the status on to SAVING and then
                // to SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No playlist has been loaded or set, so the error carries neither a filename nor
                // an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is committed before savePlaylist checks its inputs, so an invalid save still
            // passes through SAVING before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would reach it
            // only after the running job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // checks.
                stopSelf();
            }
        }
        // The intent is still handed to the superclass, which queues it for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
