/*
 * Runs an audio playlist screen: tracks appear in a RecyclerView, AudioService plays them,
 * AudioCacheService keeps downloaded copies, and playback broadcasts keep the seek bar, times,
 * title and buttons current. The playlist is built directly from resource arrays or, when
 * expandable, loaded or expanded by Audio46136_PlaylistManager and then installed by
 * PlaylistManagerReceiver. Activity and service share one playlist instance when both describe the
 * same list, and a pending auto-play fires on whichever of service connection or playlist arrival
 * comes second. Context actions set sounds, share, show track info through two dialogs, or drive
 * cache downloads.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for the rows; refreshPlaylistAdapter passes this activity to PlaylistAdapter in all
 * three roles.
 */
public class Audio46136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugMode = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
     * it for null first, since it is null before the connection arrives and after destruction.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt uses it to
     * choose between binding and a plain UI refresh.
     */
    private boolean serviceBound;
    /**
     * Set when the cache connection comes up; the cache actions in onContextItemSelected fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation started on each cache connection; onStop cancels it so it cannot refresh
     * the list after the activity stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated on each creation of dialog 2 in onCreateDialog, filled by onPrepareDialog, and read
     * in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved across recreation and applied by a
     * posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track info dialog; showTrackInfoDialog or the
     * metadata listener fill them, onSaveInstanceState saves them and onCreate reloads them, so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; saved under
     * "GettingTrackInfo" so the fetch restarts after recreation, and cleared when the info arrives
     * or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata fetch in flight; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewHtml compares against
     * it so the same stream is not fetched again. It is written from a task listener, hence
     * volatile, and survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the playlist manager must expand rather
     * than one built directly; it makes onStop save and onRestart reload or re-expand through the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are present; set only on a fresh
     * launch not opened from a notification, and cleared after one attempt.
     */
    private boolean shouldAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while needRefreshAction holds; while it is null,
     * updateRefreshItem defers its progress through startProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show refresh progress, applied by onCreateOptionsMenu once the menu item
     * exists, and saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and a saved true value makes onCreate load the playlist with maximum
     * age 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; PlaylistManagerReceiver replaces it after loads and
     * expansions, and onServiceConnected may swap in the service's own instance so both refer to
     * one object.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppNames.getIndex; it is then passed to AppNames.getName for
     * the app-name fallback in share texts.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Sound request kept across permission prompts: type 1 ringtone, 2 notification, 3 alarm, plus
     * the row position; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; both start as the same translucent white until
     * applyThemeColors derives them from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True once bindService has been called for playback while the connection may not yet have
     * arrived; onStart uses it to avoid a second bind and onStop to unbind a pending one.
     */
    private boolean serviceStarting = false;
    /**
     * Holds the return value of bindService for the cache service, so onStop unbinds only a
     * binding that was accepted.
     */
    private boolean cacheBound = false;
    /**
     * Each switch gates one context menu entry and its handler; the ringtone entry also needs a
     * phone.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the action bar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareOnActionBar = true;
    /**
     * Last text put in the title label; compared with the no_track string to decide whether a
     * now-playing text may overwrite it, and saved across recreation.
     */
    private String statusText;
    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task listeners run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over shouldAutoPlay and is consumed after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, used by the binds in onStart and playTrackAt; its callback
     * reconciles the playlists and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef; the result is still null-checked below
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist checks, so the controls first show whatever the service is
            // already doing.
            refreshPlaybackUi();
            // A service paused on this playlist restarts the blinking time label that marks a
            // pause.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciliation needs both sides; otherwise PlaylistManagerReceiver or
            // refreshPlaylistAdapter does it later when the missing side arrives.
            if (playlist != null && audioService != null) {
                Playlist liveSvcList = audioService.getPlaylist();
                if (liveSvcList != null && liveSvcList.size() != 0) {
                    // When the service already runs this playlist, its instance is adopted so
                    // activity and service share current index and state, and the adapter is
                    // pointed at that instance.
                    if (playlist.isSamePlaylist(liveSvcList)) {
                        playlist = liveSvcList;
                        // Resetting startIndex and turning auto-play off accompanies every
                        // hand-over of a playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(liveSvcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // By Java precedence this reads stopped OR (paused AND on another playlist): a
                // service that is playing, or paused on this playlist, is left alone. Example:
                // paused on another screen's playlist gives true, so auto-play may start here.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist();
                // An explicit track from the intent beats the start-from-0 request; both flags are
                // cleared whether or not playback could start, so a later reconnect never replays
                // them.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators follow the saved preferences, whichever playlist instance was just
            // adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; only the flag tells later code the binding
            // is gone.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at its data files before the sync task reads cache items
            // from it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46136_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist, both services and the list only through this field,
            // so it must be set before execute.
            cacheTask.activity = Audio46136.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };
    /**
     * Toggles the current-time label on each tick to mark a paused track; started on Paused, and
     * stopped by stopBlinking, which leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position once per second; it reschedules itself only while the
     * service reports playing, so the loop ends by itself on pause, stop or track end.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String currentText;
                    // -1 from getPosition means no position is known, and the label then shows
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        currentText = "0:00";
                    }

                    setCurrentTimeText(currentText);
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar runs on the UI thread, so the views can be
                        // touched directly on the next pass.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Reconciles the cache states of the playlist items with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; the task reads all of its state through it from the
         * background thread.
         */
        Audio46136 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Local copies of the fields: the activity may replace its playlist meanwhile, and the
            // loop keeps working on the one read here.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean modified;
            if (playlist != null && activity.cacheService != null) {
                // Storage and network are sampled once per run, so a change during the loop takes
                // effect on the next sync.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isAvailable();
                if (audioService != null) {
                    // Decides whether play states may be written at all: rows get PLAYING,
                    // STREAMING or PAUSED only when the service holds this very playlist.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so isCurrent is false for every row.
                    AudioItem current = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    modified = false;

                    // isCancelled is checked per item, so cancel(true) from onStop ends the loop
                    // early and no list refresh follows.
                    for(int j = 0; j < size && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Items unknown to the cache service skip the cache checks but may
                            // still receive a play state below.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A kept item stays kept only with the storage and a non-empty file name
                                // whose file exists under the cache path. Otherwise the keep flag
                                // is cleared.
                                if (cacheItem.keepInCache) {
                                    if (!storageAvailable || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setKeepInCache(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // The state used is the one read into cacheItem before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resubmitted only when the network is up,
                                // and only for downloadable non-live items; other queued items
                                // stay as they are.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current row receives the service's real state: playing a stream
                            // gives STREAMING, playing otherwise PLAYING, paused PAUSED; any other
                            // state, such as stopped, leaves the row untouched through continue.
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState actual;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        actual = CacheItem.CacheState.STREAMING;
                                    } else {
                                        actual = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    actual = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, actual);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    modified = false;

                    for(int t = 0; t < size && !isCancelled(); ++t) {
                        AudioItem item = playlist.getItem(t);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Same keep rules as above; a kept item whose file is still there
                                // skips to the next item without counting as a change.
                                if (cacheItem.keepInCache) {
                                    if (!storageAvailable || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setKeepInCache(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // Items neither kept nor downloaded need no reconciliation
                                    // here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a keep flag or state was rewritten.
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                modified = false;
            }

            // The flag travels to onPostExecute, which redraws the list only when something
            // changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Example: title "Rain", artist "A", year "2015", no album, no URL gives "Rain (A, 2015)". A
     * URL is appended after a space. With no title the URL alone is used. With neither, the text
     * is empty and the listening_to format does not wrap it.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The result is built in title; text stays empty and becomes the result when neither title
        // nor URI exists.
        String title, text = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only with at least one of artist, album and year; the parts
                // are joined by ", " in that order. Example: no artist, album "B", year "2015"
                // gives "Rain (B, 2015)".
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

                // Remote items carry their URI after the title, so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // Without a title the URI stands alone, or nothing when it is null or empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = text;
                }
            }
        } else {
            title = "";
        }

        // An empty text stays empty so callers can substitute the app name; anything else is
        // wrapped in the listening_to string.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Sets a row as ringtone (type 1), notification (2) or alarm (3) once storage write permission
     * is held; otherwise it asks, and onRequestPermissionsResult finishes the job from the pending
     * fields stored here.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage writing is not
        // granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android advises a rationale, an explanation comes first and only its positive
            // button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -2 is the negative button and -1 the positive one; every answer
                            // except the positive one clears the pending request.
                            case -2: {
                                Audio46136.this.pendingRingtoneType = -1;
                                Audio46136.this.pendingTrackPosition = -1;
                                return;
                            }
                            case -1: {
                                // The type doubles as request code, so onRequestPermissionsResult
                                // can tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio46136.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio46136.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio46136.this.pendingRingtoneType = -1;
                                Audio46136.this.pendingTrackPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops the pending request.
                        Audio46136.this.pendingRingtoneType = -1;
                        Audio46136.this.pendingTrackPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears at once, again keyed by
                // type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is already held: types 1 and 2 pass through, and type 3 becomes sound
            // type 4, the alarm case that getSoundTypeName accepts.
            switch(type) {
                case 1: {
                    setAsSound(position, 1);
                    break;
                }
                case 2: {
                    setAsSound(position, 2);
                    break;
                }
                case 3: {
                    setAsSound(position, 4);
                    break;
                }
            }

            // The request is either done or handed to setAsSound, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Audio46136_PlaylistManager to load the saved playlist file, passing the maximum
     * acceptable age in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED reply,
     * or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.LOAD", null, this, Audio46136_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46136_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Turns fetched live-stream metadata into the info dialog's fields and swaps the progress
     * dialog (id 3) for the info dialog (id 2). The task and pending item are cleared at once, and
     * the UI work is posted to the main handler because task listeners call this method.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // and prepares a fresh one.
                    Audio46136.this.removeDialog(3);
                    String stationInfo;
                    // A null result or the shared empty instance means there is no station data,
                    // so only the item title is shown.
                    if (info != null && info != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item "Radio X" with song "Tune" gives "Radio X", a blank line,
                        // then "Tune"; an empty song title leaves just "Radio X".
                        if (info.getSongTitle().length() > 0) {
                            Audio46136.this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            Audio46136.this.trackInfoTitle = item.title;
                        }

                        // Each station fact goes on its own line: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        stationInfo = Audio46136.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        stationInfo = stationInfo + eol + Audio46136.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        stationInfo = stationInfo + eol + Audio46136.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        stationInfo = stationInfo + eol + Audio46136.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        stationInfo = stationInfo + eol + Audio46136.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio46136.this.trackInfoTitle = item.title;
                        stationInfo = "";
                    }

                    Audio46136.this.trackInfoShoutcast = stationInfo;
                    // No artist, album or year is filled on this path, so those sections stay
                    // hidden in onPrepareDialog.
                    Audio46136.this.trackInfoArtist = "";
                    Audio46136.this.trackInfoAlbum = "";
                    Audio46136.this.trackInfoYear = "";
                    Audio46136.this.trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    Audio46136.this.trackInfoScrollY = 0;
                    Audio46136.this.showingTrackInfo = true;
                    Audio46136.this.showDialog(2);
                    Audio46136.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the active color, and any
     * other mode resets the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, refreshes the button,
     * stores the mode, and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Each switch to SHUFFLE shuffles again, so turning it on twice gives two different
            // orders.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist liveSvcList;
        if (this.audioService != null) {
            liveSvcList = this.audioService.getPlaylist();
        } else {
            liveSvcList = null;
        }

        // The service may hold its own instance of this or another playlist, so it receives the
        // mode as well.
        if (liveSvcList != null) {
            liveSvcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports a different
                    // order from the activity's; with no activity playlist it is always
                    // reshuffled.
                    if (!liveSvcList.hasSameOrder(this.playlist)) {
                        liveSvcList.shuffle();
                    }
                } else {
                    liveSvcList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so the stored
                // name must stay a valid constant.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Chooses icon and tint for the repeat button: OFF the plain icon inactive, ONE_TRACK the
     * repeat-one icon active, ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the button, stores the mode
     * under "REPEAT_MODE" and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds an OK/Cancel dialog that sends both buttons to the same listener, which tells them
     * apart by its which argument; back presses and outside taps reach cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause when the service is playing this playlist, play
     * otherwise. Example: a service playing another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            // Views are looked up on demand because the controls come from a ViewStub and may be
            // missing.
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                // 8 is View.GONE and 0 is View.VISIBLE.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True when a URI is given and differs from the last one whose metadata fetch failed. Example:
     * after "u1" failed, "u1" gives false and "u2" true; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user for the settings write permission that canWriteSettings tests before a sound
     * request proceeds; the positive button opens the system screen, and onActivityResult resumes
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2: {
                        Audio46136.this.pendingRingtoneType = -1;
                        Audio46136.this.pendingTrackPosition = -1;
                        return;
                    }
                    case -1: {
                        // The package URI limits the system screen to this app; the result returns
                        // to onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        Audio46136.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio46136.this.pendingRingtoneType = -1;
                        Audio46136.this.pendingTrackPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio46136.this.pendingRingtoneType = -1;
                Audio46136.this.pendingTrackPosition = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens before the service is bound or without a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist, the index is left
                // alone and only the playback state is copied.
                if (!serviceList.equals(this.playlist)) {
                    // A service busy with another playlist keeps it; the new list is not handed
                    // over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item there is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item, then by URI. Example: the current track moved from index 4 to 2
                    // after expansion, so indexOf finds 2.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A not-found index of -1 is not applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list carries the service's playback state, so the current row shows it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all; the new list is then handed
            // over unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows a message in the single reused Toast by replacing its text; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // 0 is Toast.LENGTH_SHORT; the real text is set just below.
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the player controls. -1 means no
     * color given: the active color becomes the toolbar theme's text color, or stays unchanged
     * when no toolbar theme exists. The inactive color is derived from the active one through the
     * toolbar theme.
     */
    private void applyThemeColors(int defaultPrimaryColor) {
        if (defaultPrimaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
                this.activeColor = defaultPrimaryColor;
            }
        } else {
            this.activeColor = defaultPrimaryColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarThemeId), this.activeColor);
        }

        ImageView playBtn = (ImageView)this.findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)this.findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView timeCurrText = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrText != null) {
            timeCurrText.setTextColor(this.activeColor);
        }

        ImageView prevBtn = (ImageView)this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them for the current modes.
        ImageView shuffleDot = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleDot != null) {
            shuffleDot.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatDot = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatDot != null) {
            repeatDot.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks each precondition before starting SetRingtoneService: mounted external storage, a
     * playlist, a valid row, a non-live item and, for ringtones, a phone. Each failure shows a
     * long toast naming the problem. type takes 1, 2 or 4, the values getSoundTypeName accepts.
     */
    private void setAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the requested sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones (type 1) need telephony; notification and alarm sounds
                    // continue.
                    if (!this.canSetRingtone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the sound type as
                    // extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total-time label, looking the view up once and caching it.
     */
    private void setTotalTimeText(String timeText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }
    }

    /**
     * Plays one row: marks it current, hands the playlist to the service and sends a play intent
     * with the track index. It needs a service and an adapter item at that position; otherwise
     * nothing plays.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so the row must exist in the list shown.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The intent targets the service's own class and play action; starting the service
            // keeps it running beyond the binding.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            serviceIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);
            // Clearing the cached view makes refreshPlaybackUi treat the title as unset and write
            // the new now-playing text.
            this.trackTitleView = null;
            // Without a binding the same intent binds, and onServiceConnected then refreshes the
            // UI.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(serviceIntent, this.playbackConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Same on-demand lookup as setTotalTimeText, for the current-time label the blinker toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm. Any other value,
     * including the menu's alarm code 3, throws, so callers convert 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch(type) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(id);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved across
     * recreation and later comparisons with no_track see it.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio46136_PlaylistManager. A
     * playlist carrying key, source, modes and id goes into the manager's shared slot first, then
     * the EXPAND intent names the arrays and asks for a save afterwards. The refresh spinner
     * starts here and stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio46136_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio46136/playlist_384335_266178_46136";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The class name serves as playlist id.
        builder.playlistId = this.getClass().getName();
        Playlist pl = builder.build();
        Audio46136_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46136_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46136_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46136_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46136_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46136_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Shows the current playlist, restores the scroll position and runs a pending auto-play when
     * the service is bound. Together with onServiceConnected this makes auto-play fire on
     * whichever of the two arrives second.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The adapter receives this activity as context and as both listeners, plus the
                // row layout.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio46136));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is this activity's private file, separate from getPrefs;
            // savePlaylistState writes "listIndex".
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int currentIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(currentIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // A requested track or track 0 is played only while the service is stopped, or
                // paused on another playlist. Either way the request is consumed.
                if (this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no request pending the flags are already clear, so the method ends
                    // here.
                    if (!this.shouldAutoPlay) {
                        return;
                    }

                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                // Cleared after the attempt so auto-play runs at most once.
                this.shouldAutoPlay = false;
            }
        }
    }

    /**
     * Preference file holding the shuffle and repeat modes; 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, OFF by default; valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The fallbacks to playlist, service and OFF apply only
     * when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the "PLAYLIST_MODE" key, SEQUENTIAL by default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current track into
     * this activity's preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with both a service and a playlist whose isSamePlaylist matches the service's
     * list; the service's playback state does not matter here.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist liveSvcList = this.audioService.getPlaylist();
            if (this.playlist.isSamePlaylist(liveSvcList)) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Below API 23 there is no runtime check, so true is returned; from 23 on the user's settings
     * toggle is read.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, as on a device without telephony; only
     * then are ringtones refused. Without a TelephonyManager the answer is true.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean allowed = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            allowed = false;
        }

        return allowed;
    }

    // Starts the refresh progress, or defers it until the menu item exists.
    private void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgress = false;
        } else {
            this.startProgress = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgress = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this playlist, the
     * seek bar is enabled and filled from position and duration, an unset title is refreshed, and
     * the progress loop starts while playing; otherwise every control returns to idle and the rows
     * are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears it.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the duration in getPosition's units, so progress values
                    // go straight to seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title already set by broadcasts is kept; only a missing view, missing text
                    // or the no_track placeholder is replaced.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    String currentText;
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        currentText = TimeFormatter.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    this.setCurrentTimeText(currentText);
                    seekPosition = this.audioService.getDuration();
                    String totalText;
                    if (seekPosition != -1) {
                        totalText = TimeFormatter.format(seekPosition);
                    } else {
                        totalText = "0:00";
                    }

                    this.setTotalTimeText(totalText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; only user drags seek, and only while the
                // service plays this playlist, but the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio46136.this.audioService != null) {
                            if (Audio46136.this.isPlayingCurrentPlaylist()) {
                                Audio46136.this.audioService.seekTo(progress);
                            }

                            Audio46136.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                // The placeholder marks the idle state that later now-playing texts may overwrite.
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Saves the current playlist through Audio46136_PlaylistManager; the playlist goes into the
     * manager's shared slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46136.PlaylistManager.action.SAVE", null, this, Audio46136_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46136_playlist.json");
        Audio46136_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and leaves the time label visible; without a found label it does nothing.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id selects the action and the item id carries the
     * row position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Each entry appears only when its switch allows.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio46136_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen depends only on whether the "material" theme is
        // active.
        return helper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the settings screen opened by requestWriteSettingsPermission;
        // with permission now granted the pending request resumes with the storage check,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop send intents to the service; prev and
     * next go through the service only when it holds this playlist, otherwise they just move the
     * playlist's current row. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed over first, so the index in the intent refers to it;
                    // without a playlist, index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent intent;
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (this.audioService != null) {
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }

                        return;
                    }

                    // isPlayingCurrentPlaylist implies a service, so audioService is not null in
                    // this branch.
                    if (id == R.id.prev) {
                        if (this.isPlayingCurrentPlaylist()) {
                            intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if (this.playlist != null) {
                            // Nothing plays here; only the current row moves, and the list is
                            // redrawn to show it.
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.next) {
                        if (this.isPlayingCurrentPlaylist()) {
                            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        } else if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.indicator_shuffle) {
                        // Toggles between the two modes and toasts the new state.
                        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                        // toast.
                        switch(repeatMode) {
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
                        }
                    }

                }
            }
        }
    }

    /**
     * Runs the action of a context entry, with its group id as action and its item id as row
     * position; an id of -1 or an unknown group goes to the superclass. Cases that break out still
     * return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem ai;
            Intent intent;
            switch(item.getGroupId()) {
                case 1: {
                    if (!this.ringtoneAllowed) {
                        break;
                    }

                    // Sound actions need the settings write permission first; once it is held,
                    // setRingtoneWithPermission checks storage permission next.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                        return true;
                    }

                    this.requestWriteSettingsPermission(1, position);
                    return true;
                }
                case 2: {
                    if (!this.notificationAllowed) {
                        break;
                    }

                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                        return true;
                    }

                    this.requestWriteSettingsPermission(2, position);
                    return true;
                }
                case 3: {
                    if (!this.alarmAllowed) {
                        break;
                    }

                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                        return true;
                    }

                    this.requestWriteSettingsPermission(3, position);
                    return true;
                }
                case 4: {

                    if (!this.shareAllowed) {
                        break;
                    }

                    // Shares the row's description as plain text, replacing an empty description
                    // with the app-name text.
                    Intent intentShare = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = this.buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
                            }

                            intentShare = new Intent("android.intent.action.SEND");
                            intentShare.setType("text/plain");
                            intentShare.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intentShare != null) {
                        this.startActivity(intentShare);
                        return true;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for the pending item.
                            audioItem.type.isLive();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                }
                // Downloads the item into the cache and then plays it: the play request is packed
                // into a PendingIntent for AudioService with the row, player type, playlist id,
                // the manager's action prefix and a PendingIntent that reloads the playlist file.
                case 11: {
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {
                            // Distinct request codes from IdGenerator keep the two PendingIntents
                            // apart, since PendingIntents with equal intents and codes would be
                            // shared.
                            int requestCode = IdGenerator.next();
                            Playlist pl = this.playlist;
                            String title = ai.title;
                            Intent intentPlay = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            intentPlay.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
                            intentPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intentPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", pl.id);
                            }

                            intentPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46136_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intentPlay.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                            }

                            Intent pmLoadIntent = Audio46136_PlaylistManager.buildLoadIntent(this, "Audio46136_playlist.json");
                            intentPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pmLoadIntent, 0));
                            PendingIntent pendingIntentPlay = PendingIntent.getService(this, requestCode, intentPlay, 0);
                            if (pendingIntentPlay != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes as an intent that starts the
                                // service.
                                if (this.cacheService != null) {
                                    this.cacheService.download(ai.uri, false, true, pendingIntentPlay);
                                } else {
                                    Intent intentDownloadSvc = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intentDownloadSvc.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", ai.uri);
                                    intentDownloadSvc.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                    intentDownloadSvc.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pendingIntentPlay);
                                    this.startService(intentDownloadSvc);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {
                            // Queues a download without playback, through the bound service or,
                            // without one, by an intent with AUTOPLAY false.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(ai.uri);
                                return true;
                            }

                            intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", ai.uri);
                            intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the case breaks out and
                // still returns true.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both entries play the row like a tap on it.
                case 14:
                case 15: {
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pausing applies only to the row the service is currently playing from this
                    // playlist.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                        if (isSamePlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    // Stopping follows the same rule: only the service's current row of this
                    // playlist.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                        if (isSamePlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Rewinds a row: on the track the service is playing, playback seeks to 0 and the
                // stored progress is reset; on any other row only the cache's stored progress is
                // reset. The list is redrawn when anything changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean stoppedServicePlayback = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                        boolean resetProgress = false;
                        if (stoppedServicePlayback) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            resetProgress = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            resetProgress = true;
                        }

                        if (resetProgress) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service or, without it, by starting
                // the service with a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, decides on auto-play and starts getting
     * the playlist. The local broadcast manager is fetched first because onStart registers the
     * receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio46136_activity_title);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // The player controls come from a ViewStub; if inflation yields nothing the stub is hidden
        // (8 is View.GONE).
        ViewStub playerControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            playerControlsStub.setInflatedId(-1);
            View playerControlsLayout = playerControlsStub.inflate();
            if (playerControlsLayout == null) {
                playerControlsStub.setVisibility(8);
            }
        }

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

        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set when a track info or progress dialog is being restored; the playlist is then loaded
        // with maximum age 0.
        boolean isOrientationChange = false;
        if (this.accentColor == -1) {
            this.accentColor = AppNames.getIndex(this);
        }

        // Restores what onSaveInstanceState wrote; the keys must match it exactly.
        if (savedInstanceState != null) {
            isOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isOrientationChange;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch also counts as a restored dialog.
            if (this.pendingTrackInfoItem != null) {
                isOrientationChange = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isFromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        boolean shouldAutoPlay;
        // Auto-play only on a first launch not opened from a notification; recreation and
        // notification taps leave playback alone.
        if (savedInstanceState == null && !isFromNotification) {
            shouldAutoPlay = true;
        } else {
            shouldAutoPlay = false;
        }

        this.shouldAutoPlay = shouldAutoPlay;
        // While the manager is already loading or expanding, the playlist is expected from its
        // broadcast, so no new request is made.
        if (!Audio46136_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio46136_track_types, R.array.Audio46136_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliseconds = 0L;
                if (!this.showingTrackInfo && !isOrientationChange) {
                    // 86400000 ms is one day (24 × 60 × 60 × 1000); a restored dialog keeps 0
                    // instead.
                    maxAgeMilliseconds = 86400000L;
                }

                this.loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builderx = new Playlist.PlaylistExpander(this);
                builderx.key = "Audio46136/playlist_384335_266178_46136";
                Playlist.PlaylistExpander builder = builderx.withResources(this, R.array.Audio46136_track_files, R.array.Audio46136_track_titles, R.array.Audio46136_track_descriptions, R.array.Audio46136_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.playlistId = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio46136_track_types, R.array.Audio46136_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Resumes the refresh spinner for an expansion already running.
            if (Audio46136_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change playback volume.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies others.
        this.applyThemeColors(-1);
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog, whose text onPrepareDialog fills; 3 is
     * an indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the info dialog clears showingTrackInfo, so it is not refilled
                        // or restored afterwards.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                return dialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and drops the pending item; removeDialog
                        // makes the next showDialog(3) build a new dialog.
                        if (Audio46136.this.trackInfoTask != null) {
                            Audio46136.this.trackInfoTask.cancel(true);
                            Audio46136.this.trackInfoTask = null;
                            Audio46136.this.pendingTrackInfoItem = null;
                            Audio46136.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;

                return dialog;
            }
            default: {
                dialog = super.onCreateDialog(id);
                return dialog;
            }
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or
     * removes it, and keeps refresh only when needRefreshAction holds. A spinner deferred by
     * updateRefreshItem starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item = null;
        if (this.shareOnActionBar) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and its references dropped before the activity goes
        // away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not marked processed also goes to the superclass,
     * including the two shuffle entries, which do not set the flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Share text prefers what the service is playing: its now-playing text wrapped in
            // listening_to, plus the URI for remote items. Without a track it falls back to the
            // playlist's current row, then to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                processed = true;
                break;
            }
        }

        boolean handled = processed;
        if (!processed) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state on every pause.
        this.savePlaylistState();
        this.configChanging = false;
    }

    /**
     * Fills managed dialogs each time they show. For 2 it writes the stored info fields, hiding
     * each section with its heading and divider when empty. For 3 it starts the fetch for
     * pendingTrackInfoItem, or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after layout; before the description
                                // is measured, ScrollView clamps the offset and the position would
                                // be lost.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Held in a final local so the listeners below keep the item even after the field
                // is cleared.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get station metadata through Downloader, unless their URI is
                    // the last one that failed, which goes straight to an info dialog without
                    // station data.
                    if (item.type.isLive()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            MetadataTask.Listener completed = new MetadataTask.Listener() {
                                @Override
                                public final void onMetadataLoaded(TrackMetadata info) {
                                    // A null result records the URI, so the next request for that
                                    // stream skips the fetch.
                                    if (info == null) {
                                        Audio46136.this.lastBadHtml = item.uri;
                                    }

                                    Audio46136.this.showTrackInfoDialog(item, info);
                                }
                            };
                            Downloader htmlTask = new Downloader(completed);
                            // Stored so cancelling the progress dialog or destroying the activity
                            // can cancel it.
                            this.trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        // Non-live tracks get tag metadata: assets through AssetMetadataTask,
                        // anything else through RemoteInfoTask; the shared listener fills title,
                        // artist, album and year, falling back to the item title and empty tags
                        // when metadata is null.
                        this.pendingTrackInfoItem = item;
                        MetadataTask.Listener completed = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                Audio46136.this.trackInfoTask = null;
                                Audio46136.this.pendingTrackInfoItem = null;
                                Audio46136.this.removeDialog(3);
                                Audio46136.this.trackInfoTitle = metadata != null ? metadata.title : item.title;
                                Audio46136.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                Audio46136.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                Audio46136.this.trackInfoYear = metadata != null ? metadata.year : "";
                                Audio46136.this.trackInfoShoutcast = "";
                                Audio46136.this.trackInfoDescription = item.description;
                                Audio46136.this.trackInfoScrollY = 0;
                                Audio46136.this.showingTrackInfo = true;
                                Audio46136.this.showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask innerTask = new AssetMetadataTask(completed);
                            this.trackInfoTask = innerTask;

                            try {
                                String fileToPlay = item.uri;
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "sounds" and URI "rain.mp3" open
                                // "sounds/rain.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileToPlay = playlistFolder + "/" + fileToPlay;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(fileToPlay);
                                innerTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset ends the fetch and shows the info dialog without
                                // metadata, posted to run after the current dialog preparation.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio46136.this.removeDialog(3);
                                            Audio46136.this.showTrackInfoDialog(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask innerTask = new RemoteInfoTask(completed);
                            this.trackInfoTask = innerTask;
                            innerTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.mainHandler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next loop pass.
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio46136.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                ;
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem offMenu;
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked entry reflects the saved preference, the same source the indicators
                // use.
                offMenu = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (offMenu != null) {
                    offMenu.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                offMenu = subMenu.findItem(repeatMenuId);
                if (offMenu != null) {
                    offMenu.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; a grant (0 is PERMISSION_GRANTED)
     * runs setAsSound for the pending row, code 3 becoming sound type 4. The pending request is
     * cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        // On return from the background an expandable playlist is refreshed along the route it was
        // left in: an expanded one is expanded again, a saved one reloaded with a one-day maximum
        // age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio46136_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks a configuration change in progress; onPause clears the flag.
        this.configChanging = true;
        Object retainedObject = super.onRetainCustomNonConfigurationInstance();
        return retainedObject;
    }

    /**
     * Saves the info dialog contents, fetch state and menu flags under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View view;
        // The scroll offset is captured only while the info dialog shows; otherwise no offset is
        // written to the bundle.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three local receivers and draws the current controls.
     * Each step is guarded by its own flag or null field, so repeated starts neither double-bind
     * nor double-register; onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        // BIND_AUTO_CREATE creates the cache service when needed; its connection callback then
        // starts the cache sync.
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (!this.serviceBound) {
            if (!this.serviceStarting) {
                this.serviceStarting = true;
                // The START action with player type 0 brings up the playback service; the flag 1
                // is BIND_AUTO_CREATE.
                Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                this.bindService(intent, this.playbackConnection, 1);
            }
        }

        if (this.audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Results of SetRingtoneService, success or error.
            filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Replies of the playlist manager: loaded, not loaded, saved, expanded and errors.
            filter = new IntentFilter("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Drawn before any connection arrives, this shows idle controls until onServiceConnected
        // refreshes them.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers, and
     * drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio46136_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        // A binding still pending counts too, since bindService was already called.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no primary color; otherwise the control bar takes it as background. The contrast
     * color becomes the active tint, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout frame = (LinearLayout)this.findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio46136.this.isPlayingCurrentPlaylist()) {
                if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                    intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch(playerState) {
                        // Preparing shows the pause button and resets progress so the new track
                        // starts at 0:00.
                        case Preparing: {
                            if (Audio46136.this.audioService != null) {
                                Audio46136.this.setTrackTitleText(Audio46136.this.audioService.getNowPlayingText());
                            }

                            Audio46136.this.updatePlayPauseButtons(true);
                            Audio46136.this.stopBlinking();
                            if (Audio46136.this.seekBar != null) {
                                Audio46136.this.seekBar.setProgress(0);
                            }

                            Audio46136.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Audio46136.this.seekBar == null) {
                                Audio46136.this.seekBar = (SeekBar)Audio46136.this.findViewById(R.id.seekbar);
                            }

                            if (Audio46136.this.seekBar != null) {
                                Audio46136.this.seekBar.setProgress(0);
                            }

                            Audio46136.this.setCurrentTimeText("0:00");
                            Audio46136.this.updatePlayPauseButtons(false);
                            Audio46136.this.stopBlinking();
                            // A real title is cleared on stop, while the no_track placeholder
                            // stays.
                            if (Audio46136.this.statusText != null && !Audio46136.this.statusText.equals(Audio46136.this.getString(R.string.no_track))) {
                                Audio46136.this.setTrackTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            // Playing redraws everything, which also restarts the once-per-second
                            // progress loop.
                            Audio46136.this.refreshPlaybackUi();
                            Audio46136.this.updatePlayPauseButtons(true);
                            Audio46136.this.stopBlinking();
                            break;
                        }
                        // Pausing starts the blinking time label.
                        case Paused: {
                            Audio46136.this.updatePlayPauseButtons(false);
                            if (Audio46136.this.blinker != null) {
                                Audio46136.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Rows are redrawn after every state change so their state marks follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio46136.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio46136.this.seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int trackPosition = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                        Audio46136.this.seekBar.setProgress(trackPosition);
                        String text = TimeFormatter.format(trackPosition);
                        Audio46136.this.setCurrentTimeText(text);
                    }
                } else {
                    if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                        // An empty text shows the no_track placeholder; a text arriving while the
                        // service is stopped and the title shows real text blanks the title
                        // instead.
                        if (title == null || title.length() == 0) {
                            title = Audio46136.this.getString(R.string.no_track);
                        } else if (Audio46136.this.audioService != null && Audio46136.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio46136.this.statusText != null && !Audio46136.this.statusText.equals(Audio46136.this.getString(R.string.no_track))) {
                            title = "";
                        }

                        Audio46136.this.setTrackTitleText(title);
                    } else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action) && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio46136.this.setTrackTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs playlists the manager loaded or expanded, and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false with no service
                // or when the service holds a different playlist, true when the service has none.
                boolean samePlaylist = true;
                if (Audio46136.this.audioService == null || Audio46136.this.audioService.getPlaylist() != null && !Audio46136.this.audioService.getPlaylist().isSamePlaylist(Audio46136.this.playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio46136.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46136.this.getShuffleMode();
                Playlist pl = Audio46136_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The loaded list takes the stored modes, is synced with the service, shown,
                    // and saved again.
                    Audio46136.this.playlist = pl;
                    Audio46136.this.playlist.repeatMode = repeatMode;
                    Audio46136.this.playlist.shuffleMode = shuffleMode;
                    Audio46136.this.syncServicePlaylist(Audio46136.this.playlist);
                    Audio46136.this.refreshPlaylistAdapter();
                    Audio46136.this.updateShuffleIndicator(Audio46136.this.getShuffleMode());
                    Audio46136.this.updateRepeatIndicator(Audio46136.this.getRepeatMode());
                    Audio46136.this.savePlaylist();
                    // Only a service that held this playlist, or none, receives the new instance.
                    if (samePlaylist) {
                        Audio46136.this.audioService.setPlaylist(Audio46136.this.playlist);
                        Audio46136.this.audioService.startIndex = 0;
                    }

                    Audio46136.this.refreshPlaybackUi();
                    // Restores the pause blink when the service is paused on this playlist.
                    if (Audio46136.this.audioService != null && Audio46136.this.isPlayingCurrentPlaylist() && Audio46136.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio46136.this.blinker != null) {
                        Audio46136.this.blinker.start();
                    }
                }
            } else {
                if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With no usable saved playlist, the list is expanded from the resources
                    // instead.
                    Audio46136.this.expandPlaylist();
                } else {
                    if (!"fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            return;
                        }

                        // Among errors only a failed expansion needs action: stopping the spinner
                        // that expandPlaylist started.
                        if ("fr.norvivan.naturesounds.Audio46136.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                            if (status == null) {
                                return;
                            }

                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                            switch(playlistStatus) {
                                case ERROR_SAVING: {
                                    return;
                                }
                                case ERROR_LOADING: {
                                    return;
                                }
                                case ERROR_EXPANDING: {
                                    Audio46136.this.stopRefreshAnimation();
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }

                        return;
                    }

                    // Expansion result: installed like a load but without a save, since the expand
                    // request already asked the manager to save, and the refresh spinner stops
                    // even when no playlist came back.
                    boolean setPlaylistAfterExpand = true;
                    if (Audio46136.this.audioService == null || Audio46136.this.audioService.getPlaylist() != null && !Audio46136.this.audioService.getPlaylist().isSamePlaylist(Audio46136.this.playlist)) {
                        setPlaylistAfterExpand = false;
                    }

                    Playlist.RepeatMode repeatModexpand = Audio46136.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleModexpand = Audio46136.this.getShuffleMode();
                    Playlist pl = Audio46136_PlaylistManager.getCurrentPlaylist();
                    if (pl != null) {
                        Audio46136.this.playlist = pl;
                        Audio46136.this.playlist.repeatMode = repeatModexpand;
                        Audio46136.this.playlist.shuffleMode = shuffleModexpand;
                        Audio46136.this.syncServicePlaylist(Audio46136.this.playlist);
                        Audio46136.this.refreshPlaylistAdapter();
                        Audio46136.this.updateShuffleIndicator(Audio46136.this.getShuffleMode());
                        Audio46136.this.updateRepeatIndicator(Audio46136.this.getRepeatMode());
                        if (setPlaylistAfterExpand) {
                            Audio46136.this.audioService.setPlaylist(Audio46136.this.playlist);
                            Audio46136.this.audioService.startIndex = 0;
                        }
                    }

                    Audio46136.this.stopRefreshAnimation();
                }
            }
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
}
