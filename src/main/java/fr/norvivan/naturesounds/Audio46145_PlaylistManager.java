/*
 * Runs playlist loading, expansion and saving as queued jobs on one background worker, handling
 * one intent at a time, and reports each outcome through local broadcasts. Callers send intents
 * with one of the ACTION constants plus extras. onHandleIntent sends LOAD to loadPlaylist, EXPAND
 * to a Playlist.PlaylistExpander fed from string-array resources, and SAVE to savePlaylist. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static getStatus
 * helpers can read progress from any component, and the broadcasts carry that status name. The
 * static currentPlaylist links the jobs: a successful load or expansion replaces it, and EXPAND
 * and SAVE read it, so one of those or setCurrentPlaylist must come first.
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

public class Audio46145_PlaylistManager extends IntentService
{
  public static String getActionPrefix() { return "fr.norvivan.naturesounds.Audio46145.PlaylistManager."; }
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  public static final String PREFERENCE_DOMAIN = "fr.norvivan.naturesounds.Audio46145.PlaylistManager";
  public static final String PREFERENCE_STATUS = "STATUS";

  /**
   * Extras use a different prefix from actions and broadcasts, so receivers must match them by
   * constant rather than by a shared prefix.
   */
  static public final String EXTRA_FILENAME = "fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME";
  static public final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static public final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static public final String EXTRA_FILES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID";
  static public final String EXTRA_TITLES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID";
  static public final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static public final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static public final String EXTRA_STATUS = "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS";
  static public final String EXTRA_PLAYLIST_ID = "fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Static so that it outlives the service, which an IntentService stops once its queue drains.
   * Every instance and outside code share it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Mirrors the last value written by setStatus, and the broadcast helpers read this field, so
   * setStatus must run before them. Volatile because onDestroy reads it on the main thread while
   * the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the current LOAD and is later reused for the saver that savePlaylist
   * creates. onStartCommand and onDestroy reach into it from the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent and never cleared here, so once set, every later LOAD or EXPAND
   * handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Erzeugt eine Audio46145_PlaylistManager-Instanz und ruft dazu super("...") auf.
   * Der String, der an super() als Parameter uebergeben wird,
   * nutzt der Worker-Thread um seinen Namen zu setzen.
   * Wird innerhalb des Worker-Threads benoetigt.
   */
  public Audio46145_PlaylistManager()
  {
    super("Audio46145_PlaylistManager");
  }

  /**
   * Max age 0 means loadPlaylist accepts the file at any age. An intent without this extra falls
   * back to one day (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio46145_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the status stored by setStatus, with mode 0 being private. A missing key gives UNKNOWN,
   * and a stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCE_DOMAIN, 0);
    if (preferences != null) {
      String statusName = preferences.contains(PREFERENCE_STATUS) ?
              preferences.getString(PREFERENCE_STATUS,
                      PlaylistStatus.UNKNOWN.name()) :
              null;
      if (statusName != null) result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() { return
          currentPlaylist; }

  /**
   * Lets other components seed the playlist that EXPAND and SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * Every broadcast helper uses this manager, so it has to be in place before any intent reaches
   * onHandleIntent.
   */
  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL has to be seen here, on the main thread: the worker is busy inside onHandleIntent
    // with the very job being cancelled, and a queued intent would only run after that job.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      // The loader is stopped by writing its state directly, while the expander has its own cancel
      // method. The job checks both after it returns, to choose a cancelled outcome.
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The loader field may hold the saver from savePlaylist, which is why the SAVING status keeps it
   * from being cancelled. Only work that is still pending or running is cancelled.
   */
  @Override public void onDestroy()
  {
    // Nicht unterbrechen, wenn gerade gespeichert wird
    if (status != PlaylistStatus.SAVING &&
            (loader != null) && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);

        // A null or empty name ends in ERROR_LOADING without creating a loader.
        if ((fileName != null) && !"".equals(fileName)) {
          Playlist result = loadPlaylist(fileName, maxAgeMillis);

          // The cancel check comes before the result. A cancel arriving after loading finished
          // still reports CANCELLED_LOADING and leaves currentPlaylist unchanged, even though
          // loadPlaylist may already have handed the playlist to AudioService.
          if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }

          if (result != null) {
            if (result != null) {
              loadPlaylistSucceeded(fileName, result);
            }
          } else {
            // The result is null for STALE, NOT_FOUND and ERROR_LOADING, and the NOT_LOADED
            // broadcast carries which of these happened in EXTRA_STATUS.
            loadPlaylistFailed(fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot swap
        // the source partway through the expansion.
        final Playlist sourcePlaylist = currentPlaylist;

        if (sourcePlaylist != null) {
          Playlist result = null;
          Resources res = null;
          // Captured from the source, so every error broadcast names the playlist that was being
          // expanded.
          String playlistErrorIdStr = sourcePlaylist.id;
          // All four resource ids are required. With the default 0, getStringArray throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A missing file name still passes this test when the flag is true, and savePlaylist
          // then rejects it with ERROR_SAVING.
          final boolean shouldSavePlaylist = !"".equals(fileName) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            errorAndCancelExpanding(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null && ((res = getResources()) != null))
          {
            // The expander starts from the source id and name. Titles, tags, info link and stream
            // series are copied over before expand adds entries from the four parallel arrays.
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                    sourcePlaylist.name);

            if (expander != null) {
              final String[] fileNames = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions =
                      res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.titles = sourcePlaylist.titles;
              expander.tags = sourcePlaylist.tags;
              expander.infoHtmlUrl = sourcePlaylist.infoHtmlUrl;
              expander.streamSerie = sourcePlaylist.streamSerie;
              result = expander.expand(fileNames, titles,
                      descriptions, trackTypes).build();
            }
          }

          // As in LOAD, a cancel takes priority over a finished result.
          if (cancelled || (expander != null && expander.isCancelled()))
          {
            errorAndCancelExpanding(null, playlistErrorIdStr);
          } else if (result != null)
          {
            // Saving runs only after the expanded playlist has become currentPlaylist and its
            // broadcast has gone out.
            expandPlaylistSucceeded(result, sourcePlaylist);
            if (shouldSavePlaylist) {
              savePlaylist(result, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistErrorIdStr);
          }
        } else {
          // With no source playlist, the error broadcast carries neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at the moment this intent is handled, not when it
        // was sent.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action))
      {
        // Abbruch wird in onStartCommand behandelt
      }
    }
  }

  /**
   * Loads fileName and keeps the playlist only if it is no older than maxAgeMillis. Each outcome
   * leaves its own status for the caller's broadcast.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist.PlaylistLoader l = loader = new Playlist.PlaylistLoader();
    Playlist result = null;

    if (l != null)
    {
      try {
          // The time is taken before loading, so the time spent loading does not count toward the
          // file's age.
          long now = System.currentTimeMillis();
          l.load(this, fileName);

          if (!(l.isCancelled() || l.hasFailed()))
          {
            // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE and a
            // null result. A timestamp in the future gives a negative delta, which is also STALE,
            // unless maxAgeMillis is 0 or less, which accepts any age.
            long deltaMillis = now - l.timestamp;
            if (maxAgeMillis <= 0 || (deltaMillis >= 0 &&
                deltaMillis <= maxAgeMillis))
            {
                result = l.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService die geladene Playlist geben
                AudioService.onPlaylistLoaded(result);
            }
            else
            {
              setStatus(PlaylistStatus.STALE);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
      } catch (FileNotFoundException e) {
          // A missing file is kept apart from other I/O errors, so receivers see NOT_FOUND rather
          // than ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Writes the playlist through a fresh PlaylistLoader. Invalid input or an IOException falls
   * through to ERROR_SAVING and an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);

      // The saver replaces the loader field, which is why onDestroy checks for SAVING before
      // cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null)
      {
        return;
      }
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
        // Returning here skips the shared error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit stores the value before it returns, so a getStatus call made after that reads the new
   * status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
            getSharedPreferences(PREFERENCE_DOMAIN, 0);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(PREFERENCE_STATUS, status.name());
        editor.commit();
      }
    }
  }

  private void loadPlaylistFailed(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void loadPlaylistSucceeded(String fileName, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Global speichern
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * The parameter currentPlaylist hides the static field. AudioService receives the source
   * playlist, and only then is the static field replaced by the expanded one.
   */
  private void expandPlaylistSucceeded(Playlist expandedPlaylist,
          Playlist currentPlaylist)
  {
    setStatus(PlaylistStatus.EXPANDED);
    // AudioService die Ausgangs-Playlist geben
    AudioService.onPlaylistExpanded(currentPlaylist);

    if (expandedPlaylist != null)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Global speichern
      Audio46145_PlaylistManager.currentPlaylist = expandedPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void errorAndCancelExpanding(String fileName, String playlistIdStr)
  {
    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    broadcastError(fileName, playlistIdStr);
  }

  /**
   * The status name is always included, while the file name and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String fileName, String playlistIdStr)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistIdStr != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdStr);
    broadcastManager.sendBroadcast(intent);
  }
}
