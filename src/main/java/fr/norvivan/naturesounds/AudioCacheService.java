/*
 * Keeps an in-memory map of audio items keyed by source URI, holding each item's local path,
 * in-cache flag and state, and drives separate worker services through local broadcasts.
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read a named cache
 * file, and AudioCacheUpdater records finished downloads for a cache file that is not the current
 * one. Requests arrive as start intents in onStartCommand or as CacheConnection calls from a bound
 * client. Results come back to four inner receivers registered in onCreate, which update the map,
 * send AudioCache broadcasts and count active downloads to keep a foreground notification up. A
 * static registry of maps by filename, plus change and save timestamps, let the service switch
 * between cache files and save a map only when it has changed.
 */
package fr.norvivan.naturesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Process-wide registry of maps by cache filename, shared by every instance of the service. It
     * stays null until the first registerCacheMap call, and getCacheMap treats null as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that audioCache belongs to, empty until a switch sets it. SAVE_CACHE
     * and LOAD_CACHE fall back to it, and download broadcasts compare against it to tell whether a
     * download belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Load waiting for the pending save to end; each saver result loads it and clears it, and
     * loadCacheFile and the LOADED branch clear it when they reach that name.
     */
    private String queuedFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache file whose save is in flight; startSaving refuses a second save of the same name while
     * it is set, and the saver receiver ignores results for any other name. Reset to empty when
     * the saver reports and in onCreate and onDestroy.
     */
    private String pendingSaveFilename;
    /**
     * Cache file whose plain load is in flight; loadCacheFile refuses the same name again until a
     * loader result resets it to empty.
     */
    private String loaderFilename;

    /**
     * Stamped by every status change and every successful load, so the current map counts as
     * unsaved from that moment.
     */
    private long lastChangeTime;
    /**
     * Set from pendingSaveTime when a save succeeds. Both stamps start at 0, so nothing counts as
     * changed before the first status change.
     */
    private long lastSaveTime;
    /**
     * When the save in progress was requested.
     */
    private long pendingSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads started by download() that have not yet ended. Each terminal broadcast for a
     * pending or current-file download subtracts one; at zero the service saves if changed and
     * leaves the foreground, and the count is clamped so it never goes below zero.
     */
    private int activeDownloads;
    /**
     * URIs with downloads in flight, or null when there are none, which is why isPending checks
     * for null first. Being a set, adding a URI twice keeps one entry.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives deletion results from the map and turns each one into a DELETED broadcast or an
     * ERROR broadcast carrying the item key and a message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else  {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current map. It has mapListener from construction, gets statusListener in onCreate, and
     * becomes null in onDestroy, which is why most public methods check it.
     */
    AudioCacheMap audioCache = new AudioCacheMap(mapListener);

    /**
     * Extra status listener, called after each STATUS_CHANGE broadcast whenever it is non-null.
     */
    private StatusListener listener;

    /**
     * Attached to each map that becomes current. Stamping lastChangeTime before broadcasting means
     * any state change, such as QUEUED to DOWNLOADING, marks the map as needing a save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(state, filename);

            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    LocalBroadcastManager localBroadcastManager;

    /**
     * A null map removes the entry rather than storing null. A null or empty filename is ignored,
     * so the registry never holds an empty key.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (audioCacheMap != null) {
            cacheMaps.put(filename, audioCacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before anything was registered, so callers can test one
     * value.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the last active download ends and in onDestroy; it saves under currentFilename
     * only when a change is newer than the last confirmed save.
     */
    private void persistIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFilename, audioCache);
        }
    }

    /**
     * Writes a notfound_ flag for the filename to the service's private preferences, so
     * loadIfNotMissing never starts another merge load for that name. apply() writes in the
     * background, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Skips an empty name, a null map, or a save already in flight for the same name; a save for a
     * different name replaces pendingSaveFilename.
     */
    private void startSaving(String filename, AudioCacheMap audioCache) {
        if ((filename == null) || (filename.length() <= 0) || (audioCache == null)) {
            return;
        }

        if (filename.equals(pendingSaveFilename)) {
            return;
        }

        // The intent carries only the filename, so the map is registered under that name just
        // before the saver starts.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, audioCache);

        intent.putExtra("fr.norvivan.naturesounds.extra.FILENAME", filename);

        pendingSaveFilename = filename;
        // Stamped when the save is requested, not when it ends; the saver receiver copies it into
        // lastSaveTime on success.
        pendingSaveTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on API 26 and above and startService below.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename's map the current one. With no registered map, a fresh map (holding the
     * current entries when persistOld is set) replaces the current one and a load is started; its
     * data arrives later through AudioCacheLoaderReceiver.
     * With a registered map, that map is adopted, and with persistOld the current entries are
     * merged into it. The listeners are attached again in both cases.
     */
    private void switchCache(String filename, boolean persistOld) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // Current cache has not yet been stored: switch to a new cache, and load file
            AudioCacheMap oldCache = audioCache;
            // The new map gets mapListener from its constructor, but statusListener has to be set
            // on the next line.
            audioCache = new AudioCacheMap(mapListener);
            if (persistOld && (oldCache != null)) {
                audioCache.merge(oldCache);
            }
            audioCache.statusListener = statusListener;
            registerCacheMap(filename, audioCache);
            // The load is asynchronous. When the loader reports LOADED for this name, the receiver
            // calls switchCache again, and with the map now registered it takes the other branch.
            loadCacheFile(filename);
        } else {
            // Current cache has already been stored: restore it, and merge with new cache
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map being merged into itself, which is what happens on
            // the second switchCache after a load, when the registered map is already the current
            // one.
            if (persistOld && (audioCache != null) && (newCache != audioCache)) {
                newCache.merge(audioCache);
            }
            audioCache = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, sent for failed saves, failed plain
     * loads, and download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError but carrying a message and the item or file it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("fr.norvivan.naturesounds.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the enum constant's name, so status must be non-null here.
     */
    private void broadcastStatusChange(CacheItem.CacheState status, String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.STATUS", status.name());
        intent.putExtra("fr.norvivan.naturesounds.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fromUri is the item's key in the map and toPath is the local file that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.naturesounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.naturesounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save requested at 1200 leave this false after the save
     * succeeds; a further change at 1300 makes it true again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates only change the text and the bar on the same
     * builder. The channel id matches the channel created in onCreate, and onlyAlertOnce keeps
     * repeated notify calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaving(filename, audioCache);
    }

    /**
     * Created lazily and set back to null by the receivers once it is empty.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because the rest of the service sends and receives everything through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the low-importance channel has no badge,
        // lights or vibration and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared EMPTY instance so the status listener is attached to a
        // map owned by this service.
        if ((audioCache == null) || (audioCache == AudioCacheMap.EMPTY)) {
            audioCache = new AudioCacheMap(mapListener);
        }

        audioCache.statusListener = statusListener;

        // Each receiver is registered once and its field stays non-null until onDestroy
        // unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fr.norvivan.naturesounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fr.norvivan.naturesounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("fr.norvivan.naturesounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.naturesounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any saved name left over, so startSaving is not blocked by a save that
                // will never report back.
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears any load name left over, so loadCacheFile is not blocked by a
                // load that will never report back.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The intent and its action must be non-null, because equals is called on the action.
     * START_NOT_STICKY means the system does not recreate the service after killing it just to
     * redeliver a start.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("fr.norvivan.naturesounds.AudioCache.action.START")) {
            // Nothing to do: only starts the service
        } else if (action.equals("fr.norvivan.naturesounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty, startSaving
            // receives the empty name and does nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save always starts, subject to startSaving's guards;
            // with it, the save starts only when hasChangedSinceSave is true.
            if (!intent.getBooleanExtra("fr.norvivan.naturesounds.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("fr.norvivan.naturesounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Loads into the registry path of loadCacheFile, so a load already running for this
            // name is not started twice.
            loadCacheFile(filename);
        } else if (action.equals("fr.norvivan.naturesounds.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("fr.norvivan.naturesounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("fr.norvivan.naturesounds.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");
            deleteCached(uri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Ignores an empty name and a load already in flight for the same name; loaderFilename is
     * reset by the loader receiver's LOADED, NOT_FOUND, CANCELLED or ERROR branch.
     */
    final void loadCacheFile(String filename) {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loaderFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("fr.norvivan.naturesounds.extra.FILENAME", filename);

        // Set before starting, so a second call for the same name made right after this one is
        // refused.
        this.loaderFilename = filename;
        startService(intent);

        // A queued load of this name is now running, so the queue entry is dropped to avoid
        // starting it again after the save.
        if (filename.equals(this.queuedFilename)) {
            this.queuedFilename = "";
        }
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before persistIfChanged, so the result of that final save is not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clears the in-flight save name, so the persistIfChanged call below is not refused as
            // a duplicate.
            pendingSaveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map if it changed; the map stays reachable through the static registry
        // after this instance goes.
        persistIfChanged();

        // Detaches both listeners so a registered map that outlives the service no longer calls
        // into it.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.mapListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    /**
     * Forwards to the current map and does nothing after onDestroy.
     */
    @Override public final void setStatus(String url, CacheItem.CacheState status) {
        if (audioCache != null) {
            audioCache.setStatus(url, status);
        }
    }

    @Override public final void setProgress(String url, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(url, progress);
        }
    }

    /**
     * filename must be non-null. Same name: nothing. With a current name: the old map is
     * registered and saved under it, and switchCache(filename, false) leaves the old entries
     * behind. With no current name: switchCache(filename, true) carries over entries gathered
     * before any file was chosen. After onDestroy, only the switch runs.
     */
    @Override public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (audioCache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                registerCacheMap(currentFilename, audioCache);
                saveCache(currentFilename);
            } else {
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    /**
     * Skips names flagged by markNotFound and the current name. The MERGE_AND_DELETE load is not
     * tracked in loaderFilename, so several can run at once; its results are handled in the merge
     * branch of AudioCacheLoaderReceiver.
     */
    @Override public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("fr.norvivan.naturesounds.extra.FILENAME", filename);
                intent.putExtra("fr.norvivan.naturesounds.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }


    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * A URI already pending returns true without queueing it again.
     */
    @Override public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (audioCache == null) {
            return false;
        }

        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // Without overwrite, an item whose file still exists is marked READY and reported with
        // ALREADY_IN_CACHE. An item flagged in cache whose file is gone falls through and is
        // downloaded again.
        if (!overwrite && audioCache.isInCache(fromUri)) {
            String path = audioCache.getPath(fromUri);

            File destinationFile = new File(path);
            if (destinationFile.exists()) {
                audioCache.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", fromUri);
                intent.putExtra("fr.norvivan.naturesounds.extra.TO_PATH", path);

                localBroadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // Returns false with no network, before any counter or state changes, so nothing has to be
        // undone.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter goes up together with startForeground, and each terminal broadcast subtracts
        // one, so the notification stays up while any download is active.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        audioCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Makes sure the map's directory exists before the downloader writes into it; mkdirs
        // returns false when it is already there.
        File directory = new File(audioCache.getDirectory());
        directory.mkdirs();

        // The path is stored in the map first and then read back for TO_PATH, so the map and the
        // downloader agree on where the file goes.
        String toPath = audioCache.generatePath(fromUri);
        audioCache.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.naturesounds.extra.TO_PATH", audioCache.getPath(fromUri));
        intent.putExtra("fr.norvivan.naturesounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file; the receiver compares it with
        // currentFilename to tell a current-file download from one made for another file.
        intent.putExtra("fr.norvivan.naturesounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("fr.norvivan.naturesounds.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("fr.norvivan.naturesounds.extra.OVERWRITE", false);

        // Responses of the listed types are passed to the downloader as unacceptable, keeping an
        // HTML page from being saved as audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("fr.norvivan.naturesounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Marked pending after the start; the DOWNLOADING broadcast adds it again, which the set
        // makes harmless.
        addPendingDownload(fromUri);

        return true;
    }

    @Override public final boolean enqueueDownload(String fromUri) {
        // A plain queue request: no overwrite, no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Counters and pending entries are not
     * touched here; FileDownloaderReceiver settles them when CANCELLED or ERROR arrives.
     */
    @Override public final void cancelDownload(String fromUri) {
        if ((audioCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }

        CacheItem.CacheState state = audioCache.getStatus(fromUri);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent(
                    "fr.norvivan.naturesounds.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", fromUri);
            intent.putExtra("fr.norvivan.naturesounds.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("fr.norvivan.naturesounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    @Override public final boolean deleteCached(String key) {
        // Returns false with no network, without a map, or for an item not flagged in cache;
        // otherwise it returns true even if there is no path and nothing is removed.
        if ((audioCache == null) || (key == null) || (key.length() <= 0) || !NetworkUtils.isAvailable() || !audioCache.isInCache(key)) {
            return false;
        }

        final String filename = key;

        final String path = audioCache.getPath(filename);
        if ((path != null) && (path.length() > 0)) {
            final File file = new File(path);
            // A file already gone is unflagged and set READY at once, with no DELETED broadcast.
            if (!file.exists()) {
                audioCache.setInCache(filename, false);
                audioCache.setStatus(filename, CacheItem.CacheState.READY);
            } else {
                // Remove file, and let its callback remove it from the cache
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            audioCache.setInCache(filename, false);
                            audioCache.setStatus(filename, CacheItem.CacheState.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleter.execute(path);
            }
        }

        return true;
    }

    @Override public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() rather than null, so callers need not check.
        return (audioCache != null) ? audioCache.getItem(key) : CacheItem.empty();
    }

    @Override public final boolean hasItem(String key) {
        return audioCache != null && audioCache.hasItem(key);
    }

    @Override public final boolean isInCache(String key) {
        return audioCache != null && audioCache.isInCache(key);
    }

    @Override public final String getCachePath(String key) {
        // Empty string when there is no map.
        return (audioCache != null) ? audioCache.getPath(key) : "";
    }

    /**
     * Changes only the in-cache flag; the file on disk is left alone.
     */
    @Override public final void setKeepInCache(String key, boolean v) {
        if (audioCache != null) {
            audioCache.setInCache(key, v);
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads recorded into a cache file that was not
     * current. KEY carries the item's URI and PATH its local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isSavedCacheUpdaterIntent = "fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.SAVED".equals(action);
            final boolean isCancelCacheUpdaterIntent = "fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action);
            final boolean isErrorCacheUpdaterIntent = "fr.norvivan.naturesounds.AudioCacheUpdater.broadcast.ERROR".equals(action);

            if (isSavedCacheUpdaterIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.KEY");

                if ((filename != null) && (filename.length() > 0)) {
                    final String path = intent.getStringExtra("fr.norvivan.naturesounds.extra.PATH");

                    // Autoplay is sent only once the updater has recorded the item; a
                    // PendingIntent cancelled by its creator is skipped.
                    if (intent.getBooleanExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // A download still pending here is settled and reported. When
                    // FileDownloaderReceiver already removed the pending entry, because the
                    // current map held the URI, only the DOWNLOADED broadcast is sent again.
                    if (isPending(filename)) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, path);

                        --activeDownloads;
                        // The last active download has ended: save if changed, then drop the
                        // foreground state and its notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, path);
                    }
                }
            } else if (isCancelCacheUpdaterIntent) {
                // Cancel and error only settle the pending entry and the counter; no AudioCache
                // broadcast is sent for them.
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.KEY");
                if ((filename != null) && (filename.length() > 0) && isPending(filename)) {
                    pendingDownloads.remove(filename);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (isErrorCacheUpdaterIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.KEY");
                if ((filename != null) && (filename.length() > 0) && isPending(filename)) {
                    pendingDownloads.remove(filename);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are matched against pendingSaveFilename, so reports for an older or unknown save are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isSavedCacheSaverIntent = "fr.norvivan.naturesounds.AudioCacheSaver.broadcast.SAVED".equals(action);
            final boolean isCancelCacheSaverIntent = "fr.norvivan.naturesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action);
            final boolean isErrorCacheSaverIntent = "fr.norvivan.naturesounds.AudioCacheSaver.broadcast.ERROR".equals(action);

            if (isSavedCacheSaverIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    // The save is dated when it was requested, so hasChangedSinceSave stays true
                    // while a save is still running and for changes made during it.
                    lastSaveTime = pendingSaveTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("fr.norvivan.naturesounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared after the SAVED broadcast so a save of the same name can start
                    // again.
                    pendingSaveFilename = "";

                    // A load held back during the save starts once the save ends, whether it
                    // succeeded, was cancelled or failed.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (isCancelCacheSaverIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (isErrorCacheSaverIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");

                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCacheFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader's results for both plain loads of the current file and
     * MERGE_AND_DELETE loads started by loadIfNotMissing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isLoadedCacheLoaderIntent = "fr.norvivan.naturesounds.AudioCacheLoader.broadcast.LOADED".equals(action);
            final boolean isNotFoundCacheLoaderIntent = "fr.norvivan.naturesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action);
            final boolean isCancelCacheLoaderIntent = "fr.norvivan.naturesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action);
            final boolean isErrorCacheLoaderIntent = "fr.norvivan.naturesounds.AudioCacheLoader.broadcast.ERROR".equals(action);

            if (isLoadedCacheLoaderIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean success = false;
                    final boolean mergeAndDelete = intent.getBooleanExtra("fr.norvivan.naturesounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge needs a name other than the current one whose map is registered.
                        // A LOADED broadcast that meets neither branch's condition changes
                        // nothing.
                        if ((filename.length() > 0) && !filename.equals(currentFilename) && (getCacheMap(filename) != null)) {
                            AudioCacheMap newCache = getCacheMap(filename);

                            if (newCache != null) {
                                newCache.mapListener = mapListener;
                                newCache.statusListener = statusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current.
                                if ((newCache != audioCache) && (audioCache != null)) {
                                    newCache.merge(audioCache);
                                }
                                audioCache = newCache;

                                // The adopted map is registered under the current file's name, so
                                // later saves and switches find it there.
                                registerCacheMap(currentFilename, audioCache);
                            }

                            // Resolves the name inside the app's private files directory; the file
                            // is deleted in the background and the result is not checked.
                            File oldFile = getFileStreamPath(filename);
                            final String oldPath = oldFile.getAbsolutePath();

                            if (oldFile.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        // Result ignored
                                    }
                                });

                                deleter.execute(oldPath);
                            }

                            // The name is flagged and dropped from the registry, so
                            // loadIfNotMissing will not merge the same file again.
                            markNotFound(AudioCacheService.this, filename);
                            cacheMaps.remove(filename);

                            success = true;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The switch finds the map registered under this name and merges the
                        // current entries into it.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        success = true;
                    }

                    if (success) {
                        // Marks the map as changed so the next persistIfChanged writes the merged
                        // or loaded entries.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Merge loads never set loaderFilename, so only a plain load clears it.
                        if (!mergeAndDelete) {
                            loaderFilename = "";
                        }
                    }
                }
            } else if (isNotFoundCacheLoaderIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");
                // A missing file in a merge load is flagged so it is not requested again; a plain
                // load reports an error only if it is the load in flight.
                if (intent.getBooleanExtra("fr.norvivan.naturesounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if (isCancelCacheLoaderIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");

                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);

                    loaderFilename = "";
                }
            } else if (isErrorCacheLoaderIntent) {
                final String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.FILENAME");

                // A failed merge load sends nothing and sets no flag, so a later loadIfNotMissing
                // tries that file again.
                if (intent.getBooleanExtra("fr.norvivan.naturesounds.extra.MERGE_AND_DELETE", false)) {
                    // Break silently
                    return;
                }

                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader's progress and result broadcasts. Each action is tested in its own
     * if, and every branch calls methods on audioCache; this is workable because onDestroy
     * unregisters this receiver before setting audioCache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean downloading = "fr.norvivan.naturesounds.FileDownloader.broadcast.DOWNLOADING".equals(action);
            final boolean downloaded = "fr.norvivan.naturesounds.FileDownloader.broadcast.DOWNLOADED".equals(action);
            final boolean error = "fr.norvivan.naturesounds.FileDownloader.broadcast.ERROR".equals(action);
            final boolean cancelled = "fr.norvivan.naturesounds.FileDownloader.broadcast.CANCELLED".equals(action);
            final boolean progress = "fr.norvivan.naturesounds.FileDownloader.broadcast.PROGRESS".equals(action);

            String filename = intent.getStringExtra("fr.norvivan.naturesounds.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the current file; otherwise a broadcast is
            // handled only if the current map already holds that URI.
            boolean fromQueue = (filename != null) && filename.equals(currentFilename);

            if (downloading) {
                final String fromUri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromQueue || audioCache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("fr.norvivan.naturesounds.extra.TO_PATH");

                    audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-marks the URI as pending, which also covers a download started while
                    // another cache file was current.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("fr.norvivan.naturesounds.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if (downloaded) {
                final String fromUri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The map is updated only when the item belongs here; the hand-off to the
                    // updater below can still run on its own.
                    if (fromQueue || audioCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("fr.norvivan.naturesounds.extra.TO_PATH");
                        audioCache.setInCache(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Read before the pending entry is removed, so the counter is decremented
                        // only for a download this instance was tracking or one made for the
                        // current file.
                        boolean hasPendingDownload = fromQueue || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (hasPendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download made for another cache file is passed to AudioCacheUpdater with
                    // all the original extras, plus the target filename, KEY and PATH, so that
                    // file's map can be updated.
                    if (!fromQueue) {
                        final String path = intent.getStringExtra("fr.norvivan.naturesounds.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent(
                                    "fr.norvivan.naturesounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("fr.norvivan.naturesounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("fr.norvivan.naturesounds.extra.KEY", fromUri);
                            updaterIntent.putExtra("fr.norvivan.naturesounds.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if (progress) {
                final String fromUri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (fromQueue || audioCache.hasItem(fromUri))) {
                    long receivedBytes = intent.getLongExtra("fr.norvivan.naturesounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("fr.norvivan.naturesounds.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("fr.norvivan.naturesounds.extra.TO_PATH");
                    // Only the last path segment is shown in the notification, e.g.
                    // /files/audio/rain.mp3 becomes rain.mp3; a backslash is used when there is no
                    // slash.
                    if (path == null) {
                        path = "";
                    } else {
                        int fileNameIndex = path.lastIndexOf('/');
                        if (fileNameIndex < 0) {
                            fileNameIndex = path.lastIndexOf('\\');
                        }
                        if (fileNameIndex >= 0) {
                            path = path.substring(fileNameIndex + 1);
                        }
                    }

                    // Reuses the single builder and notifies with the startForeground id, so the
                    // foreground notification itself shows the progress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) receivedBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Sets the item to CANCELLED, which broadcasts STATUS_CHANGE through the listener; no
            // separate cancel broadcast is sent.
            if (cancelled) {
                final String fromUri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromQueue || audioCache.hasItem(fromUri))) {
                    audioCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (fromQueue || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (error) {
                final String fromUri = intent.getStringExtra("fr.norvivan.naturesounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromQueue || audioCache.hasItem(fromUri))) {
                    audioCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // The downloader's message is forwarded with the item's URI, or a generic
                    // ERROR is sent when there is none.
                    String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("fr.norvivan.naturesounds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("fr.norvivan.naturesounds.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Settles the pending entry and the counter like a cancel, so a failed
                    // download does not keep the foreground notification up.
                    if (fromQueue || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
