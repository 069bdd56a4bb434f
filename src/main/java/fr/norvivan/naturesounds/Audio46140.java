/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it action intents. The list
 * is built from resource arrays in onCreate, or loaded from and expanded into a JSON file by
 * Audio46140_PlaylistManager. The manager exchanges lists through a shared static slot and replies
 * with local broadcasts, which PlaylistManagerReceiver turns into the displayed playlist. onStart
 * binds the audio and cache services and registers the receivers, onStop undoes all of it, and the
 * connection callbacks reconcile the playlist, autoplay, cache states and controls. Context menu
 * rows open track info, set sounds, share, or manage the cache.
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

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so list and control events all arrive in methods of
 * this class.
 */
public class Audio46140 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //Shortcut to get generic event name from player type
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by all instances. Only isParentReachable uses it, to ask
     * whether this activity runs with the "material" theme.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
    /**
     * serviceBinding is set whenever a bind to AudioService is requested, and it is not cleared
     * when the connection completes, so once set it stays true until onStop. onStart tests it
     * together with serviceBound to avoid a second bind, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * -1 means not yet set. onCreate fills it from AppNames.getIndex, and both share actions pass
     * it to AppNames.getName when no track text is available.
     */
    int iconColor = -1;
    private int toolbarColor;
    /**
     * These switches decide which context menu and options menu entries appear and which context
     * actions run. Nothing in this class changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView. It may be the list built from resources in onCreate, the
     * running copy adopted from the service in onServiceConnected, or the list the playlist
     * manager hands over in PlaylistManagerReceiver. It stays null until one of these happens.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing.
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether a
     * track title is showing, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Initial values only. applyThemeColors replaces accentColor when it finds a colour, and on
     * every call it sets inactiveColor from the accent.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * pendingTrack is the item whose info is being fetched while the fetcher dialog is up, and
     * pendingTask is the background metadata task for it. Both are cleared when showTrackInfo runs
     * or the fetch is cancelled. pendingTrack is also saved in the instance state.
     */
    AudioItem pendingTrack;
    MetadataTask pendingTask;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState records the
     * scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Holds the URI of the last live stream whose info was shown without any metadata.
     * hasNewBadHtml compares against it, so that stream is not fetched again and its info dialog
     * opens at once with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * The values shown in the track info dialog. They are kept in fields so onPrepareDialog can
     * apply them and onSaveInstanceState can carry them across a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * needRefresh keeps the refresh action in the options menu and is set while the playlist is
     * expandable. progressWhenReady records a spinner request made before the menu, and so
     * refreshItem, existed.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * True when the track resources can be expanded by the playlist manager. onRestart reloads or
     * re-expands, and onStop saves the JSON file, only when it is set.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean retainingInstance;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean textBlinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so posted runnables run on the main thread. showTrackInfo and
     * onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int displayRotation = -1;
    /**
     * autoPlayTrack is the track index from the starting intent's "AutoPlayTrack" extra, or -1 for
     * none. autoPlayPending asks for track 0 instead. The first of onServiceConnected and
     * refreshPlaylistView to have both a playlist and a service consumes and clears these
     * requests.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Remembers a set-as-sound request while permission dialogs or the settings screen are up; -1
     * means none. pendingSoundType holds the list position chosen in the context menu, because
     * setAsSound receives the position in its soundType parameter.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Request codes 1 to 3 serve as the permission request codes and also select the kind of sound
     * to set. Code 50 identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SET_ANY_SOUND = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Aliases of the RingtoneManager types. They are passed unchanged to SetRingtoneService as the
     * ringtone type and mapped to a display name by getSoundTypeName.
     */
    private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * Ids of the activity's managed dialogs. onCreateDialog creates them, and onPrepareDialog
     * refreshes them each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_FETCHER = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries its list position as the item id and its action as the group
     * id. onCreateContextMenu in this class adds only groups 1, 2, 3, 4 and 6, while
     * onContextItemSelected also handles the other groups.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM_BUZZER = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_LATER = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_UNCACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_PAUSE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_UNDO_PLAY = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Created on first use and then reused, so a new status replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Connects playback to AudioService. onServiceConnected runs after any bind from onStart or
     * playTrackAt, and it reconciles the displayed playlist, any pending autoplay and the control
     * state with what the service is doing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's reference. If that reference yields
            // null, the checks below skip playlist reconciliation and autoplay.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Reflect current player state in the UI
            refreshPlaybackUi();

            // Start blinking the time if playback of this playlist is paused
            if (audioService != null) {
                // A service paused on this playlist starts the time blinking. A service paused on
                // another playlist leaves the controls in the no-track state that
                // refreshPlaybackUi set.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {

                    // Computed before the service's playlist may be replaced below. It is true
                    // when the service is stopped, or paused on some other playlist. When the
                    // service is paused on this playlist, a requested autoplay does not restart
                    // it.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                    // Get the playlist the service is running
                    Playlist runningPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given the displayed list, with
                    // startIndex set to 0 and autoplay turned off.
                    if ((runningPlaylist == null) || (runningPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);

                        // Reset playback of changed playlist
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {

                        // Show the running copy of this playlist
                        if (playlist.isSamePlaylist(runningPlaylist)) {
                            // Adopting the service's own instance keeps the displayed current
                            // index and playback state identical to what is playing, and the
                            // adapter is pointed at the same object.
                            playlist = runningPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(runningPlaylist);
                        }
                    }

                    // Start a track as soon as connected if one was requested, unless the service
                    // is playing, or paused on this playlist
                    if (autoPlayTrack >= 0) {
                        // An explicit track from the starting intent wins over the default
                        // autoplay of track 0. In both cases the request is cleared whether or not
                        // it was played, so a later reconnect does not replay it.
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // UI elements are now ready
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheConnection pendingCacheOp;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once the cache service is connected, its current file name is set and this
            // activity's cache file is loaded. Only then does the sync task start, so it checks
            // the loaded entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio46140_cache.dat");

            // Bring the cache states in line with the playlist and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio46140.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A cache operation waiting for the connection is dropped along with the connection.
            pendingCacheOp = null;
        }
    };
    /**
     * Each tick flips currentTimeText between visible and invisible. The timer is started when
     * playback of this playlist is paused and stopped by startBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays, moving the seek bar and the current time.
     * It reschedules itself on the seek bar only while isPlaying is true, so the chain ends by
     * itself once playback stops or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for a ringtone, that the device has
     * telephony. The first failure shows a toast. Only then does it start SetRingtoneService with
     * the item, the playlist folder and the type. A notification sound on a Wi-Fi-only tablet
     * passes these checks; a ringtone there stops at the telephony check.
     */
    private void setTrackAsSound(int track, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An index outside the playlist gives null, which leads to the could-not-get-item
            // toast.
            AudioItem item = playlist.isValidIndex(track)
                    ? playlist.getItem(track)
                    : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony()) && (type == SOUND_TYPE_RINGTONE)) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes track the displayed list's current index, then looks the item up through the adapter.
     * Nothing more happens before refreshPlaylistView has set an adapter, or while audioService is
     * null. Otherwise the service is given this playlist and a play intent carrying the track
     * index.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(track)
                : null;
        if (item != null) {
            if (audioService != null) {

                // Set the Playlist for this service ...
                audioService.setPlaylist(playlist);

                // Reset playback with this playlist
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Initialize service parameters ...
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", track);

                // Start the service
                startService(intent);

                // Set flag that title has not been properly set yet
                trackTitleText = null;

                // Bind in case play was pressed while not bound to service
                if (!serviceBound) {
                    // Reaching here with audioService set but serviceBound false means the service
                    // disconnected. Rebinding with the same play intent reconnects, and
                    // onServiceConnected then refreshes the UI. Because trackTitleText was nulled
                    // above, refreshPlaybackUi looks the title view up again and rewrites the
                    // title from the service.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    // Update UI for shuffle/repeat, playlist title, time, track index
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three parts are non-empty. For
     * remote items it appends the URI after a space. When the title is empty it falls back to the
     * bare URI. For title "Rain", an empty album and artist "Forest", the text is "Rain (Forest)".
     * An item with neither title nor URI yields "".
     */
    private String buildNowPlayingText(AudioItem item) {

        // Build "Now Playing" string
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String date_released = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveDateReleased = (date_released != null) && (date_released.length() > 0);
                // Album comes first when present, then artist, then year, each after ", ". The
                // parentheses are added only when at least one part exists.
                if (haveAlbum || haveArtist || haveDateReleased) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += (", " + artist);
                        }
                        if (haveDateReleased) {
                            title += (", " + date_released);
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveDateReleased) {
                            title += (", " + date_released);
                        }
                    } else if (haveDateReleased) {
                        title += date_released;
                    }
                    title += ")";
                }
                // For a remote item the URI follows after one space, giving for example "Rain
                // (Forest) " followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title the URI is used on its own, with no parentheses and no remote
                // suffix.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string unless it is empty.
        return (nowPlayingText.length() == 0) ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request first, so the permission callbacks can finish it. If storage permission
     * is already granted, the sound is set at once. Otherwise the code either shows a rationale
     * dialog whose OK asks for the permission, or asks directly, and onRequestPermissionsResult
     * completes the request. The soundType argument is the list position from
     * onContextItemSelected and goes on to setTrackAsSound as the track index.
     */
    private void setAsSound(int setRequestCode, int soundType) {

        // Check if we have write permission to the external storage...
        pendingRequestCode = setRequestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // No permission yet. If the user has been asked for it, and denied, then show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale appears only after an earlier denial. OK requests the permission
                // with the saved request code, so onRequestPermissionsResult can tell which sound
                // was wanted. Cancel, back or an outside tap clear the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio46140.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {

                // The permission is requested directly on the first request, or when the system
                // shows no rationale. The answer comes back in onRequestPermissionsResult under
                // setRequestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setRequestCode);
            }
        } else {

            // Permission is already granted; go ahead and set the sound
            switch (setRequestCode) {
                // The request code picks the sound type, and soundType, holding the list position,
                // picks the track. For example, REQUEST_CODE_SET_ALARM_SOUND with position 4 sets
                // track 4 as the alarm sound.
                case REQUEST_CODE_SET_ANY_SOUND:
                    setTrackAsSound(soundType, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(soundType, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setTrackAsSound(soundType, SOUND_TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age.
     * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes the receiver expand the playlist from resources instead. Callers pass either 86400000
     * ms, which is 24 hours, or 0.
     */
    private void loadPlaylistFile(long maxAgeMillis) {

        // Read the expanded playlist from file
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46140.PlaylistManager.action.LOAD", null, this, Audio46140_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46140_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for the given item and shows the track info dialog.
     * @param item the playlist item whose info is shown
     * @param metadata stream metadata, if any
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The fetch is over once results arrive, so both pending fields are cleared before the
        // dialog is shown. The rest is posted to the main-thread handler whatever thread the
        // metadata listener calls from. There the fetcher dialog is removed before the info dialog
        // opens.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_FETCHER);

                    // Generate formatted text
                    String shoutcastMetadataText;
                    // Stream details are shown only for a live item with real metadata. Any song
                    // title goes under the item title after two line separators. For example, item
                    // "Radio" with song "Night" gives "Radio", an empty line, then "Night".
                    if (item.type.isLive() && (metadata != null) && (metadata != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + separator + separator + metadata.getSongTitle()
                                : item.title;
                        // A non-zero online value selects the online text. The five status lines
                        // are joined with the platform line separator.
                        String onlineText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenerText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenerText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenerText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastMetadataText =
                                onlineText + separator +
                                        currentListenerText + separator +
                                        peakListenerText + separator +
                                        maxListenerText + separator +
                                        bitrateText;

                    } else {
                        // Non-live items, and live items without metadata, show only the item
                        // title and no stream section.
                        trackInfoTitle = item.title;
                        shoutcastMetadataText = "";
                    }

                    // Store data to instance
                    trackInfoShoutcast = shoutcastMetadataText;
                    // Artist, album and year come from a file's tags; without them onPrepareDialog
                    // hides those rows.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    // The description always comes from the playlist item, and the scroll position
                    // restarts at the top for each new dialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Now bring up the dialog. It will get the
                    // values in the onPrepareDialog() method
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields assigned above, so they must be set before
                    // this call.
                    showDialog(DIALOG_TRACK_INFO);

                    // A live lookup that produced no metadata records the URI. The next info
                    // request for the same stream then skips the download and shows the dialog at
                    // once, while a different URI is fetched again.
                    if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && hasNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the indicator with the accent and keeps its current drawable. Every
     * other mode sets the shuffle drawable and the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the displayed list and to the service's running list, updates the
     * indicator, stores the mode as the user preference and toasts any status text. Choosing
     * SHUFFLE reorders the lists; choosing SEQUENTIAL only sets the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {

        // Update the displayed playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // Need a shuffle
                playlist.shuffle();
            }
        }

        // Also need to update the running playlist
        Playlist runningPlaylist = null;
        if (audioService != null) {
            runningPlaylist = audioService.getPlaylist();
        }
        if (runningPlaylist != null) {
            runningPlaylist.shuffleMode = mode;

            // When the running list is the same object as the displayed one, as after
            // onServiceConnected adopted it, it was already shuffled above, and hasSameOrder
            // decides whether it is shuffled again. With no displayed playlist the running list is
            // always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null)
                        ? !runningPlaylist.hasSameOrder(playlist)
                        : true) {

                    // Need a shuffle
                    runningPlaylist.shuffle();
                }
            }
        }

        // Update indicator from value
        updateShuffleIndicator(mode);

        // Set preference for subsequent uses of this activity
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor lEditor = settings.edit();
            if (lEditor != null) {
                // Stored as the enum name, so getShuffleMode can turn it back with valueOf. commit
                // writes synchronously.
                lEditor.putString("PLAYLIST_MODE", mode.name());
                lEditor.commit();
            }
        }

        // Display status as required
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the normal one, both in the accent
     * colour. OFF and any other mode use the normal drawable in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode: the service and the displayed list receive the
     * mode, the indicator is updated, the mode is saved under "REPEAT_MODE", and any status is
     * toasted. Changing the repeat mode never reorders a list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {

        // Update the running playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the displayed playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator from repeat mode
        updateRepeatIndicator(mode);

        // Set preference for subsequent uses of this activity
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor lEditor = settings.edit();
            if (lEditor != null) {
                lEditor.putString("REPEAT_MODE", mode.name());
                lEditor.commit();
            }
        }

        // Display status as required
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back or an outside tap, which is why each caller clears its
     * pending state in both places.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while the service plays this
     * playlist, and play otherwise, even while another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // If a different playlist is playing than the one being shown,
        // the play button is shown
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Look for play button if necessary
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Update play button
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Look for pause button if necessary
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Update pause button
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the one last recorded as giving no metadata. A null URI
     * never counts as new.
     */
    private boolean hasNewBadHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Before Android 6.0 this special permission does not exist, so the method returns true. From
     * 6.0 on it reports Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        // Writing system settings requires special permission in Android 6.0 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the request, then explains why the write-settings permission is needed. OK opens the
     * system screen for this package with request code 50, and onActivityResult retries the
     * request if the permission was granted. Cancel or dismissal drops the request.
     */
    private void showWriteSettingsRationale(int soundRequestCode, int soundType) {
        pendingRequestCode = soundRequestCode;
        pendingSoundType = soundType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Launch a system settings activity to let the
                                // user allow them
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                                startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String status) {
        if ((status != null) && (status.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Chooses the accent colour: the icon swatch colour when one is given, or the toolbar theme's
     * text colour when swatchIconColor is -1. The inactive colour is derived from the toolbar
     * theme. Without a toolbar theme the accent keeps its previous value and the inactive colour
     * equals it. Play, pause, previous, next, the title and both times take the accent. The
     * shuffle and repeat indicators take the inactive colour until their update methods recolour
     * them for the current mode.
     */
    private void applyThemeColors(int swatchIconColor) {

        // If an accent color was not detected from the icon...
        if (swatchIconColor == -1) {

            // Look for it from theme resource
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {

                // Get the swatch color
                int swatchColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeResId));
                accentColor = swatchColor;
            }
        } else {

            // Use the accent color from the detected icon
            accentColor = swatchIconColor;
        }
        // This default applies when no toolbar theme resource exists.
        inactiveColor = accentColor;

        // Derive the inactive color from the toolbar theme
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context swatchTheme = ThemeUtils.loadTheme(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getInactiveColor(swatchTheme, accentColor);
        }

        // Use the accent color for play and pause buttons
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Current track title and current time
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        // Use the accent color for previous and next buttons
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators colors
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view makes the call a no-op.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated first, so the text is remembered even when the view is absent.
     * playTrackAt and onStop reset trackTitleText to null, which forces a fresh lookup here.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Starts an asynchronous rebuild of the playlist from the track resource arrays. A working
     * playlist built from only the key, source, current modes and id is put in the manager's
     * shared slot. The manager is told which arrays to read and that it should save the result to
     * the JSON file, and the refresh spinner is shown. The finished list comes back in a
     * PLAYLIST_EXPANDED broadcast, and an ERROR broadcast with ERROR_EXPANDING hides the spinner.
     */
    private void expandPlaylist() {

        // Spawn a service to expand the list
        Intent intent = new Intent(
                "fr.norvivan.naturesounds.Audio46140.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio46140_PlaylistManager.class);

        // Configure playlist expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The key and playlistId are the same values that onCreate's direct build uses.
        expander.key = "Audio46140/playlist_384335_266178_46140";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist workingPlaylist = expander.build();
        Audio46140_PlaylistManager.setSharedPlaylist(workingPlaylist);

        // And run the service!
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46140_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46140_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46140_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46140_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46140_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIndicator();
    }

    /**
     * Populates the list if needed, or resets it if not, and handles a pending autoplay.
     */
    private void refreshPlaylistView() {

        // If the list view was not found, bail out now
        if (recyclerView == null) return;

        // Populate the playlist view
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity's row layout; later calls only
            // swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio46140));
        } else {

            // Refresh playlist adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to position stored in preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // "listIndex" is written by savePlaylistState to this activity's private preferences,
            // not to the file that getPrefs returns.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Decide whether to automatically start playing
        if (playlist != null) {
            if (audioService != null) {

                // See if we have a pending autoplay
                if (autoPlayTrack >= 0) {
                    // An explicit track is preferred. With neither request pending, the method
                    // returns at the else branch. Otherwise both requests end up cleared whether
                    // or not playback started. Playback starts only if the service is stopped, or
                    // paused on a different playlist, the same rule as in onServiceConnected.
                    boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One fixed preferences file holds the shuffle and repeat choices. It is separate from the
     * per-activity file that getPreferences returns, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. Enum.valueOf never returns null; it throws
     * IllegalArgumentException on an unknown name. So the playlist, service and OFF fallbacks are
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First preference is the user preference
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Second preference is the current playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {

                // Or the current audio service state
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {

                    // Final preference is hard-coded default behavior
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as the default when no
     * preference is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // First preference is the user preference
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Second preference is the current playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {

                // Or the current audio service state
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {

                    // Final preference is hard-coded default behavior
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, so refreshPlaylistView
     * can scroll back to it. It also saves the displayed playlist's playback state name and
     * current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            // Save the state of our preferences to rebuild on restart
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and runs a list that isSamePlaylist matches to the
     * displayed one. The controls and receivers treat any other running list as playback they do
     * not show.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, returns false, which hides and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has
     * found the item, it sets progressWhenReady instead, so the menu starts the spinner when it is
     * built.
     */
    private void updateRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {

            // Start the spinner once the menu is available to display it
            progressWhenReady = true;
        }
    }

    /**
     * Also cancels a spinner request that is still waiting for the menu.
     */
    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop drops it. When the service runs this
     * playlist, it enables the bar, sets range and position from the service, and refreshes the
     * title only if none is showing. It also starts the progress poll while playing and installs a
     * listener that seeks on user drags. Otherwise it disables the bar, zeroes both times, shows
     * no_track, stops the blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // If there is a track prepared (playing, paused, or stopped)...
                if (audioService.hasTrack()) {

                    // Set the seek bar maximum and progress values
                    seekBar.setMax(audioService.getDuration());

                    // If the current title has not been set yet...
                    if ((trackTitleText == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {

                        // Update UI with currently playing track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update UI with currently playing track time, or zeroed
                    String timeText;
                    // -1 means the position is unknown; the bar is then set to 0 and the time
                    // shows "0:00". The total time uses the same rule for the duration.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    progress = audioService.getDuration();
                    timeText = progress != -1
                            ? TimeFormatter.format(progress)
                            : "0:00";
                    setTotalTime(timeText);

                    // Start continuous update of seek position UI
                    if (audioService.isPlaying()) {
                        // The poll is started only while playing, and progressRunnable stops
                        // rescheduling itself once playback stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {

                    // No track ready - zero the seek bar
                    seekBar.setProgress(0);
                }

                // Set listener to seek to a position if the user drags it
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from setProgress calls made by this class, so
                        // programmatic updates never seek. The time label follows a drag even when
                        // another playlist is running, but only playback of this playlist is
                        // moved.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }
                });

                // Update the play/pause buttons as needed
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Reset to no playlist running
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                // Turn off playing indicator if any
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its shared slot, which is filled before the SAVE
     * intent is sent. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {

        // Have the playlist manager write the playlist JSON file
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46140.PlaylistManager.action.SAVE", null, this, Audio46140_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46140_playlist.json");
        Audio46140_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Stops the time blinking and leaves the current time visible
    private void startBlinking() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    // Keeps the playlist in the service in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers in this class pass the field playlist itself, so inside this method
        // playlist and newPlaylist are the same object. If the service runs a list that is neither
        // equal to the new one nor matched to it by isSamePlaylist, the service is left untouched.
        // Otherwise the new list takes over the service's current track and playback state and is
        // installed in the service. With no running list, the new one is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.prepare();
                if (!runningPlaylist.equals(playlist)) {
                    if (!runningPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the current track of the running playlist
                    int playingIndex = runningPlaylist.getCurrentIndex();
                    // The running list's current index is used only if its item is the service's
                    // current item. Otherwise the service's item is looked up in the new list,
                    // first as an item and then by URI. If the running index is -1 and the
                    // service's item is found at position 5 of the new list, the new list's
                    // current index becomes 5. An item that is not found leaves the index
                    // unchanged.
                    if ((playingIndex == -1) ||
                            !AudioItem.areSame(runningPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem runningItem = audioService.getCurrentItem();
                        if (runningItem != null) {
                            playingIndex = newPlaylist.indexOf(runningItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(runningItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The playback state is copied even when the running list equals the new one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 whenever a list is installed here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Row clicks play the tapped track. A negative position, such as RecyclerView.NO_POSITION, is
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row position, which onContextItemSelected reads back. An invalid
     * position builds no menu at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setTrackAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_BUZZER, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46140_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here. If the permission was
     * granted, the pending request is retried through setAsSound, which still has to pass the
     * storage permission check; otherwise the request is dropped. Every request code is also
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This comes from the result of an Intent to allow modifying system settings
        if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {

                // Retry a pending set-as-sound attempt
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    setAsSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play restarts the service on this playlist at its
     * current index, and pause and stop send the matching actions. Previous and next act on the
     * service only when it runs this playlist. The shuffle and repeat indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Unlike playTrackAt, play here neither binds nor turns autoplay off, so with no
                // connected service the tap does nothing.
                if (audioService != null) {

                    // Set the Playlist for this service ...
                    audioService.setPlaylist(playlist);

                    // Reset playback with this playlist
                    audioService.startIndex = 0;

                    // Initialize service parameters ...
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, the index sent is 0.
                    intent.putExtra(
                            "fr.norvivan.naturesounds.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

                    // Start the service
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list or nothing is playing, previous and next only move the
                // displayed list's current index, so the next play starts from the chosen track.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    // Update the UI only
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    // Update the UI only
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL goes to SHUFFLE, and any other
                // mode goes to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a status
                // toast at each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Items with id -1 and unknown groups go to the superclass. Every handled group returns true,
     * even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the list position and the group id selects the action, as set
        // in onCreateContextMenu.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId == GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLive();
                        // pendingTrack must be set before showDialog, because onPrepareDialog for
                        // the fetcher dialog reads it to start the matching metadata task.
                        pendingTrack = item;
                        showDialog(DIALOG_TRACK_INFO_FETCHER);
                    }
                }
            } else if (groupId == GROUP_RINGTONE) {
                // The ringtone, notification and alarm entries share one chain: first the
                // write-settings permission, through the settings screen if needed, then the
                // storage permission in setAsSound. The list position travels as the second
                // argument.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_ANY_SOUND, position);
                    } else {
                        showWriteSettingsRationale(REQUEST_CODE_SET_ANY_SOUND, position);
                    }
                }
            } else if (groupId == GROUP_NOTIFICATION) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        showWriteSettingsRationale(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
            } else if (groupId == GROUP_ALARM_BUZZER) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        showWriteSettingsRationale(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
            } else if (groupId == GROUP_SHARE) {
                if (shareEnabled) {
                    // The text is built from the long-pressed item, not from whatever the service
                    // plays. An item with no usable text falls back to the app name.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {

                            // Get the now-playing text
                            String textToShare = buildNowPlayingText(item);

                            // Build the text to share
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppNames.getName(this, iconColor));
                            }

                            // Create the share intent
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } else if (groupId == GROUP_PLAY_LATER) {

                // Play the track when its download completes
                if (playlist != null) {
                    // Only downloadable, non-live items can be queued this way. A play intent for
                    // AudioService, carrying the position, player type, playlist id, manager
                    // action prefix and title, is wrapped in a PendingIntent and handed to the
                    // cache service with the download request.
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {

                        // Request code for the intent executed when the download completes
                        int autoplayRequestCode = IdGenerator.next();

                        // Playlist parameters
                        Playlist parentPlaylist = playlist;
                        String title = item.title;

                        // Initialize service parameters ...
                        Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        if (parentPlaylist != null) {
                            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", parentPlaylist.id);
                        }
                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio46140_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                        }

                        // Intent for loading the playlist if the service has to be restarted
                        Intent loadIntent = Audio46140_PlaylistManager.createLoadIntent(
                                this,
                                "Audio46140_playlist.json");
                        // Both PendingIntents get new request codes from IdGenerator.
                        // PendingIntents whose request code and intent compare equal are treated
                        // as the same one.
                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Convert the intent to a PendingIntent
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                autoplayRequestCode,
                                intent,
                                0);
                        if (autoplayIntent != null) {

                            // Request caching and autoplay
                            if (audioCacheService != null) {
                                // A connected cache service is called directly. Otherwise a
                                // DOWNLOAD intent carrying the same URI, the autoplay flag and the
                                // PendingIntent starts the service.
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (groupId == GROUP_CACHE) {

                // Queue the item for caching
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            // Queues the download on a connected cache service, or else starts the
                            // service with a DOWNLOAD intent that has autoplay off.
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            } else if (groupId == GROUP_UNCACHE) {

                // Remove the item from the download queue
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the connected service; without a connection the request is
                    // ignored.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            } else if (groupId == GROUP_DELETE) {

                // Delete the cached item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // A connected cache service deletes the file directly; otherwise a
                            // DELETE intent with the URI starts the service.
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } else if (groupId == GROUP_PLAY || groupId == GROUP_PLAY_PAUSE) {
                // Both play and play-pause start the row's track.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == GROUP_PAUSE) {
                // Pause and stop act only when the service runs this playlist and the row is its
                // current track. Any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (groupId == GROUP_STOP) {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (groupId == GROUP_UNDO_PLAY) {

                // Rewinds the item to its start
                boolean refresh = false;
                // On the current track of this playlist, the service seeks to 0 and the cached
                // progress is reset. For any other row only the cached progress is reset, which
                // needs the cache service. Nothing happens without a connected audio service, and
                // the list is redrawn only when something was reset.
                if (audioService != null) {
                    if (playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        // Refresh the display if needed
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else {
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The order matters. The controls stub must be inflated before the buttons are looked up and
     * wired. The recycler and layout manager must exist before refreshPlaylistView runs. Saved
     * state and the intent's autoplay request are read before the playlist is built or loaded,
     * since refreshPlaylistView checks them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Now that the toolbar may have changed, set the title
        setToolbarTitle(R.string.Audio46140_activity_title);

        // Inflate the control list
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated layout keep the id it declares. If
            // inflation yields nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners on media player controls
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field so that savePlaylistState and refreshPlaylistView
        // can read and set the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset colour index is replaced.
        if (iconColor == -1) {
            iconColor = AppNames.getIndex(this);
        }

        // Restore the current state
        boolean showTrackInfo;
        if (savedInstanceState != null) {

            // Restore whether the track info dialog was visible
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            // Restore the last bad HTML
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the last playlist item we were getting information for
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the state was saved also counts as showing track
            // info. In this method that flag only affects the maximum age passed to
            // loadPlaylistFile.
            if (pendingTrack != null) {
                showTrackInfo = true;
            }

            // Restore the values for showing track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the track title status
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again until the service supplies a new one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore current state of progress spinner and refresh action
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // A track may have been requested by the starting intent
        boolean lastStartedFromNotification;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The AutoPlayTrack extra selects a track even when autoPlayPending ends up false, as
            // for a restored activity.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            lastStartedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            lastStartedFromNotification = false;
        }

        // Autoplay track 0 if not restoring and not started from notification
        autoPlayPending = (savedInstanceState == null) && !lastStartedFromNotification;

        // Either populate a new list or restore the original one
        if (!Audio46140_PlaylistManager.isLoading(this)) {
            // Unless the manager is already loading, an expandable playlist is loaded from the
            // JSON file. The maximum age is 24 hours, or 0 while track info is being shown or
            // restored. A non-expandable playlist is built here directly from the resource arrays
            // with the stored modes.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio46140_track_types,
                    R.array.Audio46140_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {

                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46140/playlist_384335_266178_46140";
                Playlist.PlaylistExpander trackExpander = expander.withResources(
                        this,
                        R.array.Audio46140_track_files,
                        R.array.Audio46140_track_titles,
                        R.array.Audio46140_track_descriptions,
                        R.array.Audio46140_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, for example when the activity is recreated
            // mid-load, the flags are recomputed only on a fresh start, since a restored state
            // already carries them. The spinner is turned back on if the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio46140_track_types,
                        R.array.Audio46140_track_files);
            }

            // Turn on expander spinner if expanding
            if (Audio46140_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set initial accent color and swatch colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            default:
                return super.onCreateDialog(dialogId);
            case DIALOG_TRACK_INFO_FETCHER:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the running metadata task and removes
                // the dialog. The next showDialog then creates and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel the background task if one is running
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_FETCHER);
                        }
                    }
                });
                return progressDialog;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either OK or a cancel ends the showing state, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        ).create();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefresh) {

            // There's a progress spinner on this icon as long as
            // the playlist expander is running
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata fetch and drops the service reference. The services were
     * already unbound in onStop.
     */
    @Override
    protected void onDestroy() {

        // Cancel any pending metadata fetch
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are not handled here go to the superclass. goto_current_track only shows a toast.
     * refresh saves the list position before expanding. The repeat items count as handled only
     * when a playlist exists. stop sends the stop action to a connected service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:

                // Spawn a service to expand the list
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:

                // Get the text for what is playing, which may not be this playlist
                String textToShare = "";
                // The shared text describes what the service is playing, which may belong to
                // another playlist. Without a prepared track it falls back to the displayed list's
                // current item, and then to the app name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem runningItem = audioService.getCurrentItem();
                    if ((runningItem != null) && runningItem.isRemote()) {
                        if (textToShare.length() > 0) textToShare += " ";
                        textToShare += runningItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Build the text to share
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppNames.getName(this, iconColor));
                }

                // Create the share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items apply the mode and then report unhandled, so the superclass
                // also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Do regular handling if not explicitly handled
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is saved on every pause, so the next refreshPlaylistView can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title, using track_has_no_title when it is empty. Each of the
     * artist, album, year, stream and description rows is shown only when its text is non-empty;
     * otherwise its heading, divider and text are hidden together. For the fetcher dialog, starts
     * the metadata task for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {

                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Set the scroll position from the last saved value
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_FETCHER) {
            // Chooses a task by item kind. A live stream not yet recorded as giving no metadata is
            // fetched with Downloader, while a recorded one shows empty info at once. Assets are
            // read through AssetMetadataTask, and anything else through RemoteInfoTask. Each task
            // reports through a listener that calls showTrackInfo.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewBadHtml(item.uri)) {

                        // Fetch the stream metadata
                        pendingTrack = item;
                        Downloader shoutcastTask = new Downloader(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Fetch track info
                pendingTrack = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String itemUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are looked up under the playlist folder when one is set. Folder
                        // "sounds" and URI "rain.ogg" open "sounds/rain.ogg", while a null or
                        // empty folder opens "rain.ogg" directly.
                        String path = (folder != null) && (!"".equals(folder))
                                ? folder + "/" + itemUri
                                : itemUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still leads to the info dialog, with
                        // empty metadata, from a posted runnable.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending track there is nothing to fetch.
            if (handler != null) {

                // Schedule dialog removal so it won't be blocked
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_FETCHER);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle option
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(checkedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the current repeat option
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    default:
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingSoundType holds the list position chosen in the context menu. A grant sets that track
     * as the sound for the request code. A denial, or an empty result as after an interrupted
     * request, does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_ANY_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * When the activity returns from the stopped state, an expandable playlist is refreshed
     * according to the manager's saved status. EXPANDED expands it again, SAVED reloads a file up
     * to 24 hours old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio46140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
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

    /**
     * Saves what the dialogs need across a recreation: the track being fetched, the last stream
     * without metadata, and whether the info dialog is open along with its texts. It also saves
     * the spinner flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track whose info is being fetched
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If we're showing the track info, record the current scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll position is read from the live view only while the dialog is open.
            // Otherwise no value is stored, and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info data that is used to populate the dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keep track of the most recent spinner values
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and audio services and registers the three local receivers, each only if not
     * already done, then refreshes the playback UI. When no service reference exists yet, as on
     * the first start, the controls show the no-track state until onServiceConnected refreshes
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the desired player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bindService returns whether binding started, and that result becomes cacheBound.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // If service is not bound...
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates AudioService if it is not already running.
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receive broadcasts from the audio service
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

        // Receive broadcasts from the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        // Receive broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter playlistLoadedHandlerFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedHandlerFilter.addAction("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedHandlerFilter.addAction("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedHandlerFilter.addAction("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedHandlerFilter.addAction("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.ERROR");
            playlistLoadedHandlerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedHandlerFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds both services and clears the audio binding flags. It then unregisters
     * the receivers and drops the cached title view and seek bar so they are looked up again.
     * Finally it stops the blinking and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is busy with it
        if (playlistExpandable && !Audio46140_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        // Cancel cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind if bound
        if (serviceBound || serviceBinding) {
            // A completed or pending binding is undone here.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers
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
        trackTitleText = null;
        seekBar = null;
        blinkTimer.stop();

        // Hide options menu button progress spinner
        hideRefreshIndicator();
    }

    /**
     * A paletteColor of -1 means no palette colour, so the controls bar keeps its background. The
     * accent is passed on even when it is -1, in which case applyThemeColors falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int accentColor) {

        // Recolor the controls toolbar
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controlsToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsToolbar != null) {
                controlsToolbar.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the color theme
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Responds to broadcasts from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    // Responds to broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Turns the playlist manager's results into the displayed playlist. LOADED and EXPANDED
         * both take the list from the manager's shared slot and impose the stored repeat and
         * shuffle modes. Each then syncs the list with the service, refreshes the list and
         * indicators, and gives the list to the service if it had no list or this one. NOT_LOADED
         * falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playlist was loaded from file and is ready for presentation / playback
            if ("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // See if the service is running no playlist or this one
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Set display options accordingly
                Playlist.RepeatMode lastRepeat = getRepeatMode();
                // wasPlaying is computed above, before playlist is replaced, so it compares the
                // service's list with the old displayed one. The modes read here come from
                // preferences and replace whatever modes the loaded list carried.
                Playlist.ShuffleMode lastShuffle = getShuffleMode();

                Playlist importedPlaylist = Audio46140_PlaylistManager.getSharedPlaylist();
                if (importedPlaylist != null) {
                    playlist = importedPlaylist;
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the JSON file at once. The expanded list
                    // is not saved here, because the expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Turn on blinking if paused
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }

            } else if ("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Takes the same steps as PLAYLIST_LOADED, except for the save and the
                // paused-state blinking. The spinner is hidden even when no list was handed over.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set display options accordingly
                Playlist.RepeatMode lastRepeat = getRepeatMode();
                Playlist.ShuffleMode lastShuffle = getShuffleMode();

                Playlist newList = Audio46140_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshIndicator();
            } else if ("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.Audio46140.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error statuses arrive as PlaylistStatus names. Only an expansion error hides the
                // spinner; load and save errors are left silent.
                String errorStatus = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Responds to broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service runs this playlist, so another playlist's
         * playback does not reach these controls through this receiver. STATE_CHANGED updates the
         * buttons, times and blinking for each state, then redraws the list. POSITION_CHANGED
         * moves the bar, and the text and error broadcasts set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    case Stopped:

                        // Reset time UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        startBlinking();

                        // Only reset if a track has been playing
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only if a track title was showing; a no_track
                            // title stays.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which also restarts the
                        // once-a-second progress poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:

                        // Update the now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause is offered while
                        // the track loads.
                        updatePlayPauseButtons(true);
                        startBlinking();

                        // Reset time UI
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Update playing indicator to reflect current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and time follow the position reported by the service. Without a seek bar
                // nothing changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Set the current "now playing" text
                String nowPlayingText = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text that arrives while the service is
                // stopped and a track title is showing is blanked, matching the handling of the
                // Stopped state.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {

                // Display the error in the now playing area
                String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. Kept
     * entries whose file is gone lose the keep flag. DOWNLOADED entries are kept if their file
     * exists and reset to NONE if not. With an audio service, QUEUED entries are queued again
     * while a network is available, and stale PLAYING or STREAMING entries become STOPPED. The
     * playing item is set to STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether
     * to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio46140 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needUi = false;
            Playlist owningPlaylist = owner.playlist;
            // The service reference is read once through owner, and the loop then runs on a
            // background thread while the activity keeps working.
            AudioService audioService = owner.audioService;
            if ((owningPlaylist != null) && (owner.audioCacheService != null)) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isAvailable();
                if (audioService != null) {

                    // See if we are showing the playing playlist
                    boolean isCurrentPlaylist = owningPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is running, the empty item is used as the comparison
                    // target for isSameAs.
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int listLength = owningPlaylist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int index = 0; (index < listLength) && !isCancelled(); index++) {
                        AudioItem item = owningPlaylist.getItem(index);
                        if (item != null) {

                            // Check if the item represents anything cached
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {

                                // Make sure cached files are still actually available
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A cached entry counts as available only with the storage
                                // available and a non-empty file name whose file exists. Failing
                                // any of these clears the cached flag.
                                if (cacheItem.keepInCache) {
                                    boolean isAvailable = storageAvailable && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && ((cacheItem.fileName.length()) > 0)
                                            && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!isAvailable) {
                                        owner.audioCacheService.setKeepInCache(uri, false);
                                        needUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = storageAvailable && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && ((cacheItem.fileName.length()) > 0)
                                            && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (isAvailable) {
                                        owner.audioCacheService.setKeepInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUi = true;
                                }
                                // The state is read from the CacheItem fetched above, not
                                // re-fetched after the setKeepInCache or setStatus calls in this
                                // pass.
                                CacheItem.CacheState currentState = cacheItem.state;

                                // Queue up any queued downloads
                                if (networkAvailable && (currentState == CacheItem.CacheState.QUEUED)) {
                                    // A queued entry is re-queued only while a network is up, and only for
                                    // cacheable, non-live items.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }

                                // Update any playing/streaming item that is no longer playing to stopped
                                else if ((currentState == CacheItem.CacheState.PLAYING) ||
                                        (currentState == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked as playing or streaming is set to
                                    // STOPPED unless it is the current item of this running
                                    // playlist.
                                    if (!isCurrentPlaylist || !isPlaying) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUi = true;
                                    }
                                }
                            }

                            // Update the playing item to the correct state
                            if (isCurrentPlaylist && isPlaying) {
                                // For the current item of this playlist, a streaming service sets
                                // STREAMING, one playing a cached or local file sets PLAYING, and
                                // a paused one sets PAUSED. A stopped service leaves the state
                                // unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUi = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file availability is checked; queued and
                    // playing states are left as they are.
                    int listLength = owningPlaylist.size();
                    for (int index = 0; (index < listLength) && !isCancelled(); index++) {
                        AudioItem item = owningPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keepInCache) {
                                    boolean isAvailable = storageAvailable && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && ((cacheItem.fileName.length()) > 0)
                                            && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!isAvailable) {
                                        owner.audioCacheService.setKeepInCache(uri, false);
                                        needUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = storageAvailable && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && ((cacheItem.fileName.length()) > 0)
                                            && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (isAvailable) {
                                        owner.audioCacheService.setKeepInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUi = true;
                                }
                            }
                        }
                    }
                }
            } else if (owningPlaylist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            // The flag is boxed because the raw AsyncTask returns Object.
            return new Boolean(needUi);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUi = (Boolean) result;
            // A cancelled task, a false result or a missing list view skips the redraw.
            if (!isCancelled() && needUi && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
