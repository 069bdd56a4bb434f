/*
 * Drives one playlist screen: it gets a track list, binds to AudioService and AudioCacheService,
 * and keeps controls, seek bar and rows in step with their broadcasts. The list is either built at
 * once from four parallel resource arrays or produced by Audio46114_PlaylistManager, whose LOADED
 * and EXPANDED broadcasts swap it in. Services are bound and local receivers registered in onStart
 * and released in onStop. Auto-start needs both the list and the player connection, and whichever
 * of refreshPlaylistView or the connection callback comes last performs it. Setting a track as a
 * system sound runs through a write-settings step, then a storage permission step.
 */
package fr.norvivan.naturesounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.norvivan.naturesounds.AudioService.PlaybackState;
import fr.norvivan.naturesounds.Playlist.AdvanceReason;
import fr.norvivan.naturesounds.Playlist.PlaylistExpander;
import fr.norvivan.naturesounds.Playlist.PlaylistSource;
import fr.norvivan.naturesounds.Playlist.RepeatMode;
import fr.norvivan.naturesounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one audio playlist. It binds to AudioService for playback and relays track actions to
 * AudioCacheService, the playlist manager and SetRingtoneService. The playlist is shared with the
 * service whenever isSamePlaylist says both hold the same list.
 */
public class Audio46114 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  //
  // Constants
  //

  private static boolean DO_CACHING = true;

  /**
   * Name handed to AudioCacheService.setCurrentFile each time the cache service connects.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  /**
   * File the playlist manager loads from and saves to; every LOAD, SAVE and EXPAND request sent
   * here, and the load PendingIntent attached to a download, names it.
   */
  private static final String PLAYLIST_FILENAME = "Audio46114_playlist.json";

  // preference keys

  static final String KEY_PLAYER_STATE           = "playerState";
  /**
   * With KEY_PLAYER_STATE, these keys go into the activity-private preferences in
   * saveListPosition; refreshPlaylistView reads KEY_LIST_INDEX back to restore the list's scroll
   * position.
   */
  static final String KEY_CURRENT_TRACK          = "currentTrack";
  static final String KEY_LIST_INDEX             = "listIndex";

  /**
   * These two keys live in the named preferences file from getPrefs and hold enum constant names,
   * which the getters turn back into modes with valueOf.
   */
  static final String KEY_SHUFFLE_MODE           = "PLAYLIST_MODE";
  static final String KEY_REPEAT_MODE            = "REPEAT_MODE";

  // request codes

  private static final int EXTERNAL_STORAGE_REQUEST_FOR_RINGTONE           = 1;
  /**
   * Permission request codes; onRequestPermissionsResult and requestStorageAndSetSound map each
   * back to its sound type. WRITE_SETTINGS_REQUEST is the activity result code for the system
   * write-settings screen, checked in onActivityResult.
   */
  private static final int EXTERNAL_STORAGE_REQUEST_FOR_NOTIFICATION_SOUND = 2;
  private static final int EXTERNAL_STORAGE_REQUEST_FOR_ALARM_SOUND        = 3;
  private static final int WRITE_SETTINGS_REQUEST                          = 50;

  // sound types passed to SetRingtoneService

  private static final int SOUND_TYPE_RINGTONE     = 1;
  /**
   * Sent as SetRingtoneService's RINGTONE_TYPE extra; getSoundTypeName turns each into a label for
   * toasts and throws for any other value.
   */
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  private static final int SOUND_TYPE_ALARM        = 4;

  /**
   * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000; passed as the maximum age when
   * loading the saved playlist.
   */
  private static final long ONE_DAY_MILLISECS    = 86400000L;

  //
  // Static Members
  //

  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

  //
  // Members
  //

  private String statusText;


  private CacheConnection trackSyncTask;

  /**
   * Reconciliation pass started each time the cache service connects; onStop cancels it and drops
   * the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated when dialog 2 is created and reused by onPrepareDialog and onSaveInstanceState to
   * reach the track info rows and their scroll view.
   */
  private View trackInfoView;
  /**
   * Track info dialog contents, filled by showTrackInfo and saved to and restored from the
   * instance bundle so the dialog comes back with the same text and scroll offset after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose track info is being fetched; non-null from the context menu choice until a result
   * or failure arrives, and saved as a Parcelable so a fetch under way survives recreation.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by every result path.
   */
  MetadataTask trackInfoTask;
  /**
   * Last live URL whose metadata fetch failed; isNewBadUrl compares against it so that stream is
   * not queried again. Volatile so a write made on another thread is seen by the UI thread.
   */
  volatile String lastBadUrl;
  /**
   * True when the resource arrays describe a list the manager must expand; then the list comes
   * from the manager's file, is saved in onStop and is reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Asks for track 0 to play once both the playlist and the service are ready; cleared after the
   * attempt whether or not playback started.
   */
  private boolean autoStartPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, or null before the menu exists or when it has no refresh action; while it
   * is null, startRefreshAnimation only records startProgressWhenReady.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh action; set when the playlist is expandable and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  private int toolbarSwatch;
  /**
   * True while the track info dialog (id 2) is open; cleared by its OK and cancel listeners and
   * read to choose the load age and to save the scroll offset.
   */
  boolean showingTrackInfo;
  /**
   * Non-null after the player connection until onDestroy; every use checks for null because
   * broadcasts and clicks can arrive before binding completes.
   */
  private AudioService audioService;
  /**
   * Replaced by the service's own instance when isSamePlaylist matches, so index and state changes
   * made by either side are seen by both.
   */
  private Playlist playlist;
  private AudioCacheService cacheService;

  /**
   * Each receiver is created and registered with the local broadcast manager in onStart only when
   * null, and unregistered and nulled in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Play and pause occupy one slot: updatePlayControls makes exactly one of them visible when both
   * are found.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * -1 until onCreate resolves it through AppNames.getIndex; picks the app name used in fallback
   * share text.
   */
  int themeIndex = -1;
  /**
   * Permission flow state, -1 when nothing is pending: the request code and the value stored in
   * pendingTrackType, which is the track index passed to requestStorageAndSetSound or
   * requestWriteSettings.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackType = -1;
  /**
   * Reread from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint colors replaced by applyThemeColors. normalColor tints the transport controls and the on
   * state of the shuffle and repeat indicators; activeColor tints those indicators when they are
   * off.
   */
  private int normalColor = 0xdfffffff;
  private int activeColor = 0xdfffffff;
  /**
   * serviceBound tracks a live player connection; bindRequested marks a bind in flight so onStart
   * does not bind twice and onStop still unbinds before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set from bindService's return in onStart, again on connection, and cleared on disconnect and
   * in onStop.
   */
  private boolean cacheServiceBound;
  /**
   * Enable the per-track ringtone, notification, alarm and share context menu entries and the
   * toolbar share action.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility phase of the elapsed time text, flipped on each blinker tick.
   */
  private boolean blinkState = false;
  /**
   * Created on the thread that builds the activity, so runnables posted to it run on the UI
   * thread; callbacks from metadata tasks go through it.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed once the
   * service and playlist are both available.
   */
  private int autoPlayTrack = -1;
  /**
   * Blinks the elapsed time while paused by flipping its visibility on each BlinkTimer tick;
   * stopTimeBlink stops it and makes the text visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
          blinkState = !blinkState;
        }
      }
  });

  /**
   * Polls the service once a second while it plays: each run sets the seek bar and elapsed time
   * from getPosition and reposts itself only while isPlaying holds, so the loop ends by itself
   * when playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null && seekBar != null) {
          int position;

          position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
  };

  /**
   * On connect, points the cache service at its data files and starts a CacheSyncTask; on
   * disconnect only the bound flag and task reference are reset, so the service field keeps its
   * last value.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheServiceBound = true;
        cacheService.setCurrentFile(CACHE_FILENAME);
        cacheService.loadIfNotMissing("Audio46114_cache.dat");

        // Brings the cache states in line with the playlist and the player.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio46114.this;
        cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        trackSyncTask = null;
      }
  };

  /**
   * Runs on each player connection: redraws the controls, restarts the paused blink, reconciles
   * the two playlists, then performs any pending auto-start and redraws the indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;

        refreshPlayerUi();

        if (audioService != null && isPlaylistActive()) {
          if (audioService.getPlaybackState() == PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }

        if (playlist != null && audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          final boolean serviceHasList = servicePlaylist != null && servicePlaylist.size() != 0;

          // A service with no list, or an empty one, takes ours with auto-play off.
          if (!serviceHasList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          else {
            // When the service already holds the same list, adopt its instance so both sides share
            // one object and the adapter shows the service's cursor; a service holding a different
            // list is left alone.
            if (playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }

          // Auto-play only when it would not interrupt this same list: the service must be
          // stopped, or paused on a different list. Example: service paused on this list with
          // AutoPlayTrack 3, so nothing plays and the request is dropped.
          final boolean canAutoPlay = audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
          // An explicit AutoPlayTrack wins over the generic start at track 0; both requests are
          // cleared whether or not playback started.
          if (autoPlayTrack >= 0) {
            if (canAutoPlay) {
              playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoStartPending = false;
          }
          else if (autoStartPending) {
            if (canAutoPlay) {
              playTrackAt(0);
            }
            autoStartPending = false;
          }
        }

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }
  };

  //
  // Inner Classes
  //

  final class CacheSyncTask extends AsyncTask {

    /**
     * Set before execute. doInBackground reads this activity's playlist, services and cache on a
     * worker thread and returns whether any cache entry changed; onPostExecute then redraws the
     * rows on the UI thread.
     */
    Audio46114 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Read once, so the whole pass uses the playlist and service present when it started.
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changed = false;

      if (playlist != null && activity.cacheService != null) {
        // Storage availability decides whether a cached file counts as present; network
        // availability decides whether queued downloads are resumed.
        final boolean cacheAllowed = NetworkUtils.isStorageAvailable();
        final boolean downloadAllowed = NetworkUtils.isAvailable();

        if (audioService != null)
        {
          // When the service holds another list, serviceItem is AudioItem.empty(), so no row here
          // counts as the service's current track.
          final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          final AudioItem serviceItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int count = playlist.size();

          changed = false;

          // isCancelled is checked before each item, so a cancel from onStop ends the pass between
          // items.
          for (int i=0 ; i < count && !isCancelled() ; ++i) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean matchesServiceItem = item.isSameAs(serviceItem);

              if (activity.cacheService.hasItem(uri)) {
                // SYNC KEEP IN CACHE

                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // Keep flag rules: a kept item loses the mark when its file is gone or storage is
                // unavailable; an unkept DOWNLOADED item gains the mark if its file exists,
                // otherwise its state drops to NONE.
                if (cacheItem.keepInCache) {
                  final boolean downloaded = cacheAllowed
                      && activity.isCachedFilePresent(cacheItem.fileName);

                  if (!downloaded) {
                    activity.cacheService.setKeepInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean downloaded = cacheAllowed
                      && activity.isCachedFilePresent(cacheItem.fileName);

                  if (downloaded) {
                    activity.cacheService.setKeepInCache(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                // SYNC STATE

                CacheItem.CacheState state = cacheItem.state;

                // Queued entries are re-enqueued only with network access and for downloadable,
                // non-live items. A PLAYING or STREAMING mark survives only on the service's
                // current track in this same list; any other such entry becomes STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.enqueueDownload(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!samePlaylist || !matchesServiceItem) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current track gets its live state: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped service leaves it unchanged. This runs
              // even for items with no cache entry.
              if (samePlaylist && matchesServiceItem) {
                if (audioService.isPlaying()) {
                  CacheItem.CacheState state = audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  activity.cacheService.setStatus(uri, state);
                  changed = true;
                }
                else if (audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player connection only the keep-flag rules run; playback marks are left
          // untouched.
          final int count = playlist.size();

          for (int i=0 ; i < count && !isCancelled() ; ++i) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (activity.cacheService.hasItem(uri)) {
                // SYNC KEEP IN CACHE

                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                if (cacheItem.keepInCache) {
                  final boolean downloaded = cacheAllowed
                      && activity.isCachedFilePresent(cacheItem.fileName);

                  if (!downloaded) {
                    activity.cacheService.setKeepInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean downloaded = cacheAllowed
                      && activity.isCachedFilePresent(cacheItem.fileName);

                  if (downloaded) {
                    activity.cacheService.setKeepInCache(uri, true);
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // Redraws only when something changed and the task was not cancelled; the result is the
      // Boolean built in doInBackground.
      Boolean changed = (Boolean)result;

      if (!isCancelled() && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }

  }

  /**
   * Updates the player controls from AudioService broadcasts. Every broadcast is ignored while the
   * service holds a list other than this one, so another screen's playback does not change these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!isPlaylistActive()) {
        return;
      }

      if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action))
      {
        // The extra must name a PlaybackState constant; valueOf throws for any other value,
        // including null.
        final String stateName = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
        intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

        switch (PlaybackState.valueOf(stateName)) {
        // Paused shows play and blinks the elapsed time; Preparing shows the service's title,
        // resets time to 0:00 and stops blinking; Playing redraws everything from the service.
        case Paused:
          updatePlayControls(false);
          if (blinker != null) blinker.start();
          break;

        case Preparing:
          if (audioService != null) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          updatePlayControls(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;

        case Playing:
          refreshPlayerUi();
          updatePlayControls(true);
          stopTimeBlink();
          break;

        case Stopped:
          // onStop nulls seekBar, so it is looked up again before being reset.
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayControls(false);
          stopTimeBlink();
          // After a stop the title is blanked unless it is already the no-track text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        default:
          break;
        }

        // Row appearance depends on playback state, so every state change redraws the list.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position broadcasts move the seek bar and elapsed time between progressUpdater polls;
        // nothing happens before the seek bar is found.
        if (seekBar != null) {
          final int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        final String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
        String trackText;

        // Empty text shows no_track. While the service is stopped, a title other than no_track is
        // blanked instead, matching the Stopped case.
        if (text == null || text.length() == 0) {
          trackText = getString(R.string.no_track);
        }
        else {
          trackText = text;

          if (audioService != null) {
            if (audioService.getPlaybackState() == PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                trackText = "";
              }
            }
          }
        }

        setTrackTitle(trackText);
      }
      else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action))
      {
        // The error message replaces the track title; a broadcast without one leaves the title as
        // it is.
        String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent data) {
      final String action = data.getAction();

      if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reacts to the playlist manager service: a loaded or expanded list replaces the current one, a
   * failed load triggers an expansion, and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent data) {
      final String action = data.getAction();

      if ("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured before the list is replaced: true when the service has no list or holds one
        // matching the old list, and in that case it is handed the new list afterwards.
        final boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Stored modes override whatever the loaded list carried, so the user's choices persist
        // across reloads.
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist loaded = Audio46114_PlaylistManager.getCurrentPlaylist();

        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          // The service's list is reconciled before the adapter redraws, so the new list's current
          // index already points at the service's track.
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // A loaded list is written back at once; an expanded one is not saved here because
          // expandPlaylist asks the manager for SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlayerUi();

          if (audioService != null && isPlaylistActive()) {
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
              if (blinker != null) blinker.start();
            }
          }
        }
      }
      else if ("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager reports no loaded list, the tracks are expanded again from the resource
        // arrays.
        expandPlaylist();
      }
      else if ("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        final boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist expanded = Audio46114_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Runs even when no expanded list came back, so the refresh spinner always ends.
        stopRefreshAnimation();
      }
      else if ("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING has a
        // visible effect.
        String status = data.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  //
  // AndromoActivity Overrides
  //

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio46114_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play, pause, stop and, for the active list, prev and next reach
   * AudioService through startService with its action names rather than direct calls.
   */
  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }

    final int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // The service gets our list first so TRACK_INDEX refers to this list's order; with no
        // playlist the index sent is 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        final Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

        startService(intent);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the service holds this list it moves the track; otherwise only the local cursor moves
      // and the rows redraw, so a later play starts from there.
      if (isPlaylistActive()) {
        final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistActive()) {
        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(AdvanceReason.MANUAL);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
      // and back to OFF, each step showing its toast.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      RepeatMode repeat = getRepeatMode();
      switch (repeat) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;

      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;

      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Track menus put the track position in the item id and the action in the group id (see
    // onCreateContextMenu).
    final int position = item.getItemId();
    final int group = item.getGroupId();

    // An item id of -1 did not come from a track menu, so the default handling applies.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // Group ids select the action. Every track action returns true even when nothing could be
    // done; unknown groups fall through to super.
    switch (group) {
    case 11:
    {
      // DOWNLOAD

      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        // Only downloadable, non-live items are downloaded. A PendingIntent that plays this track
        // is built first and handed over with the download so playback can start when the file is
        // ready.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
          // Fresh request codes keep each PendingIntent distinct, since PendingIntents whose
          // intents differ only in extras are otherwise matched as the same one.
          final int requestCode = IdGenerator.next();

          // GET PLAYER SERVICE INTENT

          final Playlist currentPlaylist = playlist;
          final String title = audioItem.title;

          final Intent pIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
          pIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
          pIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

          if (currentPlaylist != null) {
            pIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
          }

          pIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46114_PlaylistManager.getPrefix());

          if (title != null && !title.isEmpty()) {
            pIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
          }

          // Lets the player reload this activity's playlist file when it receives the play
          // request.
          Intent load = Audio46114_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          PendingIntent pLoad = PendingIntent.getService(this, IdGenerator.next(), load, 0);
          pIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", pLoad);

          PendingIntent playerIntent = PendingIntent.getService(this, requestCode, pIntent, 0);

          if (playerIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }

          // ISSUE CACHE SERVICE INTENT

          if (cacheService != null) {
            // With a bound cache service the download is requested directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY set carries the same PendingIntent.
            cacheService.download(audioItem.uri, false, true, playerIntent);
          }
          else {
            final Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
            intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
            intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", playerIntent);
            startService(intent);
          }

          // Analytics
          getEventName();
          getActivityTitleForAnalytics();
        }
      }

      return true;
    }

    case 12:
    {
      // FETCH

      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {

          // Fetch downloads without playing; live or non-downloadable items are ignored.
          if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
            return true;
          }

          if (cacheService != null) {
            cacheService.enqueueDownload(audioItem.uri);
          }
          else {
            final Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
            intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }

      return true;
    }

    case 13:
    {
      // CANCEL DOWNLOAD

      if (playlist != null && cacheService != null) {
        // Cancelling needs a bound cache service; there is no intent fallback for it.
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }

      return true;
    }

    case 14:
      // PLAY
    case 15:
      // FETCH AND PLAY
    {
      // Play and fetch-and-play both go through playTrackAt with the row position.
      playTrackAt(position);

      // Analytics
      getEventName();
      getActivityTitleForAnalytics();

      return true;
    }

    case 16:
    {
      // PAUSE

      if (audioService != null && playlist != null) {
        // Pause and stop act only on the track the service is on in this same list; for any other
        // row the choice is ignored.
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position);

        if (!isCurrent) {
          return true;
        }

        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }

      return true;
    }

    case 17:
    {
      // STOP

      if (audioService != null && playlist != null) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position);

        if (!isCurrent) {
          return true;
        }

        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }

      return true;
    }

    case 18:
    {
      // RESTART

      if (audioService != null && playlist != null) {
        // Restart rewinds the service when the row is its current track and zeroes the stored
        // progress for the item's URI; for other rows only the stored progress is reset, which
        // needs the cache service. Rows redraw only when progress was reset.
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        isCurrent &= playlist.isCurrentIndex(position);

        boolean progressSet = false;

        if (isCurrent) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
          }
          progressSet = true;
        }
        else {
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
            progressSet = true;
          }
        }

        if (progressSet) {
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

      }

      return true;
    }

    case 19:
    {
      // DELETE CACHED

      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
          // Deletion goes to the bound cache service, or else through a DELETE intent that starts
          // it.
          if (cacheService != null) {
            cacheService.deleteCached(audioItem.uri);
          }
          else {
            final Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }

      return true;
    }

    case 1:
    {
      // RINGTONE

      if (ringtoneMenuEnabled) {
        // Setting a system sound needs write-settings access first (a system screen, answered in
        // onActivityResult), then storage permission. Both steps carry the request code and track
        // position so the flow can resume.
        if (canWriteSettings()) {
          requestStorageAndSetSound(EXTERNAL_STORAGE_REQUEST_FOR_RINGTONE, position);
        } else {
          requestWriteSettings(EXTERNAL_STORAGE_REQUEST_FOR_RINGTONE, position);
        }
      }

      return true;
    }

    case 2:
    {
      // NOTIFICATION SOUND

      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          requestStorageAndSetSound(EXTERNAL_STORAGE_REQUEST_FOR_NOTIFICATION_SOUND, position);
        } else {
          requestWriteSettings(EXTERNAL_STORAGE_REQUEST_FOR_NOTIFICATION_SOUND, position);
        }
      }

      return true;
    }

    case 3:
    {
      // ALARM SOUND

      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          requestStorageAndSetSound(EXTERNAL_STORAGE_REQUEST_FOR_ALARM_SOUND, position);
        } else {
          requestWriteSettings(EXTERNAL_STORAGE_REQUEST_FOR_ALARM_SOUND, position);
        }
      }

      return true;
    }

    case 4:
    {
      // SHARE

      if (shareMenuEnabled) {
        Intent intent = null;

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            // formatNowPlaying returns empty for an item with neither title nor URI; then the app
            // name is shared instead.
            String shareString = formatNowPlaying(audioItem);

            if (shareString.length() == 0) {
              shareString = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareString);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null) {
          startActivity(intent);
        }
      }

      return true;
    }

    case 6:
    {
      // TRACK INFO

      AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;

      // The item is kept in pendingItem and progress dialog 3 is shown; onPrepareDialog for that
      // dialog starts the fetch.
      if (audioItem != null) {
        audioItem.type.isLive();
        pendingItem = audioItem;
        showDialog(3);
      }

      return true;
    }

    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the UI, restores track-info and refresh state from the saved bundle, then either
    // requests the playlist from the manager or builds it directly. Service binding waits for
    // onStart.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    //
    // Setup UI
    //

    setToolbarTitle(R.string.Audio46114_activity_title);

    // Inflate music controls

    final ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
    // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
    // from its own layout.
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(View.NO_ID);
      final View inflated = vs.inflate();
      if (inflated == null) {
        vs.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row count changes do not change the RecyclerView's own size, so adapter updates skip
    // remeasuring it.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Initialize theme values

    if (themeIndex == -1) {
      themeIndex = AppNames.getIndex(this);
    }

    boolean requestedTrackInfo = false;

    // After recreation the track-info fields, status text and refresh flags come back from the
    // bundle, and the saved title is shown at once.
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadUrl = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pendingItem means a track info fetch was under way; when the progress dialog is
      // restored, onPrepareDialog starts the fetch again.
      requestedTrackInfo = pendingItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent savedIntent = getIntent();

    boolean fromNotification = false;

    if (savedIntent != null) {
      // AutoPlayTrack names a track to play on arrival; a notification launch suppresses the
      // generic auto-start, which otherwise applies whenever there is no saved state.
      autoPlayTrack = savedIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = savedIntent.getBooleanExtra("fromNotification", false);
    }

    // Start loading the playlist...

    autoStartPending = savedInstanceState == null && !fromNotification;

    // With the manager idle, an expandable list is loaded from its file and a plain one is built
    // at once from the resource arrays. While the manager is busy its result arrives through
    // PlaylistManagerReceiver.
    if (!Audio46114_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio46114_track_types, R.array.Audio46114_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is one day normally and 0 when track info is on screen or being fetched.
        long maxAgeMillis = !showingTrackInfo && !requestedTrackInfo ? ONE_DAY_MILLISECS : 0;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // Direct build: the expander takes the four parallel resource arrays, is tagged AUTOMATIC
        // with the stored modes, and uses the class name as the playlist id.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio46114/playlist_384335_266178_46114";
        PlaylistExpander withTracks = expander
            .withResources(this, R.array.Audio46114_track_files,
                R.array.Audio46114_track_titles,
                R.array.Audio46114_track_descriptions,
                R.array.Audio46114_track_types);
        withTracks.source = PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.playlistId = getClass().getName();
        playlist = withTracks.build();

        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start while the manager is busy, expandability still decides whether the
      // refresh action is offered, and a running expansion shows the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio46114_track_types, R.array.Audio46114_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio46114_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize ad content

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Initialize display rotation

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Finish up
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate progress
    // dialog while metadata loads. Both are managed dialogs, so their contents are set in
    // onPrepareDialog.
    Dialog dialog = null;

    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              showingTrackInfo = false;
            }})
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            } })
          .create();
      break;

    case 3:
      final ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);

      // Cancelling the progress dialog cancels the fetch and removes the dialog so it is created
      // afresh next time; with no task running the cancel does nothing more.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
      });

      dialog = pd;
      break;

    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu optionsMenu) {
    // Share is pinned to the toolbar or removed; refresh is kept only while needRefreshAction
    // holds, and a spinner requested before the menu existed starts now.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

    if (shareActionEnabled) {
      final MenuItem item = optionsMenu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      optionsMenu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = optionsMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      optionsMenu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, optionsMenu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The fetch is cancelled so its callbacks do not reach a destroyed activity through
    // showTrackInfo.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items not marked handled go to super; when super also declines, false is returned.
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
      // The scroll position is saved before the expansion replaces the list, so
      // refreshPlaylistView can scroll back to it.
      saveListPosition();
      expandPlaylist();

      // Analytics
      getEventName();
      getActivityTitleForAnalytics();

      handled = true;
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.share:
      String shareString = "";

      // Share text uses the service's now-playing title, plus the URI of a remote item, when the
      // service has a track; otherwise the current playlist item; the app name when both give
      // nothing. Example: title T on remote URI U gives listening_to(T), a space, then U.
      if (audioService != null && audioService.hasTrack()) {
        final String trackTitle = audioService.getNowPlayingText();

        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          shareString = getString(R.string.listening_to, trackTitle);
        }

        final AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (shareString.length() > 0) {
            shareString += " ";
          }

          shareString += audioItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareString = formatNowPlaying(playlist.getCurrentItem());
        }
      }

      if (shareString.length() == 0) {
        shareString = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
      }

      final Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareString);
      startActivity(intent);
      handled = true;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      break;

    case R.id.stop:
      if (audioService != null) {
        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;

    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and playback cursor are saved each time the screen leaves the
    // foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case 2:
      // Fills dialog 2 only while showingTrackInfo holds. Each optional field (artist, album,
      // year, stream status, description) hides its heading, divider and text when empty and shows
      // them otherwise.
      if (!showingTrackInfo || trackInfoView == null) {
        break;
      }

      TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        // A missing or empty title shows the track_has_no_title text instead.
        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View view = null;

      view = trackInfoView.findViewById(R.id.artist_heading);
      final View artistHeading = view;

      view = trackInfoView.findViewById(R.id.artist_line);
      final View artistLine = view;

      final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }

        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }

        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }

        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }

        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }

      view = trackInfoView.findViewById(R.id.album_heading);
      final View albumHeading = view;

      view = trackInfoView.findViewById(R.id.album_line);
      final View albumLine = view;

      final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }

        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }

        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }

        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }

        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }

      view = trackInfoView.findViewById(R.id.year_heading);
      final View yearHeading = view;

      view = trackInfoView.findViewById(R.id.year_line);
      final View yearLine = view;

      final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear == null || trackInfoYear.length() == 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }

        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }

        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }

        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }

        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }

      view = trackInfoView.findViewById(R.id.shoutcast_heading);
      final View shoutcastHeading = view;

      view = trackInfoView.findViewById(R.id.shoutcast_line);
      final View shoutcastLine = view;

      final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }

        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }

        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }

        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }

        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }

      view = trackInfoView.findViewById(R.id.description_heading);
      final View descriptionHeading = view;

      view = trackInfoView.findViewById(R.id.description_line);
      final View descriptionLine = view;

      final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }

        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
      else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }

        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);

          // restore the saved scroll position
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          // The scroll is posted so it runs after the dialog has laid out the description text.
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      break;

    // Dialog 3 starts the fetch for pendingItem; without one it only posts an error toast.
    case 3:
      if (pendingItem == null) {
        if (handler != null) {
          handler.post(new Runnable() {
              @Override
              public final void run() {
                Toast.makeText(Audio46114.this, R.string.error_unable_to_track_info, Toast.LENGTH_LONG).show();
              }});
        }
        break;
      }

      final AudioItem audioItem = pendingItem;

      // Live items query the stream unless this URL is the last one that failed, in which case
      // empty metadata is shown straight away.
      if (audioItem.type.isLive()) {
        // INTERNET

        if (isNewBadUrl(audioItem.uri)) {
          pendingItem = audioItem;

          MetadataTask.Listener downloaderListener = new MetadataTask.Listener() {
              @Override
              public final void onMetadataFailed() {
                // Remembering the failed URL makes later requests for it skip the network.
                lastBadUrl = audioItem.uri;
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                      @Override
                      public final void run() {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                      }});
                }
              }

              @Override
              public void onMetadataLoaded(TrackMetadata metadata) {
                showTrackInfo(audioItem, metadata);
              }
          };

          final Downloader task = new Downloader(downloaderListener);
          trackInfoTask = task;
          task.execute(audioItem.uri);

        }
        else {
          showTrackInfo(audioItem, TrackMetadata.empty());
        }
      }
      else {
        // ASSET/FILE

        pendingItem = audioItem;

        MetadataTask.Listener listener = new MetadataTask.Listener() {
          @Override
          public final void onMetadataFailed() {
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(audioItem, TrackMetadata.empty());
                  }});
            }
          }

          @Override
          public final void onMetadataLoaded(TrackMetadata metadata) {
            showTrackInfo(audioItem, metadata);
          }
        };

        // Asset items read tags from the bundled file, prefixed by the playlist folder when one is
        // set: folder sounds and URI rain.mp3 open sounds/rain.mp3. A missing asset shows empty
        // metadata. Other items go to RemoteInfoTask with their URI.
        if (audioItem.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          trackInfoTask = task;
          try {
            String uri = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              uri = folder + "/" + uri;
            }
            AssetFileDescriptor afd = getAssets().openFd(uri);
            task.execute(afd);
          }
          catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(audioItem, TrackMetadata.empty());
                  }});
            }
          }
        }
        else {
          RemoteInfoTask task = new RemoteInfoTask(listener);
          trackInfoTask = task;
          task.execute(audioItem.uri);
        }
      }

      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // is shown.
    MenuItem mode = menu.findItem(R.id.shuffle_mode);
    if (mode != null) {
      SubMenu sm = mode.getSubMenu();
      if (sm != null) {
        mode = sm.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (mode != null) {
          mode.setChecked(true);
        }
      }
    }

    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu sm = repeat.getSubMenu();
      if (sm != null) {
        RepeatMode rm = getRepeatMode();
        int id = R.id.repeat_mode_off;

        switch(rm) {
        case OFF: break;
        case ALL_TRACKS: id = R.id.repeat_mode_all; break;
        case ONE_TRACK: id = R.id.repeat_mode_single; break;
        }

        repeat = sm.findItem(id);
        if (repeat != null) {
          repeat.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Storage grant results for the sound requests; an empty result array counts as denied. The
    // pending request is cleared in every case, granted or not.
    switch (requestCode) {
    case EXTERNAL_STORAGE_REQUEST_FOR_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackType, SOUND_TYPE_RINGTONE);
      }
      break;

    case EXTERNAL_STORAGE_REQUEST_FOR_NOTIFICATION_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackType, SOUND_TYPE_NOTIFICATION);
      }
      break;

    case EXTERNAL_STORAGE_REQUEST_FOR_ALARM_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackType, SOUND_TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to a stopped screen with an expandable list: EXPANDED status re-runs the
    // expansion, SAVED reloads the file with a one-day age, any other status leaves the list
    // alone.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio46114_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // pendingItem is saved only while a fetch is pending. The scroll offset is read from the
    // dialog only while it is showing; otherwise it is not saved and restores as 0.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadUrl);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Runs on each start: binds both services if needed, registers the three local receivers when
    // absent, and redraws the controls.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The START action intent names the service and BIND_AUTO_CREATE creates it if needed;
    // bindRequested blocks a second bind until onStop.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      final Intent startIntent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
      // reach them.
      final IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
      filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("fr.norvivan.naturesounds.Audio46114.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Controls are drawn from whatever service reference is held now; the connection callback
    // redraws them once binding completes.
    refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio46114_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync pass is cancelled before unbinding, so it stops between items.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // Unbinds even when only a bind request is outstanding, matching the bindService call made in
    // onStart or playTrackAt.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister broadcastManager receivers

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // View references are dropped here; setTrackTitle, refreshPlayerUi and the Stopped handler
    // look them up again.
    trackTitleView = null;
    seekBar = null;
    stopTimeBlink();

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    // -1 means no swatch. The text color is still applied, and a -1 text color makes
    // applyThemeColors read the toolbar theme instead.
    if (swatch != -1) {
      toolbarSwatch = swatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarSwatch);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  //
  // PlaylistAdapter Listeners
  //

  @Override
  public void onItemClick(int trackIndex) {
    // Negative positions from the adapter are ignored.
    if (trackIndex < 0) {
      return;
    }

    playTrackAt(trackIndex);

    // Analytics
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int trackPosition) {
    // Each entry's item id is the track position and its group id the action, which
    // onContextItemSelected reads back. The header uses the track title; the ringtone entry
    // appears only on devices with phone service.
    if (playlist != null && playlist.isValidIndex(trackPosition)) {
      AudioItem audioItem = playlist.getItem(trackPosition);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info); // TRACK INFO
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone); // RINGTONE
      }

      if (notificationMenuEnabled) {
        menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound); // NOTIFICATION SOUND
      }

      if (alarmMenuEnabled) {
        menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound); // ALARM SOUND
      }

      if (shareMenuEnabled) {
        menu.add(4, trackPosition, 0, R.string.audio_context_menu_share); // SHARE
      }
    }

  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: with access granted and a request pending, the storage
    // step runs with the saved request code and track; without access the pending request is
    // cleared.
    switch (requestCode) {
    case WRITE_SETTINGS_REQUEST:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackType != -1) {
          requestStorageAndSetSound(pendingRequestCode, pendingTrackType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackType = -1;
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  //
  // Protected Methods
  //

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  //
  // Private Methods
  //

  private void applyThemeColors(final int textColor) {
    // -1 means read the text color from the toolbar theme; if that theme cannot be resolved,
    // normalColor keeps its previous value. activeColor is the theme's inactive variant of
    // normalColor, used by the indicators until their update methods retint them.
    if (textColor == -1) {

      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        normalColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
      }
    }
    else {
      normalColor = textColor;
    }

    activeColor = normalColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      activeColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), normalColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private String formatNowPlaying(AudioItem audioItem) {
    // Builds the title followed by (artist, album, year) with empty parts left out, then a remote
    // item's URI. Example: title T, no artist, album B, year Y, local file gives "T (B, Y)".
    // Without a title the URI alone is used.
    String shareString = "";

    if (audioItem != null) {
      String title = audioItem.title;
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;

      boolean hasTitle = title != null && title.length() > 0;

      if (hasTitle) {
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        shareString = title;

        if (hasArtist || hasAlbum || hasYear) {
          shareString += " (";

          if (hasArtist) {
            shareString += artist;

            if (hasAlbum) {
              shareString += ", " + album;
            }

            if (hasYear) {
              shareString += ", " + year;
            }
          }
          else if (hasAlbum) {
            shareString += album;

            if (hasYear) {
              shareString += ", " + year;
            }
          }
          else if (hasYear) {
            shareString += year;
          }

          shareString += ")";
        }

        if (audioItem.isRemote()) {
          if (shareString.length() > 0) {
            shareString += " ";
          }
          shareString += audioItem.uri;
        }
      }
      else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          shareString = audioItem.uri;
        }
      }
    }

    // The result is wrapped in the listening_to text unless it is empty.
    return shareString.length() == 0 ? "" : getString(R.string.listening_to, shareString);
  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager service to load the saved playlist file, passing maxAgeMillis as its age
    // limit; the answer arrives as a LOADED or NOT_LOADED broadcast.
    Intent load = new Intent("fr.norvivan.naturesounds.Audio46114.PlaylistManager.action.LOAD", null, this,
        Audio46114_PlaylistManager.class);
    load.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    load.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(load);
  }

  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    // Clears the fetch state at once, then posts the dialog switch to the UI thread, so it can be
    // called from a task callback. Dialog 3 is removed and dialog 2 shown with the new fields.
    trackInfoTask = null;
    pendingItem = null;

    if (handler == null) {
      return;
    }

    handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Non-live items, missing metadata and the TrackMetadata.empty() value keep the plain
          // title and no stream block.
          if (!audioItem.type.isLive() || metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          else {
            String s = System.getProperty("line.separator");

            String shoutcast = metadata.getSongTitle();
            // A non-empty song title is appended to the title after a blank line.
            trackInfoTitle = shoutcast.length() > 0 ? audioItem.title + s + s + metadata.getSongTitle() : audioItem.title;

            String status;
            if (metadata.online != 0) { status = getString(R.string.metadata_status_online); }
            else { status = getString(R.string.metadata_status_offline); }

            // Stream block, one entry per line: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = status + s;
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + s;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + s;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + s;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcast;
          }

          // These come from a file's tags; onPrepareDialog hides their rows when they are empty.
          trackInfoArtist = metadata != null ? metadata.artist : "";
          trackInfoAlbum = metadata != null ? metadata.album : "";
          trackInfoYear = metadata != null ? metadata.year : "";

          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewBadUrl(audioItem.uri);
        }
    });
  }

  private boolean isNewBadUrl(final String url) {
    // True only for a non-null URL different from lastBadUrl. Example: lastBadUrl U, so U gives
    // false, V gives true, and null gives false.
    boolean urlChanged = false;

    if (url != null) {
      if (!url.equals(lastBadUrl)) {
        urlChanged = true;
      }
    }

    return urlChanged;
  }

  private boolean isCachedFilePresent(final String filename) {
    // False when the cache service is unbound or the name is null or empty; otherwise checks the
    // file at the cache path.
    return cacheService != null && filename != null && filename.length() > 0
        && new File(cacheService.getCachePath(filename)).exists();
  }

  // Brings the service's playlist in line with a freshly loaded or expanded one
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Reconciles only when a service is bound and a new list exists; the service always ends up
    // holding the new list, except when it plays an unrelated one.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // Remapping is needed only when the service's list is not equal to the current one.
        if (!servicePlaylist.equals(playlist)) {
          // A service playing a different playlist keeps it and is not handed the new list.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Finds the service's track in the new list: the service list's current index if its
          // item matches the service's current item, else a lookup by item, then by URI. Example:
          // index 5 no longer matches, indexOf gives -1, indexOfUri gives 2, so the new list's
          // cursor becomes 2.
          int newIndex = servicePlaylist.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem tsItem = audioService.getCurrentItem();
            if (tsItem != null) {
              newIndex = newPlaylist.indexOf(tsItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(tsItem.uri);
              }
            }
            else {
              newIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        // The new list takes over the service's playback state so rows show the right state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named file, separate from the activity-private
    // preferences that hold the list position.
    return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", MODE_PRIVATE);
  }

  private RepeatMode getRepeatMode() {
    // Reads the stored repeat mode, defaulting to OFF. valueOf throws for an unknown stored name;
    // the fallback chain (local list, then service, then OFF) runs only when no preferences object
    // is returned.
    RepeatMode mode = null;

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String key = KEY_REPEAT_MODE;
      final String defaultValue = RepeatMode.OFF.name();
      final String value = prefs.getString(key, defaultValue);
      mode = RepeatMode.valueOf(value);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private void setRepeatMode(final RepeatMode mode, final String status) {
    // Applies the mode to the service and local list, redraws the indicator, persists it with
    // commit, and shows status as a toast when given; menu choices pass null and show no toast.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(KEY_REPEAT_MODE, mode.name());
        prefsEditor.commit();
      }
    }

    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  private void updateRepeatIndicator(final RepeatMode mode) {
    // OFF shows the repeat icon in the dimmed tint; ONE_TRACK shows the repeat-one icon and
    // ALL_TRACKS the repeat icon, both in the normal tint.
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private ShuffleMode getShuffleMode() {
    // Same lookup as getRepeatMode, for the shuffle key with SEQUENTIAL as default.
    ShuffleMode mode = null;

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final String key = KEY_SHUFFLE_MODE;
      final String defaultValue = ShuffleMode.SEQUENTIAL.name();
      final String value = prefs.getString(key, defaultValue);
      mode = ShuffleMode.valueOf(value);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void setShuffleMode(final ShuffleMode mode, final String status) {
    // Turning shuffle on reorders the local list; turning it off only records the mode, with no
    // reordering here.
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      // The service's list is shuffled separately only when hasSameOrder says it differs from
      // ours. Without a local playlist it is always shuffled.
      if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(KEY_SHUFFLE_MODE, mode.name());
        prefsEditor.commit();
      }
    }

    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  private void updateShuffleIndicator(final ShuffleMode mode) {
    // SHUFFLE keeps the current icon and uses the normal tint; any other mode sets the shuffle
    // icon with the dimmed tint.
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void refreshPlaylistView() {
    // The first call creates the adapter with this activity as its click and menu listener; later
    // calls only swap in the new list. Then the saved scroll position is restored and any pending
    // auto-start is tried.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio46114);

      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      final int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Same auto-start rule as the player connection, for when the list arrives after the
      // service: play only if the service is stopped or paused on a different list.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoStartPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      }
      else {
        // Nothing was pending, so autoStartPending is left as it is.
        return;
      }

      autoStartPending = false;
    }
  }

  private void expandPlaylist() {
    // Publishes a list built without tracks as the manager's current list, then asks the manager
    // to expand the four resource arrays into it and save the result. The answer arrives as
    // PLAYLIST_EXPANDED or ERROR.
    Intent loadFolder = new Intent("fr.norvivan.naturesounds.Audio46114.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio46114_PlaylistManager.class);

    PlaylistExpander builder = new PlaylistExpander(this);
    builder.key = "Audio46114/playlist_384335_266178_46114";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Playlist temp = builder.build();
    Audio46114_PlaylistManager.setCurrentPlaylist(temp);

    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46114_track_files);
    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46114_track_titles);
    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46114_track_descriptions);
    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46114_track_types);
    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadFolder);

    startRefreshAnimation();
  }

  private void startRefreshAnimation() {
    // Expands the refresh action view when the item exists; otherwise sets startProgressWhenReady
    // so onCreateOptionsMenu starts it later.
    boolean start = true;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      start = false;
    }

    startProgressWhenReady = start;
  }

  private void stopRefreshAnimation() {
    // Collapses the refresh action view if present and clears any deferred start.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  private void saveListPosition() {
    // Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
    // playlist's state name and current index when a list exists.
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt(KEY_LIST_INDEX, position);

          if (playlist != null) {
            prefsEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
            prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  private void refreshPlayerUi() {
    // Redraws the seek bar, times, title and buttons from the service. With no service or another
    // list active it resets everything to the no-track state and returns.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlaylistActive()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayControls(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    if (!audioService.hasTrack()) {
      seekBar.setProgress(0);
    }
    else {
      seekBar.setMax(audioService.getDuration());

      // The service's title is shown only when no title view is cached yet or the title is empty
      // or no_track, so an error message set by the ERROR broadcast stays.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }

      String timeText = "0:00";

      int position = audioService.getPosition();

      if (position != -1) {
        seekBar.setProgress(position);
        timeText = TimeFormatter.format(position);
      }
      else {
        seekBar.setProgress(0);
      }

      setCurrentTimeText(timeText);

      timeText = "0:00";

      int totalTime = audioService.getDuration();

      if (totalTime != -1) {
        timeText = TimeFormatter.format(totalTime);
      }

      setTotalTimeText(timeText);

      // Starts the once-a-second poll when playing; progressUpdater stops itself afterwards.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }

    // User drags seek the service only while this list is active; the elapsed time text follows
    // the drag either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (!fromUser || audioService == null) {
            return;
          }

          if (isPlaylistActive()) {
            audioService.seekTo(progress);
          }

          setCurrentTimeText(TimeFormatter.format(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    });

    updatePlayControls(audioService.isPlaying());
  }

  private void savePlaylist() {
    // The list is passed through the manager's static current playlist, not the intent, so it is
    // set before the service is started.
    Intent loadFolder = new Intent("fr.norvivan.naturesounds.Audio46114.PlaylistManager.action.SAVE",
        null, this, Audio46114_PlaylistManager.class);
    loadFolder.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio46114_PlaylistManager.setCurrentPlaylist(playlist);
    startService(loadFolder);
  }

  private boolean isPlaylistActive() {
    // True only when the service is bound and holds a list that passes isSamePlaylist with ours.
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updatePlayControls(boolean playing) {
    // Pause shows only when playing and this list is the service's; any other case shows play.
    boolean show = playing && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is saved across recreation and compared against no_track to decide when a title
    // may be blanked or replaced.
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void stopTimeBlink() {
    // Restores visibility because the blinker may have left the time text hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void playTrackAt(final int trackIndex) {
    // Moves the local cursor, then needs both an adapter row and a service: the service takes this
    // list and is sent PLAY with the index. trackTitleView is dropped so the next title lookup is
    // fresh.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);

      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);

      startService(intent);

      trackTitleView = null;

      // Without a live connection the PLAY intent is also used to bind, and the connection
      // callback redraws the controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  private String getSoundTypeName(int type) {
    // Maps a sound type to its label for toasts; any other value throws IllegalArgumentException.
    switch (type) {
    case SOUND_TYPE_ALARM:        return getString(R.string.alarm_sound); // Alarm sound
    case SOUND_TYPE_RINGTONE:     return getString(R.string.ringtone); // Ringtone
    case SOUND_TYPE_NOTIFICATION: return getString(R.string.notification_sound); // Notification sound
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }

  private void setAsSound(int trackIndex, int soundType) {
    // Checks in order: mounted external storage, a playlist, a valid index, a non-live item, and
    // phone service for ringtones; each failure shows a toast and stops. Then SetRingtoneService
    // is started with the item, folder and type.
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.type.isLive()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasPhoneService() && soundType == SOUND_TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  private void requestStorageAndSetSound(int requestCode, int trackIndex) {
    // Records the request so the result callback can resume it. Without storage permission it
    // either shows a rationale dialog first or requests permission directly; with it the sound is
    // set at once and the pending request is cleared.
    pendingRequestCode = requestCode;
    pendingTrackType = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackType = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  // pendingRequestCode is read when OK is pressed, so it must still hold the value
                  // set above.
                  ActivityCompat.requestPermissions(Audio46114.this, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                          }, pendingRequestCode);
                  break;

                default:
                  pendingRequestCode = -1;
                  pendingTrackType = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
          }, requestCode);
      }
    }
    else {
      switch (requestCode) {
      case EXTERNAL_STORAGE_REQUEST_FOR_RINGTONE:
        setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
        break;

      case EXTERNAL_STORAGE_REQUEST_FOR_NOTIFICATION_SOUND:
        setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
        break;

      case EXTERNAL_STORAGE_REQUEST_FOR_ALARM_SOUND:
        setAsSound(trackIndex, SOUND_TYPE_ALARM);
        break;
      }

      pendingRequestCode = -1;
      pendingTrackType = -1;
    }
  }

  private void requestWriteSettings(final int requestCode, int trackIndex) {
    // Records the request, then asks for confirmation; OK opens the system write-settings screen
    // for this package, and every other outcome clears the pending request.
    pendingRequestCode = requestCode;
    pendingTrackType = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackType = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
              break;

            default:
              pendingRequestCode = -1;
              pendingTrackType = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackType = -1;
          }
        });
  }

  private void showToast(final String string) {
    // Reuses one Toast so a quick series of messages replaces the text instead of stacking; null
    // or empty strings show nothing.
    if (string != null && string.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(string);
        toast.show();
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
    // One listener serves both buttons and tells them apart by the which argument; cancelling the
    // dialog runs cancelHandler.
    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
    adb.setMessage(message).setPositiveButton(R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
  }

  private boolean hasPhoneService() {
    // True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // From API level 23 write access is a separate grant checked with Settings.System.canWrite;
    // earlier levels always return true.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

}
