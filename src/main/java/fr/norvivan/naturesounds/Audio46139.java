/*
 * Shows one audio playlist as a list with a player bar, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService, both reached directly through
 * their binders. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters, so service fields and receivers
 * are live only between those two calls. The playlist is either built at once from resource arrays
 * or requested from the playlist manager service, whose LOADED or EXPANDED broadcast hands it
 * back; it is then passed on to the player service with the current index carried over. Shuffle
 * and repeat choices live in shared preferences and are pushed to both the shown playlist and the
 * service's. Context menus lead to a permission chain for setting sounds, sharing, a track info
 * dialog fed by background tasks, and cache actions.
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
import android.content.res.Resources;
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
import fr.norvivan.naturesounds.CacheItem.CacheState;
import fr.norvivan.naturesounds.Playlist.AdvanceReason;
import fr.norvivan.naturesounds.Playlist.RepeatMode;
import fr.norvivan.naturesounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio46139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog;
     * REQUEST_WRITE_SETTINGS is the result code onActivityResult watches for when the system
     * write-settings screen returns. The numbers overlap the DIALOG_REQUEST_* values below, but
     * those are never passed to showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each of these is stored in pendingPermissionType and used as the request code for
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on the code to
     * tell which kind of sound was asked for.
     */
    private static final int DIALOG_REQUEST_RINGTONE = 1;
    private static final int DIALOG_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int DIALOG_REQUEST_ALARM_SOUND = 3;

    /**
     * Sound kinds sent to SetRingtoneService in the RINGTONE_TYPE extra; getRingtoneTypeName turns
     * them into display strings and throws IllegalArgumentException for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Group ids of the long-press menu built in onCreateContextMenu; each menu item's id is the
     * track position, and onContextItemSelected dispatches on the group and reads the position
     * back from the id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids for per-track playback and cache actions that onContextItemSelected handles;
     * onCreateContextMenu in this class adds none of them, so they reach this activity on menu
     * items carrying the track position as the item id.
     */
    private static final int LIST_ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int LIST_ITEM_MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int LIST_ITEM_MENU_GROUP_CANCEL = 13;
    private static final int LIST_ITEM_MENU_GROUP_PLAY = 14;
    private static final int LIST_ITEM_MENU_GROUP_PLAY_SHUFFLED = 15;
    private static final int LIST_ITEM_MENU_GROUP_PAUSE = 16;
    private static final int LIST_ITEM_MENU_GROUP_STOP = 17;
    private static final int LIST_ITEM_MENU_GROUP_RESTART_TRACK = 18;
    private static final int LIST_ITEM_MENU_GROUP_DELETE_CACHED_COPY = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is in use.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Holds the swatch color last given to onToolbarSwatchReady, which also paints the controls
     * background with it.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists. Several paths
     * compare it with the no_track string to choose between overwriting and blanking the title,
     * and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder when playerConnection connects and cleared in onDestroy; it is null
     * until binding completes, which is why nearly every UI path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bound turns true on connection; binding turns true when bindService is issued and stays true
     * until onStop, so onStart never binds twice and onStop knows an unbindService call is due.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each connection of the cache service and cancelled in onStop so it does not keep
     * running after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track info dialog; showTrackInfo fills them,
     * onPrepareDialog reads them, and they go through the instance state so the dialog can be
     * filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, read by
     * onPrepareDialog to start the fetch, and cleared on success, failure or cancel; it is saved
     * as a parcelable, so a fetch still running at recreation starts again.
     */
    AudioItem pendingTrack;
    /**
     * Fetch in progress, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; cleared when its result is posted back.
     */
    MetadataTask metadataTask;
    /**
     * Stream uri whose last metadata fetch came back null; isNewHtml compares against it so that
     * uri is not fetched again and empty metadata is shown instead. It is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand; it
     * chooses between loading through the manager and building the list directly, and governs
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by onCreate only on a fresh creation not started from a notification; consumed at most
     * once, when both the playlist and the service exist, starting track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshWanted stores a request to show refresh progress made before the menu item existed,
     * and onCreateOptionsMenu replays it; refreshNeeded decides whether the refresh item stays in
     * the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshWanted;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The playlist shown here; when the service already holds the same playlist, this field is
     * pointed at the service's instance so both sides share index and state.
     */
    private Playlist playlist;
    private CacheConnection cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index given to AppNames for the fallback share text; -1 until onCreate looks it up.
     */
    int appIndex = -1;
    /**
     * Remember which sound request and which track wait on a permission dialog or the settings
     * screen; -1 means none. Every path that completes or abandons the request puts both back to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so each showToast call updates and shows the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Tint for player controls and texts (default) and for the shuffle and repeat indicators
     * (active); applyThemeColors recomputes both, and the initial value applies only until it
     * runs.
     */
    private int colorDefault = -536870913;
    private int colorActive = -536870913;
    /**
     * Same roles as the cache service flags above, for the player service binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each titleBlinker tick; the visibility applied is the one before the flip.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so results from
     * background metadata tasks are posted through it to touch views.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayPending and is reset after its single attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service; the binder exposes the service object, so the activity
     * calls its methods directly instead of only sending intents.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service object is taken from the binder's serviceRef; the steps below test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track of this playlist must show a steady time, so any blinking left
            // running from an earlier state broadcast is stopped.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused))
            {
                if (titleBlinker != null)
                    titleBlinker.stop();
            }
            if ((playlist != null) && (audioService != null))
            {
                // Computed before the service's playlist is touched below: auto-play is allowed
                // only if the service is stopped, or paused on a different playlist. Example: a
                // service paused on this same playlist gives false, so reopening the screen does
                // not restart playback.
                boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist that is this same playlist, the
                // activity adopts the service's instance and points the adapter at it, so index
                // and state are shared; a different non-empty playlist in the service is left
                // alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, receives the one shown here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Deferred auto-play that waited for the binding: a track requested by the intent
                // wins over the generic start at track 0. Both flags are cleared whether or not
                // playback started, so the attempt happens once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the modes stored in preferences, read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Reached through the binder like the player service; the flag lets onStop know
            // unbinding is needed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is set and this screen's own cache file is loaded before the sync
            // task below reads entries from the service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio46139_cache.dat");
            // Brings the cache states in line with the playlist and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The sync task is not cancelled here; it stops on its own once audioCacheService
            // calls fail or onStop cancels it.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Shows the time when timeVisible is true and hides it otherwise, then inverts the flag,
        // so successive ticks alternate between visible and invisible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself on the seek bar while the
     * service plays; the first check that finds playback stopped ends the chain, and
     * refreshPlayerUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the time text then
                    // shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context androidContext, Intent intent)
        {
        }
    }
    
    /**
     * Reacts to player broadcasts; each action is dropped unless the service holds the playlist
     * shown here, so playback started from another screen leaves this bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context androidContext, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // state and NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // Play button shown and the time text stops blinking, staying as it was.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                        titleBlinker.stop();
                    break;
                // Bar and time go back to zero and the time blinks; a title other than the
                // no_track text is blanked, while no_track itself, or a null status, stays.
                case Stopped:
                    // The seek bar reference is cleared in onStop, so it is looked up again before
                    // being reset.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    if ((statusText != null)
                        && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // refreshPlayerUi reads duration and position from the service and starts the
                // once-a-second progress polling.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    break;
                // A track being prepared already shows its now-playing text, a pause button and a
                // zeroed bar.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                 default:
                     break;
                }
                // Rows reflect the playback state, so the whole list is redrawn after each state
                // broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekToPosition = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekToPosition);
                    setCurrentTimeText(TimeFormatter.format(seekToPosition));
                }
            }
            else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or absent text becomes the no_track string. A non-empty text is
                // replaced by a blank while the service is stopped and the title shows something
                // other than no_track, matching the Stopped case. Example: stopped service,
                // current title "Rain", new text "Wind" gives a blank title.
                String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null)
                         && (audioService.getPlaybackState() == PlaybackState.Stopped)
                         && (statusText != null)
                         && (!statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            }
            else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String error = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    
    /**
     * Brings the cache records in line with the files and the player on a background thread.
     * Entries whose file is gone lose their keep flag, downloaded entries with a file gain it,
     * queued downloads are enqueued again when the network is up, and the current item's status
     * follows the service. The playlist and service are read into locals once at the start.
     */
    final class CacheSyncTask 
        extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist = Audio46139.this.playlist;
            AudioService audioService = Audio46139.this.audioService;
            // Set whenever a record is changed, so onPostExecute knows whether the list must be
            // redrawn.
            boolean modified = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                // Storage and network availability are sampled once for the whole pass, not per
                // item.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isAvailable();
                boolean fileUnusable;
                // With a service, the current item is needed to decide which entry may keep a
                // playing status; without one, the else branch runs only the file checks.
                if (audioService != null)
                {
                	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // For a different playlist the compared item is AudioItem.empty(); isCurrent
                    // is used only together with samePlaylist below, so its value has no effect in
                    // that case.
                    if (samePlaylist)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size; ++index)
                    {
                        // if task is cancelled, abort all processing
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(index);
                        // Null entries are skipped without touching the cache.
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // Only uris the cache already knows are checked against their files; the
                        // playing or paused status for the current item further down is written
                        // even when no record exists yet.
                        if (audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepInCache)
                            {
                                // fileUnusable ends up true exactly when the storage is unavailable,
                                // the entry has no filename, or its file no longer exists under
                                // the cache path; in that case the keep flag is cleared. An entry
                                // with the storage and its file present keeps the flag and is not
                                // counted as modified.
                                fileUnusable = (!storageAvailable) || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                if (fileUnusable)
                                {
                                    audioCacheService.setKeepInCache(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                // For a downloaded entry not yet marked to keep, the same test
                                // picks between two outcomes: reset the status to NONE when the
                                // storage or the file is gone, otherwise mark the entry kept. Either
                                // way the record changes, so modified is set unconditionally.
                                fileUnusable = (!storageAvailable) || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                if (fileUnusable)
                                    audioCacheService.setStatus(uri, CacheState.NONE);
                                else
                                    audioCacheService.setKeepInCache(uri, true);
                                modified = true;
                            }
                            CacheState state = cacheItem.state;
                            // A QUEUED entry is enqueued again only when the network is available,
                            // the item is downloadable and it is not a live stream; without
                            // network it stays queued for a later pass.
                            if ((networkAvailable) && (state == CacheState.QUEUED))
                            {
                                if ((audioItem.isDownloadable()) && (!audioItem.type.isLive()))
                                    audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && 
                            		((!samePlaylist) || (!isCurrent)))
                            {
                                audioCacheService.setStatus(uri, CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The service's current item on this playlist gets STREAMING or PLAYING
                        // while playing and PAUSED while paused; a stopped service leaves the
                        // stored status as it is.
                        if (samePlaylist && isCurrent)
                        {
                        	if (audioService.isPlaying())
                        	{
                        		if (audioService.isStreaming())
                        			audioCacheService.setStatus(uri, CacheState.STREAMING);
                        		else
                        			audioCacheService.setStatus(uri, CacheState.PLAYING);
                                modified = true;
                        	}
                        	else if (audioService.isPaused())
                        	{
                        		audioCacheService.setStatus(uri, CacheState.PAUSED);
                                modified = true;
                        	}
                        }
                    }
                }
                else
                {
                    // Without a bound service no playback status is written; the pass only
                    // reconciles keep flags and downloaded files.
                    int size = playlist.size();
                    for (int index = 0; index < size; ++index)
                    {
                        // if task is cancelled, abort all processing
                        if (isCancelled())
                            break;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepInCache)
                            {
                                fileUnusable = (!storageAvailable) || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                if (fileUnusable)
                                {
                                    audioCacheService.setKeepInCache(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                fileUnusable = (!storageAvailable) || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                if (fileUnusable)
                                    audioCacheService.setStatus(uri, CacheState.NONE);
                                else
                                    audioCacheService.setKeepInCache(uri, true);
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Boxed because this AsyncTask is raw and passes its result as Object.
            return new Boolean(modified);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Runs on the main thread; a cancelled task, an unchanged cache or a missing list skips
         * the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean modified = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (modified) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist with the stored modes, NOT_LOADED starts an expansion, EXPANDED
     * and an expansion error stop the refresh progress, and the remaining results change nothing
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context androidContext, Intent intent)
        {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the field is replaced: true when the service has no playlist or
                // holds the same playlist as the one shown so far.
                boolean isPlayingThisAudio = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Stored modes are read first and put on the new playlist, so a reload keeps the
                // user's shuffle and repeat choices.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46139_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index into the new
                    // instance and hands it over; the explicit setPlaylist below repeats the
                    // hand-over only when the service had no playlist or the same one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is written back through the manager here; an expanded
                    // one was already saved by the manager, which was asked to save after
                    // expanding.
                    savePlaylist();
                    // A service playing something else keeps its own playlist.
                    if (isPlayingThisAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused))
                    {
                        if (titleBlinker != null)
                            titleBlinker.stop();
                    }
                }
            }
            else if ("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same capture as in the LOADED case, taken before the field changes.
                boolean isPlayingThisAudio = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio46139_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisAudio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the progress never stays
                // on after an expansion reply.
                stopRefreshAnimation();
            }
            else if ("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for an unrecognised
                // status string.
                String statusString = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context androidContext, Intent intent)
        {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the track the service is on. When the service
     * has a playlist, the new one takes its playback state; if that playlist is a different
     * instance of the same playlist, the current index is carried across first. When
     * isSamePlaylist reports another playlist altogether, the method returns and the service keeps
     * it. Callers in this class pass the playlist field, already set to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null)
            {
                Playlist.prepare();
                // The index only needs carrying over when the service's instance fails equals. If
                // isSamePlaylist says it is a different playlist altogether, the method returns
                // and the service keeps what it has.
                if (!previousPlaylist.equals(playlist))
                {
                    if (!previousPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = previousPlaylist.getCurrentIndex();
                    // Example: the old instance says index 3 but the service's current item sits
                    // at old index 5; index 3 fails areSame, so the item is searched in
                    // newPlaylist, first as an object with indexOf, then by uri. If both give -1,
                    // or the service has no current item, isValidIndex rejects -1 and the new
                    // playlist's index is left as it was.
                    if ((index == -1) || (!AudioItem.areSame(previousPlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Also applies when the instances are equal and the index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or after the carry-over; startIndex is put
            // back to 0 on each hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the text shared for a track. With a title: the title, then artist, album and year in
     * parentheses, comma separated and skipping empty parts, then the uri if the item is
     * shareable. Example: title "Rain", artist "Band", album "Woods" gives "Rain (Band, Woods)";
     * title "Rain" with only album "Woods" gives "Rain (Woods)". Without a title the uri alone is
     * used. Every result goes through the listening_to format, except an empty one.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String listeningTo = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            listeningTo = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                listeningTo += " (";
                if (hasArtist)
                {
                    listeningTo += artist;
                    if (hasAlbum)
                    {
                        listeningTo += ", ";
                        listeningTo += album;
                    }
                    if (hasYear)
                        listeningTo += ", " + year;
                }
                else if (hasAlbum)
                {
                    listeningTo += album;
                    if (hasYear)
                        listeningTo += ", " + year;
                }
                else if (hasYear)
                    listeningTo += year;
                listeningTo += ")";
            }
            // Only remote items get their uri appended after a space; local items share the text
            // alone.
            if (audioItem.isRemote())
            {
                if (listeningTo.length() > 0)
                    listeningTo += " ";
                listeningTo += audioItem.uri;
            }
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
            listeningTo = audioItem.uri;
        // An empty result is returned as is; both share paths then fall back to the listening_to
        // text built from the app name.
        return (listeningTo.length() == 0) ? "" : getString(R.string.listening_to, listeningTo);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Stores a playlist built only from the key, source and modes in the manager's current slot,
     * then asks the manager service to expand the four resource arrays and save the result; the
     * reply comes as PLAYLIST_EXPANDED or ERROR. The refresh progress starts now, or once the menu
     * item exists.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylist = new Intent("fr.norvivan.naturesounds.Audio46139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46139_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46139/playlist_384335_266178_46139";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio46139_PlaylistManager.setCurrentPlaylist(expander.build());
        
        expandPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46139_track_files);
        expandPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46139_track_titles);
        expandPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46139_track_descriptions);
        expandPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46139_track_types);
        expandPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46139_playlist.json");
        expandPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        updateRefreshState();
    }

    /**
     * Returns audio_event every time.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name of a sound kind for the error toasts; only the three RINGTONE_TYPE_* constants
     * are accepted.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case RINGTONE_TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RINGTONE_TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True unless a telephony manager exists and reports PHONE_TYPE_NONE, so a device with no such
     * manager counts as having telephony. Hides the ringtone menu entry and refuses ringtones on
     * devices without a phone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * False for a null uri and for the uri whose fetch last failed, which blocks a repeated fetch
     * of that stream.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * True when the service is bound and holds the same playlist as the one shown, whatever its
     * playback state; most bar updates depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAgeMillis limits how old the
     * saved copy may be, and onCreate passes 0 while track info is shown or being restored. The
     * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadPlaylist = new Intent("fr.norvivan.naturesounds.Audio46139.PlaylistManager.action.LOAD", null, this, Audio46139_PlaylistManager.class);
        loadPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46139_playlist.json");
        loadPlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    }

    /**
     * Gives the base class the screen title; the same string is set as the toolbar title in
     * onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio46139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Preferences opened by a fixed name, so the shuffle and repeat choices live apart from the
     * per-activity store that getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
    }

    /**
     * The stored name wins and is read with OFF as its default, so the fallback chain below runs
     * only when no preferences object is returned. RepeatMode.valueOf throws
     * IllegalArgumentException if the stored text is not a mode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name with SEQUENTIAL as default, then
     * the playlist, then the service; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Marks the position as current, gives the playlist to the service and sends a play intent for
     * that index. The item is looked up through the adapter, so nothing is sent without an
     * adapter, an item at that position, or a bound service.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
            startService(play);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // write the service's now-playing text.
            titleView = null;
            // The play intent doubles as the bind intent when not yet bound; binding completes
            // later, and playerConnection then refreshes the bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(play, playerConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. If the service is already bound, it also runs any deferred
     * auto-play; otherwise playerConnection does so on connection. Returns at once when there is
     * no list view.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46139));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            	adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null)
        {
            if (audioService != null)
            {
            	// Deferred auto-play is tried once: it starts only if the service is stopped, or
            	// paused on another playlist, and the flags are cleared either way so it never
            	// repeats.
            	if (autoPlayTrack >= 0)
            	{
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
            		autoPlayPending = false;
            	}
            	else if (autoPlayPending)
	            {
	                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
	                    playTrack(0);
	                autoPlayPending = false;
	            }
	        }
        }
    }

    /**
     * Last step before a sound is set. With WRITE_EXTERNAL_STORAGE granted it starts
     * SetRingtoneService at once and clears the pending request; without it, it asks the system,
     * first showing an explanation dialog when the rationale flag is set. The request code is the
     * DIALOG_REQUEST_* type, so onRequestPermissionsResult finishes the job using
     * pendingTrackIndex.
     */
    private void requestRingtonePermission(final int type, final int itemIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasWriteExternalStoragePermission = (writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED);
        if (!hasWriteExternalStoragePermission)
        {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType still holds type here, so it serves as
                                    // the request code.
                                    ActivityCompat.requestPermissions(Audio46139.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending request.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            switch (type)
            {
            case DIALOG_REQUEST_RINGTONE:
                startSetRingtoneService(itemIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case DIALOG_REQUEST_NOTIFICATION_SOUND:
                startSetRingtoneService(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case DIALOG_REQUEST_ALARM_SOUND:
                startSetRingtoneService(itemIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false: explains, then opens the system write-settings screen
     * for this package. onActivityResult with REQUEST_WRITE_SETTINGS resumes with
     * requestRingtonePermission if access was given, otherwise drops the request.
     */
    private void requestWriteSettings(final int type, final int itemIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshAdapter can
     * scroll back to it, plus the playlist's playback state and current index. commit writes
     * synchronously, so the values are stored before onPause returns. Nothing is saved before the
     * list's layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * The manager service takes the playlist from its static current slot, so the slot is filled
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent savePlaylist = new Intent("fr.norvivan.naturesounds.Audio46139.PlaylistManager.action.SAVE", null, this, Audio46139_PlaylistManager.class);
        savePlaylist.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46139_playlist.json");
        Audio46139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * The view is looked up once and cached; nothing is written while the layout has no such view.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Applies the mode to the service and to the shown playlist, updates the icon and stores the
     * mode under REPEAT_MODE. A toast appears only for a non-empty text, which is why menu callers
     * pass null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0))
            showToast(statusText);
    }

    /**
     * Turning shuffle on reshuffles the shown playlist, and reshuffles the service's playlist too
     * unless hasSameOrder finds it already in the shown playlist's new order. Turning it off only
     * changes the mode flags and reorders nothing. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0))
            showToast(statusText);
    }

    /**
     * Same lazy lookup as the current time text, for the track length.
     */
    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons and the saved
     * state see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null texts show nothing.
     */
    private void showToast(String statusText)
    {
        if ((statusText != null) && (statusText.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields and shows the dialog on the UI thread, since it is called from
     * task callbacks. Artist, album and year come from a file's tags; without them those rows stay hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        // Cleared first, so the fetch counts as finished before the result dialog is built.
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    String shoutcastInfo;
                    // Listener data changes the title only for a live item with metadata that is
                    // not the empty instance; otherwise the title is the item title and the
                    // listener text stays blank, which hides its section. Example: live item
                    // "Radio" with song "Song" gives "Radio", an empty line, then "Song".
                    if (!audioItem.type.isLive() || (metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        shoutcastInfo = "";
                        trackInfoTitle = audioItem.title;
                    }
                    else
                    {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (audioItem.title + nl + nl + metadata.getSongTitle()) : audioItem.title;
                        shoutcastInfo = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top; onPrepareDialog scrolls to this
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            }
        );
    }

    /**
     * Checks before handing the job to SetRingtoneService: external storage mounted, a playlist, a
     * valid index, an item that is not a live stream, and telephony when the kind is a ringtone.
     * Each failed check shows a long toast instead. The service receives the item, the playlist
     * folder and the kind.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    else if ((!hasTelephony()) && (ringtoneType == RINGTONE_TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }
    
    /**
     * Blinks only if the time view has already been found, and starts with the time visible.
     */
    private void startTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds the bar from the service. When it holds this playlist and has a track: range,
     * position, both times and, if unset, the title, plus progress polling while playing. When it
     * holds another playlist or is unbound: disabled bar, 0:00 times, no_track and a blinking
     * time. The seek bar is looked up again each call because onStop clears it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when it is unset or shows no_track, so a title
                    // already set by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    String currentTimeString;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    String totalTimeString;
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        totalTimeString = TimeFormatter.format(duration);
                    else
                        totalTimeString = "0:00";
                    setTotalTimeText(totalTimeString);
                    boolean isPlaying = audioService.isPlaying();
                    // Starts the once-a-second polling that progressUpdater continues while
                    // playback lasts.
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A user drag seeks the service only while it plays this playlist, and the time
                // text follows the thumb either way; progress set by code has fromUser false and
                // is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                        {
                            if (fromUser && (audioService != null))
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                        
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );
                // Play or pause follows the service's actual state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Nothing of this playlist is playing, so the bar is reset and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                	adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expanding the refresh action view shows the progress; when the menu item does not exist yet,
     * refreshWanted records the request and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshState()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshWanted = false;
        }
        else
            refreshWanted = true;
    }

    /**
     * Collapses the progress and forgets any request still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshWanted = false;
    }
    
    /**
     * -1 means no header color was given: the default then comes from the toolbar theme's text
     * color, and stays as it was if the theme attribute resolves to 0. colorActive is derived from
     * colorDefault through ThemeUtils.getInactiveColor, or equals colorDefault without the theme;
     * the shuffle and repeat indicators get colorActive, every other control and text
     * colorDefault.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeResId));
                colorDefault = toolbarColor;
            }
        }
        else
            colorDefault = toolbarColor;
        colorActive = colorDefault;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            colorActive = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeResId), colorDefault);
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(colorDefault, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(colorDefault, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(colorDefault);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(colorDefault);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(colorDefault, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(colorDefault, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(colorActive, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(colorActive, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(colorDefault);
    }

    /**
     * Pause is shown only when asked for and the service holds this playlist; otherwise play is
     * shown. Of each pair found, one is visible and the other GONE.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (!showPause)
        {
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
        else
        {
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OFF ends tinted colorActive, ONE_TRACK and ALL_TRACKS colorDefault, each with its own image;
     * the default branch covers any other mode and returns before the shared tint at the end.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = colorActive;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = colorDefault;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = colorDefault;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(colorActive, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle image with colorActive; SHUFFLE keeps the current image and only
     * changes the tint to colorDefault.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = colorActive;
                break;
            case SHUFFLE:
                color = colorDefault;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(colorActive, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's id is the track position, which onContextItemSelected reads back. Track info is
     * offered only for a non-null item, and the ringtone entry also needs telephony. An invalid
     * position or a missing playlist yields an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An id of -1 carries no track position, so the base class handles the item.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
        // Each sound kind first needs write-settings access and then storage permission; without
        // write-settings access the chain starts at the settings screen and onActivityResult takes
        // it further.
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (!ringtoneEnabled)
                break;
            if (canWriteSettings())
            {
                requestRingtonePermission(DIALOG_REQUEST_RINGTONE, position);
                break;
            }
            requestWriteSettings(DIALOG_REQUEST_RINGTONE, position);
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (!notificationEnabled)
                break;
            if (canWriteSettings())
            {
                requestRingtonePermission(DIALOG_REQUEST_NOTIFICATION_SOUND, position);
                break;
            }
            requestWriteSettings(DIALOG_REQUEST_NOTIFICATION_SOUND, position);
            break;
        case CONTEXT_MENU_GROUP_ALARM:
            if (!alarmEnabled)
                break;
            if (canWriteSettings())
            {
                requestRingtonePermission(DIALOG_REQUEST_ALARM_SOUND, position);
                break;
            }
            requestWriteSettings(DIALOG_REQUEST_ALARM_SOUND, position);
            break;
        case CONTEXT_MENU_GROUP_SHARE:
            if (!shareEnabled)
                break;
            // When buildListeningText gives nothing, the listening_to text is built from the app
            // name instead.
            Intent shareIntent = null;
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    String listeningTo = buildListeningText(audioItem);
                    if (listeningTo.length() == 0)
                        listeningTo = getString(R.string.listening_to, AppNames.getName(this, appIndex));
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (shareIntent != null)
                startActivity(shareIntent);
            break;
        // Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        case CONTEXT_MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_FETCHING_TRACK_INFO);
                }
            }
            break;
        case LIST_ITEM_MENU_GROUP_PLAY:
        case LIST_ITEM_MENU_GROUP_PLAY_SHUFFLED:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only on the row that is the current item of the playlist the service
        // is playing, and report the item handled either way.
        case LIST_ITEM_MENU_GROUP_PAUSE:
            if (audioService != null)
            {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (playlist.isCurrentIndex(position)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            return true;
        // Downloadable, non-live items only. Builds a PendingIntent that plays this track through
        // AudioService, carrying the playlist id, manager prefix, title and a nested PendingIntent
        // that loads the saved playlist, then hands it to the cache service with the download.
        // Without a bound cache service, the cache service is started with the same uri and
        // PendingIntent in a DOWNLOAD intent.
        case LIST_ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
                {
                    // Request codes from IdGenerator keep each PendingIntent distinct, because
                    // matching of PendingIntents ignores extras and would otherwise reuse an
                    // earlier one.
                    int requestId = IdGenerator.next();
                    Playlist thisPlaylist = playlist;
                    String title = audioItem.title;

                    Intent autoPlay = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                    autoPlay.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
                    autoPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    if (thisPlaylist != null)
                        autoPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", thisPlaylist.id);
                    String prefix = Audio46139_PlaylistManager.getPackagePrefix();
                    autoPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                    if (title != null && !title.isEmpty())
                        autoPlay.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                    Intent loadIntent = Audio46139_PlaylistManager.createLoadIntent(this, "Audio46139_playlist.json");
                    PendingIntent loadCallback = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    autoPlay.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", loadCallback);
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, autoPlay, 0);
                    if (autoPlayIntent != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        else
                        {
                        	// Start audio cache service explicitly
                            Intent autoPlayIntent2 = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            autoPlayIntent2.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            autoPlayIntent2.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                            autoPlayIntent2.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(autoPlayIntent2);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Queued directly when the cache service is bound, otherwise through a DOWNLOAD intent
        // with auto-play off; only downloadable, non-live items are queued.
        case LIST_ITEM_MENU_GROUP_QUEUE_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive()))
                {
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(audioItem.uri);
                    else
                    {
                        Intent queueIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                        startService(queueIntent);
                    }
                    return true;
                }
            }
            break;
        case LIST_ITEM_MENU_GROUP_STOP:
            if (audioService != null)
            {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (playlist.isCurrentIndex(position)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            return true;
        // Cancelling needs a bound cache service; without one the case falls through to the shared
        // handled return.
        case LIST_ITEM_MENU_GROUP_CANCEL:
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
        // Deleted through the bound cache service, or through a DELETE intent that starts it.
        case LIST_ITEM_MENU_GROUP_DELETE_CACHED_COPY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCached(audioItem.uri);
                        return true;
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;
        // For the service's current track this seeks to 0 and, with the cache service bound,
        // resets the stored progress; for any other track only the stored progress is reset, which
        // needs the cache service. The list is redrawn only when something changed.
        case LIST_ITEM_MENU_GROUP_RESTART_TRACK:
            boolean modified = false;
            if ((audioService != null) && (playlist != null))
            {
                boolean isCurrent = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                if (isCurrent)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    modified = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    modified = true;
                }
            }
            if (modified)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return true;
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Cases that break instead of returning end here and report the item handled.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = this.getResources();
        String[] activityNames = resources.getStringArray(R.array.activity_000_classes);
        return activityNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the up navigation is available depends on the material theme check.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: with access now granted, a pending request goes on to
     * the storage permission step; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play hands the playlist to the service and plays its current index, or 0
     * without a playlist. Previous and next go through the service only while it plays this
     * playlist; otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if ((id == R.id.play) || (id == R.id.pause))
            {
                if (audioService != null)
                {
                    if (id == R.id.play)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        play.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes with a toast naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each with a toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds the controls, wires the buttons, prepares the list, restores dialog and refresh state
     * and decides on auto-play. Then it either asks the manager to load (expandable playlist) or
     * builds the playlist from the resource arrays right away; the services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46139_activity_title);
        // The controls come from a stub that is inflated with the music_controls layout; the
        // inflated layout keeps its own id because the stub's id is not passed on.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            	controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIndex == -1)
            appIndex = AppNames.getIndex(this);

        // restore instance state
        boolean restoringState = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved track means a fetch was running; restoringState then forces a max age of 0
            // for the playlist load below.
            if (pendingTrack != null)
                restoringState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean wasStarted = false;
        Intent intent = getIntent();
        if (intent != null)
        {
        	// AutoPlayTrack names a track to start once the service connects; a launch from a
        	// notification turns the generic auto-play off.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	wasStarted = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a first creation not started from a notification;
        // after a rotation savedInstanceState is present, so playback is not restarted.
        autoPlayPending = (savedInstanceState == null) && (!wasStarted);

        // While the manager is already loading, no new request is sent; its broadcast delivers the
        // playlist.
        boolean isLoading = Audio46139_PlaylistManager.isLoading(this);
        if (!isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46139_track_types, R.array.Audio46139_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Max age 0 is passed while track info is shown or a fetch is restored; otherwise
                // 86400000 milliseconds are allowed.
                long maxAgeMillis = (!showingTrackInfo && !restoringState) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46139/playlist_384335_266178_46139";
                expander = expander.withResources(this, R.array.Audio46139_track_files, R.array.Audio46139_track_titles, R.array.Audio46139_track_descriptions, R.array.Audio46139_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // Expandability is recomputed only on a first creation; after recreation the saved
            // value is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46139_track_types, R.array.Audio46139_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio46139_PlaylistManager.isExpanding(this))
                updateRefreshState();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        {
            AdManager.loadContentAd(this, adLayout);
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // No header color yet, so theme colors apply until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds each dialog when first shown; content is filled in onPrepareDialog. Cancelling the
     * progress dialog cancels the running fetch; OK or cancel on the info dialog clears
     * showingTrackInfo, so the saved state no longer marks it as shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_FETCHING_TRACK_INFO:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Without a running task nothing is cleared; the dialog is only dismissed
                        // by the cancel itself.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                }
            );
            dialog = progressDialog;
            break;
        }
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * The share item is put in the toolbar with an icon when shown and removed otherwise. The
     * refresh item exists only while refreshNeeded; if a refresh was asked for before the menu
     * existed, its progress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshWanted)
                updateRefreshState();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        {
            AdManager.loadContentAd(this, adLayout);
        }
    }

    /**
     * Cancels a pending metadata fetch and stops the blinker; bindings and receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Items not marked handled fall through to the base class at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items change the mode only with a playlist present; otherwise they go on to
            // the base class.
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Prefers the service's now-playing text unless it is no_track, then appends the uri of a
        // remote current item. Example: "Rain" playing from a remote uri gives the listening_to
        // text for "Rain", a space, and the uri. Without a service track, the shown playlist's
        // current item goes through buildListeningText, and the app name text is the last
        // fallback.
        case R.id.share:
        {
            AudioItem currentItem;
            String listeningTo = "";
            if ((audioService != null) && (audioService.hasTrack()))
            {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    listeningTo = getString(R.string.listening_to, trackTitle);
                currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote()))
                {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                listeningTo = buildListeningText(playlist.getCurrentItem());
            if (listeningTo.length() == 0)
                listeningTo = getString(R.string.listening_to, AppNames.getName(this, appIndex));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // Saves the scroll position before expanding, so the rebuilt list can return to the same
        // row.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        if (!handled)
            handled = (super.onOptionsItemSelected(item));
        return handled;
    }

    /**
     * Stores the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, so the fetch for DIALOG_FETCHING_TRACK_INFO starts
     * here, including when the system shows the dialog again after recreation with pendingTrack
     * restored.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Each section (artist, album, year, listener info, description) shows heading,
            // divider and text only for a non-empty value; otherwise all three are GONE. Skipped
            // when the dialog is not marked as showing.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

                View view;

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                         if (albumTextView != null)
                         {
                             albumTextView.setText(trackInfoAlbum);
                             albumTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                         if (yearTextView != null)
                         {
                             yearTextView.setText(trackInfoYear);
                             yearTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                         if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                         if (shoutcastTextView != null)
                         {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                         if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting, and only
                            // when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
            }
            break;
        }
        case DIALOG_FETCHING_TRACK_INFO:
        {
            if (pendingTrack != null)
            {
                final AudioItem audioItem = pendingTrack;
                // Live items fetch listener info from the stream uri with Downloader, unless that
                // uri already failed, in which case empty metadata is shown at once.
                if (audioItem.type.isLive())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingTrack = audioItem;
                        MetadataTask.Listener callback = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata result)
                            {
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                metadataTask = null;
                                                // A non-null result opens the info dialog with it.
                                                if (result != null)
                                                {
                                                    TrackMetadata metadata = null;
                                                    try
                                                    {
                                                        metadata = result;
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    // A page that cannot be read fails like a failed
                                                    // download, which only closes the progress dialog.
                                                    if (metadata != null)
                                                        showTrackInfo(audioItem, metadata);
                                                    else
                                                    {
                                                        // clear pendingTrack if operation fails
                                                        pendingTrack = null;
                                                        TrackMetadata emptyMetadata = TrackMetadata.empty();
                                                        showTrackInfo(audioItem, emptyMetadata);
                                                    }
                                                }
                                                else
                                                {
                                                    // A null result marks the uri as failed, so
                                                    // isNewHtml blocks another fetch of it, and the
                                                    // progress dialog closes without an info dialog.
                                                    lastBadHtml = audioItem.uri;
                                                    // clear pendingTrack if operation fails
                                                    pendingTrack = null;
                                                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                                }
                                            }
                                        }
                                    );
                                }
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        metadataTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        TrackMetadata emptyMetadata = TrackMetadata.empty();
                        showTrackInfo(audioItem, emptyMetadata);
                    }
                }
                else
                {
                    // File items: assets are read through an AssetFileDescriptor, other uris by
                    // RemoteInfoTask. A null result shows an error toast and closes the progress
                    // dialog.
                    pendingTrack = audioItem;
                    MetadataTask.Listener callback = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata)
                        {
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            metadataTask = null;
                                            if (metadata == null)
                                            {
                                                Toast toast = Toast.makeText(Audio46139.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG);
                                                toast.show();
                                                // clear pendingTrack if operation fails
                                                pendingTrack = null;
                                                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                            }
                                            else
                                                showTrackInfo(audioItem, metadata);
                                        }
                                    }
                                );
                            }
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try
                        {
                            // A non-empty playlist folder is prefixed: folder "sounds" and uri
                            // "rain.mp3" give "sounds/rain.mp3".
                            String assetPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                assetPath = folder + "/" + audioItem.uri;
                            // openFd throws IOException when the asset cannot be opened; the
                            // handler below clears the fetch and posts a toast naming the uri
                            // along with the dialog removal.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(Audio46139.this,
                                                       getString(R.string.error_could_not_find_audio, audioItem.uri),
                                                       Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                    }
                                }
                            );
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // No track to fetch: the removal and error toast are posted, so they run after
                // this dialog has finished showing.
                final String errorMessage = getString(R.string.error_could_not_get_metadata);
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                            Toast.makeText(Audio46139.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    );
            }
        }
        break;
        default:
            break;
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem item = submenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)
                                                 ? R.id.shuffle_mode_off
                                                 : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                final RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the DIALOG_REQUEST_* types; a grant starts the service for
     * pendingTrackIndex, and a denial does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case DIALOG_REQUEST_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            break;
        case DIALOG_REQUEST_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            break;
        case DIALOG_REQUEST_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared in every case, so a later request starts fresh.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Coming back after a stop: an EXPANDED status runs the expansion again and a SAVED status
     * reloads with the same max age onCreate uses.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio46139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the fetch in progress, the failed uri, the dialog
     * texts, the refresh flags and the title. The scroll offset is read from the live view only
     * while the info dialog is showing; otherwise the value kept in the field is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, guarded by their binding flags so a second start does not bind again,
     * registers the three receivers with the local broadcast manager, and draws the bar. Until
     * playerConnection connects, the bar shows no_track and a blinking time.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
    		Intent initIntent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
    		initIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(initIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only when absent; onStop nulls them, so each start registers a
        // fresh set.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
    		filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
    		filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
    		filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46139.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlayerUi();
    }
    
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the sync task, unbinds, unregisters, and drops view references so they are looked up
     * again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio46139_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a binding still pending, since bindService was already issued.
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next start looks both views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A darkMutedColor of -1 means no swatch color, leaving the controls background as it is;
     * headerColor is passed on to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int headerColor)
    {
    	if (darkMutedColor != -1)
    	{
            toolbarColor = darkMutedColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
	        if (controlsLayout != null)
	            controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(headerColor);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout; onCreate looks up the controls stub and list after super.onCreate, so
     * the layout has to be in place by then.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
