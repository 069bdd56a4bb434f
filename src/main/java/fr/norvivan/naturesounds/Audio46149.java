/*
 * Shows a fixed set of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. It also binds AudioCacheService to
 * track download state. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved in the background by Audio46149_PlaylistManager, which reports back through
 * local broadcasts. The `playlist` field is handed to the player with setPlaylist, and each
 * hand-over is paired with startIndex = 0; when the player already holds the same playlist, the
 * activity adopts the player's object instead. onStart binds both services and registers the
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them. The shuffle
 * and repeat modes stored in shared preferences win over the playlist's own modes whenever a
 * playlist is adopted.
 */
package fr.norvivan.naturesounds;

import android.app.AlertDialog;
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

public class Audio46149 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt
     * Audio46149_PlaylistManager.getCurrentPlaylist() under the stored modes. LOADED also saves it
     * back, refreshes the controls and restarts the blinker when the player is paused. EXPANDED
     * instead stops the refresh spinner. NOT_LOADED starts an expansion, so a failed load falls
     * through to a rebuild that comes back here as EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            // `playing` is worked out before `playlist` is replaced. It ends true when the player
            // is bound and holds either no playlist or the same playlist as the old field. For
            // example, if the player holds another screen's playlist, `playing` is false and the
            // player is not handed the new list.
            if ("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playing = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }
                // The modes are read before the field changes, so any fallback inside
                // getRepeatMode or getShuffleMode still sees the old playlist. The loaded playlist
                // then takes these modes in place of the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46149_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current track and playback state over to the new object
                    // and hands it to the player, so a reload does not lose the position in the
                    // list.
                    sameTracksReset(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist, now carrying the current modes, back to
                    // Audio46149_playlist.json through the manager service.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused session on this playlist shows the blinking time, matching the
                    // Paused case in AudioServiceReceiver.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the list is rebuilt from the resource
                // arrays. The manager answers with PLAYLIST_EXPANDED, which is handled below.
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playing = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46149_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sameTracksReset(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh spinner never stays on
                // after an expansion finishes.
                hideRefreshProgress();
            } else if ("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* no-op */
            } else if ("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws on a name that PlaylistStatus
                // lacks. Of the listed cases, only ERROR_EXPANDING changes the screen, by stopping
                // the refresh spinner.
                String statusCode = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the player holds this
     * activity's playlist. Broadcasts about a playlist started from another screen leave this
     * screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                int position;
                String text;
                if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                    intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                    switch (state) {
                        // Preparing shows the title from the service, the pause button and a
                        // zeroed seek bar. It also stops the blinker and makes the time visible
                        // again.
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
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        // onStop clears seekBar, so it is looked up again here. The title is
                        // blanked unless it already reads no_track, so an idle "no track" label
                        // survives a stop.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so they can show the new playback state.
                    // recyclerView is set in onCreate and is assumed non-null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position goes to the seek bar as is, so it must use the same unit as
                    // getDuration, which updateControls sets as the bar's maximum.
                    if (seekBar != null) {
                        position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    return;
                } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While the player is stopped, any other text
                    // is blanked instead, matching the Stopped case above.
                    text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                    return;
                } else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
                    /* no-op */
                } else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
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

    /**
     * Background pass that brings every cache entry for the current playlist in line with the
     * files on disk and with the player. It returns a Boolean telling whether any entry changed,
     * and onPostExecute then redraws the list. `activity` must be set before execute, as
     * cacheConnection does. The loops stop early once the task is cancelled, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio46149 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramsObject) {
            // Player and playlist are read once. A playlist swapped in while the task runs is not
            // seen by this pass.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean needSync = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean isOnline = NetworkUtils.isAvailable();
                if (audioService != null) {
                    boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the one the player holds, the player's item is
                    // replaced by AudioItem.empty(), so the play-state step below is skipped for
                    // every row.
                    AudioItem item = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int q = currentPlaylist.size();
                    for (int i = 0; i < q && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(item);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean onDevice;
                                // A kept entry whose file has vanished loses its keep flag. A
                                // DOWNLOADED entry gets the flag when its file exists and drops to
                                // NONE when it does not. For example, DOWNLOADED with the file
                                // present leads to setKeepInCache(url, true) and needSync = true.
                                if (cacheItem.keepInCache) {
                                    // The on-device test needs the storage as well as a non-empty
                                    // path to an existing file.
                                    onDevice = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!onDevice) {
                                        activity.cacheService.setKeepInCache(url, false);
                                        needSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    onDevice = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (onDevice) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needSync = true;
                                }
                                // A QUEUED entry is re-enqueued only while the network is up, and
                                // only for downloadable, non-live items. An entry still marked
                                // PLAYING or STREAMING that is no longer the player's current item
                                // is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needSync = true;
                                }
                            }
                            // The player's current item takes STREAMING, PLAYING or PAUSED from
                            // the service. When the service is neither playing nor paused,
                            // `continue` leaves the entry and needSync as they were.
                            if (isPlaying && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playState);
                                needSync = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file checks run. The `continue` statements
                    // skip entries needing no change, so needSync becomes true only when a flag or
                    // status was actually written.
                    int q = currentPlaylist.size();
                    for (int i = 0; i < q && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean onDevice;
                                if (cacheItem.keepInCache) {
                                    onDevice = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (onDevice) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepInCache(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    onDevice = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (onDevice) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needSync = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // AsyncTask is used raw here, so the flag comes back boxed as an Object.
            return new Boolean(needSync);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean didSync = (Boolean) obj;
            if (!isCancelled() && didSync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();
    /**
     * Track whose info is being fetched for dialog 3. It is kept across recreation under
     * "GettingTrackInfo", and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it, and onPrepareDialog
     * restores it after layout.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * trackInfoTitle through trackInfoShoutcast hold the text that showTrackInfo fills in and
     * onPrepareDialog shows in dialog 2. They travel through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Uri of the last live item whose metadata came back empty or missing. isNewHtml compares
     * against it so the same stream is not fetched again. It is volatile because showTrackInfo's
     * posted runnable writes it.
     */
    volatile String lastHtml;
    /**
     * Mirror of the text last passed to setTrackTitle. Several methods compare it with the
     * no_track string to tell an idle label from a real title.
     */
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * True once bindService for the cache succeeded, so onStop unbinds only a binding that exists.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist goes through the manager's load and expand path. It decides whether
     * the refresh action is shown, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first of refreshList
     * or playerConnection to find the player idle starts track 0, then clears it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A spinner was asked for before the options menu existed. onCreateOptionsMenu starts it once
     * the refresh item is available.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * -1 means not yet set. onCreate fills it from AppNames.getIndex, and the share text passes it
     * to AppNames.getName.
     */
    int accentColor = -1;
    private Playlist playlist;
    private CacheConnection cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * lightColor and darkColor are replaced in applyColors. Light tints the active controls and
     * text, dark tints the inactive shuffle and repeat indicators.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;
    /**
     * serviceBound is set when the player connection arrives. serviceBindRequested is set as soon
     * as a bind is asked for. Either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It is used once, then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type (1 to 3) and track held while a permission or settings request is in flight, so
     * its result can resume the same action. -1 means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;


    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
        // The up navigation is offered only when the theme checker reports the "material" theme
        // for this activity.
        return parentHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order of precedence: stored preference, then the playlist's mode, then the player's, then
     * SEQUENTIAL. Because getString has a default, the later fallbacks apply only when getPrefs
     * returns null. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same precedence as getShuffleMode: preference, then playlist, then player, then OFF. The
     * stored name is read under "REPEAT_MODE".
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The list scroll index and
     * playback state go to the activity's own getPreferences(0) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
    }

    /**
     * Shows the playlist: it creates the adapter on first use and otherwise swaps the playlist
     * into it, then restores the saved scroll row. After that it consumes any auto-play request.
     * An explicit autoPlayTrack wins over autoPlayPending, which starts track 0. Both play only
     * when the player is stopped, or is paused on a different playlist. For example, a player
     * paused on this same playlist is left paused.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46149));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        if (playlist != null && audioService != null) {
            // Without a bound player this whole block is skipped, so autoPlayPending survives
            // until playerConnection handles it.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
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
     * The view is found lazily and kept for later calls. A missing view makes the call do nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons still see
     * the intended title.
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
     * True when the player holds the same playlist as this activity, whether or not anything is
     * audible.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed. From API 23, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user. Confirming opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes setAsSound from
     * there. Any other button or a cancel clears the pending values.
     */
    private void requestWriteSettings(int audioType, int track) {
        permissionRequestType = audioType;
        permissionRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Both buttons get the same listener. Callers tell them apart by the `which` argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Counts a device as a phone when no TelephonyManager is returned or its phone type is not 0.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The pause button shows only when `playing` is true and the player holds this playlist;
     * otherwise the play button shows. For example, playing=true while another screen's playlist
     * is loaded still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = false;
        if (playing) {
            showPlay = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh item's action view serves as the spinner. Before the menu exists, the request is
     * remembered in startProgressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    // Request codes 1, 2 and 3 map to the sound types 1 (ringtone), 2 (notification) and 4 (alarm).
    private void setAsSound(int audioType, int track) {
        // The pending type and track are stored before any check, so a permission result arriving
        // later can resume the same track. A direct success clears them at once.
        permissionRequestType = audioType;
        permissionRequestTrack = track;
        // When the storage permission is already granted, the sound is set straight away. Menu
        // types 1, 2 and 3 become ringtone types 1, 2 and 4.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (audioType) {
                case 1:
                    setRingtone(track, 1);
                    break;
                case 2:
                    setRingtone(track, 2);
                    break;
                case 3:
                    setRingtone(track, 4);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -2:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Audio46149.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                            return;
                        default:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
            });
        } else {
            // The request code is the menu type 1 to 3, which onRequestPermissionsResult maps back
            // to the ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, audioType);
        }
    }

    /**
     * Needs external storage in the "mounted" state and a valid index in the playlist. Live
     * streams are refused, and a ringtone needs a phone. Otherwise the item, the playlist folder
     * and the type go to SetRingtoneService, which reports back with the broadcasts
     * SetRingtoneReceiver is registered for. Each failure shows a toast.
     */
    private void setRingtone(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // The toast names the sound type through getSoundTypeName, so `type` must be
                    // 1, 2 or 4 here.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4. Any other value throws IllegalArgumentException, so callers must
     * pass the already mapped type.
     */
    private String getSoundTypeName(int audioType) {
        int resourceId;
        switch (audioType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return getString(resourceId);
    }

    /**
     * Sets the mode on the activity's playlist and on the player's, shuffling each when the mode
     * is SHUFFLE. It then stores the mode with a synchronous commit and toasts when a message is
     * given. The menu passes null, so choosing from the menu shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle;
                // The player's list is shuffled only when its order differs from the activity's. A
                // list whose order already matches, such as the same object shuffled just above,
                // is not shuffled a second time.
                if (playlist == null) {
                    doShuffle = true;
                } else if (servicePlaylist.hasSameOrder(playlist)) {
                    doShuffle = false;
                } else {
                    doShuffle = true;
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the player and the playlist, redraws the indicator and stores it under
     * "REPEAT_MODE". It toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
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
     * Stores the first fully visible row, along with the playlist's playback state name and
     * current index, in the activity's preferences. When no row is fully visible the row reads -1
     * and is stored as 0. refreshList reads "listIndex" back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The manager takes the playlist from the static setCurrentPlaylist, not from the intent, so
     * it must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.SAVE", null, this, Audio46149_PlaylistManager.class);
        saveIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46149_playlist.json");
        Audio46149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Stops the blinker and leaves the current-time view visible. It does nothing until both the
     * blinker and the view exist.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it light. SEQUENTIAL and any other mode reset
     * the shuffle icon and tint it dark.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = darkColor;
                    break;
                case SHUFFLE:
                    color = lightColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in dark, ONE_TRACK the repeat-one icon in light, and
     * ALL_TRACKS the plain icon in light.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = darkColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = lightColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = lightColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means take the text colour of the toolbar theme. Any other value is used directly as the
     * light colour. darkColor starts equal to light and is derived through getInactiveColor when a
     * toolbar theme resolves. Light goes to the buttons and time texts, dark to both indicators,
     * which updateShuffleIndicator and updateRepeatIndicator later retint per mode.
     */
    private void applyColors(int activityColor) {
        if (activityColor == -1) {
            int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                lightColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeStyle));
            }
        } else {
            lightColor = activityColor;
        }
        darkColor = lightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            darkColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarTheme), lightColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(lightColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(lightColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTextView2 = (TextView) findViewById(R.id.time_total);
        if (timeTextView2 != null) {
            timeTextView2.setTextColor(lightColor);
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Syncs the controls with the player. When the player holds this playlist, the seek bar is
     * enabled and given the duration as maximum. The position and times are filled in, a seek
     * listener is attached, and progressUpdater starts while playing. Otherwise everything resets
     * to the idle "0:00" and no_track state. A position or duration of -1 shows as "0:00".
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enableSeekBar = false;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                enableSeekBar = true;
            }
            if (enableSeekBar) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is missing, no title is recorded,
                    // or the title still reads no_track. A real title already on screen is kept.
                    if (!(trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1) {
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh chain. progressUpdater reposts itself only
                        // while the player keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            String zeroTime = "0:00";
            setCurrentTime(zeroTime);
            setTotalTime(zeroTime);
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative positions are ignored, so taps that resolve to no row do nothing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands the activity's playlist to the player and starts it at the playlist's current
     * index, or 0 without a playlist. Prev and next ask the player to move when it holds this
     * playlist. Otherwise they only move the playlist's cursor and redraw the rows. Shuffle
     * toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // For example, with another playlist playing, prev only calls playlist.previous(),
                // so the highlighted row moves without any sound.
                if (isPlayingCurrentPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode is read fresh from preferences, so the toggle follows the stored
                // value rather than the playlist's.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id != R.id.indicator_repeat) {
            } else {
                // Ids other than the repeat indicator fall into the empty branch above and do
                // nothing.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background alone. The accent colour is always
     * passed on to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryAccentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout hiddenMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (hiddenMusicControls != null) {
                hiddenMusicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(primaryAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The controls stub is inflated first because the click listeners and colour lookups below
     * need its views. Saved state is restored next, then the launch extras, and then the playlist
     * is prepared. When the manager is already loading, the receivers registered in onStart
     * deliver the result instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46149_activity_title);
        // setInflatedId(View.NO_ID) leaves the inflated layout with whatever id it declares, so
        // later lookups by R.id.music_controls reach the inflated controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed once per instance; a value other than -1 is kept.
        if (accentColor == -1) {
            accentColor = AppNames.getIndex(this);
        }
        boolean wasShowingTrackInfo;
        // A pending track info request also counts as showing info, which makes the age passed to
        // loadPlaylist 0 below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        boolean restarted;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            restarted = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            restarted = false;
        }
        // Only a fresh launch, with no saved state and no notification flag, asks to auto-start
        // track 0.
        autoPlayPending = savedInstanceState == null && !restarted;
        // When no load is running, an expandable playlist is loaded through the manager, which
        // answers later by broadcast. Otherwise the playlist is built here from the four resource
        // arrays and shown at once.
        if (!Audio46149_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46149_track_types, R.array.Audio46149_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist younger than one day is reused unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46149/playlist_384335_266178_46149";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio46149_track_files, R.array.Audio46149_track_titles, R.array.Audio46149_track_descriptions, R.array.Audio46149_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example across a recreation. The flags are set only
            // without saved state, and the spinner returns while an expansion is in flight.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46149_track_types, R.array.Audio46149_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio46149_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys control the given stream while this screen is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies the accent.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill it,
     * and closing it clears showingTrackInfo. Dialog 3 is the progress dialog shown while info
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling stops the task and removes the dialog so it is built fresh next time.
            // With no pending task, the cancel does nothing further.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. A repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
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
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
     * The refresh item is kept, and remembered in refreshMenuItem, only when needRefreshAction is
     * set. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set to null when the item is removed, so the spinner calls become
        // no-ops.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * The shuffle items are not marked handled, so they also reach super. The repeat items count
     * as handled only when a playlist exists. Refresh stores the scroll state, then rebuilds the
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The player's current track is described first: "listening to" with its text, plus
            // the uri for remote items. Without one, the playlist's current item is used through
            // describeItem. An empty result falls back to the app name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, new Object[]{AppNames.getName(this, accentColor)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The scroll offset is read from the dialog only while it is showing. Otherwise the field
     * keeps its last value and is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is stored only when the dialog's scroll view exists.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists reload here. A status of EXPANDED leads to a fresh expansion.
     * SAVED leads to a load of the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Audio46149_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Dialog 2 shows each optional field (artist, album, year, stream status, description) with
     * its heading and line only when the text is non-empty. An empty title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is restored by posting, so it runs after the dialog's layout. It
                    // is reached only when a description is shown, since an empty description
                    // returns earlier.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live items are fetched with Downloader only when their uri differs from
                // lastHtml. A failure there shows the info with empty metadata rather than an
                // error. The same uri as the last empty result shows empty info at once.
                if (audioItem.type.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Downloader httpMetadataTask = new Downloader(new MetadataTask.Listener() {
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            public final void onMetadataFailed() {
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }

                            public final void addInfo(String message, String detail) {
                            }

                            public final boolean isCancelled() {
                                return false;
                            }
                        });
                        pendingTask = httpMetadataTask;
                        httpMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
                    public final void onMetadataLoaded(TrackMetadata metadata) {
                        showTrackInfo(audioItem, metadata);
                    }

                    public final void onMetadataFailed() {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio46149.this);
                                    builder.setTitle(audioItem.title);
                                    builder.setMessage(R.string.unable_to_retrieve_track_info);
                                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        }
                    }

                    public final void addInfo(String message, String detail) {
                    }

                    public final boolean isCancelled() {
                        return false;
                    }
                };
                // Asset tracks are opened from the app assets under the playlist folder. For
                // example, folder "sounds" and uri "rain.mp3" open "sounds/rain.mp3", while an
                // empty folder opens "rain.mp3". An IOException clears the pending state and shows
                // the error alert.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                    pendingTask = assetMetadataTask;
                    try {
                        String filename;
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                            filename = path;
                        } else {
                            filename = folder + "/" + path;
                        }
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio46149.this);
                                    builder.setTitle(audioItem.title);
                                    builder.setMessage(R.string.unable_to_retrieve_track_info);
                                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its uri by RemoteInfoTask.
                RemoteInfoTask urlMetadataTask = new RemoteInfoTask(metadataCallback);
                pendingTask = urlMetadataTask;
                urlMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item is recorded, so only the generic error alert is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Audio46149.this);
                        builder.setTitle(R.string.unable_to_retrieve_track_info_title);
                        builder.setMessage(R.string.unable_to_retrieve_track_info);
                        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                });
            }
        }
    }

    /**
     * Binds the cache service with auto-create and the player with a START intent, and registers
     * each receiver only if it is not already registered. updateControls shows the idle state
     * until the player connection arrives.
     */
    @Override
    protected void onStart() {
        IntentFilter audioFilter;
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, 1);
        }
        if (audioReceiver == null) {
            audioFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            audioFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            audioFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            audioFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            audioFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            audioFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("fr.norvivan.naturesounds.Audio46149.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services and unregisters the three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio46149_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The seek bar and title views are dropped so the next lookup finds the current views. The
        // spinner is collapsed because the menu may be rebuilt.
        titleBlinker.stop();
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * For example, title "Rain", no album, artist "A" and year "2010" give "Rain (A, 2010)",
     * followed by the URL when it is shareable. Without a title, the URL alone is used. The result
     * is wrapped in the listening_to string unless it is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            }
        }
        // An item with neither title nor uri gives an empty string. Callers then substitute the
        // app-name text.
        return description.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{description});
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position. Groups are
     * 6 info, 1 ringtone (only on a phone), 2 notification, 3 alarm and 4 share. A row whose
     * position is not valid gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to super. Groups 1 to 3 first check the write-settings grant and ask
     * for it when missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Opening dialog 3 starts the fetch in onPrepareDialog, which reads pendingItem set here.
        if (group == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLive();
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem audioItem;
        Intent doActionIntent;
        switch (group) {
            case 1:
                // setAsSound gets the menu type 1 to 3. It checks storage permission and maps the
                // type to ringtone type 1, 2 or 4.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackToShare = playlist.getItem(index);
                        if (trackToShare != null) {
                            String description = describeItem(trackToShare);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, new Object[]{AppNames.getName(this, accentColor)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", description);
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
                return true;
            // Downloads a track and then plays it. A PLAY intent for AudioService carries the
            // index, playlist id, manager action prefix, title and a pending load of the saved
            // playlist. It is wrapped in a PendingIntent for the cache service, given straight to
            // a bound cache service or else sent with a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;
                        doActionIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                        doActionIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
                        doActionIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            doActionIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        doActionIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46149_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            doActionIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio46149_PlaylistManager.createLoadIntent(this, "Audio46149_playlist.json");
                        // Each PendingIntent gets a new request code from IdGenerator, so one made
                        // for another track is not matched and reused.
                        doActionIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, doActionIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without auto-play. It applies only to downloadable, non-live
            // items.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            doActionIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            doActionIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            doActionIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                            startService(doActionIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelledItem = playlist.getItem(index);
                    if (cancelledItem != null) {
                        cacheService.cancelDownload(cancelledItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the player holds. Auto-play is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the stored position. The playing current track also seeks to 0. Other tracks
            // are reset only while the cache service is bound. The rows are redrawn only when
            // something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or with a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            doActionIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            doActionIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            startService(doActionIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the manager to load Audio46149_playlist.json if it is younger than maxAgeMilliSecs. The
     * answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.LOAD", null, this, Audio46149_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46149_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying the key, source, modes and id, since the manager
     * reads it statically. It then passes the four resource array ids. SAVE_AFTER_EXPANDING writes
     * the result to the file that loadPlaylist reads. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46149.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46149_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46149/playlist_384335_266178_46149";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio46149_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46149_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46149_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46149_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46149_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46149_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands newPlaylist to the player, keeping its place. The player's list is compared with the
     * `playlist` field, which callers have already set to newPlaylist. When it is a different
     * object for the same playlist, the current index is carried over. The player's index is kept
     * when its item matches the player's current item; otherwise that item is looked up in
     * newPlaylist by identity, then by uri. For example, a current item found at 5 sets index 5.
     */
    private void sameTracksReset(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Moves the playlist's cursor, then starts playback only when the adapter has an item at
     * `index` and the player is bound. Auto-play is turned off and PLAY is sent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the player is not yet connected, it is bound with the same intent.
            // playerConnection then refreshes the controls.
            if (serviceBound) {
                updateControls();
                return;
            }
            serviceBindRequested = true;
            bindService(intent, playerConnection, 1);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A null uri never counts as new, nor does the uri recorded in lastHtml.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Cancels any running metadata fetch so it cannot call back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the menu types that setAsSound used. A first result of 0 sets
     * ringtone type 1, 2 or 4. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    setRingtone(permissionRequestTrack, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setRingtone(permissionRequestTrack, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setRingtone(permissionRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Code 50 comes from requestWriteSettings. Once writing is allowed and a request is pending,
     * setAsSound resumes it; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(permissionRequestType == -1 || permissionRequestTrack == -1)) {
                    setAsSound(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the seek bar and time, then reposts itself after 1000 ms only while the player is
     * still playing. A pause or stop ends the chain until updateControls starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                String position;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    position = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    position = "0:00";
                }
                setCurrentTime(position);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Each tick gives the current-time view the other of two visibility values (0 or 4) and flips
     * titleBlinkOn.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int i;
                TextView textView = timeCurrentView;
                if (titleBlinkOn) {
                    i = 0;
                } else {
                    i = 4;
                }
                textView.setVisibility(i);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * May be called from a task's callback, so the pending state is cleared here and all dialog
     * work is posted to the handler. Dialog 3 is removed before dialog 2 is shown with the new
     * fields, and the scroll offset starts at 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String titleMessage;
                    // Without stream metadata the title alone is shown. Otherwise the stream description
                    // follows after a blank line, and the status section lists online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (!audioItem.type.isLive() || metadata == null || metadata == TrackMetadata.empty()) {
                        title = audioItem.title;
                        titleMessage = "";
                    } else {
                        String onlineStatus;
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            title = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        if (metadata.online != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        String listenersCurrent = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        titleMessage = new StringBuilder(onlineStatus).append(lineSeparator).append(listenersCurrent).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)})).toString();
                    }
                    trackInfoTitle = title;
                    // Album, artist and year come from a file's tags, when it has them.
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = titleMessage;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String html = audioItem.uri;
                    // Recording the uri only for missing or empty metadata makes a repeat request
                    // for the same live stream skip the download.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastHtml = html;
                    }
                }
            });
        }
    }


    /**
     * On connect, points the cache service at its data files and starts a CacheSyncTask. The task
     * reads the cache service through the activity, so it runs only once the binding exists.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46149_cache.dat");
            // Brings the cache states in line with the playlist and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio46149.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * On connect, refreshes the controls and blinks if the player is paused on this playlist. It
     * then reconciles playlists and finally handles any pending auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no or an empty playlist is given this one. A player holding the
                // same playlist is kept, and the activity adopts the player's object so both share
                // order and cursor. A different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Computed after the reconcile, so a player just given this playlist counts as the
                // same playlist when paused and is not auto-started. For example, a fresh launch
                // with the player stopped plays track 0.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

}
