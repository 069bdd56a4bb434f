package fr.norvivan.naturesounds;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio46118
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether this activity has the "material"
   * theme.
   */
  private static AndromoActivity.ThemeChecker reachabilityChecker = new AndromoActivity.ThemeChecker();
  /**
   * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls
   * bar.
   */
  private int toolbarColor;
  /**
   * Mirrors the text last passed to setTrackTitle, even when the title view is missing from the
   * layout. It is saved as "StatusText", and refreshPlayerUi and the service receiver compare it
   * with the no_track string to decide whether a new title may replace it.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null again in onDestroy;
   * onServiceDisconnected leaves it in place, so most callers test it and often
   * isPlayingCurrentPlaylist before acting.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Holds the bindService result from onStart and is set again on connection; onStop unbinds the
   * cache service only while it is true.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created on each cache service connection and cancelled in onStop, so no reconciliation pass
   * outlives the binding.
   */
  private CacheUpdateTask cacheUpdateTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
   * layout in onPrepareDialog; showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what onPrepareDialog shows in dialog 2. fillTrackInfo writes them,
   * and onSaveInstanceState and onCreate carry them across recreation, so a dialog reopened after
   * rotation shows the same content without a new fetch.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose metadata is being fetched behind progress dialog 3. It is saved as
   * "GettingTrackInfo", so a recreated activity can restart the fetch when that dialog is prepared
   * again, and showTrackInfo clears it once results arrive.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo clears it when its listener fires.
   */
  MetadataTask currentInfoTask;
  /**
   * Uri of the last live stream whose stats lookup gave no data; isNewHtml compares against it so
   * the next info request for that stream goes straight to empty metadata. It is volatile because
   * the work posted by showTrackInfo writes it, and it is saved as "LastBad7Html".
   */
  volatile String lastHtml;
  /**
   * True when the playlist is loaded and expanded through the playlist manager service; it also
   * makes onStop save the playlist and onRestart reload or expand it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both a playlist and a bound service exist. It is set only on a
   * fresh launch that did not come from a notification, and refreshPlaylistAdapter or
   * onServiceConnected clears it after one attempt.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu entry whose action view is expanded as a progress indicator; null before the
   * menu exists or when the entry is removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
   * start it; it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh entry in the options menu; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while track info dialog 2 is meant to be open; its OK and cancel listeners clear it, and
   * onPrepareDialog fills the dialog only while it holds.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnection pendingCacheAction;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppNames.getIndex, and the share paths pass
   * it to AppNames.getName for the fallback text.
   */
  int accentColor = -1;
  /**
   * permissionRequestCode and pendingTrackIndex carry one set-sound request across the permission
   * prompt, the rationale dialog and the write-settings screen. -1 in either means nothing is
   * pending, and each way out of the chain resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for the controls: activeColor for play, pause, skip and the time labels, inactiveColor
   * for shuffle and repeat when off. applyColorTheme replaces both from the toolbar theme.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
   * does not bind a second time; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These switches gate the context menu entries and the options menu share action; nothing in
   * this class turns them off.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blink toggle; the blink runnable applies it to the current time label and then
   * flips it.
   */
  private boolean trackTitleBlinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate, -1 when no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
   * priority over autoPlayPending and is cleared after one attempt.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceRef yields the running service; later checks
      // still allow for a null result.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the playlists are reconciled, so the controls first reflect
      // whatever the service already holds.
      refreshPlayerUi();
      // A paused track on this playlist restarts the blinking time label that onStop stopped.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null)
      {
        // Computed before any handover. && binds tighter than ||, so auto-play is allowed when the
        // service is stopped, or paused on a different playlist, and never while it plays.
        // Example: a service paused on this same playlist gives false, so reopening the screen
        // does not restart the paused track.
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three outcomes follow. A non-empty service playlist that matches ours replaces our
        // instance, so indices and state come from the service; a null or empty one is replaced by
        // ours; a non-empty one that does not match keeps playing and our own stays separate.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Each handover resets startIndex and turns auto-play off. The same pair precedes
            // every play, pause and stop request sent from this screen.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Both auto-play requests are cleared even when canAutoPlay is false, so only the first
        // connection after launch can start playback.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // The icons follow the stored preferences rather than either playlist object.
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The cache file names are set before the reconciliation task starts reading entries for the
      // playlist's uris.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Audio46118_cache.dat");
      // Brings the cache states in line with the playlist and the player.
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = Audio46118.this;
      cacheUpdateTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // pendingCacheAction is dropped together with the binding.
      pendingCacheAction = null;
    }
  };
  // Toggles the current time label while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Each tick shows the label when the phase is on and hides it otherwise, then flips the
        // phase, so the label alternates between visible and invisible on every tick.
        currentTimeView.setVisibility(trackTitleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        trackTitleBlinkOn = !trackTitleBlinkOn;
      }
    }
  });
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // The loop ends quietly once onStop has cleared seekBar or the service is gone.
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getPosition();
        seekBar.setProgress(position);
        // A position of -1 from the service means none is known and is shown as 0:00.
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        // Reposts itself every 1000 ms only while playing; a paused or stopped service ends the
        // chain, and refreshPlayerUi or the Playing broadcast starts a new one.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(Audio46118.this.progressRunnable, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the "listening to" text used for sharing. Title "Rain", artist "Forest" and year "2001"
   * give "Rain (Forest, 2001)". Title "Rain" with only album "Night" gives "Rain (Night)". Web URL
   * items get " " plus the uri appended. With no title the uri alone is used. A null item, or one
   * with no title and no uri, gives an empty description that does not go through listening_to.
   */
  private String getTrackDescription(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          // Artist leads when present and album follows it, so artist "Forest" with album "Night"
          // and no year gives "Rain (Forest, Night)"; with no artist and no album, year "2001"
          // alone gives "Rain (2001)".
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          description = item.uri;
        }
      }
    }
    return description.length() == 0 ? "" : getString(R.string.listening_to, description);
  }
  
  /**
   * Stores request code 1, 2 or 3 from the context menu with the track index, then checks the
   * external storage write permission. When it is held the request runs at once; otherwise the
   * rationale dialog or onRequestPermissionsResult picks it up again from the stored fields.
   */
  private void setTrackSoundWithPermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When a rationale is due, a confirm dialog comes first; OK passes the stored code to
      // requestPermissions, and Cancel or dismissal clear the pending pair so a later result
      // cannot act on a stale index.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Audio46118.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
              return;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4, the values getSoundTypeName
    // names as ringtone, notification sound and alarm sound. Example: an alarm request, code 3,
    // reaches setTrackSound with type 4. onRequestPermissionsResult repeats the same mapping.
    switch (requestCode)
    {
    case 1: 
      setTrackSound(trackIndex, 1);
      break;
    case 2: 
      setTrackSound(trackIndex, 2);
      break;
    case 3: 
      setTrackSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Asks Audio46118_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as the
   * age extra; onCreate passes one day (86,400,000 ms) unless track info is shown or pending, when
   * it passes 0. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("fr.norvivan.naturesounds.Audio46118.PlaylistManager.action.LOAD", null, this, Audio46118_PlaylistManager.class);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46118_playlist.json");
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Artist, album and year come from a file's tags; empty ones are hidden in the dialog. Stats
   * are built only for a live stream's metadata. The comparison with TrackMetadata.empty() is by
   * reference, not by content.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String stats;
    if (item.type.isLive() && metadata != null && metadata != TrackMetadata.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      // With a song title from the stream, the dialog title is the item title, two line
      // separators, then the song; an empty song title leaves just the item title.
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      // The stats are five lines: online or offline status, current and unique listeners, peak,
      // max and bitrate, joined by the platform line separator with none after the last.
      stats = new StringBuilder()
        .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      stats = "";
    }
    trackInfoShoutcast = stats;
    trackInfoArtist = metadata != null ? metadata.artist : "";
    trackInfoAlbum = metadata != null ? metadata.album : "";
    trackInfoYear = metadata != null ? metadata.year : "";
    // The description always comes from the playlist item, whatever the metadata holds.
    trackInfoDescription = item.description;
  }
  
  /**
   * Called by the metadata task listeners once a fetch ends, or directly with empty metadata for a
   * stream whose earlier lookup failed.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    // Cleared at once, before the posted work runs, so a state save in between does not store the
    // item for another fetch.
    currentInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // The dialog work is posted to handler, which was created with the activity and so runs on
      // the thread that built it.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog(3) dismisses the progress dialog and forgets it, so the next
          // showDialog(3) builds a fresh one. fillTrackInfo then sets the fields before
          // showDialog(2) calls onPrepareDialog to copy them into the views.
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A live stream whose lookup gave nothing is remembered in lastHtml, so asking again for
          // it skips the network fetch.
          if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri)) {
            lastHtml = item.uri;
          }
        }
      });
    }
  }
  
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      // SEQUENTIAL sets the plain icon with the inactive tint; SHUFFLE keeps whatever drawable is
      // set and tints it active; any other mode gets the plain icon and the inactive tint.
      switch (mode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = activeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to this screen's playlist and to the service's, updates the icon, and stores
   * the mode name under "PLAYLIST_MODE", which getSavedShuffleMode reads back.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service playlist is not shuffled again when hasSameOrder reports it matches ours,
      // which covers both fields holding the same object already shuffled above.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getSavedShuffleMode call right after sees the new
        // value.
        editor.commit();
      }
    }
    // Options menu callers pass null and get no toast; the shuffle and repeat buttons pass a
    // message.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      // OFF uses the plain icon, inactive; ONE_TRACK the repeat-one icon, active; ALL_TRACKS the
      // plain icon, where the active tint set after the switch replaces the primary colour filter;
      // other values fall back to plain and inactive.
      switch (mode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the mode on the service and on the screen's playlist, then stores it under "REPEAT_MODE"
   * for getSavedRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by its which argument; back or an
    // outside touch reaches cancelListener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // Exactly one of play and pause is visible. Pause appears only when playing is true and the
    // service is on this screen's playlist, so a track playing from elsewhere still shows play
    // here.
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }
  
  private boolean isCachedFileAvailable(String path)
  {
    // Maps a cache file name to its path through the cache service and checks that the file
    // exists; no bound service, or a null or empty name, gives false.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
  }
  
  private boolean isNewHtml(String url)
  {
    // True for any non-null url other than lastHtml; a null url gives false, so a live item with
    // no uri goes straight to empty metadata.
    return url != null && !url.equals(lastHtml);
  }
  
  /**
   * Used on API 23 and up when canWriteSettings is false. The pair is stored first; OK opens the
   * system screen for this package's write-settings access with request code 50, and
   * onActivityResult resumes the request through setTrackSoundWithPermission. Cancel or dismissal
   * clear the pair.
   */
  private void requestWriteSettingsThenSave(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
          startActivityForResult(intent, 50);
          return;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the service's current
   * track selected in it.
   */
  private void applyLoadedPlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When equals finds the service's playlist equal to the field, no index work is done and
        // only the playback state is copied.
        if (!servicePlaylist.equals(playlist))
        {
          // Playlist callers assign the field before calling here, so playlist is usually
          // newPlaylist itself. If the service holds a different playlist that isSamePlaylist rejects,
          // it is playing something else and keeps it. Nothing is handed over in that case.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it points at the item the service is
          // actually on. Otherwise the current item is looked up in the new playlist, first as an
          // item and then by uri. Example: the service plays uri "b" at index 1 of its list and
          // the new list has "b" at index 3, so index becomes 3.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // Only an index isValidIndex accepts is applied; -1 leaves the new playlist's current
          // index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's state, which saveListPosition later stores as
        // "playerState".
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Runs even when the service had no playlist, so a first load always reaches the service.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * One Toast is kept and reused, so a quick series of messages replaces the text rather than
   * queueing separate toasts.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * -1 asks for the toolbar theme's text colour; if the theme attribute resolves to 0, activeColor
   * keeps its earlier value. inactiveColor derives from activeColor through the same theme, or
   * equals it when there is none. Called from onCreate with -1 and from onToolbarSwatchReady with
   * the swatch text colour.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
        activeColor = color;
      }
    }
    else
    {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), activeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint here; updateModeIcons later tints them by
    // the stored modes.
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(activeColor);
    }
  }
  
  /**
   * Checks run in order, and each failure shows a long toast and returns: external storage must be
   * "mounted", a playlist must exist, the index must be valid, the track must not be live, and a
   * ringtone (type 1) needs telephony. Only then is SetRingtoneService started with the item, the
   * playlist folder and the type; its reply comes as a local broadcast to SetRingtoneReceiver.
   */
  private void setTrackSound(int trackIndex, int soundType)
  {
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item;
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    } else {
      item = null;
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && soundType == 1)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }
  
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  private void playTrack(int index)
  {
    // The current index is set first, so the selection is kept even when no service object exists
    // yet.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playback starts only if the adapter has an item at index and a service object exists.
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The intent takes its action and target class from the service itself, with TRACK_INDEX
      // carrying the row.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // serviceBound can be false while audioService is still set after onServiceDisconnected;
      // binding again with the play intent lets onServiceConnected refresh the UI.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, 1);
        return;
      }
      refreshPlayerUi();
    }
  }
  
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  private static String getEventName()
  {
    // Gives "audio_event" from the lower-cased type name.
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * 1 names a ringtone, 2 a notification sound and 4 an alarm sound; any other value, 3 included,
   * throws IllegalArgumentException, which is why request code 3 is mapped to 4 before reaching
   * here.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  private void setTrackTitle(String title)
  {
    // statusText is updated even when the view cannot be found, so later comparisons and the saved
    // state still match what was asked for.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Builds an empty playlist descriptor with the fixed key, automatic source, stored modes and the
   * class name as id, and publishes it as the manager's current playlist. The manager then expands
   * it from four resource arrays and saves the result; PlaylistManagerReceiver stops the refresh
   * animation on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("fr.norvivan.naturesounds.Audio46118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46118_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio46118/playlist_384335_266178_46118";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.playlistId = getClass().getName();
    Audio46118_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46118_track_files);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46118_track_titles);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46118_track_descriptions);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46118_track_types);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46118_playlist.json");
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as click and context menu listener;
    // later calls only swap in the current playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46118));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // "listIndex" is written by saveListPosition into the activity's own preferences, not into
      // getAudioPreferences, and defaults to 0.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Same auto-play rules as onServiceConnected: only a stopped service, or one paused on another
    // playlist, starts playing. Without a service both requests stay pending for
    // onServiceConnected.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          // With nothing pending, return leaves autoPlayPending untouched, and it is already false
          // here.
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Holds "PLAYLIST_MODE" and "REPEAT_MODE"; list position and player state go to getPreferences
   * instead.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
  }
  
  /**
   * Returns the stored mode, or OFF when none is stored. A stored name that is not a RepeatMode
   * makes valueOf throw, so the playlist and service fallbacks apply only when
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * Same scheme as getSavedRepeatMode, keyed "PLAYLIST_MODE" with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Called from onPause and before a refresh. The first fully visible row is stored, 0 when no row
   * is fully visible, with the playlist's state name and current index alongside.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Gate for most UI reactions: the service must exist and hold a playlist that isSamePlaylist
   * matches with ours.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Below API 23 writing system settings needs no runtime grant, so true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * True when no TelephonyManager is returned or its phone type is not 0 (PHONE_TYPE_NONE); a
   * device without a phone radio hides the ringtone entry and is refused type 1 by setTrackSound.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }
  
  /**
   * Expanding the refresh item's action view shows the progress indicator.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      // Menu not created yet; start once the refresh item exists
      pending = true;
    }
    startProgressWhenReady = pending;
  }
  
  /**
   * Looks the seek bar up again if onStop dropped it, then zeros both bar and label.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Also clears the pending flag, so a menu created later does not start the animation again.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }
  
  private void refreshPlayerUi()
  {
    // The seek bar is looked up anew on each call because onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // The bar's range is the track duration, so progress values are positions in the same
          // unit getPosition returns.
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when there is no cached view,
          // no status, or the status is no_track, so a title set by a broadcast or error is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-a-second progress loop when playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags act; programmatic setProgress calls also fire this listener and must
            // not seek. Seeking needs the service still on this playlist, but the label follows
            // the drag either way.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // With no service, or one on another playlist, the controls go idle, the title shows
      // no_track and the list is redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist is handed over through the manager's static current playlist before the save
   * intent starts, since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("fr.norvivan.naturesounds.Audio46118.PlaylistManager.action.SAVE", null, this, Audio46118_PlaylistManager.class);
    intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46118_playlist.json");
    Audio46118_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlink()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private void resetBlink()
  {
    // Does nothing while currentTimeView is null; otherwise stops the timer and leaves the label
    // visible, whichever phase it was in.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored; any other row starts playing.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry uses the row position as its item id, and its group id picks the action in
   * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
   * position adds nothing, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio46118_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.hasTheme(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 returns from the write-settings screen. If access is now granted and a request
   * is still pending, it resumes at the storage permission step; if not granted, the pending pair
   * is cleared. Every code also goes to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          setTrackSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // The play button hands this screen's playlist to the service every time, replacing
        // whatever it held, and starts from the playlist's current index, or 0 when there is no
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      // Pause and stop go to the service whichever playlist it is on.
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // Skipping moves the service's track when it plays this playlist; otherwise only the
      // screen's current index moves and the list redraws, without playback.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles from the stored mode, not from the playlist field.
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
      switch (getSavedRepeatMode())
      {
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
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // Item id -1 means no row and goes to super.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Info opens progress dialog 3; onPrepareDialog reads pendingTrackItem and starts the fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          item.type.isLive();
          pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Each sound entry checks write-settings access first and then goes through the storage
    // permission step, with request code 1, 2 or 3 following the group id.
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setTrackSoundWithPermission(1, itemId);
        } else {
          requestWriteSettingsThenSave(1, itemId);
        }
      }
      return true;
    case 2: 
      if (notificationSoundEnabled)
      {
        if (canWriteSettings()) {
          setTrackSoundWithPermission(2, itemId);
        } else {
          requestWriteSettingsThenSave(2, itemId);
        }
      }
      return true;
    case 3: 
      if (alarmSoundEnabled)
      {
        if (canWriteSettings()) {
          setTrackSoundWithPermission(3, itemId);
        } else {
          requestWriteSettingsThenSave(3, itemId);
        }
      }
      return true;
    // Sharing falls back to the listening_to text with the app name when the track gives no
    // description.
    case 4: 
      if (shareEnabled)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(itemId);
          if (item != null)
          {
            String description = getTrackDescription(item);
            String shareText = description.length() == 0 ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : description;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    // Download then play: builds a PendingIntent for the service's play action carrying the row,
    // player type 0, playlist id, manager action prefix and title, plus a nested PendingIntent
    // that reloads the saved playlist. Each gets its own IdGenerator request code, since
    // PendingIntents that differ only in extras would otherwise resolve to the same one.
    case 11: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null && item.isDownloadable() && !item.type.isLive())
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = item.title;
          Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46118_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
          }
          Intent loadIntent = Audio46118_PlaylistManager.createLoadIntent(this, "Audio46118_playlist.json");
          playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // The bound cache service downloads directly; without it the download goes as a DOWNLOAD
          // intent with AUTOPLAY true and the same PendingIntent.
          if (audioCacheService != null)
          {
            audioCacheService.download(item.uri, false, true, pendingIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      return true;
    // Queues a download without playing; live or non-downloadable items are ignored.
    case 12: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null && item.isDownloadable() && !item.type.isLive())
        {
          if (audioCacheService != null)
          {
            audioCacheService.enqueueDownload(item.uri);
            return true;
          }
          Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
          downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      return true;
    // Cancelling needs a bound cache service; otherwise nothing happens.
    case 13: 
      if (playlist != null && audioCacheService != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          audioCacheService.cancelDownload(item.uri);
        }
      }
      return true;
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop from a row act only when that row is the service's current track on this
    // playlist.
    case 16: 
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17: 
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    // Rewind: the current track seeks to 0 and its stored progress is cleared; any other row only
    // has its stored progress cleared, which needs the cache service. The list redraws when
    // anything changed.
    case 18: 
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    // Deletes the cached file, through the bound service or through a DELETE intent.
    case 19: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCached(item.uri);
            return true;
          }
          Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
          startService(deleteIntent);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(menuItem);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio46118_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 leaves the inflated root with the id from its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppNames.getIndex(this);
    }
    boolean trackInfoPending;
    // Restores dialog and refresh state. A saved pending item means the info fetch was
    // interrupted, which also counts as track info pending.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play applies only to a fresh launch that did not come from a notification, so rotation
    // or returning from the notification does not restart playback.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // While the manager is loading or expanding, no new request is sent and its reply is left to
    // PlaylistManagerReceiver.
    if (!Audio46118_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio46118_track_types, R.array.Audio46118_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A saved playlist up to a day old is accepted normally; with track info shown or pending,
        // 0 is passed.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio46118/playlist_384335_266178_46118";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio46118_track_files, R.array.Audio46118_track_titles, R.array.Audio46118_track_descriptions, R.array.Audio46118_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.playlistId = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // After recreation the restored expandable flag is kept; a fresh start recomputes it and
      // keeps the refresh entry only when it is true.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio46118_track_types, R.array.Audio46118_track_files);
      }
      if (Audio46118_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyColorTheme use the toolbar theme's text colour until onToolbarSwatchReady
    // supplies one.
    applyColorTheme(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
      // onSaveInstanceState reads for the scroll offset.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the fetch and removes the dialog so the next request builds it again;
      // with no task running it does nothing more.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (currentInfoTask != null)
          {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh entry survives only for expandable playlists, and a spinner requested before the
    // menu existed starts now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // The running fetch is cancelled and the service reference dropped; the binding itself was
    // released in onStop.
    if (currentInfoTask != null)
    {
      currentInfoTask.cancel(true);
      currentInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved before the playlist is rebuilt from resources.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // Sharing prefers the service's now-playing text, skipping the no_track placeholder, and
      // appends the uri for remote items; otherwise the playlist's current item is described.
      // Example: now playing "Rain" from remote uri u gives listening_to("Rain"), a space, then u.
      if (audioService != null && audioService.hasTrack())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = getTrackDescription(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The shuffle entries return false after acting, so super also receives the item.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each of the artist, album, year, stats and description rows shows its heading, divider and
      // text only when the value is non-empty, and hides all three with GONE otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A null or empty title shows the track_has_no_title string.
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog lays out the new text; run
              // earlier, the text would have no height to scroll within.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts a fetch each time it is prepared, reading the track from pendingTrackItem.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          // Live streams: query the stream server's stats page unless it failed before
          if (isNewHtml(item.uri))
          {
            pendingTrackItem = item;
            MetadataTask.Listener statsListener = new MetadataTask.Listener()
            {
              @Override
              public void onMetadataLoaded(TrackMetadata metadata)
              {
                showTrackInfo(item, metadata);
              }
            };
            Downloader statsTask = new Downloader(statsListener);
            currentInfoTask = statsTask;
            statsTask.execute(new String[] { item.uri });
            return;
          }
          // A stream whose earlier lookup failed shows the dialog straight away with empty
          // metadata.
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        pendingTrackItem = item;
        MetadataTask.Listener tagListener = new MetadataTask.Listener()
        {
          @Override
          public void onMetadataLoaded(TrackMetadata metadata)
          {
            showTrackInfo(item, metadata);
          }
        };
        // Bundled asset tracks are read through a file descriptor; the path is folder + "/" + uri
        // when the playlist has a non-empty folder. Example: folder "sounds" and uri "rain.mp3"
        // open "sounds/rain.mp3"; no folder opens "rain.mp3".
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
          currentInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An unreadable asset clears the pending fetch and closes the progress dialog without
            // showing track info.
            e.printStackTrace();
            currentInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        // Any other track has its tags read from its uri.
        RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
        currentInfoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item the progress dialog is simply closed.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    // is shown.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getSavedRepeatMode())
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // A grant is a first result equal to 0; an empty result array, as for a cancelled request,
    // counts as denied. Codes 1 to 3 map to sound types as in setTrackSoundWithPermission, other
    // codes go to super, and the pending pair is cleared in every case.
    switch (requestCode)
    {
    case 1: 
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setTrackSound(pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setTrackSound(pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setTrackSound(pendingTrackIndex, 4);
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
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status rebuilds from resources, SAVED reloads
    // with a one-day age, and any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio46118_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change; onPause clears the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys match those read back in onCreate.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is written only while the info dialog is showing; otherwise none is stored
    // and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The bindService result becomes cacheBound, so a failed bind is not unbound later.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Binding uses a START-action intent, and serviceBindRequested stops a second bind before the
    // connection arrives.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
      intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, 1);
    }
    // Receivers are registered only when absent, since onStop nulls each one after unregistering
    // it.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
      filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
      filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Shows the current service state at once; before the binding completes this means the idle
    // controls.
    refreshPlayerUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio46118_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The task is cancelled before the cache service it reads is unbound.
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    // Unbinds also when a bind was only requested, matching the bind made in onStart or playTrack.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so later calls look them up again after a restart.
    trackTitleView = null;
    seekBar = null;
    resetBlink();
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch colour; the controls background changes only for a real one, while the
    // text colour always reaches applyColorTheme.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it
   * reads the action and takes no further step.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the replies of the playlist manager service for this screen.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean useForService = true;
      if ("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field changes: the loaded list goes to the service only when
        // a service exists and holds either no playlist or one matching the old playlist, so
        // another screen's playback is not replaced.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          useForService = false;
        }
        // The stored modes override those loaded from the file.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loaded = Audio46118_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyLoadedPlaylist aligns the service's current index, the adapter and icons follow,
          // and the list is saved again before the UI refresh.
          applyLoadedPlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          savePlaylist();
          if (useForService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
        return;
      }
      // With no saved playlist, it is rebuilt from resources.
      if ("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // expandPlaylist already asks the manager to save after expanding (SAVE_AFTER_EXPANDING),
        // so no save call follows here; the spinner stops whether or not a playlist arrived.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          useForService = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist expanded = Audio46118_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (useForService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only the ERROR_EXPANDING status needs action, stopping the spinner; PLAYLIST_SAVED and the
      // other error statuses change nothing.
      if (!"fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "fr.norvivan.naturesounds.Audio46118.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays another playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
        intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows pause, stops blinking and zeros progress. Stopped shows play and blanks
        // the title unless it already says no_track. Playing runs a full refresh, which restarts
        // the progress loop. Paused blinks the time label.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          resetBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          resetBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          resetBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default: 
          break;
        }
        // The list redraws after every state broadcast.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes no_track; a new text arriving while stopped is blanked unless the
        // title already says no_track.
        String nowPlaying = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED takes no action; ERROR shows its message as the title.
      if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action) && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Runs off the main thread to bring each playlist item's cache entry in line with files on
   * storage and with what the service plays, returning whether anything changed.
   */
  final class CacheUpdateTask
    extends AsyncTask
  {
    /**
     * Set before execute; the task reads the playlist, both services and the recycler view through
     * it.
     */
    Audio46118 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        // Storage and network availability are read once for the whole pass.
        boolean storageAvailable = NetworkUtils.isStorageAvailable();
        boolean networkAvailable = NetworkUtils.isAvailable();
        if (audioService != null)
        {
          boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // AudioItem.empty() makes isSameAs() fail for every item when the service is on another
          // playlist.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          // Stops early once cancelled, as onStop does.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // keepInCache survives only while storage is available and the file exists. A
                // DOWNLOADED entry is promoted to keepInCache when its file exists and reset to
                // NONE when it does not.
                if (cacheItem.keepInCache)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setKeepInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setKeepInCache(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // state comes from the cacheItem fetched before the setKeepInCache/setStatus calls
                // above. It reflects the entry as it was when read, not any update just made.
                CacheItem.CacheState state = cacheItem.state;
                // With network, a QUEUED downloadable non-live entry is enqueued again; a PLAYING
                // or STREAMING entry that is not the service's current item becomes STOPPED.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the service
              // state; a service neither playing nor paused leaves the entry as it is.
              if (isCurrentPlaylist && isCurrentItem)
              {
                CacheItem.CacheState newState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the keepInCache and DOWNLOADED checks run; play states are left
          // untouched.
          int count = currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.keepInCache)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setKeepInCache(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setKeepInCache(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (currentPlaylist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Redraws the list only when the pass changed something and was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
