/*
 * Runs a screen that lists one audio playlist and controls its playback through a bound
 * AudioService, with download and cache state kept by a bound AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers; onStop saves an expandable
 * playlist, cancels the cache sync task, unbinds the services and unregisters the receivers. The
 * list is built from string-array resources, either at once in onCreate or through
 * Audio46133_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the local list and hand
 * it to the service. Shuffle and repeat modes live in shared preferences and are copied into both
 * the local and the service playlist. Button presses and context-menu choices become service
 * intents, cache calls, share intents, or sound-setting requests that first pass a write-settings
 * gate and then a storage-permission gate.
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

/**
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter, so row taps and row context menus built by the adapter end up in onItemClick,
 * onCreateContextMenu and onContextItemSelected here.
 */
public class Audio46133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" theme
     * is present.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last toolbar swatch colour other than -1, stored by onToolbarSwatchReady and painted as the
     * music-controls background.
     */
    private int toolbarColor;

    private Toast toast = null;
    /**
     * Tint for active controls and texts; applyThemeColor overwrites it from the title colour or
     * the toolbar theme, and the shuffle and repeat indicators use it for their "on" states.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators; applyThemeColor derives it from the toolbar theme's inactive
     * shade of primaryColor, or sets it equal to primaryColor when no toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing and saved across
     * recreation; several checks compare it with R.string.no_track to decide whether a real title
     * is showing.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate reads it from AppNames; the share actions use it to name the station
     * when no track text can be built.
     */
    int stationIndex = -1;

    /**
     * Sound request parked while a permission is asked: 1 for ringtone, 2 for notification, 3 for
     * alarm. It and pendingTrackIndex go back to -1 when the request completes, is refused or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * decide between rebinding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService has been issued but has not connected yet, so onStart does
     * not bind a second time; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStarting = false;
    /**
     * This flag and the three after it gate the ringtone, notification, alarm and share entries
     * both when the context menu is built and when a choice is handled, so a disabled entry cannot
     * act even if chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share action is shown or removed in onCreateOptionsMenu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the blink: each timer tick shows the current-time view when this is true, hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so runnables posted here run on the UI
     * thread, where removeDialog, showDialog and view updates must happen.
     */
    private final Handler handler = new Handler();

    /**
     * Asks for track 0 to start once both the list and the service exist; set only on a fresh
     * launch not opened from a notification.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the AutoPlayTrack extra; when set it wins over pendingAutoPlay.
     * Whichever of refreshList and onServiceConnected first sees both a list and a service
     * consumes both requests.
     */
    private int autoPlayIndex = -1;

    /**
     * Reacts to the AudioService binding: takes the service out of the binder, refreshes the
     * player UI, reconciles the local and service playlists and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service on this list stops the blink timer so the paused position is not
            // left blinking.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // Make sure the local and service playlists match
            if (playlist != null && audioService != null) {
                // Computed before the playlist swap below, because setPlaylist would make
                // isCurrentPlaylistActive true. Example: service paused on another list gives
                // true; paused on this list gives false, so reconnecting does not restart a track
                // the user paused.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistActive());
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it adopts the local list without autoplay. In
                // this case, and in the matching case below, startIndex is reset to 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Both autoplay requests are cleared even when canAutoPlay is false, so a later
                // connect or refreshList cannot start playback the user did not ask for again.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn from the stored modes after every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to the AudioCacheService binding: selects the cache file, loads the stored per-screen
     * cache file and starts a CacheSyncTask against the current playlist and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The current file name is set before the per-screen cache file is loaded.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46133_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            syncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this reference on its
            // worker thread.
            syncTask.activity = Audio46133.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * All three receivers use it, so only broadcasts sent through LocalBroadcastManager in this
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three text views are looked up lazily by setTotalTime, setCurrentTime and setTrackTitle;
     * trackTitleView is also nulled in onStop and playTrack so the next use looks it up again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause are looked up in onCreate and again in updatePlayPauseButtons if still null;
     * exactly one of them is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned by every updatePlayerUi and nulled in onStop; progressUpdater stops rescheduling
     * itself once it is null.
     */
    private SeekBar seekBar;

    /**
     * True when the track resources need Audio46133_PlaylistManager to expand them; then loading,
     * expanding and saving go through that service instead of building the list in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows; replaced by the manager's list on LOADED or EXPANDED, or by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop, which also stops its item loop through isCancelled.
     */
    private CacheSyncTask syncTask;
    /**
     * The toolbar refresh item while refreshNeeded keeps it in the menu, else null; its action
     * view is expanded while the playlist is expanding.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it once refreshItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;

    private CacheConnection cacheWatcher;
    /**
     * Started by startTitleBlink and stopped on a pause broadcast, on a paused reconnect, after
     * loading a paused list and in onDestroy; each tick runs the toggle below.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime or startTitleBlink has a time view to toggle.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds "listening to" text from the title, then artist, album and year in brackets, then the
     * URL when isRemote allows. For example, title "Rain", artist "Band" and year "1999" give "Rain
     * (Band, 1999)". A missing title uses the URL alone, and a null item uses an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also append their uri after a space, so the result reads like "Rain
                // (Band, 1999)" followed by a space and the item's uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackInfo = title;
            }
        }

        // An empty result stays "" instead of an empty "listening to" sentence, so callers can
        // test its length and fall back to the station name.
        return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
    }

    /**
     * Scroll offset of the description in dialog 2, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These fields hold what dialog 2 shows; showTrackInfo fills them and onSaveInstanceState
     * saves them so a recreated dialog shows the same values.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;

    /**
     * Item whose metadata dialog 3 is fetching; saved under GettingTrackInfo so a recreated
     * activity starts the fetch again when the dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
     * showTrackInfo.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata came back empty; isDifferentHtml compares with it
     * so that stream is answered with empty metadata instead of another download.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is showing; cleared by its OK and cancel listeners, saved across
     * recreation, and also makes onCreate's playlist load pass a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both parked values must be set; a result that arrives with no request parked
                    // does nothing.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks Audio46133_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46133.PlaylistManager.action.LOAD", null, this, Audio46133_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46133_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service first, so the TRACK_INDEX sent (the
                    // list's current index, or 0 without a list) refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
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
                // isCurrentPlaylistActive also proves audioService is non-null before its action
                // strings are read.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving locally only changes which row is current; nothing plays until play
                    // is pressed.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                mode = getRepeatMode();
                // One step per tap: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to
                // OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46133_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id it declares instead of taking one from
            // the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        // The recycler is used here without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppNames.getIndex(this);
        }

        // True when a metadata fetch was running at save time; with showingTrackInfo it makes the
        // load below pass a zero max age.
        boolean needToGetTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToGetTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean autoPlayOnStart = false;
        if (intent != null) {
            // -1 means no specific track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayOnStart = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch autoplays track 0 unless it came from a notification; a recreated
        // activity never sets it. Example: first launch with no extras gives true; launch with
        // fromNotification=true gives false.
        pendingAutoPlay = savedInstanceState == null && !autoPlayOnStart;

        // While the manager is already loading or expanding, no new load starts and the result
        // arrives by broadcast; expandability is recomputed only on a fresh start because a saved
        // state restores it.
        if (Audio46133_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46133_track_types, R.array.Audio46133_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio46133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46133_track_types, R.array.Audio46133_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes a zero max age when track info is shown or pending, else 86400000 ms,
                // which is one day.
                loadPlaylist(showingTrackInfo || needToGetTrackInfo ? 0L : 86400000L);
            } else {
                // A list that needs no expanding is built at once from the four string arrays,
                // with the stored shuffle and repeat modes and the class name as playlist id, then
                // shown by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio46133.this);
                expander.key = "Audio46133/playlist_384335_266178_46133";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(Audio46133.this,
                        R.array.Audio46133_track_files,
                        R.array.Audio46133_track_titles,
                        R.array.Audio46133_track_descriptions,
                        R.array.Audio46133_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = Audio46133.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme rather than a given
        // title colour.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill its fields and onSaveInstanceState can read its
                // scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // dialog 3, so a later showDialog(3) rebuilds it and onPrepareDialog starts a
                // fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareOptionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            item = menu.findItem(R.id.refresh);
            // Stored so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view later.
            refreshItem = item;
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only where hasPhone reports a phone type.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled is set false after changing the mode, so the superclass also sees these
                // ids.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String trackInfo = "";

                // The service text is used only when it is not no_track; a remote current item
                // appends its uri after a space. Example: now-playing "Rain" on a remote item
                // gives the listening_to sentence for "Rain", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                String extra = trackInfo;
                // With no track text at all, the station name from AppNames fills the listening_to
                // sentence.
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, AppNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is stored before the expand replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled ids return what the superclass answers; handled ones return true.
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
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows track_has_no_title.
                        titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, server info and description follow the same pattern: a
                    // non-empty value shows all three views, otherwise all three are GONE.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(shoutcastInfo);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out
                                // in the scroll view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                break;

            case 3:
                // Dialog 3 needs an item to fetch for; without one it is removed on the next loop
                // pass.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    MetadataTask.Listener listener;
                    // Live streams: the stream recorded in lastBadHtml gets empty metadata at
                    // once; any other one is queried with a Downloader.
                    if (item.type.isLive()) {
                        if (!isDifferentHtml(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            pendingItem = item;
                            listener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            Downloader shoutCast = new Downloader(listener);
                            pendingTask = shoutCast;
                            shoutCast.execute(new String[] { item.uri });
                        }
                    } else {
                        pendingItem = item;
                        listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Asset items open a file descriptor from the app's assets, prefixed with
                        // the playlist folder when it is set. Example: folder "sounds" and uri
                        // "rain.mp3" give "sounds/rain.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;

                            try {
                                String assetPath = item.uri;
                                String parentFolder = playlist != null ? playlist.folder : null;
                                if (parentFolder != null && !"".equals(parentFolder)) {
                                    assetPath = parentFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is queried by its uri through
                            // RemoteInfoTask.
                            RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Deferred to the handler so removal happens after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value map to repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored by setSoundWithPermission before the permission
                    // was requested.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio46133_PlaylistManager.readStatus(Audio46133.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!cacheBound) {
            // bindService's result becomes cacheBound, so a failed bind is tried again at the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !serviceStarting) {
            // serviceStarting blocks another bind until onServiceConnected or onStop clears the
            // state.
            serviceStarting = true;
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The filter lists exactly the actions AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The filter lists the manager broadcasts PlaylistManagerReceiver tests for.
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio46133_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Also unbinds while a bind is still pending, so a connection requested but not yet
        // delivered is released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Moves the seek bar and current-time text once a second while the service plays; it
     * reschedules itself on the seek bar and stops when playback stops or seekBar is null. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTitleColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An entry without a position belongs to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean changed = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        pendingItem = selectedItem;
                        // onPrepareDialog(3) reads pendingItem and starts the fetch.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    // The system write-settings grant is checked first; without it
                    // requestWriteSettings parks the request and asks the user.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    String trackInfo = "";

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            trackInfo = describeTrack(selectedItem);
                            // An item that yields no text falls back to the station name, as the
                            // toolbar share does.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
                break;

            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Pause and stop act only when this list is the service's list and the row
                        // is the service's current track.
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // On the service's current track the player also seeks to 0; on any other row
                    // only the cached progress is reset. Rows are redrawn only when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            // With the cache bound the download is queued directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY false starts the cache service.
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Builds a PLAY intent for this row and list, wrapped in a PendingIntent
                        // that the cache service fires after downloading. It carries a second
                        // PendingIntent with a playlist LOAD intent, and each PendingIntent gets
                        // its own IdGenerator request code so neither replaces the other.
                        int requestCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String streamTitle = selectedItem.title;

                        Intent serviceIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            serviceIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        serviceIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46133_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) {
                            serviceIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", streamTitle);
                        }

                        Intent loadIntent = Audio46133_PlaylistManager.createLoadIntent(Audio46133.this, "Audio46133_playlist.json");
                        PendingIntent loadIntentPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

                        PendingIntent playerIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // Without a PendingIntent nothing is downloaded; an error toast shows and
                        // the event is still consumed.
                        if (playerIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playerIntent);
                            } else {
                                Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", playerIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the storage and the
     * player, and returns whether anything changed so onPostExecute redraws the rows. It reads the
     * activity's fields directly and checks isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio46133 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean update = false;

            // With no playlist or no cache service there is nothing to reconcile and the result is
            // false.
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null && activity.cacheService == null) {
                }
            } else {
                // Storage and network availability are sampled once for the whole pass.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isAvailable();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only the service's current item can be active; when the service holds
                    // another list, an empty item matches none.
                    AudioItem selectedItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActive = item.isSameAs(selectedItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A keepInCache entry whose file is gone, or whose storage is
                                // unavailable, loses the flag. A DOWNLOADED entry without the flag
                                // gains it when the file exists and falls back to NONE otherwise.
                                if (cacheItem.keepInCache) {
                                    boolean exists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setKeepInCache(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are submitted again while the network is up; a
                                // playing or streaming mark on any item other than the service's
                                // current one is reset to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isActive)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The active item takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves the item's state as it is.
                            if (isCurrent && isActive) {
                                CacheItem.CacheState state = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setStatus(url, state);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.keepInCache) {
                                    boolean exists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setKeepInCache(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            boolean update = ((Boolean)o).booleanValue();
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Tints the shuffle button primaryColor in SHUFFLE and secondaryColor otherwise; the icon is
     * reset for SEQUENTIAL and any other value but left as it is for SHUFFLE.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling each on SHUFFLE,
     * then redraws the indicator, stores the mode under PLAYLIST_MODE and toasts msg when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the local one, so a
            // list already shuffled above, such as one instance shared by both, is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted
     * primaryColor while repeating and secondaryColor for OFF. For ALL_TRACKS the colorPrimary
     * filter is replaced by the final SRC_IN tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Attaches or updates the adapter for the current list, scrolls to the first visible row
     * stored by saveListPosition (0 if none was stored) and runs any pending autoplay once the
     * service is also there.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46133));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean service = isCurrentPlaylistActive();
                // Autoplay starts a track only while the service is stopped, or is paused on
                // another list. Either way the request is consumed, so it is attempted at most
                // once.
                if (audioService.isStopped() || (audioService.isPaused() && !service)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean service = isCurrentPlaylistActive();
                if ((audioService.isStopped() || (audioService.isPaused() && !service))) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the audio preferences with OFF as default; the list and service
     * fallbacks apply only when the preferences object is null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, with SEQUENTIAL as default and the same fallbacks and
     * valueOf rule.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state name and current index, in the activity's private preferences. Nothing is
     * stored before layoutManager exists.
     */
    private void saveListPosition() {
        int firstVisibleIndex = 0;
        if (layoutManager != null) {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Takes fetched metadata, clears the pending fetch and, on the UI thread, closes dialog 3,
     * fills the track-info fields and opens dialog 2. Live streams with metadata get the current
     * song in the title and a status block.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    String trackTitle;
                    // Compared with != against TrackMetadata.empty(), so only that identical
                    // instance counts as no metadata.
                    if (item.type.isLive() && metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackTitle = item.title;
                        // With metadata present, the title becomes the item title, two line
                        // separators, then the metadata song title, when there is one.
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle += nl;
                            trackTitle += nl;
                            trackTitle += metadata.getSongTitle();
                        }

                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio46133.this.shoutcastInfo = shoutcastInfo;
                    Audio46133.this.trackTitle = trackTitle;

                    // Artist, album and year come from a file's tags; without them their sections
                    // are hidden in dialog 2.
                    Audio46133.this.trackArtist = metadata != null ? metadata.artist : "";
                    Audio46133.this.trackAlbum = metadata != null ? metadata.album : "";
                    Audio46133.this.trackYear = metadata != null ? metadata.year : "";
                    Audio46133.this.trackDescription = item.description;
                    Audio46133.this.trackInfoScrollY = 0;
                    Audio46133.this.showingTrackInfo = true;
                    Audio46133.this.showDialog(2);
                    // A live stream that returned no metadata is recorded, so the next request for
                    // it in onPrepareDialog answers with empty metadata without a download.
                    if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && isDifferentHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, its
     * name is not tied to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The list is placed in the manager's static slot before SAVE is started, so the service has
     * it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46133.PlaylistManager.action.SAVE", null, this, Audio46133_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46133_playlist.json");
        Audio46133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs both the timer and a looked-up time view; the view is forced visible when blinking
     * starts.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions return true because no runtime
     * grant exists there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }

        return true;
    }

    /**
     * Parks the request, then asks for confirmation; OK opens the system write-settings page for
     * this package with request 50, which onActivityResult handles. Cancel, any other button or
     * dismissing the dialog clears the parked request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveButtonClick, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onPositiveButtonClick)
                .setNegativeButton(android.R.string.cancel, onPositiveButtonClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL counts as not different.
     */
    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A playing state counts only while the service plays this list, so playback of another list
     * leaves the play button showing here. Exactly one of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isCurrentPlaylistActive();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46133_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when themeChecker finds the "material" theme.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes a playlist built from an expander with the key, stored modes and id to the
     * manager, then starts EXPAND with the four string-array ids and the JSON file name, asking it
     * to save afterwards. The PLAYLIST_EXPANDED broadcast later replaces the list and stops the
     * animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46133.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46133_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio46133.this);
        expander.key = "Audio46133/playlist_384335_266178_46133";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = Audio46133.this.getClass().getName();
        Audio46133_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46133_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46133_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46133_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46133_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46133_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing and clearing the flag together also cancels an animation still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator, stores REPEAT_MODE
     * and toasts msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * primaryColor comes from titleColor, or with -1 from the toolbar theme's text colour, and
     * stays unchanged when neither applies; secondaryColor is the theme's inactive shade of it, or
     * primaryColor when no toolbar theme resolves. Indicators get secondaryColor until their
     * update methods retint them.
     */
    private void applyThemeColor(int titleColor) {
        if (titleColor == -1) {
            int style = ThemeUtils.resolveResourceId(Audio46133.this, R.attr.toolbar_theme);
            if (style != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(Audio46133.this, style));
            }
        } else {
            primaryColor = titleColor;
        }
        secondaryColor = primaryColor;
        int style = ThemeUtils.resolveResourceId(Audio46133.this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(Audio46133.this, style), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. While the service plays this
     * list, the bar is enabled, sized to the duration and given a seek listener; otherwise
     * everything resets to no_track with a blinking time and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached or the shown
                    // text is no_track, so a status or error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    position = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls made by the updater
                        // and broadcasts do not reach the player.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            Audio46133.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Second gate after write-settings: requires WRITE_EXTERNAL_STORAGE. Without it, shows a
     * rationale dialog when the platform asks for one, else requests directly with requestCode so
     * onRequestPermissionsResult can continue. With it, maps 1, 2 and 3 to ringtone, notification
     * and alarm and clears the parked request.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingRequestCode, stored at the top of this method, becomes
                                // the permission request code.
                                ActivityCompat.requestPermissions(Audio46133.this, permissions, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Audio46133.this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the local current index, hands the list to the service and sends PLAY for that index.
     * The item is looked up through the adapter; with no item or no service nothing happens. If
     * the service is not bound, it binds with the same intent and onServiceConnected refreshes the
     * UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi take the new track's title from
            // the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as a
     * phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * One Toast is reused, so quick toggles replace the shown message instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Labels used in the refusal toasts of setAsSound; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Hands the item, the list's folder and the sound type to SetRingtoneService after checking
     * that external storage is mounted, a list exists, the index is valid, the item is not live,
     * and no ringtone is asked for on a device without a phone. Each failed check shows its own
     * toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist matches with this one; most UI
     * updates and every player broadcast are ignored otherwise.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is the local one, only the playback state is copied.
                // Otherwise only a service list that isSamePlaylist matches with the new one is
                // touched, and its current track is located in the new list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service list's index no longer names the item the service is on,
                    // that item is searched in the new list by identity, then by uri. Example:
                    // service on "rain.mp3" whose old index is stale, new list holds it at 2, so 2
                    // is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when newPlaylist.isValidIndex accepts it, so a -1
                    // from a failed lookup leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached only when the service has no list, the local list is its list, or the lists
            // match.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies player broadcasts to the UI, ignoring all of them unless the service plays this
     * list. STATE_CHANGED switches buttons, blink and seek bar per state and redraws rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A stopped player clears any title other than no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, new text is blanked when a real title is showing, matching
                    // the clear done on Stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is updated even when no view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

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
     * Reacts to the manager. LOADED and EXPANDED replace the local list with the manager's,
     * reapply the stored modes, sync the service and rebuild the rows; LOADED also saves and
     * refreshes the player UI. NOT_LOADED falls back to an expand, and ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is measured against the old list before it is replaced; a service with
                // no list also counts, and then receives the new list below.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right after it is shown.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // A paused service on the new list stops the blink started by updatePlayerUi.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no list to give.
                stopRefreshAnimation();
            } else if ("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("fr.norvivan.naturesounds.Audio46133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
