/*
 * Runs an audio playlist screen: it builds the playlist from resource arrays or has
 * Audio46134_PlaylistManager load or expand it, shows it in a RecyclerView, and controls playback
 * by binding AudioService and sending it action intents. Service state comes back as local
 * broadcasts. AudioServiceReceiver updates the seek bar, title and play/pause buttons, and
 * PlaylistManagerReceiver swaps in each playlist the manager loads or expands. A second binding to
 * AudioCacheService starts CacheSyncTask, which matches cache states to the playlist and player on
 * a background thread. Both bindings and all three receivers are set up in onStart and released in
 * onStop, so the service fields can be null at any other time. Shuffle and repeat modes are stored
 * in shared preferences and copied to both the local and the service playlist.
 */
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
 * Listens to its own control buttons, to row taps and to row context menus. The adapter is built
 * with this activity as each of its listener arguments.
 */
public class Audio46134
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the "material" theme is in use.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * -1 means the app-name index is not resolved yet. onCreate fills it from AppNames.getIndex,
     * and the share text later reads it through AppNames.getName.
     */
    int themeId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) kept across the permission dialogs
     * and the system settings screen. -1 means nothing is pending. It is reset on cancel, on
     * denial and once the sound is set.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode. Both fields are always set and cleared
     * together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast creates this single Toast on first use and then reuses it, changing only its text.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB colour that stands until applyThemeColors or onToolbarSwatchReady replaces it. It tints
     * the play, pause, prev and next buttons and the time and title texts.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Dimmer tint for the shuffle and repeat indicators when their mode is off. applyThemeColors
     * derives it from toolbarTextColor.
     */
    private int indicatorColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set true only in onServiceConnected. It is cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is requested, so onStart does not bind a second time before
     * the connection arrives. It stays set until onStop clears it.
     */
    private boolean serviceBinding = false;
    /**
     * The four menu flags and shareActionEnabled are true here. They decide which context-menu
     * entries are added and whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase. Each tick of titleBlinker shows or hides the time view by this value and then
     * flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity. Metadata callbacks and asset errors post their dialog changes
     * through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in the bundle and restored with a
     * posted scrollTo once the description is filled.
     */
    int mTrackInfoScrollY;
    /**
     * mTrackInfoTitle through mTrackDescription are written by fillTrackInfo. They are saved in
     * and restored from the bundle so the dialog can be rebuilt after recreation.
     */
    String mTrackInfoTitle;
    String mTrackAlbum;
    String mTrackArtist;
    String mTrackYear;
    String mTrackShoutcast;
    String mTrackDescription;
    /**
     * True while the track info dialog is meant to be shown. It is set in showTrackInfo and
     * cleared by the dialog's OK button or by cancelling.
     */
    boolean mShowingTrackInfo;
    /**
     * Item whose metadata is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a Parcelable so a pending fetch
     * survives recreation.
     */
    AudioItem mGettingTrackInfo;
    /**
     * Fetch that is running. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataTask mMetadataTask;
    /**
     * Uri of the last live item whose metadata came back empty or null. isNewMetadataLink returns
     * false for it, so reopening that item's info shows empty metadata without a new request.
     */
    volatile String mLastBadMetadata7Html;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a service plays it once and resets it.
     */
    private int mAutoPlayTrackIndex = -1;
    /**
     * True on a fresh launch that did not come from the notification. It asks for track 0 to start
     * once both playlist and service exist, and it loses to mAutoPlayTrackIndex when both are set.
     */
    private boolean mAutoPlayPending;
    /**
     * Started when the cache service connects. onStop cancels it.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean mRetainingInstance;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Expandable playlists
     * are loaded, saved and refreshed through Audio46134_PlaylistManager instead of being built in
     * place.
     */
    private boolean mPlaylistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and null whenever the refresh item is removed from
     * it. The refresh animation helpers test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown by the adapter. It may be replaced by the service's own instance on connect,
     * or by one the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheConnection cacheLoader;
    private ServiceConnection serviceConnection = new ServiceConnection(){

        // The binder carries a reference to the service. The later null checks on audioService
        // cover a reference that yields null.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio46134.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio46134.this.serviceBound = true;
            // Brings the seek bar, title and buttons in line with the service before any playlist
            // decisions are made.
            Audio46134.this.updateSeekBar();
            // A service paused on this playlist starts the blinking time display, as it does after
            // a live Paused broadcast.
            if (Audio46134.this.audioService != null && Audio46134.this.isPlayingCurrentPlaylist() && Audio46134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio46134.this.startTitleBlink();
            }
            if (Audio46134.this.playlist != null && Audio46134.this.audioService != null) {
                // Evaluated before the playlists are reconciled. With Java precedence this is
                // isStopped() || (isPaused() && !same), so a paused service on this same playlist
                // is never restarted by autoplay.
                boolean canAutoPlay = Audio46134.this.audioService.isStopped() || Audio46134.this.audioService.isPaused() && !Audio46134.this.playlist.isSamePlaylist(Audio46134.this.audioService.getPlaylist());
                Playlist playlist = Audio46134.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // from the start without autoplay.
                if (playlist == null || playlist.size() == 0) {
                    Audio46134.this.audioService.setPlaylist(Audio46134.this.playlist);
                    Audio46134.this.audioService.startIndex = 0;
                    Audio46134.this.audioService.setAutoPlay(false);
                } else if (Audio46134.this.playlist.isSamePlaylist(playlist)) {
                    Audio46134.this.playlist = playlist;
                    Audio46134.this.audioService.startIndex = 0;
                    Audio46134.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio46134.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An explicit track index wins over the generic pending flag. Both are cleared
                // whether or not playback started, so autoplay is tried only once per launch.
                if (Audio46134.this.mAutoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Audio46134.this.playTrack(Audio46134.this.mAutoPlayTrackIndex);
                    }
                    Audio46134.this.mAutoPlayTrackIndex = -1;
                    Audio46134.this.mAutoPlayPending = false;
                } else if (Audio46134.this.mAutoPlayPending) {
                    if (canAutoPlay) {
                        Audio46134.this.playTrack(0);
                    }
                    Audio46134.this.mAutoPlayPending = false;
                }
            }
            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the service's modes.
            Audio46134.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            Audio46134.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio46134.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio46134.this.cacheBound = true;
            // The current cache file is set first, then the per-activity cache file is handed to
            // loadIfNotMissing.
            Audio46134.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio46134.this.audioCacheService.loadIfNotMissing("Audio46134_cache.dat");
            // Brings the cache states in line with the playlist and the player.
            Audio46134.this.mCacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list view through this field, so
            // it must be set before execute.
            Audio46134.this.mCacheSyncTask.activity = Audio46134.this;
            Audio46134.this.mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio46134.this.cacheBound = false;
            // cacheLoader is not set anywhere else in this class.
            Audio46134.this.cacheLoader = null;
        }
    };
    /**
     * Despite its name, each tick toggles the elapsed-time view between VISIBLE (0) and INVISIBLE
     * (4), not the title. It runs while the service is paused on this playlist.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio46134.this.currentTimeView != null) {
                // The view takes the current phase first, then the phase flips. Two ticks make one
                // full blink.
                Audio46134.this.currentTimeView.setVisibility(Audio46134.this.titleVisible ? 0 : 4);
                Audio46134.this.titleVisible = !Audio46134.this.titleVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports isPlaying, so a pause or stop ends the loop after at most one more tick.
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run() {
            if (Audio46134.this.audioService == null) {
                return;
            }
            if (Audio46134.this.seekBar != null) {
                int position = Audio46134.this.audioService.getPosition();
                // A position of -1 shows "0:00" and passes -1 straight to setProgress.
                if (position != -1) {
                    Audio46134.this.seekBar.setProgress(position);
                    Audio46134.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio46134.this.seekBar.setProgress(position);
                    Audio46134.this.setCurrentTime("0:00");
                }
                if (Audio46134.this.audioService.isPlaying()) {
                    Audio46134.this.seekBar.postDelayed(Audio46134.this.progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle bundle) {
        // The base class has already set the content view by now, so the view lookups below find
        // the audio_main layout.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio46134_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With -1 (View.NO_ID) as the inflated id, the inflated root keeps the id from its own
            // layout instead of taking the stub's id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                // 8 is View.GONE.
                viewStub.setVisibility(8);
            }
        }
        // Buttons are looked up lazily and cached. updatePlayPauseButtons repeats the same lookup
        // if they are still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so updates skip a full relayout of the list view.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppNames.getIndex(this);
        }
        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;
        boolean fromNotification = false;
        // A bundle means recreation. Track info state, the status text and the refresh-action
        // flags are restored before any playlist work decides what to load.
        if (bundle != null) {
            this.mShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.mShowingTrackInfo;
            // Restoring the last bad uri keeps a known-empty live stream from being fetched again
            // after rotation.
            this.mLastBadMetadata7Html = bundle.getString("LastBad7Html");
            this.mGettingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.mGettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.mTrackInfoTitle = bundle.getString("TrackInfoTitle");
            this.mTrackAlbum = bundle.getString("TrackInfoAlbum");
            this.mTrackArtist = bundle.getString("TrackInfoArtist");
            this.mTrackYear = bundle.getString("TrackInfoYear");
            this.mTrackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.mTrackDescription = bundle.getString("TrackInfoDescription");
            this.mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown at once, so the control bar is not blank while the
                // service reconnects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.mPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent. refreshPlaylistView or onServiceConnected plays this
            // index once.
            this.mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives bundle == null and fromNotification ==
        // false, so track 0 is queued to play. A rotation or a launch from the notification queues
        // nothing.
        this.mAutoPlayPending = bundle == null && !fromNotification;
        // Only when the manager is idle does the activity decide the source itself. An expandable
        // playlist is loaded from the JSON file, and a plain one is built directly from the four
        // resource arrays.
        if (!Audio46134_PlaylistManager.isLoadingOrExpanding(this)) {
            this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio46134_track_types, R.array.Audio46134_track_files);
            if (this.mPlaylistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. When track info is showing or pending, 0 is passed as
                // the maximum age instead.
                long maxAgeMillisecs = this.mShowingTrackInfo || trackInfoPending ? 0L : 86400000L;
                this.loadPlaylistIfStale(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same key and source settings are used in requestPlaylistExpand, so the two
                // ways of building the playlist produce comparable playlists.
                playlistExpander.key = "Audio46134/playlist_384335_266178_46134";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio46134_track_files, R.array.Audio46134_track_titles, R.array.Audio46134_track_descriptions, R.array.Audio46134_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The class name becomes the playlist id, the value isSamePlaylist comparisons can
                // rely on between this activity and the service.
                resourceExpander.playlistId = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // With a built playlist the adapter can be created now. Expandable playlists get
                // theirs when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a restored mPlaylistExpandable is kept. Only a fresh
            // start recomputes it and the refresh-action flag.
            if (bundle == null) {
                this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio46134_track_types, R.array.Audio46134_track_files);
                this.needRefreshAction = this.mPlaylistExpandable;
            }
            if (Audio46134_PlaylistManager.isExpanding(this)) {
                // An expand already in progress gets the spinner. If the menu does not exist yet,
                // startProgressWhenReady defers it.
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Sends a LOAD request with the playlist file name and maximum age to
     * Audio46134_PlaylistManager. The answer arrives as PLAYLIST_LOADED, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which triggers a full expand.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.LOAD", null, this, Audio46134_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46134_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress view. The deferred flag
            // is cleared because the request has been met.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // No menu yet, so the request is remembered and onCreateOptionsMenu starts the
            // animation.
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared whether or not the item existed, so a stale request is not replayed on the next
        // menu creation.
        this.startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio46134_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // The metadata fetch is cancelled and the item cleared, so the activity no longer tracks a
        // fetch it can no longer show.
        if (this.mMetadataTask != null) {
            this.mMetadataTask.cancel(true);
            this.mMetadataTask = null;
        }
        this.mGettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row, the playback state and the current track whenever the
        // screen leaves the foreground.
        this.savePlaylistPosition();
        this.mRetainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears it again.
        this.mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered on return. An EXPANDED status re-expands, and
        // a SAVED status reloads the file if it is more than one day old.
        if (this.mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio46134_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.cacheBound) {
            // bindService returns false when the bind cannot be made, so cacheBound then stays
            // false and the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the start action. playTrack's and onClick's play intents
            // reuse this extra key.
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            // 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, 1);
        }
        // Each receiver is registered once per start, guarded by its null field. onStop
        // unregisters it and sets the field back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            // LocalBroadcastManager matches categories like the system does, so senders must add
            // DEFAULT or send none.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Views were released in onStop, so the seek bar and title are found and filled again
        // here.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is already saving or expanding,
        // so an in-flight write is not overlapped.
        if (this.mPlaylistExpandable && !Audio46134_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.mCacheSyncTask != null) {
            // Cancelling makes the background loop stop at its next isCancelled check and prevents
            // onPostExecute from redrawing.
            this.mCacheSyncTask.cancel(true);
            this.mCacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        // Unbinding also happens when a bind was only requested. bindService registers the
        // connection as soon as it succeeds, even before onServiceConnected runs.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the view references makes setTrackTitle and the seek bar code look them up
        // again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Restores the time view to visible, so it is not left hidden mid-blink.
        this.stopTitleBlink();
        this.stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.mGettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.mGettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.mLastBadMetadata7Html);
        bundle.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the last saved value stays in the field.
        if (this.mShowingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.mTrackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.mTrackAlbum);
        bundle.putString("TrackInfoArtist", this.mTrackArtist);
        bundle.putString("TrackInfoYear", this.mTrackYear);
        bundle.putString("TrackInfoShoutcast", this.mTrackShoutcast);
        bundle.putString("TrackInfoDescription", this.mTrackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.mPlaylistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When refresh is kept, its reference is stored and a deferred animation is started now
        // that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation defer instead of touching a
            // removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu is radio-style, and only the entry for the stored mode is checked.
                // Example: a stored SHUFFLE checks shuffle_mode_on.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode check repeat_mode_off. Example: a stored ALL_TRACKS
                // checks repeat_mode_all.
                int menuId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before refreshing, so refreshPlaylistView can
                // scroll back to it after the expanded playlist arrives.
                this.savePlaylistPosition();
                this.requestPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Each repeat choice counts as handled only with a playlist present. Without one
                // the item falls through to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Share text precedence: a service track gives "listening to" plus its title and,
                // for a remote item, the uri. Failing that, the playlist's current item is
                // described. If both give nothing, the app name is used.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        // Example: a remote item titled "Rain" gives the listening_to text for
                        // "Rain", a space, then the item uri.
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                // The app name comes from themeId, which onCreate resolved.
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppNames.getName(this, this.themeId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices return false on purpose, so the superclass also receives the
                // selection after the mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // The stop action is sent as a service command built from the service's own
                    // action string and class.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the playlist to the service and asks it to play the playlist's current index,
        // or 0 without a playlist. viewId is reused to hold that index.
        if (viewId == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            viewId = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", viewId);
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
        } else {
            if (viewId == R.id.pause) {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (viewId == R.id.stop) {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (viewId == R.id.prev) {
                // While the service plays this playlist, prev and next are forwarded to it.
                // Otherwise only the local cursor moves and the rows are redrawn, with no
                // playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else {
                if (viewId == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    return;
                }
                if (viewId == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between the two modes and shows a confirming
                    // toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (viewId == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry is added with a group id that names the action and an item id that carries
        // the row position. onContextItemSelected decodes both from those two fields.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item. A null item gets
                // a generic header instead.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony. isPhoneSupported is false only when a
            // TelephonyManager reports PHONE_TYPE_NONE.
            if (this.ringtoneMenuEnabled && this.isPhoneSupported()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {
                if (!this.ringtoneMenuEnabled) return true;
                // Groups 1 to 3 change a system sound. On API 23 and later, system-settings write
                // access is checked first. Without it, a dialog leads to the settings screen and
                // the action resumes in onActivityResult.
                if (this.canWriteSettings()) {
                    this.setAsSoundWithPermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationMenuEnabled) return true;
                if (this.canWriteSettings()) {
                    this.setAsSoundWithPermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmMenuEnabled) return true;
                if (this.canWriteSettings()) {
                    this.setAsSoundWithPermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareMenuEnabled) return true;
                // The share intent is created only for a real item. Otherwise a toast explains why
                // and nothing starts.
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String description = this.describeItem(audioItem);
                        String text = description.length() == 0 ? this.getString(R.string.listening_to, AppNames.getName(this, this.themeId)) : description;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Setting the item and showing progress dialog 3 is enough.
                        // onPrepareDialog(3) starts the fetch that matches the item's kind.
                        this.mGettingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                // Downloading skips missing, non-downloadable and live items.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) return true;
                // A fresh request code keeps this PendingIntent apart from others. Android treats
                // PendingIntents that differ only in extras as the same one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                // The play intent carries the playlist id, the manager prefix, the title and a
                // load PendingIntent, so it holds everything needed to resume this playlist when
                // the download finishes.
                playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46134_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                }
                Intent loadIntent = Audio46134_PlaylistManager.createLoadIntent(this, "Audio46134_playlist.json");
                // Flag 0 means no PendingIntent flags are set.
                playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
                // The bound cache service is called directly. Unbound, the same request goes out
                // as a DOWNLOAD start command with the AUTOPLAY extras.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                // Queued downloads follow the same item rules as download-and-play, but without
                // the autoplay intent.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.enqueueDownload(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service and has no start-command fallback.
                if (this.playlist == null || this.audioCacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause (16) and stop (17) act only on the row the service is currently playing
                // from this same playlist. Any other row is ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Restart-from-zero on the current row seeks the player to 0 and clears the
                    // cached progress. On another row only the cached progress is reset, and only
                    // if the cache service is bound.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when some progress was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                // Deletion is a direct call when bound and a DELETE start command otherwise.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system settings
        // screen.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // If the user granted write access, the saved choice continues into the
                // storage-permission step. If not, the choice is dropped.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group that was passed to requestPermissions. Groups 1, 2
        // and 3 map to ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request was interrupted, and 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending choice is cleared after any result, whether granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The current index is set on the playlist first, but the item is fetched through the adapter.
     * If the adapter has no item at trackIndex, nothing is played. If the service is not yet bound,
     * the same play intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The cursor moves even if the item lookup below fails, so the list can highlight a
            // row that does not play.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Autoplay is switched off so the explicit play intent alone chooses the track.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forces setTrackTitle to look the title view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // After a disconnect, audioService still holds the old reference. The play intent
                // is reused to bind again and get a fresh connection.
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping requires the time view. Without it the blinker keeps running, and this leaves
        // the view visible.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this activity's playlist.
        // Otherwise play is shown. Visibility 8 is GONE and 0 is VISIBLE.
        int showPause = playing && this.isPlayingCurrentPlaylist() ? 1 : 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no view exists, so onSaveInstanceState and the no_track
        // checks still see it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop drops the reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Seeking is enabled only while the service plays this playlist. Another playlist, or no
        // service, resets the whole control bar to its no-track state.
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's range is the track duration, so progress values are positions in the
                // same units the service reports.
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when no view has been
                // found yet, no title is known, or the placeholder is showing. An error message or
                // stream title already shown is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int millis = this.audioService.getPosition();
                String currentTime;
                if (millis != -1) {
                    this.seekBar.setProgress(millis);
                    currentTime = TimeFormatter.format(millis);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);
                millis = this.audioService.getDuration();
                // A duration of -1 is shown as "0:00", as the position is.
                String totalTime = millis != -1 ? TimeFormatter.format(millis) : "0:00";
                this.setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while audio is playing.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. setProgress calls from this class arrive with
                    // fromUser false. The time text follows the drag even when the service plays
                    // another playlist.
                    if (fromUser && Audio46134.this.audioService != null) {
                        if (Audio46134.this.isPlayingCurrentPlaylist()) {
                            Audio46134.this.audioService.seekTo(progress);
                        }
                        String currentTime = TimeFormatter.format(progress);
                        Audio46134.this.setCurrentTime(currentTime);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            // The rows are redrawn so none of them still shows a playing state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass an optional message.
        if (message == null || message.length() == 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The mode goes to the service and the local playlist, the indicator is redrawn, and
            // the mode name is stored under "REPEAT_MODE" for getRepeatMode. commit writes
            // synchronously.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles the local order. Choosing SEQUENTIAL only sets the
                // mode field.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only if it is not already in the same order as
            // the local one, such as when it is the adopted local instance that was just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void applyThemeColors(int textColor) {
        // -1 takes the text colour from the toolbar theme. If that attribute is missing, the
        // current toolbarTextColor stays.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.toolbarTextColor = textColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        // The indicator colour equals the text colour unless the toolbar theme supplies a dimmer
        // inactive variant of it.
        this.indicatorColor = this.toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarThemeId), this.toolbarTextColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the tint.
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.toolbarTextColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar background unchanged, but the text colour is still
        // applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. This named file holds the shuffle and repeat modes.
        return this.getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            // The stored name is parsed with valueOf and defaults to OFF. The playlist and service
            // fallbacks below run only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            // Same scheme as getRepeatMode, with the default SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void requestPlaylistExpand() {
        // Sends an EXPAND request with the playlist key, the current modes and the four resource
        // array ids. SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file.
        // The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio46134_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio46134/playlist_384335_266178_46134";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        // The seed playlist is handed to the manager before the service starts, so the expand
        // request has a current playlist to work on.
        Audio46134_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46134_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46134_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46134_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46134_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46134_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Started here, and stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        this.startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46134.PlaylistManager.action.SAVE", null, this, Audio46134_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46134_playlist.json");
        // The playlist to save is passed as the manager's current playlist. The intent carries
        // only the file name.
        Audio46134_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's own playlist object, no index
                // matching is needed and only the playback state is copied.
                if (!servicePlaylist.equals((Object)this.playlist)) {
                    // A service playing a different playlist keeps it. The loaded one is not
                    // forced on it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by uri. Example: with the current index at 3 but the playing item moved
                    // to position 5 in the new list, indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If no match is found, the new playlist keeps its own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // A service with no playlist receives the new one directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {
        SharedPreferences sharedPreferences;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its click and context-menu
            // listener. Later calls only swap the playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio46134));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        if ((sharedPreferences = this.getPreferences(0)) != null && this.layoutManager != null) {
            // Scrolls back to the row saved under "listIndex" by savePlaylistPosition. The default
            // is row 0.
            this.layoutManager.scrollToPosition(sharedPreferences.getInt("listIndex", 0));
        }
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.mAutoPlayTrackIndex >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Operator precedence makes this isStopped() || (isPaused() && !samePlaylist). A
                // paused service on this same playlist is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.mAutoPlayTrackIndex);
                }
                this.mAutoPlayTrackIndex = -1;
            } else {
                // Without an explicit index or a pending autoplay there is nothing to start.
                if (!this.mAutoPlayPending) return;
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Reached only when one of the autoplay branches ran, so the pending flag is consumed
            // once.
            this.mAutoPlayPending = false;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // This is the main gate for the UI. Broadcasts, seeking and prev/next act on the service
        // only when this returns true.
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    private boolean isNewMetadataLink(String uri) {
        // A null uri, or one that has already returned empty metadata, is not fetched again.
        if (uri != null && !uri.equals(this.mLastBadMetadata7Html)) {
            return true;
        }
        return false;
    }

    private boolean cachedFileExists(String fileName) {
        // A missing cache service, or a null or empty name, counts as no file, so the callers
        // clear the keep-in-cache flag.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // API 23 is when write access to system settings became a per-app setting. Earlier
        // versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The choice is stored before the dialog opens, so onActivityResult can resume it after
        // the settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE. The settings screen is opened for this
                // app's own package, with request code 50.
                if (which == -1) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                    Audio46134.this.startActivityForResult(intent, 50);
                } else {
                    Audio46134.this.pendingRequestCode = -1;
                    Audio46134.this.pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio46134.this.pendingRequestCode = -1;
                Audio46134.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Setting the sound also needs external-storage write permission. If the rationale should
        // be shown, a confirm dialog comes first. Otherwise the permission is requested at once,
        // with the menu group as the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is BUTTON_NEGATIVE and, like any other non-positive button, drops the
                        // pending choice. Only the positive button requests the permission.
                        if (which != -2) {
                            if (which == -1) {
                                ActivityCompat.requestPermissions(Audio46134.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio46134.this.pendingRequestCode);
                            } else {
                                Audio46134.this.pendingRequestCode = -1;
                                Audio46134.this.pendingTrackIndex = -1;
                            }
                        } else {
                            Audio46134.this.pendingRequestCode = -1;
                            Audio46134.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio46134.this.pendingRequestCode = -1;
                        Audio46134.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // The pending fields stay set so onRequestPermissionsResult can finish the action.
            return;
        }
        // With permission already granted, the groups map straight to ringtone types: 1 to 1, 2 to
        // 2, 3 to 4. Any other code does nothing.
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, 4);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, 2);
                break;
            }
            case 1: {
                this.startSetRingtone(trackIndex, 1);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        // "mounted" is Environment.MEDIA_MOUNTED. Without mounted external storage, a toast names
        // the sound type and nothing is sent.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, 1).show();
            return;
        }
        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        // An invalid index gives a null item and the same "could not get item" toast.
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        // Live streams have no file to copy, so they cannot become a sound.
        if (audioItem.type.isLive()) {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, 1).show();
            return;
        }
        // Only the ringtone type (1) needs telephony. Notification and alarm sounds work on
        // devices without a phone.
        if (!this.isPhoneSupported() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist's asset folder and the type. Its
        // outcome is broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid. Each caller in this class passes one of those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    private void savePlaylistPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int firstItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstItemIndex;
        // -1 means no row is completely visible, such as an empty list or one taller than the
        // screen, and 0 is stored instead.
        if (firstItemIndex == -1) {
            listIndex = 0;
        }
        // getPreferences(0) is a private file for this activity, separate from the mode
        // preferences in getPrefs.
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    // The playback state name and current index are stored next to the scroll row.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SHUFFLE tints the icon with the full text colour and keeps the drawable. SEQUENTIAL,
            // or any other mode, resets the icon and uses the dimmer indicator colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.toolbarTextColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF shows the plain icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
            // the plain icon, both in the full text colour.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.toolbarTextColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.toolbarTextColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel, and tells them apart by the which value.
        // The cancel listener handles back-press dismissal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A null TelephonyManager counts as supported. 0 is TelephonyManager.PHONE_TYPE_NONE,
        // meaning the device has no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts. For example, "Rain" with
     * artist "Ann" and year "1999" gives "Rain (Ann, 1999)", and with album "Woods" alone it gives
     * "Rain (Woods)". Remote items append " " and the uri. With no title the uri is used, and the
     * result is wrapped in the listening_to string unless it is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail is present. Example:
                // "Rain" with no artist, album or year stays "Rain".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item gets a space and then its uri after the title.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return description.length() == 0 ? "" : this.getString(R.string.listening_to, description);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Dialog 2 shows the track info. Its content view is kept in trackInfoView so
                // onPrepareDialog can fill it each time it is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a recreated activity does not
                        // reopen the dialog.
                        Audio46134.this.mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio46134.this.mShowingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds and prepares a new one. This acts only while a task
                        // is recorded.
                        if (Audio46134.this.mMetadataTask != null) {
                            Audio46134.this.mMetadataTask.cancel(true);
                            Audio46134.this.mMetadataTask = null;
                            Audio46134.this.mGettingTrackInfo = null;
                            Audio46134.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream statistics, description) is shown only
            // when its text is non-empty. Otherwise its heading, divider and text are set to GONE
            // (8).
            if (this.mShowingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0 ? this.mTrackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.mTrackArtist != null && this.mTrackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.mTrackArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.mTrackAlbum != null && this.mTrackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.mTrackAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.mTrackYear != null && this.mTrackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.mTrackYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.mTrackShoutcast != null && this.mTrackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.mTrackShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.mTrackDescription != null && this.mTrackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.mTrackDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out. The restored offset then lands on real content.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio46134.this.mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. Live items use Downloader, assets use
            // AssetMetadataTask on an opened file descriptor, and other items use RemoteInfoTask.
            final AudioItem audioItem = this.mGettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A live uri that already returned empty metadata skips the network and shows
                    // the empty info at once.
                    if (this.isNewMetadataLink(audioItem.uri)) {
                        this.mGettingTrackInfo = audioItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener(){

                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                // Both null and the shared empty instance (compared by identity)
                                // count as a failed fetch. The uri is recorded, so reopening it
                                // does not fetch again.
                                if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                                    Audio46134.this.mLastBadMetadata7Html = audioItem.uri;
                                    Audio46134.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                } else {
                                    Audio46134.this.showTrackInfo(audioItem, trackMetadata);
                                }
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        this.mMetadataTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.mGettingTrackInfo = audioItem;
                MetadataTask.Listener listener = new MetadataTask.Listener(){

                    @Override
                    public void onMetadataLoaded(TrackMetadata trackMetadata) {
                        Audio46134.this.showTrackInfo(audioItem, trackMetadata != null ? trackMetadata : TrackMetadata.empty());
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    this.mMetadataTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "sounds" and uri "rain.mp3" open "sounds/rain.mp3". A
                        // null or empty folder opens the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // If the asset cannot be opened, the task state is cleared and empty info
                        // is posted. The dialog switch then happens after onPrepareDialog returns.
                        iOException.printStackTrace();
                        this.mMetadataTask = null;
                        this.mGettingTrackInfo = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio46134.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.mMetadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item, such as after a cancel before recreation, a toast is shown and the
            // progress dialog is removed in a posted step.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio46134.this.showToast(Audio46134.this.getString(R.string.no_current_track));
                        Audio46134.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Stream statistics are filled only for a live item with non-empty metadata. Artist, album and
     * year come from a file's tags; onPrepareDialog hides empty sections. The description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (audioItem.type.isLive() && trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            // lineSeparator is the platform separator, used to build the multi-line title and
            // statistics text.
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty metadata song title the title becomes the item title, a blank
            // line, then the song title. Example: "Rain" and "Live" give "Rain", empty line,
            // "Live".
            this.mTrackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : audioItem.title;
            // A non-zero online value picks the online status text.
            String status = this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            StringBuilder stringBuilder = new StringBuilder();
            // Five lines in this order: status, current and unique listeners, peak listeners,
            // maximum listeners, bitrate.
            stringBuilder.append(status).append(lineSeparator).append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator).append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator).append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator).append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)));
            this.mTrackShoutcast = stringBuilder.toString();
        } else {
            this.mTrackInfoTitle = audioItem.title;
            this.mTrackShoutcast = "";
        }
        // Null metadata leaves artist, album and year empty, so onPrepareDialog hides those
        // sections.
        this.mTrackArtist = trackMetadata != null ? trackMetadata.artist : "";
        this.mTrackAlbum = trackMetadata != null ? trackMetadata.album : "";
        this.mTrackYear = trackMetadata != null ? trackMetadata.year : "";
        this.mTrackDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // The task fields are cleared at once. A cancel arriving before the posted step then finds
        // no task to cancel.
        this.mMetadataTask = null;
        this.mGettingTrackInfo = null;
        Handler handler = this.mainHandler;
        if (handler != null) {
            handler.post(new Runnable(){

                @Override
                public final void run() {
                    // Runs on the main thread: the progress dialog is removed, the fields are
                    // filled, the scroll resets to the top, and the info dialog is shown.
                    Audio46134.this.removeDialog(3);
                    Audio46134.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio46134.this.mTrackInfoScrollY = 0;
                    Audio46134.this.mShowingTrackInfo = true;
                    Audio46134.this.showDialog(2);
                    Audio46134.this.isNewMetadataLink(audioItem.uri);
                }
            });
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback cannot change these controls.
            if (!Audio46134.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    // Preparing shows the pause button early and resets the time, so the bar does
                    // not show the previous track's position.
                    case Preparing: {
                        if (Audio46134.this.audioService != null) {
                            Audio46134.this.setTrackTitle(Audio46134.this.audioService.getNowPlayingText());
                        }
                        Audio46134.this.updatePlayPauseButtons(true);
                        Audio46134.this.stopTitleBlink();
                        if (Audio46134.this.seekBar != null) {
                            Audio46134.this.seekBar.setProgress(0);
                        }
                        Audio46134.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the bar and clears a real title to blank. The no_track
                        // placeholder stays.
                        Audio46134.this.resetSeekBar();
                        Audio46134.this.updatePlayPauseButtons(false);
                        Audio46134.this.stopTitleBlink();
                        if (Audio46134.this.statusText != null && !Audio46134.this.statusText.equals(Audio46134.this.getString(R.string.no_track))) {
                            Audio46134.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes everything from the service, which also restarts the
                        // progress loop.
                        Audio46134.this.updateSeekBar();
                        Audio46134.this.updatePlayPauseButtons(true);
                        Audio46134.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio46134.this.updatePlayPauseButtons(false);
                        Audio46134.this.startTitleBlink();
                        break;
                    }
                }
                // The rows are redrawn after every state change, so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = Audio46134.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio46134.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    Audio46134.this.seekBar.setProgress(position);
                    Audio46134.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, non-empty text is
                // blanked unless the placeholder is already shown.
                if (text != null && text.length() != 0) {
                    if (Audio46134.this.audioService != null && Audio46134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio46134.this.statusText != null && !Audio46134.this.statusText.equals(Audio46134.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio46134.this.getString(R.string.no_track);
                }
                Audio46134.this.setTrackTitle(text);
            } else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
                if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                    // A null error message leaves the title as it is.
                    if (errorMessage != null) {
                        Audio46134.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. True when the service exists and has no
                // playlist or the same playlist, so the new instance is handed to it again below.
                boolean samePlaylist = !(Audio46134.this.audioService == null || Audio46134.this.audioService.getPlaylist() != null && !Audio46134.this.audioService.getPlaylist().isSamePlaylist(Audio46134.this.playlist));
                Playlist.RepeatMode repeatMode = Audio46134.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46134.this.getShuffleMode();
                Playlist playlist = Audio46134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The loaded playlist takes the stored modes, not the ones saved in the file,
                    // so preference changes made meanwhile win.
                    Audio46134.this.playlist = playlist;
                    Audio46134.this.playlist.repeatMode = repeatMode;
                    Audio46134.this.playlist.shuffleMode = shuffleMode;
                    Audio46134.this.applyPlaylist(Audio46134.this.playlist);
                    Audio46134.this.refreshPlaylistView();
                    Audio46134.this.updateModeIndicators();
                    // The playlist is saved again right after loading, writing the current modes.
                    Audio46134.this.savePlaylist();
                    if (samePlaylist) {
                        Audio46134.this.audioService.setPlaylist(Audio46134.this.playlist);
                        Audio46134.this.audioService.startIndex = 0;
                    }
                    Audio46134.this.updateSeekBar();
                    // A service paused on the new playlist starts the blink, as in
                    // onServiceConnected.
                    if (Audio46134.this.audioService != null && Audio46134.this.isPlayingCurrentPlaylist() && Audio46134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio46134.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to a full expand from the resource arrays.
                Audio46134.this.requestPlaylistExpand();
                return;
            }
            if ("fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, which the expand request
                // already asked for.
                boolean samePlaylist = !(Audio46134.this.audioService == null || Audio46134.this.audioService.getPlaylist() != null && !Audio46134.this.audioService.getPlaylist().isSamePlaylist(Audio46134.this.playlist));
                Playlist.RepeatMode repeatMode = Audio46134.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46134.this.getShuffleMode();
                Playlist playlist = Audio46134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio46134.this.playlist = playlist;
                    Audio46134.this.playlist.repeatMode = repeatMode;
                    Audio46134.this.playlist.shuffleMode = shuffleMode;
                    Audio46134.this.applyPlaylist(Audio46134.this.playlist);
                    Audio46134.this.refreshPlaylistView();
                    Audio46134.this.updateModeIndicators();
                    if (samePlaylist) {
                        Audio46134.this.audioService.setPlaylist(Audio46134.this.playlist);
                        Audio46134.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio46134.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. Of the error statuses, only ERROR_EXPANDING changes
            // the screen, by stopping the spinner.
            if (!"fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "fr.norvivan.naturesounds.Audio46134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio46134.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Matches cache entries to reality in the background and returns whether any entry changed.
     * The UI thread redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio46134 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            // The playlist and service are read once at the start, so the loop keeps using those
            // objects even if the activity replaces them meanwhile.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage and network availability are sampled once per run, not per item.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isAvailable();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, and isSameAs is tested against it.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        AudioItem audioItem = playlist.getItem(n);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        // On another playlist this compares against the empty item, which no real
                        // item is expected to match.
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepInCache) {
                                // keepInCache survives only while the storage is available and its
                                // cached file still exists; otherwise it is cleared.
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setKeepInCache(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes keep-in-cache if the storage is
                                // available and the file is present. Otherwise its state drops
                                // back to NONE. Either way the list needs redrawing.
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setKeepInCache(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are resubmitted when the network is available, but
                            // only for downloadable, non-live items.
                            if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped service leaves the entry as it
                        // is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // With no service, only the keep-in-cache and downloaded-file checks run.
                    // Playback states are left untouched.
                    int size = playlist.size();
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        AudioItem audioItem = playlist.getItem(n);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.keepInCache) {
                            if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setKeepInCache(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setKeepInCache(uri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // The result is boxed as an Object to fit the task's generic result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object boxedResult) {
            Boolean result = (Boolean)boxedResult;
            // A cancelled task never redraws, and neither does a run with no changes or no list
            // view.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
