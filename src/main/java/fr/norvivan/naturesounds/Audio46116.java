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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; all three routes end in playTrack, service intents or
 * onContextItemSelected.
 */
public class Audio46116
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared across instances; read only by isParentReachable to test whether the "material" theme
     * is in use.
     */
    private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();

    /**
     * Last primary color from onToolbarSwatchReady, applied as the background of the
     * music_controls container.
     */
    private int toolbarColor;
    /**
     * -1 marks an unset value; onCreate replaces it with AppNames.getIndex, and it is later passed
     * to AppNames.getName to build the fallback share text.
     */
    int appColor = -1;

    private static boolean firstRun = true;

    /**
     * Local broadcast manager from onCreate; the three receivers are registered on it in onStart
     * and removed in onStop, so they only hear broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy; it stays null
     * until the asynchronous bind completes, which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only when the field is null, so repeated starts never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sync task started after each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and filled in each
     * time by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts are filled by showTrackInfo, saved into and restored from the instance
     * bundle, and rendered by onPrepareDialog; a null or empty field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched; set before the progress dialog is shown and read by
     * onPrepareDialog to start the fetch. A non-null value in the saved bundle tells onCreate that
     * a request was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo or the failure paths.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewHtml compares against it so a
     * second request for the same stream shows empty metadata instead of fetching again. Being
     * volatile, a write from any thread is visible to the next read on another.
     */
    volatile String lastHtml;

    /**
     * Whether the track resource arrays need the playlist manager to expand them; chooses between
     * load/expand and building in place in onCreate, and gates saving in onStop and reloading in
     * onRestart. Kept in the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; cleared after the first
     * auto-play attempt so one launch starts playback at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a new
     * title may replace it, and kept in the instance bundle.
     */
    private String statusText;

    /**
     * -1 means no request is pending. Otherwise the REQUEST_* type and playlist row wait here
     * across the write-settings screen, the rationale dialog and the permission callback, and are
     * reset to -1 once the request ends either way.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist this screen shows; replaced by the service's own object when isSamePlaylist
     * matches, and by loaded or expanded playlists from PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so rapid shuffle or repeat toggles replace the text of the
     * toast already on screen.
     */
    private Toast toast = null;

    /**
     * Looked up in onCreate; many methods call getAdapter on it without checking the view itself
     * for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder values replaced by applyThemeColors during onCreate and again in
     * onToolbarSwatchReady; activeColor tints controls and enabled indicators, inactiveColor tints
     * disabled ones.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;

    /**
     * Set when a bindService call is made and cleared only in onStop; it keeps onStart from
     * issuing a second bind while the first connection is still pending, and tells onStop to
     * unbind even if no connection arrived.
     */
    private boolean bindPending = false;

    /**
     * Cache service and its bound flag; onStart binds only when cacheBound is false, and the
     * context actions fall back to startService intents while cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private CacheConnection cacheBinding;

    /**
     * Views looked up lazily by findViewById; onStop and playTrack null trackTitleView and seekBar
     * so the next update looks them up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    /**
     * Feature switches for context-menu entries and the share action; each is checked both when
     * the menu is built and when an entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Refresh action from the options menu; null before the menu is built or when the action has
     * been removed, in which case showRefreshProgress defers the spinner.
     */
    private MenuItem refreshItem;
    /**
     * refreshInProgress means a spinner was asked for before refreshItem existed and must be shown
     * once the menu is built; needRefresh decides whether the refresh action stays in the menu at
     * all.
     */
    private boolean refreshInProgress, needRefresh;
    /**
     * True while the track-info dialog is showing; cleared by its OK button or by cancelling, and
     * saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /** Toggled by blinkHelper on every tick. The blinkHelper runnable is started when playback
     * is paused to make the current time appear to be blinking.
     */
    private boolean timeBlinkState = false;

    /**
     * Created with the activity, so its runnables run on the thread that created it; metadata
     * listeners post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it takes priority over
     * autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; its connect callback reconciles the service's playlist with this
     * screen's before any auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Runs as soon as the service is known, so the seek bar, times, title and buttons
            // reflect whatever the service is already doing.
            updatePlayerControls();

            // Reconnecting to a service that is paused on this playlist, for example after a
            // rotation, restarts the blinking time that the Paused broadcast would otherwise have
            // started.
            if ( (audioService != null) && isPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service has no playlist, this activity hands over its current playlist.
            if ( (playlist != null) && (audioService != null) ) {
                // Computed before any handover: auto-play is allowed only when the service is
                // stopped, or paused on some other playlist. If the service is playing anything,
                // or is paused on this same playlist, the current session is left alone.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches this one replaces the local object, so
                // the screen and the service share one playlist with one current index and order;
                // a service playlist for something else is left untouched.
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is filled with this screen's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayOnStart. Both flags are
                // cleared even when canAutoPlay was false, so each launch tries auto-play once.
                if (autoPlayTrack >= 0) {
                    // Track to autoplay was given in the intent
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayOnStart = false;
                }
            }

            // Indicators are redrawn from the stored preferences now that the service's modes can
            // be reached as well.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy, and
            // onStart binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's records for every playlist track with the cache files and the
     * player state on a background thread, returning a Boolean that tells onPostExecute whether to
     * refresh the list. Its activity field must be set before execute; cacheConnection does so
     * right after the cache service connects.
     */
    final class CacheSyncTask extends AsyncTask {
        //// MEMBERS
        Audio46116 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Fields are read once into locals, so the loop works on the playlist and service
            // present at start even if the activity swaps them meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changedCache = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if ( (playlist != null) && (activity.cacheService != null) ) {
                // Storage availability decides whether cached files count at all; network
                // availability decides whether queued downloads are restarted.
                boolean cacheEnabled = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isAvailable();

                // With the player bound, each track also gets a status that mirrors the player;
                // without it only the file checks of the else branch run.
                if ( audioService != null ) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    // playlistActive says the service is playing from this playlist; only then is
                    // the service's current item one of these tracks.
                    boolean playlistActive = playlist.isSamePlaylist(activePlaylist);
                    AudioItem currentItem;

                    // When another playlist is active the current item is AudioItem.empty().
                    // isCurrentTrack is only acted on together with playlistActive below.
                    if (playlistActive)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    // The loop checks isCancelled on every pass, so the cancel issued in onStop
                    // stops it between tracks.
                    int trackCount = playlist.size();

                    for (int i=0; (i<trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            // Tracks the cache service has never recorded are skipped entirely.
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                boolean isCached = false;

                                // A keep flag survives only if storage is available and a
                                // non-empty file name resolves to an existing file under
                                // getCachePath; otherwise the flag is dropped.
                                if (item.keepInCache) {
                                    String toFile = item.fileName;

                                    isCached = cacheEnabled && (activity.cacheService != null) &&
                                            (toFile != null) && (toFile.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(toFile)).exists();

                                    if (!isCached) {
                                        activity.cacheService.setKeepInCache(fromUri, false);

                                        changedCache = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked to keep is kept if its
                                    // file exists, or reset to NONE if the file is gone; either
                                    // way the record counts as changed.
                                    String toFile = item.fileName;

                                    isCached = cacheEnabled && (activity.cacheService != null) &&
                                            (toFile != null) && (toFile.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(toFile)).exists();

                                    if (isCached)
                                        activity.cacheService.setKeepInCache(fromUri, true);
                                    else
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                    changedCache = true;
                                }

                                // QUEUED records are re-enqueued when the network is up, but only
                                // for downloadable, non-live items. PLAYING or STREAMING records
                                // left over for a track that is no longer the service's current
                                // one are marked STOPPED.
                                CacheItem.CacheState curState = item.state;

                                if ( networkAvailable && (curState == CacheItem.CacheState.QUEUED) ) {
                                    // Restart the queued download if the type supports caching
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLive() ) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ( ((curState == CacheItem.CacheState.PLAYING) ||
                                        (curState == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistActive || !isCurrentTrack) ) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    changedCache = true;
                                }
                            }

                            // The current track of the active playlist gets the player's state:
                            // playing and streaming gives STREAMING, playing otherwise PLAYING,
                            // paused PAUSED. Any other player state reaches continue and leaves
                            // the record as it is.
                            if (playlistActive && isCurrentTrack) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setStatus(fromUri, state);

                                changedCache = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the keep-flag and downloaded-file checks run, with no
                    // play-state updates.
                    int trackCount = playlist.size();

                    for (int i=0; (i<trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                boolean isCached = false;

                                if (item.keepInCache) {
                                    String toFile = item.fileName;

                                    isCached = cacheEnabled && (activity.cacheService != null) &&
                                            (toFile != null) && (toFile.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(toFile)).exists();

                                    if (!isCached) {
                                        activity.cacheService.setKeepInCache(fromUri, false);

                                        changedCache = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    String toFile = item.fileName;

                                    isCached = cacheEnabled && (activity.cacheService != null) &&
                                            (toFile != null) && (toFile.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(toFile)).exists();

                                    if (isCached)
                                        activity.cacheService.setKeepInCache(fromUri, true);
                                    else
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so the untyped AsyncTask can carry it; onPostExecute unboxes it.
            return new Boolean(changedCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changedCache = (Boolean)result;

            // The list is redrawn only when a record changed and the task was not cancelled, so
            // nothing touches the views after onStop has cancelled it.
            if ( !isCancelled() && changedCache ) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    // end class Audio46116.CacheSyncTask

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioCacheService instance.
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Set the cache file for the playlist
            cacheService.setCurrentFile("audio_cache.dat");

            // Cache records are loaded through loadIfNotMissing before the sync task runs, so the
            // task sees the stored states.
            cacheService.loadIfNotMissing("Audio46116_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio46116.this;
            // The task starts only here, after the connection, because doInBackground reads
            // activity.cacheService.
            cacheTask.execute();
        }

        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the binding lets onStart bind again; cacheService itself keeps its old
            // reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates; registered in onStart for the state,
     * position, now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        //// CONSTRUCTOR
        public AudioServiceReceiver() {
        }

        //// BroadcastReceiver METHODS

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds a different playlist, so another
            // screen's playback never drives these controls.
            boolean playing = isPlaylistPlaying();

            if (!playing) {
                return;
            }

            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's now-playing text and resets the time display
                    // to 0:00 with the pause button visible.
                    case Preparing: {
                        if (audioService != null) {
                            Audio46116.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Paused swaps to the play button and starts blinking the current time;
                    // Playing and Stopped call resetTimeBlink to end it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar reference may have been cleared by onStop, so it is looked
                        // up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked unless it already shows the no_track text,
                        // which is kept.
                        if ( (Audio46116.this.statusText != null) &&
                                !Audio46116.this.statusText.equals(getString(R.string.no_track)) ) {
                            Audio46116.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The list is redrawn after any state change so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight into the seek bar, whose max is the service's
                // duration, and is shown through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text is replaced by an empty
                // title when the service is stopped and the current title is not no_track, so a
                // stopped player does not keep showing a track name.
                if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ( (audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; a broadcast without a message changes nothing.
                String errMsg = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");

                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //// CONSTRUCTOR
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        // end method AudioCacheServiceReceiver.onReceive(Context, Intent)
    }
    // end class Audio46116.AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        //// CONSTRUCTOR
        public SetRingtoneReceiver() {
        }

        //// BroadcastReceiver METHODS

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // end class Audio46116.SetRingtoneReceiver

    /** Receiver for events broadcast by the Audio46116_PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers to load, expand and save requests; the playlists
         * themselves are read from Audio46116_PlaylistManager.getCurrentPlaylist, not from the
         * intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds one matching the old playlist, which decides whether the
                // service is given the new object.
                boolean playing = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist) );
                // The stored shuffle and repeat modes are carried over onto the loaded playlist,
                // so the user's choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = Audio46116.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46116.this.getShuffleMode();
                // A null result from the manager leaves the current playlist and the screen
                // unchanged.
                Playlist loadedPlaylist = Audio46116_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service adopt the new playlist while keeping its current track
                    // selected, before the list is redrawn.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back with the current modes applied.
                    savePlaylist();

                    // Hands the playlist over again in the matching case, resetting startIndex as
                    // every handover here does.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // Restarts the paused-time blink, since the new playlist may make
                    // isPlaylistPlaying true for a paused service.
                    if ( (audioService != null) &&
                            isPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                        // Playback is paused, so make the current time blink.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no playlist to load. Expand the playlist.
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist; saving is not requested here because the
                // expand request already asked the manager to save afterwards.
                boolean playing = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = Audio46116.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46116.this.getShuffleMode();
                Playlist expandedPlaylist = Audio46116_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not an expanded playlist was available.
                hideRefreshProgress();
            } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf, so it must be the exact name
                // of a constant.
                String statusCode = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only a failed expansion ends the refresh spinner; loading and saving
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // end method PlaylistManagerReceiver.onReceive(Context, Intent)
    }
    // end class Audio46116.PlaylistManagerReceiver

    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time and then flips timeBlinkState, so consecutive
        // ticks alternate visible and invisible; the tick rate is set inside BlinkTimer.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms on the seek bar while the
     * service is playing. The loop ends when playback stops, or when the service or seek bar is
     * null, which onStop arranges by clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( (audioService == null) || (seekBar == null) ) {
                return;
            }

            int currentPosition = audioService.getPosition();

            // -1 from getPosition means no position is known, so the time reads 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                String positionText = TimeFormatter.format(currentPosition);

                setCurrentTimeText(positionText);
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Run again in one second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist; PLAYER_TYPE 0 matches the value used when binding.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", startTrack);
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop are forwarded as service intents; without a bound service they do
            // nothing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist it moves the track itself; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL is the advance reason passed for a user's next, as distinct from other
                // AdvanceReason values.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses its action as the group id and the row position as the item id, and
        // onContextItemSelected reads both back. Nothing is added for an invalid row.
        if ( (playlist != null) && playlist.isValidIndex(position) ) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a null item gets the
                // generic header.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the feature switch; setAsSound checks
            // telephony again.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46116_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only under the "material" theme, as reported by
        // ThemeChecker.hasTheme.
        return helper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check whether this result comes from the WRITE_SETTINGS intent
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // If permission was granted and a request is pending, it resumes at the
            // storage-permission step; if not, the pending request is dropped.
            if (canWriteSettings()) {
                if ( (pendingRingtoneType != -1) && (pendingTrackIndex != -1) ) {
                    // Writing system settings is now permitted. Execute the pending operation.
                    checkPermissionAndSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission was not granted.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row set in onCreateContextMenu; -1 means the item did not
        // come from that menu and is passed straight to the superclass.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual metadata fetch.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioItem.type.isLive();

                        pendingItem = audioItem;
                        showDialog(DIALOG_METADATA_PROGRESS);
                    }
                }
                handled = true;
                break;
            }
            // Both play entries simply play the row.
            case MENU_GROUP_PLAY_NOW:
            case MENU_GROUP_PLAY_SELECTED: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; otherwise the entry is consumed without effect.
            case MENU_GROUP_PAUSE: {
                if ( (audioService != null) && (playlist != null) ) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_STOP: {
                if ( (audioService != null) && (playlist != null) ) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            // Each sound entry first needs permission to write system settings; with it the
            // storage permission is checked next, without it the user is asked to grant it and the
            // row waits in the pending fields.
            case MENU_GROUP_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                    }
                }
                handled = true;
                break;
            }
            case MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                handled = true;
                break;
            }
            // Shares plain text built by buildTrackLabel, or a listening_to line with the app name
            // when the label is empty; a missing item or playlist gives an error toast instead.
            case MENU_GROUP_SHARE: {
                Intent sendIntent = null;

                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String itemText = Audio46116.this.buildTrackLabel(audioItem);

                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        AppNames.getName(this, appColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                handled = true;
                break;
            }
            // Queues a cache download directly when the cache service is bound, otherwise sends it
            // a DOWNLOAD intent with AUTOPLAY false; live or non-downloadable items are skipped.
            case MENU_GROUP_DOWNLOAD_TO_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ( (audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLive() ) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY",
                                    false);

                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
            // Downloads the track and plays it when done: a PLAY intent for AudioService, carrying
            // the row, playlist id, manager action prefix, title and a nested pending intent that
            // loads the saved playlist, is wrapped in a PendingIntent and handed to the cache
            // download.
            case MENU_GROUP_DOWNLOAD_FOR_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ( (audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLive() ) {
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load PendingIntent apart from earlier ones, since PendingIntent reuses
                        // an existing one for an equal intent with the same code.
                        int requestCode = IdGenerator.next();
                        Playlist copy = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemId);
                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

                        if (copy != null) {
                            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", copy.id);
                        }

                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio46116_PlaylistManager.actionPrefix());

                        if ( (itemTitle != null) && !itemTitle.isEmpty() )
                            intent.putExtra("fr.norvivan.naturesounds.extra.TITLE", itemTitle);

                        // The nested intent asks the playlist manager to load
                        // "Audio46116_playlist.json", the same file savePlaylist and loadPlaylist
                        // use.
                        Intent loadIntent = Audio46116_PlaylistManager.createLoadIntent(this, "Audio46116_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);

                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download is started in-process;
                            // otherwise the service gets a DOWNLOAD intent with AUTOPLAY true and
                            // the play intent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if ( (playlist != null) && (cacheService != null) ) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }
            // Deletes the cached file, in-process when bound or through a DELETE intent otherwise.
            case MENU_GROUP_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
                                    audioItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
            // For the row that is currently playing, playback seeks to 0 and the cached progress
            // is zeroed; for any other row only the cached progress is zeroed, which needs a bound
            // cache service. The list is redrawn only after a reset.
            case MENU_GROUP_REWIND: {
                if ( (audioService != null) && (playlist != null) ) {
                    boolean isReset = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (isPlaying) {
                        // The item is the current track, so move it back to the start.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        isReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);

                        isReset = true;
                    }

                    if (isReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        // Unhandled groups fall through to the superclass.
        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Runs in order: controls and list are wired, saved state is restored, intent extras are read,
     * the playlist is built or requested, then ads, display rotation and theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46116_activity_title);

        // The music_controls stub is inflated here; setInflatedId(-1) keeps the id that the
        // inflated layout declares for its root view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause views are cached for updatePlayPauseButtons; prev, next and the two
        // indicators only need their listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip relayout of itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve performance
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppNames.getIndex(this);
        }

        boolean trackInfoRequested = false;

        // Restores the track-info texts, status line and refresh flags saved by
        // onSaveInstanceState; trackInfoRequested is true when the dialog was showing or a fetch
        // was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_STATE);
            lastHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            trackInfoRequested = showingTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(Audio46116.STATUS_TEXT_STATE);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(Audio46116.REFRESHING_STATE);
            needRefresh = savedInstanceState.getBoolean(Audio46116.NEED_REFRESH_STATE);
            playlistExpandable = savedInstanceState.getBoolean(Audio46116.PLAYLIST_EXPANDABLE_STATE);
        }

        boolean resumeFromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Extras: "AutoPlayTrack" picks a track to start, and "fromNotification" marks a
            // launch from the playback notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            resumeFromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the launcher has no bundle and no notification flag, so auto-play
        // is on; a rotation restores a bundle and a notification launch sets the flag, and both
        // turn it off.
        autoPlayOnStart = (savedInstanceState == null) && !resumeFromNotification;

        // If the manager is not already loading, the playlist is requested or built now; otherwise
        // the pending manager result will reach PlaylistManagerReceiver.
        if ( !Audio46116_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46116_track_types, R.array.Audio46116_track_files);

            if (playlistExpandable) {
                // Load the previously saved playlist.
                needRefresh = true;
                // With track info showing or pending, a max age of 0 is passed instead of
                // PLAYLIST_MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, the latter triggering expansion.
                loadPlaylist( (!showingTrackInfo && !trackInfoRequested) ? PLAYLIST_MAX_AGE_MILLISECS : 0L );
            } else {
                // Non-expandable tracks are built straight from the four resource arrays with the
                // stored modes, and the list is drawn at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.key = "Audio46116/playlist_384335_266178_46116";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio46116_track_files,
                        R.array.Audio46116_track_titles, R.array.Audio46116_track_descriptions,
                        R.array.Audio46116_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The playlist id is the activity's full class name.
                playlistExpander.playlistId = (String)(this.getClass().getName());
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, expandability is recomputed only for a fresh start,
            // since a recreated instance restored it from the bundle; an expansion in progress
            // shows the spinner.
            if (savedInstanceState == null) {
                // Determine whether the playlist can be expanded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46116_track_types, R.array.Audio46116_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio46116_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here and again by onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The current display rotation is recorded when the activity is created.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is created once per id here and refreshed by onPrepareDialog
        // before every showing.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // recreated activity will not reopen the dialog.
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

                return dialog;
            }
            // An indeterminate spinner shown while metadata is fetched; cancelling it stops the
            // fetch.
            case DIALOG_METADATA_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog is removed rather than dismissed, so the next request creates
                        // it again and its onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        // Capturing refreshItem lets a spinner requested before the menu existed be shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the AndromoActivity overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded into the same layout as in onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so it cannot post dialogs after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen has no current-track scroll, so the entry only shows a toast.
            case R.id.goto_current_track: {
                // Not in playlist layout
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Playback state and list position are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Menu repeat choices need a playlist and show no toast, because the message is null.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Share text: the service's now-playing title plus the URI for a remote item; without
            // a service track, the label of the playlist's current item; failing both, a
            // listening_to line with the app name.
            case R.id.share: {
                String itemText = "";

                if ( (audioService != null) && audioService.hasTrack() ) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ( (trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)) ) {
                        itemText =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only remote items have their URI appended, separated by a space when a title
                    // precedes it.
                    boolean isLink = ((audioItem != null) && audioItem.isRemote());

                    if (isLink) {
                        if (itemText.length() > 0)
                            itemText += " ";
                        itemText += audioItem.uri;
                    }
                } else if ( (playlist != null) &&
                        (playlist.getCurrentIndex() != -1) ) {
                    itemText =
                            buildTrackLabel(playlist.getCurrentItem());
                }

                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to,
                            AppNames.getName(this, appColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);

                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled)
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title) );

                // Each section has a heading, a divider line and a text view; all three are shown
                // for a non-empty value and set to GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_METADATA_PROGRESS) {
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // Live streams fetch through Downloader; other items read tags from an asset or a
                // remote file.
                boolean isLiveStream = audioItem.type.isLive();

                if (isLiveStream) {
                    // A stream whose last fetch failed is not fetched again; the dialog then shows
                    // the item with empty metadata.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            public void onMetadataFailed() {
                                // Recording the failed URI makes isNewHtml false for the next
                                // request of the same stream.
                                lastHtml = audioItem.uri;
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_METADATA_PROGRESS);
                                            Toast.makeText(Audio46116.this,
                                                            R.string.error_getting_track_info, Toast.LENGTH_LONG).
                                                    show();
                                        }
                                    });
                                }
                            }
                        };
                        // The task is stored in pendingTask before execute so cancelling the
                        // progress dialog can stop it.
                        Downloader remoteTask = new Downloader(listener);

                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Empty metadata still opens the track-info dialog with the item's own
                        // title and description.
                        TrackMetadata noMetadata = TrackMetadata.empty();

                        showTrackInfo(audioItem, noMetadata);
                    }
                } else {
                    pendingItem = audioItem;

                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        public void onMetadataLoaded(TrackMetadata trackMetadata) {
                            showTrackInfo(audioItem, trackMetadata);
                        }

                        public void onMetadataFailed() {
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_METADATA_PROGRESS);
                                        Toast.makeText(Audio46116.this,
                                                        R.string.error_getting_track_info, Toast.LENGTH_LONG).
                                                show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened through an AssetFileDescriptor; other items go to
                    // RemoteInfoTask with their URI.
                    if ( audioItem.isAsset() ) {
                        // Track is placed in the assets directory
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);

                        pendingTask = assetTask;

                        try {
                            String assetName = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and URI "rain.mp3" give "sounds/rain.mp3";
                            // a null or empty folder gives "rain.mp3".
                            String assetPath =
                                    (audioFolder != null) && !"".equals(audioFolder) ?
                                            audioFolder + "/" + assetName : assetName;
                            AssetFileDescriptor audioFile =
                                    getAssets().openFd(assetPath);

                            assetTask.execute(new AssetFileDescriptor[]{audioFile});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the request and replaces the
                            // spinner with a track-not-found toast.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_METADATA_PROGRESS);
                                        Toast.makeText(Audio46116.this,
                                                R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Track is located on a remote server
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item the spinner is removed and a track-not-found toast is
                // shown.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_METADATA_PROGRESS);
                        Toast.makeText(Audio46116.this,
                                R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu menuNode = shuffleItem.getSubMenu();

            if (menuNode != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks shuffle_mode_off and any other mode checks shuffle_mode_on.
                int idMode = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = menuNode.findItem(idMode);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu menuNode = repeatItem.getSubMenu();

            if (menuNode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default; ONE_TRACK and ALL_TRACKS check their own entries.
                int idMode = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        idMode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idMode = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem item = menuNode.findItem(idMode);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Context menu groups
    public static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids of context-menu entries; onContextItemSelected switches on them, so each value
     * must stay distinct.
     */
    public static final int MENU_GROUP_NOTIFICATION = 2;
    public static final int MENU_GROUP_ALARM = 3;
    public static final int MENU_GROUP_SHARE = 4;
    public static final int MENU_GROUP_TRACK_INFO = 6;
    public static final int MENU_GROUP_DOWNLOAD_FOR_PLAY = 11;
    public static final int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    public static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    public static final int MENU_GROUP_PLAY_NOW = 14;
    public static final int MENU_GROUP_PLAY_SELECTED = 15;
    public static final int MENU_GROUP_PAUSE = 16;
    public static final int MENU_GROUP_STOP = 17;
    public static final int MENU_GROUP_REWIND = 18;
    public static final int MENU_GROUP_DELETE_CACHED = 19;

    // Request codes of the pending sound operations
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes serve as the pending type, as permission request codes and as the switch keys in
     * onRequestPermissionsResult; REQUEST_WRITE_SETTINGS is the activity-result code for the
     * settings screen and must differ from them.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms, that is 24 hours, passed as the playlist's max age when loading.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;
    /**
     * Keys of the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String REFRESHING_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio46116_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is saved only when present, so a missing key restores as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_STATE, lastHtml);
        savedInstanceState.putBoolean(TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_DESCRIPTION_STATE, trackInfoDescription);
        savedInstanceState.putBoolean(Audio46116.REFRESHING_STATE, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_STATE, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The START intent used for binding carries PLAYER_TYPE 0.
            Intent startIntent = new Intent("fr.norvivan.naturesounds.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46116.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The player connection may not have arrived yet, in which case this draws the idle state
        // and onServiceConnected redraws later.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio46116_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding so the task stops reconciling once the screen stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding is needed as soon as bindService was called, even if no connection has arrived
        // yet.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);

            serviceBound = false;
            this.bindPending = false;
        }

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

        // Clearing seekBar makes progressUpdater return on its next run, which ends the one-second
        // loop.
        trackTitleView = null;
        seekBar = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        // Hides any refresh spinner and clears its flag, so a stopped screen does not restore it
        // later.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        // -1 means no primary color; the controls background is then left unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Saves the state of the player.
     *
     */
    private void savePlaybackState() {
        // Saves the first completely visible row, or 0 when no row is fully visible and the layout
        // manager returns -1, plus the playlist's playback state and current index. Nothing is
        // saved before the layout manager exists.
        int firstPos;
        if (layoutManager != null) {
            firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == -1) {
                firstPos = 0;
            }

            // getPreferences is private to this activity class; refreshPlaylistView reads the list
            // index back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // A helper class used to simplify changes to preferences
            SharedPreferences.Editor editor =
                    (prefs != null) ? prefs.edit() : null;

            if (editor != null) {
                editor.putInt(STATE_KEY_LIST_INDEX, firstPos);

                if (playlist != null) {
                    editor.putString(STATE_KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(STATE_KEY_TRACK_INDEX, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position and playback state.
     */
    private final SharedPreferences getAppPreferences() {
        SharedPreferences prefs =
                this.getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();

        // The stored name must match a ShuffleMode constant or valueOf throws; a missing key
        // yields SEQUENTIAL.
        Playlist.ShuffleMode mode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;

        // Reached only when no preferences object exists; the playlist's mode wins over the
        // service's, with SEQUENTIAL last.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();

        // Same scheme as getShuffleMode: stored name with default OFF, then playlist, service and
        // OFF when no preferences exist.
        Playlist.RepeatMode mode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) :
                null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /** Refreshes the RecyclerViewAdapter from the Playlist.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use and only swaps its playlist afterwards, restores the
        // saved scroll position, and then, if the service is bound, makes the one pending
        // auto-play attempt.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_audio46116));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(STATE_KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play follows the same rule as in onServiceConnected: the service must be stopped,
        // or paused on some other playlist. If the service is not bound yet, onServiceConnected
        // makes the attempt instead.
        if ( (playlist != null) &&
                (audioService != null) ) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistIsActive =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play flag is set, so there is nothing to clear.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /** Selects the track at the given index and asks the audio service to play it.
     *
     * @param index index of the track in the playlist
     */
    private void playTrack(int index) {
        // The playlist's current index moves first, so the list shows the selection even when no
        // service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter, so no playback starts before
        // refreshPlaylistView has created it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ( (audioItem != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so updatePlayerControls looks the title view up again and refreshes the
            // title.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again;
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    /** Asks the playlist manager service to expand the playlist and to save it afterwards.
     * The result is broadcast to the PlaylistManagerReceiver.
     *
     */
    private void expandPlaylist() {
        // Sends an EXPAND request with the four track resource arrays and the save-after-expanding
        // flag; the manager reports PLAYLIST_EXPANDED or an ERROR status back to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio46116_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.key = "Audio46116/playlist_384335_266178_46116";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = (String)(this.getClass().getName());

        // The manager receives a template playlist with key, source, modes and id through its
        // static slot rather than in the intent.
        Audio46116_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46116_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46116_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46116_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46116_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46116_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /** Shows the progress indicator on the refresh action, or remembers to show it once the
     * action is available.
     */
    private void showRefreshProgress() {
        // With the refresh item present its action view is expanded and the flag cleared; without
        // it the flag is set so onCreateOptionsMenu shows the spinner once the item exists.
        boolean startWhenReady;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        refreshInProgress = startWhenReady;
    }

    /** Hides the progress indicator on the refresh action.
     */
    private void hideRefreshProgress() {
        // Clears the flag too, so a rebuilt menu will not show the spinner again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /** Asks the playlist manager service to load the saved playlist. The result is broadcast
     * to the PlaylistManagerReceiver.
     *
     */
    private void loadPlaylist(long expirationInterval) {
        // The max age travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.LOAD", null,
                this, Audio46116_PlaylistManager.class);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46116_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long)expirationInterval);

        startService(intent);
    }

    /**
     * Takes a RingtoneManager type, not a REQUEST_* code. Requires mounted external storage, a
     * valid row and a non-live item, and a ringtone also needs telephony. Each failure ends in a
     * toast, success in a SetRingtoneService request with the item, folder and type.
     */
    private void setAsSound(int selectedRow, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(selectedRow) ?
                                (AudioItem)playlist.getItem(selectedRow) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String messageText =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, messageText, Toast.LENGTH_LONG);

                        toast.show();

                        return;
                    } else {
                        boolean hasTelephony = hasTelephony();

                        if (!hasTelephony && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }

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
        } else {
            // Something else is wrong. It may be one of many other states,
            // but all we need to know is we can neither read nor write
            String messageText =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /** Displays the current playback position in the time text view.
     *
     * @param curTimeString the text representing the current playback position.
     */
    private void setCurrentTimeText(String curTimeString) {
        // The time view is cached on first lookup; while the layout lacks it, calls do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(curTimeString);
        }
    }

    /** Asks the playlist manager service to save the current playlist.
     *
     */
    private void savePlaylist() {
        // The playlist is published through the manager's static slot before the SAVE request,
        // which names only the file.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46116.PlaylistManager.action.SAVE", null,
                this, Audio46116_PlaylistManager.class);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46116_playlist.json");

        Audio46116_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /** Hands a newly loaded or expanded playlist to the audio service, keeping the current
     * track selected if it is also part of the new playlist.
     *
     * @param newPlaylist the new playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Example: the service's current index is 3 and item 3 is its current item, so the new
        // playlist selects 3. If the service index is -1 or points elsewhere, the current item is
        // searched in the new playlist, first as an item and then by URI, and a match at 5 selects
        // 5; no match leaves the selection as it is.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The comparison is with the playlist field, which the receivers have already set
                // to newPlaylist; a service playlist for a different list returns here without any
                // handover.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int curIndex = servicePlaylist.getCurrentIndex();

                    if ( (curIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem()) ) {
                        AudioItem curAudioItem = audioService.getCurrentItem();

                        if (curAudioItem != null) {
                            // Look for the same item in the new playlist
                            curIndex = newPlaylist.indexOf(curAudioItem);

                            if (curIndex == -1) {
                                // Look for the item with the same URI in the new playlist.
                                curIndex = newPlaylist.indexOfUri(curAudioItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    // An index outside the new playlist is ignored, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // The new playlist takes the service's playback state whether or not the index was
                // carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached with or without a service playlist; a service without one simply receives
            // the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores it in
     * preferences and shows the message when it is non-empty; a null message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        SharedPreferences.Editor editor =
                (prefs != null) ? prefs.edit() : null;

        if (editor != null) {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
        }

        if ( (null != message) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /** Sets the shuffle mode and then displays a toast
     *
     * @param mode either ShuffleMode.SEQUENTIAL or ShuffleMode.SHUFFLE
     * @param message message to show in the toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is shuffled when SHUFFLE is chosen; the service's list only gets the
        // mode and is reshuffled when its order differs from the local one, so a list shared with
        // the service is not shuffled twice.
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylists = (playlist != null) ?
                        !serviceList.hasSameOrder(playlist) : true;

                if (differentPlaylists) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        SharedPreferences.Editor editor =
                (prefs != null) ? prefs.edit() : null;

        if (editor != null) {
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
        }

        if ( (null != message) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so it must branch on which; cancelling goes to
     * the separate cancel listener.
     */
    private void showConfirmDialog(String promptText, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(promptText).setPositiveButton(R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons see the
     * latest title.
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

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get a user-friendly name for one of the sound types recognized
     * by the Android system
     * @param type the type of sound
     * @return a user-friendly name for the specified type of sound
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // The parameter is not one of the predefined constants
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ( (null != message) && (message.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Fills in the track info fields from the item and its metadata and shows the track
     * info dialog.
     *
     * @param selectedItem the item whose info is shown
     * @param metadata the stream metadata, if any
     */
    private void showTrackInfo(final AudioItem selectedItem, final TrackMetadata metadata) {
        // The pending fields are cleared at once; the dialog work is posted to the handler so it
        // runs on the handler's thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_METADATA_PROGRESS);

                    // For a live stream with metadata, the title gets the song title after a blank
                    // line, and the stream section lists online status, listeners, peak, maximum
                    // and bitrate on separate lines. Example: title "Rain Radio" and song "Storm"
                    // give "Rain Radio", a blank line, then "Storm".
                    if ( selectedItem.type.isLive() && (metadata != null) && (metadata != TrackMetadata.empty()) ) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                selectedItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                                selectedItem.title;

                        trackInfoShoutcast = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from a file's tags; without them they stay empty.
                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                    trackInfoYear = (metadata != null) ? metadata.year : "";
                    trackInfoDescription = selectedItem.description;

                    // Each new track opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio46116.this.showDialog(Audio46116.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /** Updates the repeat indicator button image and the color to reflect the specified
     * repeat mode.
     *
     * @param mode repeat mode to display
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ALL_TRACKS and ONE_TRACK use the active color with their own icons; OFF and any other
        // mode use the repeat icon in the inactive color.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view == null)
            return;

        switch (mode) {
            case ALL_TRACKS: {
                view.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF: {
                view.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                view.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one button is visible: pause only when playing is true and the service holds
        // this playlist, play in every other case.
        boolean playActive = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on every call; without it nothing else is updated.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar == null) {
            return;
        }

        boolean thisPlaying = isPlaylistPlaying();

        // With no service, or a service on another playlist, everything shows the idle state:
        // disabled seek bar, 0:00 times, no_track title and no blink.
        if ( (audioService == null) || !thisPlaying ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        String positionText = "0:00";
        String durationText = "0:00";

        // Only a prepared or playing track has a duration and position; otherwise the bar stays at
        // 0 with both times at 0:00.
        if (audioService.hasTrack()) {
            // A track has already been prepared for playback or
            // is playing. Update the progress of the seekbar.
            seekBar.setMax(this.audioService.getDuration());

            // The service title is copied only when no title view is cached yet, or the title is
            // null or shows no_track, so any other text already shown, such as an error message,
            // is kept.
            if ( (trackTitleView == null) ||
                    (statusText == null) ||
                    statusText.equals(getString(R.string.no_track)) ) {
                String trackTitle = audioService.getNowPlayingText();

                setTrackTitle(trackTitle);
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                positionText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTimeText(positionText);

            // A duration of -1 leaves the total time at 0:00.
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                durationText = TimeFormatter.format(totalTime);
            }

            setTotalTimeText(durationText);

            if (audioService.isPlaying()) {
                // The player is playing. Refresh the playback progress every second.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // The track isn't prepared yet.
            seekBar.setProgress(0);
        }

        // User drags seek the service only while it holds this playlist, but the time text follows
        // the thumb either way; programmatic progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                if (audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // The final button state follows isPlaying, and updatePlayPauseButtons additionally
        // requires the service to hold this playlist.
        updatePlayPauseButtons( audioService.isPlaying() );
    }

    /** Updates the shuffle indicator button image and the color to reflect the specified
     * shuffle mode.
     *
     * @param mode ShuffleMode.SHUFFLE to indicate a shuffled playlist; ShuffleMode.SEQUENTIAL
     *             to indicate that the playlist follows its original order
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current image and only switches to the active color; other modes set
        // the shuffle icon in the inactive color.
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (button == null)
            return;

        int color;

        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = activeColor;
                break;
            }
            default: {
                button.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Applies the specified theme colors to the widget colors in the UI.
     *
     * @param themeColor numeric representation of a color
     */
    private void applyThemeColors(int themeColor) {
        // -1 means derive activeColor from the text color of the toolbar theme; a theme id of 0
        // leaves the previous value.
        if (themeColor == -1) {
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeIndex));
            }
        } else {
            activeColor = themeColor;
        }

        // inactiveColor defaults to activeColor and is replaced by the theme's inactive variant
        // when the toolbar theme resolves.
        inactiveColor = activeColor;

        int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeIndex), activeColor);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator recolor
        // them for the actual modes.
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist matches, whether it is
        // playing, paused or stopped.
        boolean thisPlaying = (this.audioService != null) && (this.playlist != null) &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return thisPlaying;
    }

    private void resetTimeBlink() {
        if (blinkHelper != null) {
            // Nothing happens until the time view has been looked up; then blinking stops and the
            // time is left visible.
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNewHtml(String requestPath) {
        // A null path counts as not new; any path other than the last failed one is new.
        boolean isNew = (requestPath != null) &&
                !requestPath.equals(lastHtml);

        return isNew;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        boolean hasTelephony = (telephonyManager == null) ||
                ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );

        return hasTelephony;
    }

    /** Checks whether writing system settings is permitted.
     *
     */
    private boolean canWriteSettings() {
        // Check whether Marshmallow's permissions must be checked for the version of operating
        // system that is running
        if (Build.VERSION.SDK_INT >= 23) {
            // API level 23 and later need Settings.System.canWrite; earlier levels always return
            // true.
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /** Asks the user to allow this app to write settings.
     *
     */
    private void requestWriteSettingsPermission(int type, int selectedRow) {
        // The request is stored before the dialog opens, because the settings screen returns
        // through onActivityResult.
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = selectedRow;

        String promptText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's write-settings permission
                        // with REQUEST_WRITE_SETTINGS as the result code; the negative button, any
                        // other button and cancelling drop the pending request.
                        Intent goToSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        goToSettingsIntent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        startActivityForResult(goToSettingsIntent, REQUEST_WRITE_SETTINGS);

                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(promptText, buttonListener, cancelListener);
    }

    /** Checks that the app has permission to write to the user's shared storage before
     * setting the sound. If the permission is missing, it is requested, with a rationale
     * dialog first when one should be shown.
     *
     * @param type REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND
     * @param selectedRow index of the selected row
     */
    private void checkPermissionAndSetSound(int type, int selectedRow) {
        // Records the request, then checks WRITE_EXTERNAL_STORAGE: when granted the sound is set
        // at once and the request cleared; otherwise the pending values stay set for
        // onRequestPermissionsResult.
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = selectedRow;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            // A rationale dialog comes first when Android reports that one should be shown; its
            // positive button requests the permission with the pending type as request code.
            if (showRationale) {// Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.

                String promptText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio46116.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(promptText, buttonListener, cancelListener);

            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Write permission exists. Set the sound.

            switch (type) {
                // REQUEST_* codes map to the matching RingtoneManager type; an unknown code sets
                // nothing but still clears the pending request.
                case REQUEST_RINGTONE: {
                    setAsSound(selectedRow, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setAsSound(selectedRow, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setAsSound(selectedRow, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called after the user responds to a permission request.
     *
     * @param requestCode  The request code passed in ActivityCompat.requestPermissions (one of REQUEST_RINGTONE,
     *                     REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND)
     * @param permissions  The requested permissions
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the REQUEST_* types, and the row comes from pendingTrackIndex, so
        // checkPermissionAndSetSound must have stored it; other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_NOTIFICATION_SOUND:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_ALARM_SOUND:
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the "listening to" text from the title and the non-empty artist, album and year
     * of the item. Commas separate the components. Without a title, the item's URI is used.
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title "Rain", artist "Nature" and album "Forest" with no year give "Rain
        // (Nature, Forest)", and a remote item adds a space and its URI. An item with no title
        // uses its URI alone.
        String trackLabel = "";

        if (item != null) {
            if ( (item.title != null) &&
                    (item.title.length() > 0) ) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty.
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    trackLabel = (title.length() > 0) ?
                            (title + " ") : title;
                    trackLabel += item.uri;
                } else {
                    trackLabel = title;
                }
            } else if ( (item.uri != null) && (item.uri.length() > 0) ) {
                trackLabel = item.uri;
            }
        }

        // The label is wrapped in the listening_to text unless it is empty.
        trackLabel = (trackLabel.length() == 0) ? "" : getString(R.string.listening_to, trackLabel);

        // An empty label is returned as "" so callers can substitute their own fallback text.
        return trackLabel;
    }

    /**
     * Preference keys: the two mode keys live in getAppPreferences, the three state keys in the
     * activity's own preferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_PLAYER_STATE = "playerState";
    private static final String STATE_KEY_TRACK_INDEX = "currentTrack";
}
