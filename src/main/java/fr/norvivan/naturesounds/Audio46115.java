/*
 * An Android activity that lists the tracks of one playlist, plays them through a bound player
 * service and manages their downloads through a bound cache service. onStart binds both services
 * and registers local broadcast receivers; onStop saves, unbinds and unregisters them again.
 * Player broadcasts drive the seek bar, time labels, title text and play/pause buttons, while
 * playlist manager broadcasts replace the activity's playlist and pass it to the player. The
 * playlist is either built at once from resource arrays or loaded or expanded by a playlist
 * manager service, which this activity and the manager share through a static current playlist.
 * Shuffle and repeat modes live in shared preferences and are copied into both the activity's
 * playlist and the service's. Row context menus set ringtones through a chain of permission
 * requests, share text, show a track info dialog filled by async metadata tasks, or drive cache
 * downloads.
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
 * Acts as its own click listener for the transport buttons and as the row click and context menu
 * listener for PlaylistAdapter, which refreshPlaylistAdapter hands `this` for all three roles.
 */
public class Audio46115 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Keys for the instance state bundle. onSaveInstanceState writes under them and onCreate reads
     * them back, so changing a value loses that state across one recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Status text, the last bad page URI and the item whose info is being fetched, restored in
     * onCreate so an interrupted fetch resumes after rotation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Track info dialog contents and its scroll offset, kept in fields so the dialog can be filled
     * again after the activity is recreated.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Playlist file name given to the playlist manager for load, save and expand requests and for
     * the load intent built in the download-and-play menu case.
     */
    private static final String KEY_FILENAME = "Audio46115_playlist.json";

    /**
     * Shared preferences file opened by getPrefs; it holds only the shuffle and repeat mode names.
     */
    private static final String PREFS_NAME = "fr.norvivan.naturesounds.AudioActivity";
    /**
     * These three keys go into the per-activity preferences from getPreferences in
     * savePlaybackState, not into the PREFS_NAME file; refreshPlaylistAdapter reads the list index
     * back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Shuffle and repeat modes are stored as enum constant names and parsed with valueOf, so
     * renaming a constant makes a stored value throw IllegalArgumentException on read.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog starts the metadata fetch when it is prepared.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Last toolbar swatch color, also painted on the music control bar.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitleText last showed, even when no title view exists. Several
     * checks compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a non-null value means it is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds bindService's return value from onStart, so it can be true before onServiceConnected
     * has supplied cacheService.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection fires; menu actions fall back to starting the cache service
     * with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog. Live streams fill the title, stream statistics and
     * description; other tracks fill title, album, artist, year and description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is up; it is saved in
     * the bundle so the fetch restarts after recreation, and it is cleared when a result arrives
     * or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream that gave no usable metadata; a later info request for the same
     * URI skips the fetch and shows empty statistics. Being volatile, a write from one thread is
     * seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager; it then controls loading, saving on
     * stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start the first track. It is set only on a fresh launch that is not from
     * the notification and is consumed by onServiceConnected or refreshPlaylistAdapter, whichever
     * first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when no refresh is needed or the menu has not
     * been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh began before refreshItem existed, so onCreateOptionsMenu expands the
     * indicator once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; true only for playlists handled by the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its buttons and cancel set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's instance on connect or by the
     * manager's playlist on a broadcast, so code reads it fresh rather than keeping copies.
     */
    private Playlist playlist;
    private CacheConnection cacheListener;
    /**
     * The seek bar, title and time views are looked up lazily; onStop nulls the seek bar and title
     * so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it from AppNames.getIndex and it is later passed to
     * AppNames.getName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request: code 1, 2 or 3 for ringtone, notification or alarm, and the row it
     * applies to. -1 in both means nothing is pending, and every exit path of the permission flow
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick toggles replace the text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Active and inactive tints for the controls; applyToolbarColor overwrites both at the end of
     * onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected and serviceBinding when bindService is called;
     * onStart checks both to avoid a second bind, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that gate the share action in the options menu and the entries added to each row's
     * context menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; it alternates each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread; metadata callbacks use it
     * to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
     * once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection: adopts or seeds the service's playlist, refreshes the UI and carries out
     * any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Expects the binder to be a ServiceBinder whose serviceRef holds the AudioService;
            // any other binder type throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before refreshPlaybackUi because later playTrackAt calls check it to avoid
            // binding again.
            serviceBound = true;

            // Runs only after audioService is assigned, so the seek bar, times and buttons reflect
            // the real player.
            refreshPlaybackUi();

            // Blink the elapsed time while the current playlist is paused
            if (audioService != null) {
                if (Audio46115.this.isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Computed before the service's playlist can be replaced below, so it reflects the
                // state at connect time: autoplay is allowed when the player is stopped, or paused
                // on some other playlist. Playing anything, or paused on this playlist, blocks it.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds this same playlist (adopt its instance), holds
                // another non-empty one (leave it; a later playTrackAt replaces it), or has none
                // or an empty one (give it ours).
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    // Adopting the service's object makes the activity and the player share one
                    // current index and playback state.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {

                        // Let the audioservice keep playing if it has a playlist and its
                        // selected item matches what the user expects
                        playlist = audioServicePlaylist;
                        // startIndex and autoplay are reset each time a playlist is given to or
                        // taken from the service, as playTrackAt and syncPlaylist also do.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }

                } else {
                    // Newly created player service, just keep the restored ui playlist settings
                    audioService.setPlaylist(playlist);
                    // A fresh service gets the restored playlist but does not start playing by
                    // itself; any autoplay is decided just below.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Immediately automatically play if necessary
                if (autoPlayTrack >= 0) {
                    // An explicit AutoPlayTrack wins over autoPlayPending. Both flags are cleared
                    // even when canAutoPlay is false, so a later reconnect does not start
                    // playback. Example: an AutoPlayTrack extra of 3 with the player stopped plays
                    // row 3.
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Same rule for the plain launch case, starting from the first row.
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the modes as getShuffleMode and getRepeatMode resolve
            // them now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: stores the service, points it at its files and then starts a sync of the
     * cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as the player connection: a ServiceBinder whose serviceRef
            // holds the AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both calls complete before the sync task starts, so the task works on whatever state
            // they leave in the cache service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46115_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field in doInBackground, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio46115.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its last reference; only the bound flag and listener are cleared.
            cacheListener = null;
        }
    };

    /**
     * Blinks the elapsed time while paused: each tick flips the view's visibility. stopTitleBlink
     * stops the timer and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the elapsed time view has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second. It reposts itself only while the player
     * is playing, so pausing or stopping ends the loop after the next tick; refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the player has no position; the label then reads 0:00 and the bar
                    // gets -1, which SeekBar clamps into its range.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The self-post is on the seek bar, so it only runs while that bar is
                    // attached.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46115_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatch color of -1 keeps the previous control bar color; iconColor goes to
     * applyToolbarColor, where -1 means resolve it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // The control bar is the view inflated from the music_controls stub in onCreate, found by
        // the same id.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even when the swatch is -1, so the icon tints are always reapplied.
        applyToolbarColor(iconColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names for parent navigation come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is offered only when the activity has a theme the checker recognizes as
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent and chooses
     * between an immediate resource playlist and the playlist manager. Service binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46115_activity_title);

        // The control bar layout is inflated into the stub's place.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub, which is how onToolbarSwatchReady later finds the bar by
            // R.id.music_controls.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            // Hides the stub if inflation gave no view, so an empty placeholder takes no space.
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Set up the music button controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility many times; the other buttons only need listeners, and onClick dispatches
            // on view id.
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

        // Set up the playlist recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Not null-checked: the layout must contain R.id.recycler, or these calls throw
        // NullPointerException.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once per instance, since -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = AppNames.getIndex(this);
        }

        // True when the saved state had the info dialog open or an info fetch under way; the
        // playlist load below then uses a zero age limit instead of one day.
        boolean trackInfoPending;

        // Restore saved state
        if (savedInstanceState != null) {
            // showingTrackInfo is restored from the bundle; the managed dialog itself is brought
            // back by the framework.
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A non-null item means the progress dialog was up; onPrepareDialog starts a new fetch
            // for it when that dialog is prepared again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored status goes straight to the title so it does not flash empty before the
            // service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Refresh indicator state restored so a refresh that was running keeps its spinner
            // after rotation.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification;
        // AutoPlayTrack is read on every creation, but fromNotification only matters for
        // autoPlayPending below.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which leaves autoplay of a specific track off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Don't initialize autoPlayPending again on screen rotation
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Check if the playlist is playlist manager mode, or if it's simple playlist mode
        if (!Audio46115_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46115_track_types,
                    R.array.Audio46115_track_files);

            if (playlistExpandable) {
                // Load the playlist via the playlist manager (at most one day old)
                needRefreshAction = true;
                // 86,400,000 ms is one day, so a saved playlist file up to a day old is accepted;
                // with track info open or pending the limit is 0. The answer arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Create a simple playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same key as startPlaylistExpand uses.
                builder.key = "Audio46115/playlist_384335_266178_46115";

                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        R.array.Audio46115_track_files,
                        R.array.Audio46115_track_titles,
                        R.array.Audio46115_track_descriptions,
                        R.array.Audio46115_track_types);

                // Source, modes and id match those set in startPlaylistExpand, so both paths
                // produce playlists with the same id and the current preference modes.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                // Built synchronously, so the list can be shown before any service connects.
                playlist = tracksBuilder.build();
                // Creates the adapter and restores the scroll position; autoplay here needs the
                // service, so until the service binds onServiceConnected performs it instead.
                refreshPlaylistAdapter();
            }

        } else {
            // The playlist manager will broadcast the playlist to us
            if (savedInstanceState == null) {
                // Only on first creation; after recreation the flags restored from the bundle are
                // kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46115_track_types,
                        R.array.Audio46115_track_files);

                needRefreshAction = playlistExpandable;
            }
            // Hook up to the playlist manager in progress
            if (Audio46115_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case this only sets
                // startProgressWhenReady.
                updateRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be null, leaving displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last, after the control bar is inflated, so the tints reach the play, pause, skip
        // and indicator views; -1 makes it take the foreground from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the share line. Example: title "Rain", artist "Ann" and year "2001" with no album
     * give "Rain (Ann, 2001)". A web URI is appended after a space. Without a title, only the URI
     * is used. The result goes through R.string.listening_to unless it is empty, so a null item
     * yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in artist, album, year order, and each part is left
                // out when empty. Example: title "Rain", album "Live" and year "2001" without an
                // artist give "Rain (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Only remote items add their URI, so local tracks share just the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown as an action with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
            // Set up Share action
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
        // The refresh action stays only for manager playlists. If a refresh started before the
        // menu existed, its indicator is expanded now.
        if (needRefreshAction) {
            // We need the refresh item
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIndicator();
            }
        } else {
            // We don't need it, get rid of it
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reports a radio unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one. It hides the ringtone entry and blocks setting a
     * ringtone when false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Finishes the storage permission step of a ringtone request. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm sound types.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // An empty grantResults means the request was interrupted; nothing is set in that case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared for every request code, including those passed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStorageAndSetRingtone(int requestCode, final int trackIndex) {
        // Stored before any dialog shows, because the rationale dialog's positive button reads
        // permissionRequestCode later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The ringtone service writes to external storage, so that permission is requested before
        // handing it the track.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, the request is made only after the user confirms. The
                // negative button, any other button and back-cancel all clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio46115.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission already held: the ringtone is set right away with the matching type.
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is left pending once the service has been started.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; cancelling
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String question,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to read the saved playlist file, rejecting one older than
     * maxFileAgeMillis. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second one starts an expansion from resources.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        Intent loadIntent = new Intent("fr.norvivan.naturesounds.Audio46115.PlaylistManager.action.LOAD",
                null, this, Audio46115_PlaylistManager.class);
        // The file name and age limit travel as extras under the manager's extra keys.
        loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", KEY_FILENAME);
        loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields for a live stream. Metadata compared by reference with
     * TrackMetadata.empty() is treated like no metadata, leaving just the item title and
     * description.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String stats;
        // The same empty() sentinel marks a failed fetch in the live-stream listener.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // The current song goes under the item title after a blank line. Example: item "Radio"
            // and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + nl + nl + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each formatted from a string resource.
            stats = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            stats = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides those sections for live
        // streams.
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the live-stream metadata callback; moves the dialog work onto the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and pending item first stops the progress dialog's cancel from
        // cancelling a task that has already finished.
        infoTask = null;
        pendingTrackInfoItem = null;

        // The handler is created with the activity and is never null, so the dialog change always
        // runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, fields are filled and the scroll offset
                    // reset so the new info opens at the top. showingTrackInfo is set before
                    // showDialog because onPrepareDialog fills the view only while it is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean success = "fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET"
                    .equals(intentAction);
            if (!success) {
                "fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded file, no usable file, a finished expansion
     * or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before playlist is replaced: the new playlist is pushed to the player
                // only when the player has none or holds the playlist being replaced.
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences before the swap and are copied onto the loaded
                // playlist, so the modes stored in the file do not override the user's current
                // choice.
                Playlist.RepeatMode repeatMode = Audio46115.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46115.this.getShuffleMode();

                // The manager leaves its result in a static slot rather than in the intent.
                Playlist loadedPlaylist = Audio46115_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // syncPlaylist, just below, moves the player's current track onto this new
                    // object.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the playlist hasn't changed since last time
                    Audio46115.this.syncPlaylist(playlist);

                    // The adapter gets the new playlist before the indicators and the save, so
                    // rows and modes match.
                    refreshPlaylistAdapter();

                    Audio46115.this.updateShuffleIndicator(getShuffleMode());
                    Audio46115.this.updateRepeatIndicator(getRepeatMode());

                    // Save it in the manager
                    Audio46115.this.savePlaylist();

                    // After the adopted modes, the playlist is saved back through the manager, and
                    // the player is given it when isCurrent was true.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redrawn after the player has the new playlist, so isPlayingCurrentPlaylist
                    // compares against the right object.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (Audio46115.this.isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
                return;
            }

            // No usable file: build from resources through an expansion, which later broadcasts
            // PLAYLIST_EXPANDED.
            if ("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // Also expands the refresh indicator, which the EXPANDED or error branch
                // collapses.
                startPlaylistExpand();
                return;
            }

            if ("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio46115.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46115.this.getShuffleMode();

                Playlist loadedPlaylist = Audio46115_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as the loaded branch except the explicit save:
                    // startPlaylistExpand asks the manager to save after expanding.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    Audio46115.this.updateShuffleIndicator(getShuffleMode());
                    Audio46115.this.updateRepeatIndicator(getRepeatMode());

                    // isCurrent was computed before the swap, as in the loaded branch.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Collapsed even when the manager gave no playlist, so the spinner does not stay
                // up.
                Audio46115.this.stopRefreshIndicator();
                return;
            }

            // Only the ERROR broadcast can enter this branch; a PLAYLIST_SAVED broadcast ends here
            // with no effect.
            if (!"fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // The status extra carries a PlaylistStatus constant name.
                String statusName = intent.getStringExtra(
                        "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        Audio46115.this.stopRefreshIndicator();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts update the UI only while the player holds this activity's playlist; all
     * others are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Keeps this screen from showing the state of a playlist started elsewhere.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the pause button shows while loading, and the progress and
                    // elapsed time start from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress is reset and the title cleared, unless it already shows
                    // the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The no-track text is left alone so stopping does not blank that message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing: refreshPlaybackUi reads duration and position and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the playing row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek from the player moves the bar and label; 0 is used if the extra is missing.
            if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes the no-track message. Non-empty text is blanked while the player
            // is stopped and the title is not the no-track message, so a stopped player shows an
            // empty title.
            if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // Only the ERROR broadcast shows anything here; TRACK_CHANGED has no handling of its
            // own.
            if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "fr.norvivan.naturesounds.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Row click: a negative position, used for no row, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects position in the activity's playlist, gives that playlist to the player and asks it
     * to play the track. Without a bound service only the selection changes.
     */
    private void playTrackAt(int position) {
        // The selection changes even when the item lookup below fails, so the row shows as
        // current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, which normally holds the same playlist; a null adapter
        // or item skips playback.
        PlaylistAdapter adapterTemp = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapterTemp != null ? (AudioItem) (adapterTemp.getItem(position)) : null;
        if (item != null && audioService != null) {
            // The player always receives this activity's playlist, replacing whatever it was
            // playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Playback is requested by intent with the track index, using the action name the
            // service provides.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi's title check pass, so the
            // title is refreshed from the service.
            trackTitleView = null;

            // If the connection dropped, bind again with the same intent; onServiceConnected
            // refreshes the UI when it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item id is the row position and its group id the action, which
        // onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // A null item still gets a menu, under a generic header and without the track info entry.
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a cellular radio, the same rule setRingtoneForTrack
        // enforces.
        if (ringtoneMenuEnabled && hasCellularRadio()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the entries added in onCreateContextMenu: the item id is the track index and the
     * group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 is not a row, so such items go to the base class.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: the item is stored before showDialog because onPrepareDialog reads it to
        // start the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    item.type.isLive();
                    // Live and non-live items take the same path here; onPrepareDialog tells them
                    // apart.
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings check
        // comes first, and onActivityResult continues with the storage permission when it is
        // granted.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // Share: builds the line with buildNowPlayingText, falling back to a listening-to line
            // with the app name when that is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            // An item with neither title nor URI yields "", which triggers the
                            // fallback.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads the track into the cache and has it played when done, for downloadable,
            // non-live items only.
            case 11:
                // Download the track into the cache and play it when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Fresh request codes keep each PendingIntent distinct; with flag 0 the
                        // same code and intent would return the PendingIntent already registered.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager prefix, the title
                        // and a PendingIntent that reloads the playlist, so the player can rebuild
                        // it.
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio46115_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                        }
                        // A load intent for the same playlist file that this activity's manager
                        // uses.
                        Intent loadIntent = Audio46115_PlaylistManager.createLoadIntent(this, KEY_FILENAME);
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The download finishes by firing this play request.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Called directly when the cache service is bound, otherwise sent as a
                        // DOWNLOAD intent with the same URI and autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Queues a cache download without playing; same eligibility rules as the case above.
            case 12:
                // Download the track into the cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // The bound service queues it directly; otherwise a DOWNLOAD intent with
                        // autoplay false starts the service.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            // Both groups just play the row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the player holds this playlist and the row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Same guard as pause, sending the stop action.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Rewinds a track to the start. For the current track the player seeks to 0; in both
            // branches the cache's stored progress for that URI is set to 0.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // The current track needs the live player seek as well as the cache update.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    // Rows are redrawn only when something changed, so the shown progress updates.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or by a DELETE intent when it is
            // not bound.
            case 19:
                // Delete the cached download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Asks the user to grant write-settings access in the system screen. The code and row are
     * stored first so onActivityResult can continue the request; any other answer clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Setting system sounds needs this permission before the storage one.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Navigate user to the Android Settings screen
                                // so he can grant permission manually
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen opens for this app's own package, and its result
                                // returns under REQUEST_MODIFY_SETTINGS.
                                intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * From API 23 on the system decides; before that writing system settings needs no runtime
     * grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Back from the write-settings screen: the grant is checked again because the result code does
     * not report it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            // Granted: continue with the storage permission step, for example code 1 and row 4
            // call requestStorageAndSetRingtone(1, 4).
            if (canWriteSettings()) {
                // Retry setting the ringtone
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // Both saved values must still be set; a pending request cleared meanwhile is
                    // not resumed.
                    requestStorageAndSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Not granted: the request is dropped.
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

    // Calls into SetRingtoneService to set the ringtone, notification, or alarm sound
    private void setRingtoneForTrack(final int trackIndex, final int ringtoneType) {
        // External storage must be mounted; the ringtone service gets the item and copies nothing
        // otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An out-of-range index gives a null item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused with a
                    // message naming the sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a cellular radio; notification and alarm sounds do not.
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            default:
                // Only the three types set through the menus are expected; any other throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Looks the view up once and reuses it; a missing view ignores the text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even without a view, so later checks and the saved state see the latest
     * text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A null URI is never new, and a URI equal to the last one that gave no metadata is not new
     * either.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved cache file
     * exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Transport and indicator buttons are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;

        int id = view.getId();
        // Play hands the activity's playlist to the player and plays its current index, or 0
        // without a playlist; it does nothing until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                // Replaces whatever playlist the player held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            // Pause and stop send the service's own action names.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            // With the player on this playlist, the player skips; otherwise only the highlighted
            // row moves back.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Otherwise just scroll backwards
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // Moves the local selection only; the player is not told.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        else if (id == R.id.next) {
            // Same as previous, going forward; a local move counts as a manual advance.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Otherwise just scroll forwards
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode
            Playlist.RepeatMode repeat = getRepeatMode();
            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
     * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Preferences decide the mode whenever getPrefs returns an object: a missing key gives OFF.
     * The playlist, then the player, then OFF are used only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeat = null;
        if (preferences != null) {
            String repeatString = preferences.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant throws IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(repeatString);
        }
        // Preferences are current
        if (repeat != null) {
            return repeat;
        }
        if (playlist != null) {
            // Playlist is current
            return playlist.repeatMode;
        }
        if (audioService != null) {
            // Player is current
            return audioService.getRepeatMode();
        }
        // Last ditch
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: the preference with a SEQUENTIAL default, then the playlist,
     * the player and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeString = preferences.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        // Preferences are current
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            // Playlist is current
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            // Player is current
            return audioService.getShuffleMode();
        }
        // Last ditch
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the activity's playlist through the manager, which picks it up from the static slot
     * set just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("fr.norvivan.naturesounds.Audio46115.PlaylistManager.action.SAVE",
                null, this, Audio46115_PlaylistManager.class);
        saveIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", KEY_FILENAME);
        // Set before startService so the manager reads the playlist being saved.
        Audio46115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and performs any
     * pending autoplay once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio46115));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row saved by savePlaybackState, or 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the playlist and the player; otherwise the flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Auto-play the requested track, or the first one
            if (autoPlayTrack >= 0) {
                // Same rule as onServiceConnected: play only when the player is stopped, or paused
                // on another playlist. Example: AutoPlayTrack 2 with a stopped player plays row 2,
                // and the index is cleared either way.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending, return before the shared clear below.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            // Reached from both branches, so the launch autoplay runs at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle button: SEQUENTIAL shows the icon in the inactive tint and SHUFFLE keeps the current
     * icon in the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int color;
        // A null mode would throw NullPointerException in this switch.
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the player's, redraws the button,
     * stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reorders the playlist at once; turning it off only changes the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist player = audioService != null ? audioService.getPlaylist() : null;
        if (player != null) {
            player.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's playlist is shuffled only when its order differs from the
                // activity's, so a playlist object shared by both is not shuffled twice.
                if (playlist == null || !player.hasSameOrder(playlist)) {
                    player.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the preference
        SharedPreferences preferences = getPrefs();
        // commit writes at once, so getShuffleMode reads the new value immediately.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat button: OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
     * and ALL_TRACKS the repeat icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int color;
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            // ONE_TRACK is the only mode with its own icon.
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The player gets the mode through its setter, while the activity's playlist field is set
     * directly; the mode is then stored and an optional toast shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Zeroes the bar and the elapsed time, looking the bar up again if onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the playback controls in line with the player. Everything is live only while the
     * player holds this activity's playlist; otherwise the controls reset to zero and no-track.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only for this playlist, so dragging cannot move a track from
            // another playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar just returns to zero.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the player only when it is missing or shows
                    // no-track, so an error message set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    // -1 from the player means no position and shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    // Duration -1 shows 0:00 as the total.
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Restarts the once-a-second loop, which stops itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add a listener to the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only user drags seek, and only while the player holds this playlist; the
                    // label follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean isFromUser) {
                        if (isFromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null in this branch, checked just above.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Player absent or on another playlist: everything resets, the title says no-track and
            // the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the blink of the elapsed time shown while paused.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the view visible whatever phase the blink was in; it acts only once the elapsed time
     * view has been found.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause, pause meaning playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist, so another playlist's playback shows the play
        // button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the player holds this activity's playlist, whether it is playing, paused or
     * stopped; every UI update from the player is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Tints the controls: play, pause, skip buttons and texts get primaryColor, and the shuffle
     * and repeat buttons secondaryColor.
     */
    private void applyToolbarColor(int foreground) {
        // -1 takes the text color of the toolbar theme; with no toolbar theme primaryColor keeps
        // its old value.
        if (foreground == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foreground = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
                primaryColor = foreground;
            }
        } else {
            primaryColor = foreground;
        }
        // The inactive color starts equal to the primary and is derived from it when a toolbar
        // theme exists.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId),
                    primaryColor);
        }

        // Each view is optional; a missing one is skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // switch them per mode.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays, save it and
     * broadcast PLAYLIST_EXPANDED, or ERROR on failure.
     */
    private void startPlaylistExpand() {
        // Kick off the playlist manager expansion service
        Intent expandIntent = new Intent("fr.norvivan.naturesounds.Audio46115.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio46115_PlaylistManager.class);
        // Seeds the manager's static playlist with the same key, source, modes and id as the
        // direct build in onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio46115/playlist_384335_266178_46115";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // Set before startService so the manager sees the seed when it handles the intent.
        Audio46115_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio46115_track_files);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio46115_track_titles);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio46115_track_descriptions);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46115_track_types);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", KEY_FILENAME);
        // The manager saves after expanding, which is why the expanded branch of the receiver does
        // not save.
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Spins the refresh action, or flags it for when the menu is created.
        updateRefreshIndicator();
    }

    /**
     * Expands the refresh action if it exists; otherwise startProgressWhenReady makes
     * onCreateOptionsMenu do it later.
     */
    private void updateRefreshIndicator() {
        boolean needsStarted = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsStarted = false;
        }
        startProgressWhenReady = needsStarted;
    }

    /**
     * Collapses the refresh action and clears the deferred flag, so a later menu build does not
     * start it again.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands a freshly loaded playlist to the player service while keeping the track the service
     * has selected. The equals test compares against the activity's playlist field. Both
     * receiver branches set that field to loadedPlaylist before calling, so the index transfer is
     * skipped only when the service already holds that very object.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.equals((Object) playlist)) {

                    // The player is on another playlist: it keeps that one and is not given the
                    // loaded playlist.
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Get the selected item from the audio service
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // The player's index is trusted only if its item is the player's current item;
                    // otherwise the item is looked up in the new list by object, then by URI.
                    // Example: the item at index 5 before a reload sits at 2 after it, so indexOf
                    // gives 2.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Falls back to URI matching when the reloaded item is a different
                            // object.
                            currentTrack = loadedPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // -1 or an out-of-range result leaves the new playlist's selection as it was.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist takes the player's state, so rows show as playing or paused.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the player had no playlist or held one equal to or the same as the
            // loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Private shared preferences for the mode settings, separate from the per-activity file used
     * by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the list scroll position and, when there is a playlist, its playback state and
     * current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Managed dialogs: each is built once and reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated per build and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress dialog shown while metadata loads; cancelling it stops the
            // fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a task is running, then cancels it, forgets the pending
                        // item and discards the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the fields, or starts the metadata fetch when the progress dialog
     * is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text; all three are shown when
                // the field is non-empty and hidden otherwise. Album, year, statistics and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the offset is applied after the dialog lays out the text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item set by the context menu or restored from the bundle; a null item
            // only removes the dialog.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch station statistics from the stream URI; other tracks read the
                // file's own tags.
                if (item.type.isLive()) {
                    // A URI that last gave no metadata is not fetched again; the dialog opens with
                    // empty statistics instead.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Downloader shoutcastTask = new Downloader(
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        // Remember pages that gave no usable metadata
                                        if (metadata == null || metadata == TrackMetadata.empty()) {
                                            // Remembered so the next request for this stream skips
                                            // the network.
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, metadata);
                                    }
                                });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Skipped fetch: showTrackInfo with empty metadata shows only the title and
                    // description.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Non-live tracks: the listener fills title, album, artist and year from the tags
                // and leaves the statistics empty.
                this.pendingTrackInfoItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // The tag title is used only when non-empty, else the item title; without
                        // metadata album, artist and year become "".
                        trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        // Dialog changes are posted to the handler's thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled tracks are read from the assets through a file descriptor.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset path. Example: folder "sounds"
                        // and URI "rain.mp3" open "sounds/rain.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog shows the title and
                        // description with no tags.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    applyTrackMetadata(item, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything else is treated as a remote URI and fetched by URI.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a cancel: just drop the progress dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF and any unmatched mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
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

    /**
     * Binds the cache and player services, registers the three receivers and redraws the controls;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type after resuming, in case the user changed it
        playerType = PodcastPreferences.getPlayerType(this);

        // cacheBound takes bindService's result, so a failed bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // serviceBinding stops a second bind while the first has not connected yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent here and in the play intents.
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls it
        // after unregistering.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws with whatever is known now; the connection callback redraws again once the
        // player binds.
        refreshPlaybackUi();
    }

    /**
     * Saves the track info state, refresh flags and status text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending, so a restored non-null item means the fetch should
        // restart.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_REFRESH_ACTION_NEEDED, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Stores the list position and playback state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Also stores the current index, which refreshPlaylistAdapter does not read back.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * On return from the background, manager playlists are refreshed according to the manager's
     * last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager playlists react; a resource playlist needs no reload.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio46115_PlaylistManager.readStatus(this);
            // EXPANDED starts a fresh expansion from resources.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            // SAVED reloads the file if it is at most one day old; other statuses do nothing.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch so its callback does not touch a destroyed activity, and drops the
     * player reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // The last place audioService is cleared.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Undoes onStart: saves the playlist if possible, stops the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist contents when possible
        if (playlistExpandable && !Audio46115_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only when the manager is neither saving nor expanding, so it does not overlap
            // a write already under way.
            savePlaylist();
        }

        // Cancelled before the cache service is unbound; the task checks isCancelled before each
        // item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache flag is cleared here; cacheService keeps its reference.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds also when binding has not connected yet, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistered so no broadcast reaches the activity while it is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // The elapsed time is left visible and the refresh spinner stopped while the activity is
        // not shown.
        stopTitleBlink();
        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Options menu: each branch sets handled, and unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        boolean handled;

        // Only shows a toast saying there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Save the list position prior to refresh
            savePlaybackState();

            // A manual refresh rebuilds from resources; the list position is saved first so it can
            // be restored.
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            // The repeat entries act only with a playlist; without one they fall to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // Share text comes from the player when it has a track, else from the playlist's
            // current item, else a listening-to line with the app name.
            String nowPlaying = "";
            // Uses the player's text unless it is the no-track message; remote items add their URI
            // after a space.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem item = audioService.getCurrentItem();
                // A remote item with no usable text shares just its URI.
                if (item != null && item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Uses the same builder as the context menu share.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Fallback with the app name looked up by accentColor.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppNames.getName(this, accentColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries return false, so the base class also sees them after the mode is
            // set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else {
            handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist, services
         * and file checks through it.
         */
        Audio46115 activity;

        /**
         * Walks every playlist item and brings its cache entry in line with storage and, when the
         * player is bound, with playback. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Does nothing without a playlist or a bound cache service; the result is then false.
            if (playlist != null && activity.cacheService != null) {
                // Storage and network availability are read once for the whole walk.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isAvailable();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, the empty item stands in as current,
                    // so no row is treated as playing.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks for cancellation before each item, so onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentItem);
                            // Items absent from the cache are only checked for playback state
                            // below.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept item whose file is gone, or whose storage is unavailable,
                                // loses the keep flag; a downloaded item not yet kept gains it if
                                // its file exists, or returns to NONE.
                                if (cacheItem.keepInCache) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setKeepInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setKeepInCache(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when the network allows, for
                                // downloadable non-live items only.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark on anything but the player's
                                    // current item becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player changes nothing.
                            if (isCurrent && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run: kept items lose the flag when
                    // their file is missing, and downloaded items gain it or return to NONE.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept item with its file in place needs no change and skips to
                                // the next item.
                                if (cacheItem.keepInCache) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setKeepInCache(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result goes to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task ran to completion and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
