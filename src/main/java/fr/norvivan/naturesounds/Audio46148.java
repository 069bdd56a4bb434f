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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio46148 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Last text passed to setTrackTitle, kept even while the title view is missing. Several branches
   * compare it with the no_track string to decide whether the title may be replaced, and it is
   * saved and restored across instance state.
   */
  private String statusText;

  private static boolean initialized = true;
  /**
   * Checker used to see if the theme resources needed by this activity are available.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

  /**
   * Whether or not this activity is retaining its configuration.
   */
  private boolean retainingConfig;

  /**
   * The last stream URL whose status page could not be read.
   */
  volatile String lastBadHtml;

  /**
   * The playlist for this activity.
   */
  private Playlist playlist;

  /**
   * Whether or not a refresh option should be shown in the UI.
   */
  private boolean needRefreshAction;

  /**
   * Whether or not the playlist which is hosted by this activity
   * is an expandable list.
   */
  private boolean playlistIsExpandable;

  /**
   * Whether or not to start some visual indication of progress
   * when the UI becomes ready.
   */
  private boolean startProgressWhenReady;

  /**
   * Whether or not the first track should be played as soon as the
   * playlist and the service are ready.
   */
  private boolean autoPlayPending;

  /**
   * The index of the media track in the playlist to be played,
   * or -1 if no track has been specified.
   */
  private int autoPlayTrack = -1;

  // Whether or not the track info dialog is showing
  boolean showingTrackInfo;

  // Controls and information about them
  private ImageButton playButton, pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView;
  private TextView trackTitleView;

  private View trackInfoView;

  // Track info
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem gettingTrackInfo;

  // Async task used to fetch the track info
  MetadataTask metadataTask;

  /**
   * The player type to use.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Stays -1 until onCreate fills it from AppNames.getIndex; the share actions use it to look up
   * the app name when a track yields no text of its own.
   */
  int themeId = -1;

  /**
   * The index of the list item which is pending a permission decision.
   */
  private int pendingTrackIndex = -1;

  // The current permission request code, or -1 if no request is current.
  private int permissionRequestCode = -1;

  /**
   * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
   * bar.
   */
  private boolean shareMenuEnabled = true;

  /**
   * These flags gate both which entries onCreateContextMenu adds and whether onContextItemSelected
   * acts on a selected entry.
   */
  private boolean alarmSoundEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean shareEnabled = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Toast toast = null;

  // The color to use for active buttons on the "now playing" UI
  private int activeColor = -0x20000001;

  // Inactive button color
  private int inactiveColor = -0x20000001;

  /**
   * The menu item used to provide the option of refreshing the playlist.
   */
  private MenuItem refreshMenuItem;

  // The color of the app's toolbar.
  private int toolbarColor;

  private int displayRotation = -1;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
   * serviceBindRequested blocks a second bindService call while a connection is still pending, and
   * onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Holds bindService's return value, so it becomes true as soon as the bind is accepted, before
   * cacheServiceConnection receives the service.
   */
  private boolean cacheServiceBound;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private CacheConnection cacheConnection;
  private CacheSyncTask cacheSyncTask;

  // Local service connection
  private AudioService audioService;
  /**
   * Receives AudioService once bound. It adopts the service's playlist when it matches this one,
   * or else hands this playlist over. It then consumes any pending autoplay request and refreshes
   * the controls and mode icons.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef. The steps below check audioService for
      // null before use, so a missing reference leaves the controls in their no-track state.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs first so the seek bar, times and title reflect the newly bound service before the
      // playlist reconciliation below.
      updatePlayerControls();

      // Resume blinking if necessary
      if (audioService != null && isPlayingThisPlaylist() &&
        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Three outcomes. If the service holds a matching non-empty playlist, that instance is
      // adopted. If it holds none, or an empty one, it receives this one. If it holds a different
      // non-empty playlist, nothing is handed over and the service keeps playing it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // The service already has a matching playlist, so use that one
            playlist = servicePlaylist;
            // Same hand-off settings that playTrackAt uses before it starts a track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The adapter is repointed so the rows read the current index and state from the
            // service's instance rather than from the one built locally.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Give the service this activity's playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // Same autoplay rule as refreshPlaylistView; whichever runs first with both a playlist and
        // a service consumes the request. Example: launched with AutoPlayTrack 3 while the service
        // is paused on another playlist, track 3 starts. If the service is paused on this
        // playlist, nothing starts, but the flags are still cleared.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;

        } else if (autoPlayPending) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }

      // Icons are drawn from the modes stored in preferences, not from the service, so they match
      // what the user last chose.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference, and the methods that use it
      // check only that it is non-null.
      serviceBound = false;
    }
  };

  // Cache service connection
  private AudioCacheService audioCacheService;
  /**
   * Receives AudioCacheService once bound and starts a CacheSyncTask, which reads the service's
   * cache items.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // The service is given its cache file name and asked to load this activity's own cache file
      // before the sync task starts querying items.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Audio46148_cache.dat");

      // Brings the cache states in line with the playlist and the player.
      cacheSyncTask = new CacheSyncTask();
      // The activity must be set before execute because doInBackground reads the playlist,
      // services and helpers through this field.
      cacheSyncTask.activity = Audio46148.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheConnection = null;
    }
  };


  /**
   * Evaluates to "audio_event", since lowercasing "Audio" gives "audio".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A single Toast instance is reused, so a new message replaces the text of one already on screen
   * instead of queueing behind it. Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message == null || message.length() == 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Codes 1 to 3 serve three roles: permission request codes, context menu group ids, and the keys
   * that onContextItemSelected and onRequestPermissionsResult switch on. Changing one value
   * changes all three.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to continue
   * the ringtone flow.
   */
  private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Checks run in order, and each failure shows a long toast and returns. The order is: external
   * storage mounted, a playlist present, a valid index with an item, a track that is not live,
   * and, for the ringtone type, a device with telephony. Only then is SetRingtoneService started
   * with the item, the playlist folder and the RingtoneManager type.
   */
  private void startSetRingtoneService(int trackIndex, int type) {
    // Check storage
    String storageState = Environment.getExternalStorageState();
    // The storage check comes before the playlist check, so with no playlist and unmounted storage
    // the user sees the storage message rather than error_no_playlist.
    if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        audioItem = playlist.getItem(trackIndex);
      }
      if (audioItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
          show();
        return;
      }
      if (audioItem.type.isLive()) {
        Toast.makeText(
          this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
          Toast.LENGTH_LONG).
          show();
        return;
      }
      // A ringtone needs telephony; the notification and alarm types skip this check.
      if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
      serviceIntent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
      startService(serviceIntent);
      return;
    }
    // Reached only when playlist is null, because every branch inside the playlist block returns.
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display strings for the error toasts. Any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }

  /**
   * Below API level 23 no runtime check is made and true is returned; from 23 on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the request code and track index before the dialog is shown, because the flow resumes
   * later in onActivityResult. Confirming opens the system write-settings screen; declining or
   * cancelling clears both pending values.
   */
  private void requestWriteSettingsPermission(final int permissionRequestCode, int trackIndex) {
    this.permissionRequestCode = permissionRequestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(
      this.getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int whichButton) {
          // The negative button shares this listener, so any button other than the positive one is
          // treated as a refusal.
          switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI makes the settings screen open directly on this app's entry.
              intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
              startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
              break;
            }
            default:
              Audio46148.this.permissionRequestCode = -1;
              Audio46148.this.pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dlg) {
          Audio46148.this.permissionRequestCode = -1;
          Audio46148.this.pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Three paths. If permission is already held, the action runs at once and the pending state is
   * cleared. If a rationale is due, the confirm dialog comes first. Otherwise the system request
   * is made directly, and onRequestPermissionsResult finishes the action using the saved code and
   * track.
   */
  private void requestStoragePermissionFor(final int permissionRequestCode, int trackIndex) {
    // Save the current permission request and pending track
    this.permissionRequestCode = permissionRequestCode;
    this.pendingTrackIndex = trackIndex;

    // Check app permissions
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {

      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Confirming asks the system with the stored request code. The anonymous listener reads
        // the field, which was set just above to the same value as the parameter.
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
              switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(
                    Audio46148.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    Audio46148.this.permissionRequestCode);
                  break;
                }
                default: {
                  Audio46148.this.permissionRequestCode = -1;
                  Audio46148.this.pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
              Audio46148.this.permissionRequestCode = -1;
              Audio46148.this.pendingTrackIndex = -1;
            }
          });

      } else {
        // The answer comes back in onRequestPermissionsResult, keyed by this same code.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          permissionRequestCode);
      }

    } else {
      // Permission has already been granted
      switch (permissionRequestCode) {
        case PERMISSION_REQUEST_RINGTONE:
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM_SOUND:
          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant. Dismissal by
   * back or an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String msg,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).
        setMessage(msg).
        setPositiveButton(R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).
        create().
        show();
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Mirrors the mode onto both this activity's playlist and the service's playlist, shuffling each
   * when the mode is SHUFFLE. It then redraws the indicator, persists the mode and shows the
   * optional message.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Only shuffle the service's playlist if its content differs from this one
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    // Save selection to preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum constant's name, and getShuffleMode parses it back with valueOf.
        // Renaming a constant would therefore make an already stored value throw
        // IllegalArgumentException.
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode call, such as from
        // updateModeIcons, already sees the new value.
        editor.commit();
      }
    }

    // Display message (if any)
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The repeat mode reaches the service through its own setter, while the local playlist's field
   * is set directly. It is then persisted under REPEAT_MODE in the same preferences file as the
   * shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    // Save selection to preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Display message (if any)
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only recolors the icon and keeps whatever drawable is set. Every other mode resets the
   * drawable and applies the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          shuffleIndicator.
            setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIndicator.
            setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable.
   * The active color marks ONE_TRACK and ALL_TRACKS, and OFF or any other value gets the inactive
   * color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF:
          repeatIndicator.
              setImageDrawable(
                  getResources().getDrawable(
                      R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicator.
              setImageDrawable(
                  getResources().getDrawable(
                      R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIndicator.
              setImageDrawable(
                  getResources().getDrawable(
                      R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(
            ThemeUtils.resolveColor(
              Audio46148.this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIndicator.
            setImageDrawable(
              getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Both indicators are taken from the persisted modes through the getters, so they agree with
   * what the options menu checks.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Blinks the current time while the player is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the current flag and then flips it, so the time text alternates between
      // hidden and shown. Because the flag starts false, the first tick hides it. stopBlinking
      // forces it visible again.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity on the main thread, so the Runnables it posts, such as dialog
   * changes after a background fetch, run on the UI thread.
   */
  private final Handler handler = new Handler();

  // Wraps up all broadcasts from AudioService
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      // Broadcasts about a playlist other than this one are ignored, which leaves the controls in
      // their no-track state.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateString = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
        intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws for
        // any other value.
        switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
          // Preparing shows the pause button, stops blinking and resets the position to the start
          // before the service reports progress.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // The title is blanked unless it already shows the no_track text.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused keeps the position text on screen but blinks it and brings back the play
          // button.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Rows are redrawn after every state change so the highlighted item follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same value goes to the seek bar and through TimeFormatter to the time text, so
          // both share the service's position units.
          int seekPosition = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }

      } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
        // Example: an empty text gives no_track. A non-empty text while the service is Stopped
        // gives "" if the title currently shows something other than no_track. Otherwise the text
        // is shown as received.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)
          && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {

        // TRACK_CHANGED passes the filter but matches no branch here. Only ERROR reaches this
        // point, and it puts its message into the title when one is given.
        String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Visibility is restored only when the time view exists, since the blinker changes that view.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Posts itself again after 1000 ms through the seek bar while the service is playing, so updates
   * stop on their own once playback ends or pauses. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          String timeText;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            timeText = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(seekPosition);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
   * its playlist is this one; in every other case play shows.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isVisible = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Views are looked up lazily because onStop clears some references and they may not exist yet.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so the saved state still
   * carries the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The seek bar is looked up again on every call because onStop clears it. With a service playing
   * this playlist, the bar, times and title are filled from the service and the progress updater
   * is scheduled. Otherwise everything is reset to the no-track state.
   */
  private void updatePlayerControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is none yet or it shows no_track, so an error
          // message stays visible. playTrackAt clears trackTitleView precisely so this check
          // passes after a new track starts.
          if (trackTitleView == null || statusText == null || statusText.equals(
            getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // A position of -1 is shown as 0 and "0:00"; a duration of -1 below also gives "0:00".
          int seekPos = audioService.getPosition();
          String curTime;
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            curTime = TimeFormatter.format(seekPos);
          } else {
            seekBar.setProgress(0);
            curTime = "0:00";
          }
          setCurrentTimeText(curTime);
          int seekMax = audioService.getDuration();
          String totalTime = "0:00";
          if (seekMax != -1) {
            totalTime = TimeFormatter.format(seekMax);
          }
          setTotalTimeText(totalTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is set on every call. Dragging seeks only when the service plays this
        // playlist, but the time text follows the finger whenever a service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        // Without a service playing this playlist, the bar is disabled and all texts are reset,
        // and the list is redrawn so no row appears current.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Re-render the list so that no item is shown as current
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist. It then scrolls
   * to the position stored by savePlaylistState. If the service is already bound, it consumes the
   * autoplay request here rather than in onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46148));
    } else {
      // Set the new playlist
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // getPreferences is the per-activity file written by savePlaylistState, separate from the file
    // returned by getPrefs that holds the modes.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      // Autoplay if this was requested when the activity was created
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // A pending autoplay starts only if the service is stopped, or paused on a different
        // playlist. The flags are cleared either way, so it is tried only once.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id carries the track index and its group id selects the action. Groups 1 to
   * 3 reuse the permission request codes, which lets onContextItemSelected pass them straight on.
   * The track info entry is added only when the item exists.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(PERMISSION_REQUEST_RINGTONE, index, 0,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, index, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(PERMISSION_REQUEST_ALARM_SOUND, index, 0,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Determine whether a telephony device is present.
   *
   * @return True if telephony is present or cannot be determined.
   */
  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
    // absent.
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Start showing progress on the refresh action, or remember to do so once it exists
  private void updateRefreshState() {
    // When the refresh item is not yet available, startProgressWhenReady defers the progress until
    // onCreateOptionsMenu can show it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the deferred flag even without a menu item, so a later menu creation does not start
   * progress that is no longer wanted.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Background pass over the playlist that aligns each cached item's keep-in-cache flag and state
   * with storage and the player. Downloaded files that still exist are promoted to keep-in-cache;
   * marks whose file is gone are dropped. Queued downloads are re-enqueued when online. Play
   * states are corrected for the current track. It returns whether any row needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio46148 activity;

    @Override protected final Boolean doInBackground(Void... args) {
      // Fields are copied into locals once, so the loop works on the same playlist and service
      // references even if the activity's fields change.
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      // Return value indicates whether the list needs to be refreshed
      boolean needRefresh = false;

      if (playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = NetworkUtils.isStorageAvailable();
        boolean isOnline = NetworkUtils.isAvailable();

        if (audioService != null) {
          // Determine if service is currently playing this playlist
          boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays a different playlist, AudioItem.empty() is compared instead of
          // a real current item.
          AudioItem current = playingList ? audioService.getCurrentItem() :
            AudioItem.empty();

          int sz = playlist.size();
          // isCancelled is checked on every item, so the cancel(true) in onStop stops the loop
          // between items.
          for (int i = 0; i < sz && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String path = item.uri;
            boolean isCurrent = item.isSameAs(current);
            if (activity.audioCacheService.hasItem(path)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

              // Items marked keep-in-cache lose that mark unless the storage is available and the
              // cached file exists. A downloaded item under the same conditions is promoted to
              // keep-in-cache; otherwise it falls back to NONE.
              if (cacheItem.keepInCache) {
                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                  activity.audioCacheService.setKeepInCache(path, false);
                  needRefresh = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.audioCacheService.setKeepInCache(path, true);
                } else {
                  activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                }
                needRefresh = true;
              }

              // QUEUED items are handed back to the download queue only when online, downloadable
              // and not live. A PLAYING or STREAMING mark on a track the service is not currently
              // playing is reset to STOPPED.
              CacheItem.CacheState state = cacheItem.state;
              if (isOnline && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLive()) {
                  activity.audioCacheService.enqueueDownload(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                state == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent)) {
                activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                needRefresh = true;
              }
            }

            // Update the state of the current item
            if (playingList && isCurrent) {
              CacheItem.CacheState state;
              // Maps the service's state onto the current track. A stopped service leaves that
              // track's cache state untouched through continue.
              if (audioService.isPlaying()) {
                state = audioService.isStreaming() ?
                  CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              } else if (audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              activity.audioCacheService.setStatus(path, state);
              needRefresh = true;
            }
          }
        } else {
          // Without a bound AudioService only the keep-in-cache and DOWNLOADED reconciliation
          // runs. Example: a DOWNLOADED item whose file exists with storage available becomes
          // keep-in-cache and requests a redraw; if the file is missing it falls back to NONE.
          int sz = playlist.size();
          for (int i = 0; i < sz && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String path = item.uri;
            if (activity.audioCacheService.hasItem(path)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
              if (cacheItem.keepInCache) {
                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setKeepInCache(path, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.audioCacheService.setKeepInCache(path, true);
                } else {
                  activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                }
              }
              needRefresh = true;
            }
          }
        }
      }

      return new Boolean(needRefresh);
    }

    @Override protected final void onCancelled() {}

    /**
     * Runs on the UI thread and redraws the list only when something changed and the task was not
     * cancelled.
     */
    @Override protected final void onPostExecute(Boolean needRefresh) {
      if (!isCancelled() && needRefresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Null or empty names count as absent; the full path comes from the cache service, so this needs
   * that service to be bound.
   */
  private boolean isCachedFilePresent(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0 &&
      new File(audioCacheService.getCachePath(filename)).exists();
  }

  /**
   * Central gate used by the receivers, the controls and the prev and next handling: true only
   * when the bound service's playlist matches this activity's playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Play the track at a given index of the playlist.
   * @param index The 0-based index of the track to be played.
   */
  private void playTrackAt(int index) {
    // Set the currently selected item
    if (playlist != null) {
      // The item is looked up through the adapter, so the index is a list position. Without a
      // bound service nothing is started, although the playlist's current index has already moved.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
        null, this, audioService.getClass());
      intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updatePlayerControls call treat the title as
      // unset and replace it with the service's now-playing text.
      trackTitleView = null;
      // A play request made before any connection also binds, and onServiceConnected then
      // refreshes the controls.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayerControls();
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation is offered only when themeChecker finds the material theme resources.
    return themeChecker.hasTheme(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Sets the transport button and text colors. A color of -1 means the
   * primary color of the toolbar theme is used. The shuffle and repeat
   * icons get a color derived from the toolbar theme.
   */
  private void applyThemeColors(int argbColor) {
    // With -1 and no toolbar theme attribute, activeColor keeps its previous value and the
    // argument is ignored.
    if (argbColor == -1) {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        argbColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeRes));
        activeColor = argbColor;
      }
    } else {
      activeColor = argbColor;
    }

    // The inactive color starts equal to the active one and is replaced only when a toolbar theme
    // exists to derive it from. Shuffle and repeat start inactive until updateModeIcons recolors
    // them.
    inactiveColor = activeColor;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeRes), activeColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write-settings screen continues to the storage permission step with the
    // saved request and track. If writing is still not allowed, the pending request is dropped.
    // super runs for every request code.
    if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionFor(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the transport buttons by view id. Play, pause and stop go to the bound service.
   * Prev and next move through the service only when it plays this playlist, and otherwise just
   * move the local selection.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Play resumes at the playlist's current index, or 0 when there is no playlist, and does
      // nothing without a bound service.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service plays another playlist, only this list's selection moves and the rows
      // redraw; no playback starts.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL is treated as on, so a click turns shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Wires the transport panel and list, restores saved state, decides on autoplay, and obtains the
   * playlist from resources or through the playlist manager. It ends by remembering the display
   * rotation and applying theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio46148_activity_title);

    // Inflate the "Now Playing" box if needed
    ViewStub transportControls = (ViewStub)findViewById(R.id.music_controls);
    if (transportControls != null) {
      transportControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout, which onToolbarSwatchReady
      // relies on when it looks up R.id.music_controls.
      transportControls.setInflatedId(View.NO_ID);
      View transportControlsInflated = transportControls.inflate();
      if (transportControlsInflated == null) {
        transportControls.setVisibility(View.GONE);
      }
    }
    // Wire up player controls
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
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Get a handle to the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppNames.getIndex(this);
    }

    // This local shadows the field. It also becomes true while a track-info fetch was in progress,
    // whereas the field keeps only the saved dialog flag; both feed the max age passed to
    // loadPlaylist below.
    boolean showingTrackInfo;
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // The keys read here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        showingTrackInfo = true;
      }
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
      startProgressWhenReady = savedInstanceState.
          getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.
          getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfo = false;
    }
    boolean fromNotification;
    Intent intent = getIntent();
    if (intent != null) {
      // Check if we've been given an intent asking to play a certain track
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Only a fresh launch that did not come from the notification starts track 0 automatically; a
    // recreated activity never does.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // When the manager is idle, an expandable playlist is loaded from its saved file and arrives
    // later by broadcast, while a fixed playlist is built here from resources. When the manager is
    // busy, the playlist stays null until its broadcast delivers one.
    if (!Audio46148_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(
        this,
        R.array.Audio46148_track_types, R.array.Audio46148_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // Example: a fresh start gives 86400000 ms, one day, as the maximum age. Recreation while
        // the info dialog was open or a fetch was running passes 0 instead.
        loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
      } else {
        // Build the playlist from the resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key and playlistId set here match those used by expandPlaylist, so playlists built
        // in either place are created from the same settings.
        builder.key = "Audio46148/playlist_384335_266178_46148";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(
          this,
          R.array.Audio46148_track_files, R.array.Audio46148_track_titles,
          R.array.Audio46148_track_descriptions, R.array.Audio46148_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.playlistId = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // We're in the middle of loading or expanding
      if (savedInstanceState == null) {
        // A restored activity already read these flags from the bundle, so they are recomputed
        // only on a fresh start.
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
          this, R.array.Audio46148_track_types, R.array.Audio46148_track_files);
      }
      if (Audio46148_PlaylistManager.isExpanding(this)) {
        updateRefreshState();
      }
    }

    // Volume keys should control the media stream by default
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the content ad
    AdManager.loadContentAd(
      this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the display rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply the toolbar theme's colors to the player controls
    applyThemeColors(-1);
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that holds the recycler, the music_controls stub and the content ad
    // area.
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // A share item kept in the menu is pinned to the action bar with its icon.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. Keeping a reference lets
    // updateRefreshState show progress, and progress requested before the menu existed is started
    // here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshState();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout used in onCreate.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // A running metadata fetch is cancelled so its callback does not try to show a dialog after
    // destruction.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio46148_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Scroll position and playback state are saved on every pause so refreshPlaylistView can
    // restore the list.
    savePlaylistState();

    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework retains state for a configuration change and reset at the next
    // onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, and, with a playlist,
   * its playback state name and current index, all in the per-activity preferences.
   */
  private void savePlaylistState() {
    if (layoutManager == null) {
      return;
    }
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int swatchTextColor) {
    // -1 means no swatch color, so the panel background is left alone. The text color still goes
    // to applyThemeColors, which falls back to the theme for -1.
    if (color != -1) {
      toolbarColor = color;

      // Color the player controls panel
      LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
      if (controlPanel != null) {
        controlPanel.setBackgroundColor(toolbarColor);
      }
    }

    // Set the other theme colors, such as the buttons
    applyThemeColors(swatchTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Binds AudioCacheService and AudioService, and registers the three local receivers. Each
   * registration is guarded by a null check and paired with onStop, so repeated starts do not
   * register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The bind intent carries the START action and player type 0; no playback starts until a play
    // action arrives.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent startIntent = new Intent(
        "fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Register to the local broadcasts from the Audio service
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    // Register to the local broadcasts from the Set Ringtone service
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter(
        "fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update controls
    updatePlayerControls();
  }

  /**
   * Saves the expandable playlist when the manager is idle, cancels the sync task, unbinds both
   * services and unregisters the receivers. It also drops view references that the lazy lookups
   * find again later.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Only save the playlist if it is expandable and not being saved or expanded
    if (playlistIsExpandable && !Audio46148_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    // Unbinding also covers a bind that was requested but has not yet connected.
    if (serviceBound || serviceBindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // Unsubscribe receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear references
    trackTitleView = null;
    // The progress updater and updatePlayerControls both look the seek bar up again, so clearing
    // it here is safe for them.
    seekBar = null;
    stopBlinking();
    hideRefreshProgress();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed after a restart. An EXPANDED status triggers a new
    // expansion, a SAVED status reloads the saved file with a one-day age limit, and any other
    // status leaves the playlist as it is.
    if (playlistIsExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio46148_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * The playlist is handed to the manager through its static setLoadedPlaylist before the service
   * starts; the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.SAVE", null, this, Audio46148_PlaylistManager.class);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46148_playlist.json");
    Audio46148_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver responds to
   * the latter by expanding.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
      "fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.LOAD", null, this, Audio46148_PlaylistManager.class);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46148_playlist.json");
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Shared file holding the shuffle and repeat modes, separate from the per-activity file used for
   * the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * valueOf never returns null, so the fallback through the playlist, the service and finally
   * SEQUENTIAL runs only when getPrefs returns null. An unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(
        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      } else {
        if (audioService != null) {
          return audioService.getShuffleMode();
        } else {
          return Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * Same lookup as getShuffleMode, defaulting to OFF; the options menu, the repeat button and the
   * playlist receiver all read the mode through here.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } else {
        if (audioService != null) {
          return audioService.getRepeatMode();
        } else {
          return Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  // Carries the service's current track and state over to the given playlist
  // and hands that playlist to the service.
  private void mergeServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      // When the service already holds this activity's current playlist, it is handed the new one
      // directly with the state copied. When the service holds an unrelated playlist, the method
      // returns and the service keeps it.
      if (!servicePlaylist.equals(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // Example: the service's index is -1 or points at an item other than its current item. The
        // current item is then searched in the new playlist by identity and then by URI; if
        // neither finds it, the new playlist's index is left as it was.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 ||
          !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            index = newPlaylist.indexOf(current);
            if (index == -1) {
              index = newPlaylist.indexOfUri(current.uri);
            }
          } else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // Copying the playback state lets the rows show the service's state as soon as the adapter
      // receives the new playlist.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A grant runs the action for the track saved when the request was made. A denial only clears
    // the pending state and shows nothing.
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item being fetched is saved so onCreate can treat a rotation mid-fetch as the dialog
    // still being shown.
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // offset is saved and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * True for a non-null URI other than the last one whose status fetch returned nothing, so a
   * failing stream is not fetched again on every request.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Managed dialog ids passed to showDialog and removeDialog; the framework keeps each created
   * dialog until it is removed.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG: {
        // The layout is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this).
          setTitle(R.string.track_info_dialog_title).
          setView(trackInfoView).
          setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }).
          setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
              showingTrackInfo = false;
            }
          }). // end dialog settings
          create();
      } // end track_info_dialog

      case TRACK_INFO_PROGRESS_DIALOG: {
        ProgressDialog progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request creates a new one and onPrepareDialog starts a new fetch.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              gettingTrackInfo = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        return progressDlg;
      } // end track_info_progress_dialog
    } // end switch
    return super.onCreateDialog(id);
  }

  /**
   * Runs on every showDialog. It fills the info dialog from the trackInfo fields, and it starts
   * the metadata fetch for the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    super.onPrepareDialog(id, dlg);

    switch (id) {
      case TRACK_INFO_DIALOG: {
        // Each optional section shows its heading, divider and text only when its value is
        // non-empty; otherwise all three are hidden so no empty block remains.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv;

          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // Only the title always appears, falling back to track_has_no_title when empty.
            tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
              getString(R.string.track_has_no_title));
          }

          View text1 = trackInfoView.findViewById(R.id.artist_heading);
          View line1 = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (text1 != null) { text1.setVisibility(View.VISIBLE); }
            if (line1 != null) { line1.setVisibility(View.VISIBLE); }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (text1 != null) { text1.setVisibility(View.GONE); }
            if (line1 != null) { line1.setVisibility(View.GONE); }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View text3 = trackInfoView.findViewById(R.id.album_heading);
          View line3 = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (text3 != null) { text3.setVisibility(View.VISIBLE); }
            if (line3 != null) { line3.setVisibility(View.VISIBLE); }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (text3 != null) { text3.setVisibility(View.GONE); }
            if (line3 != null) { line3.setVisibility(View.GONE); }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View text4 = trackInfoView.findViewById(R.id.year_heading);
          View line4 = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (text4 != null) { text4.setVisibility(View.VISIBLE); }
            if (line4 != null) { line4.setVisibility(View.VISIBLE); }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (text4 != null) { text4.setVisibility(View.GONE); }
            if (line4 != null) { line4.setVisibility(View.GONE); }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View text5 = trackInfoView.findViewById(R.id.shoutcast_heading);
          View line5 = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (text5 != null) { text5.setVisibility(View.VISIBLE); }
            if (line5 != null) { line5.setVisibility(View.VISIBLE); }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (text5 != null) { text5.setVisibility(View.GONE); }
            if (line5 != null) { line5.setVisibility(View.GONE); }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          View text6 = trackInfoView.findViewById(R.id.description_heading);
          View line6 = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (text6 != null) { text6.setVisibility(View.VISIBLE); }
            if (line6 != null) { line6.setVisibility(View.VISIBLE); }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the description has been laid out;
                // scrolling earlier would be clamped to the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else { // description not present
            if (text6 != null) { text6.setVisibility(View.GONE); }
            if (line6 != null) { line6.setVisibility(View.GONE); }
            if (tv != null) { tv.setVisibility(View.GONE); }
          } // end if description present or absent
        } // end if showing track info
        break;
      } // end track_info_dialog

      case TRACK_INFO_PROGRESS_DIALOG: {
        // With no item to fetch, the dialog is removed through a post rather than directly inside
        // the prepare callback.
        final AudioItem item = gettingTrackInfo;
        if (item == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
              }
            });
          }
          return;
        }
        if (item.type.isLive()) {
          // A stream whose last status fetch failed goes straight to an info dialog with empty
          // metadata, with no network request.
          if (!isNewHtml(item.uri)) {
            showTrackInfo(item, TrackMetadata.empty());
            return;
          }
          gettingTrackInfo = item;
          MetadataTask.Listener onlineCallback = new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
              showTrackInfo(item, metadata);
            }
          };
          Downloader downloader = new Downloader(onlineCallback);
          metadataTask = downloader;
          downloader.execute(new String[]{item.uri});

        } else {
          gettingTrackInfo = item;
          MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
              showTrackInfo(item, metadata);
            }
          };
          // Asset files are opened by path under the playlist folder. Example: folder "sounds" and
          // uri "rain.mp3" give "sounds/rain.mp3"; a null or empty folder leaves the uri
          // unchanged.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
            metadataTask = assetTask;
            try {
              String fullPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                fullPath = folder + "/" + fullPath;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});

            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override public void run() {
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                });
              }
            }

          } else {
            // Any other track has its metadata read from its URI by RemoteInfoTask.
            RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallback);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        } // end if item source is stream
        break;
      } // end TRACK_INFO_PROGRESS_DIALOG
    } // end switch
  } // end onPrepareDialog

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The check marks come from the persisted modes, so they match the indicator buttons each time
    // the menu opens.
    MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when an options item has been selected.
   *
   * @param item The item that has been selected.
   * @return true if the item has been handled, or the result of the
   * default processing of the item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      // The repeat entries act only with a playlist; without one, result stays false and super
      // handles the item.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;

      // The shuffle entries leave result false, so super.onOptionsItemSelected also runs for them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.share: {
        String title = "";
        String link;

        // With a current track, the text is built from listening_to and the now-playing text,
        // unless that text is no_track. A remote track's URI is appended after a space.
        if (audioService != null && audioService.hasTrack()) {
          link = audioService.getNowPlayingText();
          if (link != null && link.length() > 0) {
            String noTrackString = getString(R.string.no_track);
            if (!link.equals(noTrackString)) {
              title = getString(R.string.listening_to, link);
            }
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (title.length() > 0) {
              title += " " ;
            }
            title += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          title = formatTrackText(playlist.getCurrentItem());
        }
        // When neither source produced text, the app name goes into listening_to.
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppNames.getName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        result =  true;
        break;
      }

      case R.id.refresh: {
        // Before expanding, ensure playlist state is saved
        savePlaylistState();

        // Tell the service to expand the playlist
        expandPlaylist();

        getEventKey();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          // Stop is sent only with a bound service, but the item counts as handled either way.
          Intent serviceIntent = new Intent(
            audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        result = true;
        break;
      }

      default:
        break;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result; // return true if we handled the item
  }

  /**
   * Builds "title (artist, album, year)" from the parts that are present and appends the URI for
   * remote items. Example: title "T", no artist, album "A", year "Y" gives "T (A, Y)". Without a
   * title only the URI is used; empty input returns "".
   */
  private String formatTrackText(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      boolean haveTitle = title != null && title.length() > 0;
      if (haveTitle) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        trackName = title;
        if (haveArtist || haveAlbum || haveYear) {
          trackName += " (";
          if (haveArtist) {
            trackName += artist;
            if (haveAlbum) {
              trackName += ", ";
              trackName += album;
            }
            if (haveYear) {
              trackName += ", ";
              trackName += year;
            }
          } else if (haveAlbum) {
            trackName += album;
            if (haveYear) {
              trackName += ", ";
              trackName += year;
            }
          } else if (haveYear) {
            trackName += year;
          }
          trackName += ")";
        }

        if (item.isRemote()) {
          String url = item.uri;
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += url;
        }
      } else { // No title
        String path = item.uri;
        if (path != null && path.length() > 0) {
          trackName = item.uri;
        }
      }
    }
    // A non-empty result is wrapped in the listening_to string, while empty stays "" so callers
    // can detect it and use their own fallback.
    return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
  }

  /**
   * Process selection of an option on the context menu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    Intent intent;

    // The item id is the track index set in onCreateContextMenu. -1 means no track, and the item
    // goes to super.
    int index = menuItem.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // The info entry stores the item and shows the progress dialog; the fetch starts in
    // onPrepareDialog.
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
          item.type.isLive();
          gettingTrackInfo = item;
          showDialog(TRACK_INFO_PROGRESS_DIALOG);
        }
      }
      return true;
    }

    // Each sound type first obtains write-settings access when it is missing, and then storage
    // permission; both paths end in startSetRingtoneService.
    switch (groupId) {
      case PERMISSION_REQUEST_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionFor(PERMISSION_REQUEST_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
          }
        }
        return true;

      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionFor(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
          }
        }
        return true;

      case PERMISSION_REQUEST_ALARM_SOUND:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionFor(PERMISSION_REQUEST_ALARM_SOUND, index);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
          }
        }
        return true;

      // Per-track sharing uses the same formatting and app-name fallback as the options menu.
      case 4:
        // Share
        if (shareEnabled) {
          intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String text = formatTrackText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppNames.getName(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;

      case 11:
        // Cache and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents with
            // the same code and an equal Intent resolve to the same instance, which would let one
            // request's extras replace another's.
            int id = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String audioTitle = audioItem.title;

            Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
              Audio46148_PlaylistManager.getActionPrefix());

            if (audioTitle != null && !audioTitle.isEmpty()) {
              playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", audioTitle);
            }

            // A separate PendingIntent lets the service reload the playlist file through the
            // manager.
            Intent loadIntent = Audio46148_PlaylistManager.newLoadIntent(
              this, "Audio46148_playlist.json");
            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.
              getService(this, id, playIntent, 0);
            if (pendingIntent == null) {
              Toast.makeText(
                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // When the cache service is bound, the download is started directly; otherwise a
            // DOWNLOAD intent with the same play PendingIntent is sent to it.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent(
                "fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
              downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
        return true;

      case 12:
        // Cache only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);

          // Queues a download with no autoplay, for the same kinds of items as the previous
          // action.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent(
                "fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;

      case 13:
        // Cancel the download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;

      case 14:
      case 15:
        // Both ids play the selected track, using the same path as a row click.
        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
        return true;

      case 16:
        // Pause
        if (audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(
            audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;

      case 17:
        // Stop
        if (audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(
            audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;

      case 18:
        // Restart
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the current track, playback seeks to 0 and the stored progress is reset. For any
          // other track only the stored progress is reset, and that requires the cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      case 19:
        // Remove from cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // The delete goes directly to a bound cache service, or otherwise as a DELETE intent.
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent(
                "fr.norvivan.naturesounds.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;

      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * For a live stream with metadata, the title gets the song title appended and a status block of
   * listeners and bitrate is built. For anything else the plain title is used and the status text
   * is empty.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    // The metadata is compared with TrackMetadata.empty() by reference.
    if (item.type.isLive() && metadata != null && metadata != TrackMetadata.empty()) {
      String endl = System.getProperty("line.separator");
      // A non-empty metadata song title is appended after a blank line, for example "T" + endl +
      // endl + "D".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ?
        item.title + endl + endl + metadata.getSongTitle() : item.title;
      // Any non-zero online value selects the online status string.
      shoutcastText = getString(metadata.online != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline) +
        endl +
        getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners) +
        endl +
        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
        endl +
        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
        endl +
        getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year come from a file's tags; without them only title, stream details and
    // description are shown.
    trackInfoArtist = metadata != null ? metadata.artist : "";
    trackInfoAlbum = metadata != null ? metadata.album : "";
    trackInfoYear = metadata != null ? metadata.year : "";
    // The description comes from the playlist item, not from the fetched metadata.
    trackInfoDescription = item.description;
  }

  /**
   * Called from fetch callbacks and error paths. The task fields are cleared at once, and the
   * dialog changes run through the handler. A live stream that returned no metadata is remembered
   * in lastBadHtml, so the next request skips the fetch.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    metadataTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri)) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Builds a playlist with the same key, source, modes and id as onCreate and hands it to the
   * manager. It then sends the resource array ids and file name with saving after expansion
   * enabled, and shows the refresh progress until PLAYLIST_EXPANDED or ERROR arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("fr.norvivan.naturesounds.Audio46148.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio46148_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio46148/playlist_384335_266178_46148";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    // Hand the playlist that's about to be expanded to the manager
    Audio46148_PlaylistManager.setLoadedPlaylist(builder.build());

    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio46148_track_files);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio46148_track_titles);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio46148_track_descriptions);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio46148_track_types);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
        "Audio46148_playlist.json");
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshState();
  }

  /**
   * Handles the manager's outcomes. LOADED and EXPANDED install the delivered playlist, NOT_LOADED
   * starts an expansion, SAVED is ignored, and ERROR hides the progress only for expansion errors.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = true;
      String action = intent.getAction();
      if ("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Determine whether the service plays this playlist before replacing it
        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          // The service's playlist is replaced below only when a service exists and it holds no
          // playlist or a matching one; a playlist it plays from elsewhere is left alone.
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio46148_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // The playlist's own modes are overwritten with the persisted ones, so the indicators
          // and menu stay consistent with the preferences.
          playlist = loadedPlaylist;
          // Apply the modes stored in the preferences
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();

          // The loaded playlist is written back through the manager right after it is installed.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerControls();

          // Resume blinking if necessary
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }

      } else if ("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      } else if ("fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Determine whether the service plays this playlist before replacing it
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          // Same service check as the LOADED branch, taken before the playlist is replaced.
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio46148_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Apply the modes stored in the preferences
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Progress is hidden even when the manager delivered no playlist.
        hideRefreshProgress();

      } else if (!"fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "fr.norvivan.naturesounds.Audio46148.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra(
          "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any other
          // name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              // Stop displaying the refresh progress
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

}
