/*
 * Shows one fixed playlist of sounds in a list and drives playback through a bound AudioService,
 * keeping the seek bar, buttons and mode icons in step with its broadcasts. The playlist is built
 * at once from resource arrays or, when those arrays call for expansion, loaded, expanded and
 * saved by Audio46132_PlaylistManager, whose broadcasts replace the playlist field and pass it to
 * the service. Service binding and receiver registration happen in onStart and are undone in
 * onStop. A long press offers track info, ringtone, notification or alarm sounds after permission
 * steps, sharing and cache actions, while CacheSyncTask aligns cache states with disk and player.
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
 * Activity for this playlist; it is also the list adapter's click and context-menu listener, so
 * row taps arrive in onItemClick and context menu requests in onCreateContextMenu, each with the
 * row position.
 */
public class Audio46132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity has the "material"
     * theme.
     */
    private static AndromoActivity.ThemeChecker sParentHelper = new AndromoActivity.ThemeChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, kept even if the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every playback path checks it for
     * null, so taps before the service connects do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service binding is in place; it keeps onStart from binding twice and
     * tells onStop to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache service connection and cancelled in onStop, so its background
     * loop stops at the next isCancelled check once the activity is no longer visible.
     */
    private Audio46132.CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved while the dialog shows and reapplied after it
     * is prepared; each new info sets it to 0 so the text starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings here are the sections of the info dialog; a null or empty value hides
     * that section's heading, rule and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; it is saved as a
     * parcelable, so after a restart onCreate treats track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty, kept across restarts
     * under "LastBad7Html" so its info dialog opens without a new fetch.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays require the playlist manager to expand the playlist; it
     * decides between loading and building it directly in onCreate, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; the first track then starts
     * once both the playlist and the service are ready, after which the flag is cleared.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as a progress indicator; null when the menu
     * is not yet created or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can expand the refresh action once it is found; it is also saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be showing; its buttons clear it, and onCreate uses it to
     * load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so the two then change together.
     */
    private Playlist playlist;
    private CacheConnection cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index from AppNames.getIndex, looked up once in onCreate; share texts fall back to the app
     * name for it when an item gives no description.
     */
    int appLabelId = -1;
    /**
     * Sound request awaiting a permission answer, -1 when none; the type is 1 ringtone, 2
     * notification or 3 alarm, and it doubles as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive mode changes replace the message instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * accentColor colors the main controls and active mode icons, tintColor the inactive shuffle
     * and repeat icons; applyControlColors recomputes both from the theme or the toolbar text
     * color.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect; serviceBindRequested is
     * true once bindService was called, so onStart does not bind twice and onStop unbinds even
     * when the connection never came up.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    /**
     * Current phase of the blinking time display, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, hence on the main thread; metadata callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is acted
     * on once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; its callback reconciles the two playlists and performs any
     * pending auto-play, which needs both the service and the playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service instance; the cast assumes the bound
            // service is an AudioService.
            Audio46132.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio46132.this.serviceBound = true;
            // Controls are refreshed before the playlist reconciliation so the seek bar and
            // buttons reflect whatever the service is already doing.
            Audio46132.this.updateControls();
            // A paused track of this playlist is shown by blinking the current time.
            if (Audio46132.this.audioService != null && Audio46132.this.isPlayingThisPlaylist() && Audio46132.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio46132.this.startBlinking();
            }
            if (Audio46132.this.playlist != null && Audio46132.this.audioService != null) {
                // Evaluated before the service's playlist may change below; && binds tighter than
                // ||, so this means stopped, or paused on a different playlist. Example: paused on
                // this same playlist gives false, so returning to the screen does not restart the
                // track.
                boolean canAutoPlay = Audio46132.this.audioService.isStopped() || Audio46132.this.audioService.isPaused() && !Audio46132.this.playlist.isSamePlaylist(Audio46132.this.audioService.getPlaylist());
                Playlist servicePlaylist = Audio46132.this.audioService.getPlaylist();
                // Three cases follow: the service holds this same playlist, a different non-empty
                // one, or none or an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio46132.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance shares its current index and playback
                        // state with the list; the adapter is pointed at it so the rows show that
                        // state.
                        Audio46132.this.playlist = servicePlaylist;
                        Audio46132.this.audioService.startIndex = 0;
                        // isAutoResumeEnabled returns false, so auto-play on the service is
                        // switched off here.
                        Audio46132.this.audioService.setAutoPlay(isAutoResumeEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio46132.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one; a different
                    // non-empty one is left as it is, so opening this screen does not replace what
                    // the service is playing.
                    Audio46132.this.audioService.setPlaylist(Audio46132.this.playlist);
                    Audio46132.this.audioService.startIndex = 0;
                    Audio46132.this.audioService.setAutoPlay(isAutoResumeEnabled());
                }
                // A track index from the launching intent wins over autoPlayOnStart. Both are
                // cleared so auto-play happens at most once per launch. As in setupAdapter, it
                // starts only if the service is stopped, or paused on another playlist.
                if (Audio46132.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio46132.this.playTrack(Audio46132.this.autoPlayTrack);
                    }
                    Audio46132.this.autoPlayTrack = -1;
                    Audio46132.this.autoPlayOnStart = false;
                } else if (Audio46132.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Audio46132.this.playTrack(0);
                    }
                    Audio46132.this.autoPlayOnStart = false;
                }
            }
            // Icons are drawn from the stored modes, which fall back to playlist or service values
            // only when no preferences object is available.
            Audio46132.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true, so onStart will not bind again, and onStop still
            // unbinds.
            Audio46132.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio46132.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio46132.this.cacheBound = true;
            // The cache data files are named before CacheSyncTask starts querying cache items.
            Audio46132.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio46132.this.cacheService.loadIfNotMissing("Audio46132_cache.dat");
            // Brings the cache states in line with the playlist and the player.
            Audio46132.this.cacheTask = new CacheSyncTask();
            // doInBackground reads playlist, audioService and cacheService through this reference,
            // so it must be set before execute.
            Audio46132.this.cacheTask.activity = Audio46132.this;
            Audio46132.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBound lets the next onStart bind again.
            Audio46132.this.cacheBound = false;
            Audio46132.this.cacheHandle = null;
        }
    };
    /**
     * Flashes the current time while paused; each run flips currentTimeView between shown and
     * hidden, and does nothing before that view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio46132.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // 0 is VISIBLE and 4 INVISIBLE; an invisible view keeps its space, so the controls
                // row does not shift on each blink.
                if (Audio46132.this.blinkVisible) {
                    view = Audio46132.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio46132.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio46132.this.blinkVisible = !Audio46132.this.blinkVisible;
            }
        }
    });
    /**
     * Ticks the seek bar once a second from the service's position; a position of -1 means none is
     * known yet and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio46132.this.audioService != null) {
                if (Audio46132.this.seekBar != null) {
                    int position = Audio46132.this.audioService.getPosition();
                    if (position != -1) {
                        Audio46132.this.seekBar.setProgress(position);
                        Audio46132.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio46132.this.seekBar.setProgress(position);
                        Audio46132.this.setCurrentTime("0:00");
                    }
                    // Reposts itself only while the service reports playing, so the chain ends by
                    // itself after a pause or stop.
                    if (Audio46132.this.audioService.isPlaying()) {
                        Audio46132.this.seekBar.postDelayed(Audio46132.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Feeds setAutoPlay wherever the connection handler gives the service a playlist.
     */
    private static boolean isAutoResumeEnabled() {
        return false;
    }

    /**
     * Builds the share text for an item, passed through the listening_to string. Non-empty album,
     * artist and year follow the title in parentheses, separated by ", ". Title T, album A and
     * year Y give "T (A, Y)"; artist R alone gives "T (R)". A shareable URL is appended after a
     * space. With no title the URL alone is used; with neither, or a null item, the result is an
     * empty string, not passed through listening_to.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // A parenthesised suffix is added only when album, artist or year is present; a
                // bare title T stays T.
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
                    String label = title + " (";
                    StringBuilder builder;
                    if (hasAlbum != 0) {
                        String withAlbum = label + album;
                        // The artist follows the album after ", ", so title T, album A and artist
                        // R give "T (A, R"; a year is then added the same way before the closing
                        // parenthesis below.
                        label = hasArtist != 0 ? withAlbum + ", " + artist : withAlbum;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(label);
                            label = ", ";
                            label = builder.append(label).append(year).toString();
                        }
                    } else if (hasArtist == 0) {
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            label = builder.append(label).append(year).toString();
                        }
                    } else {
                        // An artist without an album starts the list, e.g. "T (R, Y)" when a year
                        // exists.
                        label = label + artist;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(label);
                            label = ", ";
                            label = builder.append(label).append(year).toString();
                        }
                    }
                    title = label + ")";
                }
                // Non-remote items give the label alone, with no uri.
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri is used whether or not the item is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return s.length() == 0 ? "" : getString(fr.norvivan.naturesounds.R.string.listening_to, s);
    }

    /**
     * Stores the request, then obtains WRITE_EXTERNAL_STORAGE before starting SetRingtoneService.
     * Without the permission the answer comes later in onRequestPermissionsResult, so the pending
     * fields stay set for it; with the permission the service starts now and they are cleared at
     * the end.
     */
    private void setSoundWithPermission(int soundType, int position) {
        this.pendingSoundType = soundType;
        this.pendingPosition = position;
        // Any value but 0 (PERMISSION_GRANTED) means storage cannot be written yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a reason should be shown, the user first confirms in a dialog
            // before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(fr.norvivan.naturesounds.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int i) {
                        // -2 is the negative button and -1 the positive one; anything but the
                        // positive button drops the pending request.
                        switch (i) {
                            case -2:
                                Audio46132.this.pendingSoundType = -1;
                                Audio46132.this.pendingPosition = -1;
                                return;
                            case -1:
                                // The sound type is the request code, so
                                // onRequestPermissionsResult's cases 1 to 3 match the menu groups.
                                ActivityCompat.requestPermissions(Audio46132.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio46132.this.pendingSoundType);
                                return;
                            default:
                                Audio46132.this.pendingSoundType = -1;
                                Audio46132.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio46132.this.pendingSoundType = -1;
                        Audio46132.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        int requestType;
        // Menu sound types map to ringtone types 1, 2 and 4; alarm (3) becomes 4, the same mapping
        // used in onRequestPermissionsResult and expected by getSoundTypeName.
        switch (soundType) {
            case 1:
                startSetSoundService(position, 1);
                break;
            case 2:
                requestType = 2;
                startSetSoundService(position, requestType);
                break;
            case 3:
                requestType = 4;
                startSetSoundService(position, requestType);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers
     * pass one day (86400000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46132.PlaylistManager.action.LOAD", null, this, Audio46132_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46132_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. With metadata, the song title follows the item
     * title after a blank line, so "Rain" and song "Storm" become "Rain", two line separators,
     * then "Storm", and the stream figures go one per line into the shoutcast section. Artist,
     * album and year are emptied so onPrepareDialog hides them.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackMetadata metadata) {
        String description;
        // Compared by identity with the shared empty instance, which stands for no usable
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
            description = new StringBuilder()
                    .append(getString(metadata.online != 0 ? fr.norvivan.naturesounds.R.string.metadata_status_online : fr.norvivan.naturesounds.R.string.metadata_status_offline)).append(property)
                    .append(getString(fr.norvivan.naturesounds.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(fr.norvivan.naturesounds.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(fr.norvivan.naturesounds.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(fr.norvivan.naturesounds.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            description = "";
        }
        this.trackInfoShoutcast = description;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from metadata callbacks; the dialog work is posted to the handler so it runs on the
     * main thread.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Cleared first so onSaveInstanceState no longer stores the item and a restart does not
        // fetch again.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog before showing the info dialog, whose contents
                    // onPrepareDialog reads from the fields set here.
                    Audio46132.this.removeDialog(3);
                    Audio46132.this.setShoutcastTrackInfo(item, metadata);
                    Audio46132.this.trackInfoScrollY = 0;
                    Audio46132.this.showingTrackInfo = true;
                    Audio46132.this.showDialog(2);
                    // Remembers a stream without usable metadata, so the next request for it skips
                    // the fetch because shouldFetchMetadata returns false.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio46132.this.lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sequential mode resets the icon and uses the inactive tint; shuffle keeps the current icon
     * and uses the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(fr.norvivan.naturesounds.R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(fr.norvivan.naturesounds.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * stored preference; the local playlist is reshuffled whenever the mode passed is SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            // The service playlist is reshuffled only if there is no local playlist or
            // hasSameOrder reports a different order from it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under PLAYLIST_MODE and parsed back by getShuffleMode; commit
        // writes synchronously.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode silently; button taps pass a message to show.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(fr.norvivan.naturesounds.R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(fr.norvivan.naturesounds.R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(fr.norvivan.naturesounds.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, fr.norvivan.naturesounds.R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(fr.norvivan.naturesounds.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the enum
     * name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(fr.norvivan.naturesounds.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only when playing and the service holds this
     * playlist; 8 is GONE, so exactly one of the two occupies the spot once both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks whether the file at the cache
     * service's path for that name exists.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    // True unless the URL is the one whose status page last failed to parse.
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Used when the app may not change system settings: after confirmation it opens the system
     * page for this package with request code 50, and onActivityResult resumes the stored request
     * if permission was granted.
     */
    private void requestWriteSettings(int soundType, int position) {
        this.pendingSoundType = soundType;
        this.pendingPosition = position;
        showConfirmDialog(getString(fr.norvivan.naturesounds.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int i) {
                switch (i) {
                    case -2:
                        Audio46132.this.pendingSoundType = -1;
                        Audio46132.this.pendingPosition = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        Audio46132.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio46132.this.pendingSoundType = -1;
                        Audio46132.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Audio46132.this.pendingSoundType = -1;
                Audio46132.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * When the service's playlist is neither equal to the local one nor the same playlist by
     * isSamePlaylist, the service is left untouched; otherwise the service's current item is
     * located in the new list, its playback state copied, and the new list handed over. A service
     * with no playlist just receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds an equal playlist, the index search is skipped.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if it points at the item
                    // actually playing; otherwise the item is searched in the new list, first as
                    // an item, then by uri. Example: a track at index 3 of the old list found at
                    // index 5 of the expanded one makes 5 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // No match (-1) leaves the new playlist's current index unchanged.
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
     * Empty or null messages are ignored; 0 is the short toast duration.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar. A color of -1 means none was supplied: the text color of the toolbar
     * theme is used if that theme attribute resolves, otherwise the current accent stays. The tint
     * is derived from the same theme as an inactive form of the accent, or equals the accent when
     * no theme resolves.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, fr.norvivan.naturesounds.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // Mode icons drawn later by updateShuffleIcon and updateRepeatIcon reuse these two colors.
        tintColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, fr.norvivan.naturesounds.R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(fr.norvivan.naturesounds.R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(fr.norvivan.naturesounds.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(fr.norvivan.naturesounds.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(fr.norvivan.naturesounds.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones, telephony; each failure shows a long toast. Then SetRingtoneService gets
     * the item, its folder and the ringtone type, and its replies use the actions
     * SetRingtoneReceiver listens for.
     */
    private void startSetSoundService(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(fr.norvivan.naturesounds.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    // Ringtone type 1 is refused on devices without a phone radio.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, fr.norvivan.naturesounds.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(fr.norvivan.naturesounds.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 1).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(fr.norvivan.naturesounds.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects and starts a track: the local current index is set, the adapter must have an item
     * there, and the service gets this playlist and a play intent with the index. recyclerView
     * must already exist, as it does after onCreate.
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
            // Dropping the cached title view makes the next updateControls replace the title with
            // the new now-playing text.
            trackTitleView = null;
            // When not yet connected, the same intent is used to bind (1 is BIND_AUTO_CREATE) and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(fr.norvivan.naturesounds.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their names; any other value, including menu type 3,
     * throws IllegalArgumentException, so callers must pass the mapped type.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = fr.norvivan.naturesounds.R.string.ringtone;
                    break;
                case 2:
                    resId = fr.norvivan.naturesounds.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = fr.norvivan.naturesounds.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view is absent, so it can be saved and compared later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(fr.norvivan.naturesounds.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager: the manager's
     * current playlist is set with key, source, stored modes and this class name as id, the arrays
     * travel as resource ids, and the result is saved after expanding. The refresh indicator runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46132_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio46132/playlist_384335_266178_46132";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio46132_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", fr.norvivan.naturesounds.R.array.Audio46132_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", fr.norvivan.naturesounds.R.array.Audio46132_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", fr.norvivan.naturesounds.R.array.Audio46132_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", fr.norvivan.naturesounds.R.array.Audio46132_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46132_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the playlist in the list, restores the scroll position from "listIndex" written by
     * saveListState, and performs any pending auto-play. Without a service, auto-play is left for
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, fr.norvivan.naturesounds.R.layout.audio_list_row_audio46132));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only if the service is stopped, or paused on a different playlist, so a
                // paused track of this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending this returns without clearing autoPlayOnStart.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Both pending auto-play requests end here once the service is known.
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, separate from getPreferences(0), which holds the list position for
     * this activity.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
    }

    /**
     * A missing key yields OFF; a stored value that is not an enum name makes valueOf throw. The
     * playlist and service fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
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
     * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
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
     * Saves the first completely visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index, into this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Gate for most control updates: the service must exist and hold a playlist that
     * isSamePlaylist says matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is PHONE_TYPE_NONE; a missing telephony manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view as a progress indicator; without the menu item yet, the
     * request is kept for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar and the time text, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(fr.norvivan.naturesounds.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears any pending request, so a later menu creation does not start the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up on each call because onStop
     * drops it. When the service plays this playlist, the bar gets the track duration and position
     * and the updater starts while playing; otherwise the controls reset to "0:00" and no_track,
     * and the rows are redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(fr.norvivan.naturesounds.R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no status exists or it reads no_track, so a status such as an error message
                    // is kept while the view is cached.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(fr.norvivan.naturesounds.R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    // A position of -1 means none is known yet.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call and replaces any earlier one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser skips changes made by setProgress from the updater or
                        // broadcasts, so those do not seek back. Seeking happens only while this
                        // playlist is in the service, but the time text follows the thumb anyway.
                        if (fromUser && Audio46132.this.audioService != null) {
                            if (Audio46132.this.isPlayingThisPlaylist()) {
                                Audio46132.this.audioService.seekTo(progress);
                            }
                            Audio46132.this.setCurrentTime(TimeFormatter.format(progress));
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
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(fr.norvivan.naturesounds.R.string.no_track));
            stopBlinking();
            // recyclerView must already exist here, as it does after onCreate.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the manager's current playlist first, since the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46132.PlaylistManager.action.SAVE", null, this, Audio46132_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46132_playlist.json");
        Audio46132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores visibility because blinking may have left the time hidden; does nothing before
     * currentTimeView was looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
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
     * Builds the long-press menu for a row: group ids carry the action and item ids the row
     * position, read back in onContextItemSelected. The info entry is added only for a non-null
     * item, the ringtone entry also needs telephony, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, fr.norvivan.naturesounds.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(fr.norvivan.naturesounds.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, fr.norvivan.naturesounds.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, fr.norvivan.naturesounds.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, fr.norvivan.naturesounds.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, fr.norvivan.naturesounds.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(fr.norvivan.naturesounds.R.string.Audio46132_activity_title);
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
        return getResources().getStringArray(fr.norvivan.naturesounds.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reports the parent as reachable when sParentHelper finds the "material" theme for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings; after returning from the settings screen
     * the pending request resumes at the storage permission step, or is dropped if writing is
     * still not allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingSoundType, pendingPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons by view id. Play hands this playlist to the service and
     * starts the current index (0 without a playlist); pause and stop go to the service. Previous
     * and next go to the service when it plays this playlist; otherwise they only move the local
     * current index and redraw the rows, without playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == fr.norvivan.naturesounds.R.id.play) {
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
            } else if (id == fr.norvivan.naturesounds.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == fr.norvivan.naturesounds.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == fr.norvivan.naturesounds.R.id.prev) {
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
                Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_no_playlist, 1).show();
            } else if (id == fr.norvivan.naturesounds.R.id.next) {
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
                Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_no_playlist, 1).show();
            } else if (id == fr.norvivan.naturesounds.R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(fr.norvivan.naturesounds.R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(fr.norvivan.naturesounds.R.string.audio_shuffle_is_off));
            } else if (id == fr.norvivan.naturesounds.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(fr.norvivan.naturesounds.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(fr.norvivan.naturesounds.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(fr.norvivan.naturesounds.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position and goes to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group ids carry the action and item ids carry the list position, as set in
            // onCreateContextMenu. The groups are 6 track info, 1 ringtone, 2 notification, 3
            // alarm and 4 share; 11 to 19 are cache and playback actions.
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                menuGroups:
                switch (groupId) {
                    // Ringtone, notification and alarm first need permission to write system
                    // settings, then storage permission inside setSoundWithPermission.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeItem(selected);
                                    // With no description, the share text names the app instead.
                                    String text = description.length() == 0 ? getString(fr.norvivan.naturesounds.R.string.listening_to, AppNames.getName(this, appLabelId)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent downloadIntent;
                        Intent serviceIntent;
                        switch (groupId) {
                            // Download then play: a PendingIntent to play this row is handed to
                            // the cache service. Fresh request codes from IdGenerator keep the
                            // play and load PendingIntents from matching earlier ones, since
                            // extras alone do not distinguish PendingIntents.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46132_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                                        }
                                        // The play intent also carries a PendingIntent for the
                                        // manager's LOAD action on the saved playlist file.
                                        Intent loadIntent = Audio46132_PlaylistManager.buildLoadIntent(this, "Audio46132_playlist.json");
                                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // When bound, the cache service is called directly;
                                            // otherwise it is started with an equivalent DOWNLOAD
                                            // intent carrying the autoplay PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent autoplayDownload = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            autoplayDownload.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", selected.uri);
                                            autoplayDownload.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                            autoplayDownload.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", service);
                                            startService(autoplayDownload);
                                            break;
                                        }
                                        Toast.makeText(this, fr.norvivan.naturesounds.R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                // Labeled breaks leave both switches and end at the final return
                                // true, skipping the two calls after the inner switch.
                                break menuGroups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(selected.uri);
                                            return true;
                                        }
                                        downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                // Cancelling needs a bound cache service; otherwise nothing
                                // happens.
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only on the row that is the current item of
                                // this playlist in the service.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Rewinds a row: the current item is also sought to 0 in the
                                // service; other rows only reset the cached progress, which needs
                                // the cache service. Rows are redrawn when anything changed.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = 1;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", selected.uri);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached only by the inner breaks of cases 11, 14 and 15.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    // The fetch starts in onPrepareDialog for the progress dialog, which reads
                    // pendingItem.
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order: the music controls stub, button listeners and list, then saved state, launch
     * extras, the playlist source, and finally theme colors. For an expandable playlist, the
     * playlist does not exist yet when this returns; it arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(fr.norvivan.naturesounds.R.string.Audio46132_activity_title);
        ViewStub stub = (ViewStub) findViewById(fr.norvivan.naturesounds.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(fr.norvivan.naturesounds.R.layout.music_controls);
            // -1 is NO_ID, leaving the inflated layout's own id in place.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(fr.norvivan.naturesounds.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(fr.norvivan.naturesounds.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppNames.getIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored, under the same keys.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as restoring track info, which makes the load below use a
            // zero max age.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch not opened from a notification.
        autoPlayOnStart = bundle == null && !fromNotification;
        // While the manager reports loading, its broadcast will deliver the playlist; otherwise an
        // expandable playlist is loaded and a plain one built from the resource arrays right away.
        if (!Audio46132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, fr.norvivan.naturesounds.R.array.Audio46132_track_types, fr.norvivan.naturesounds.R.array.Audio46132_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio46132/playlist_384335_266178_46132";
                Playlist.PlaylistExpander withTracks = builder.withResources(this, fr.norvivan.naturesounds.R.array.Audio46132_track_files,
                        fr.norvivan.naturesounds.R.array.Audio46132_track_titles,
                        fr.norvivan.naturesounds.R.array.Audio46132_track_descriptions,
                        fr.norvivan.naturesounds.R.array.Audio46132_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after a restart they came from the saved
            // state.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, fr.norvivan.naturesounds.R.array.Audio46132_track_types, fr.norvivan.naturesounds.R.array.Audio46132_track_files);
            }
            if (Audio46132_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(fr.norvivan.naturesounds.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to take colors from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the progress dialog while info is fetched.
     * Each is built once per id until removeDialog, and onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(fr.norvivan.naturesounds.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(fr.norvivan.naturesounds.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(fr.norvivan.naturesounds.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Clearing the flag keeps onPrepareDialog and onSaveInstanceState from
                        // treating the dialog as open.
                        Audio46132.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio46132.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(fr.norvivan.naturesounds.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the fetch, and removeDialog(3) makes the next request
                        // build a fresh progress dialog.
                        if (Audio46132.this.infoTask != null) {
                            Audio46132.this.infoTask.cancel(true);
                            Audio46132.this.infoTask = null;
                            Audio46132.this.pendingItem = null;
                            Audio46132.this.removeDialog(3);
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
     * The share item is always shown in the action bar (2 is SHOW_AS_ACTION_ALWAYS); the refresh
     * item stays only when needRefreshAction is set, and a progress request made earlier is
     * replayed once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(fr.norvivan.naturesounds.R.menu.audio_list_options_menu, menu);
        if (shareMenuItemEnabled) {
            MenuItem shareItem = menu.findItem(fr.norvivan.naturesounds.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(fr.norvivan.naturesounds.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(fr.norvivan.naturesounds.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(fr.norvivan.naturesounds.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(fr.norvivan.naturesounds.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(fr.norvivan.naturesounds.R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left with handled at 0 go to the base class. Repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case fr.norvivan.naturesounds.R.id.goto_current_track:
                Toast.makeText(this, fr.norvivan.naturesounds.R.string.no_current_track, 1).show();
                handled = 1;
                break;
            case fr.norvivan.naturesounds.R.id.refresh: {
                // The list position is saved before the playlist is rebuilt.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case fr.norvivan.naturesounds.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case fr.norvivan.naturesounds.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case fr.norvivan.naturesounds.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case fr.norvivan.naturesounds.R.id.share: {
                // With a track in the service the text is built from its now-playing text plus the
                // uri for remote items; otherwise from the playlist's current item; otherwise the
                // app name. Example: now-playing N and remote uri U give the listening_to text for
                // N, a space, then U.
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(fr.norvivan.naturesounds.R.string.no_track))) {
                        s = getString(fr.norvivan.naturesounds.R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeItem(playlist.getCurrentItem());
                }
                String text = s.length() == 0 ? getString(fr.norvivan.naturesounds.R.string.listening_to, AppNames.getName(this, appLabelId)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = 1;
                break;
            }
            case fr.norvivan.naturesounds.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case fr.norvivan.naturesounds.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            // Stop goes to the service even when it plays another playlist.
            case fr.norvivan.naturesounds.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section shown or hidden (8 is GONE) by
     * whether its text is empty. Dialog 3 starts the fetch that matches the pending item: stream
     * metadata for live items, tags from an asset file descriptor for asset items, and a remote
     * tag read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(fr.norvivan.naturesounds.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio46132.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose last fetch gave no metadata opens the dialog straight away
                    // with empty metadata.
                    if (shouldFetchMetadata(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.Listener shoutcastListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                Audio46132.this.showTrackInfo(item, metadata);
                            }
                        };
                        Downloader shoutcastTask = new Downloader(shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                MetadataTask.Listener tagListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        Audio46132.this.infoTask = null;
                        Audio46132.this.pendingItem = null;
                        Audio46132.this.removeDialog(3);
                        // A null metadata object keeps the item's own title and empties album,
                        // artist and year; a non-null one must have a non-null title.
                        Audio46132.this.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
                        Audio46132.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                        Audio46132.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                        Audio46132.this.trackInfoYear = metadata != null ? metadata.year : "";
                        Audio46132.this.trackInfoShoutcast = "";
                        Audio46132.this.trackInfoDescription = item.description;
                        Audio46132.this.trackInfoScrollY = 0;
                        Audio46132.this.showingTrackInfo = true;
                        Audio46132.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder is prefixed, e.g. folder "sounds" and uri "rain.ogg" give
                        // "sounds/rain.ogg"; a null or empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio46132.this.removeDialog(3);
                                    Audio46132.this.setShoutcastTrackInfo(item, null);
                                    Audio46132.this.trackInfoScrollY = 0;
                                    Audio46132.this.showingTrackInfo = true;
                                    Audio46132.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed once the current show has
            // finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio46132.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(fr.norvivan.naturesounds.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? fr.norvivan.naturesounds.R.id.shuffle_mode_off
                        : fr.norvivan.naturesounds.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(fr.norvivan.naturesounds.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = fr.norvivan.naturesounds.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = fr.norvivan.naturesounds.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = fr.norvivan.naturesounds.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setSoundWithPermission. An empty result array, as
     * for an interrupted request, or a denial leaves the sound unset; in every case the pending
     * request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int position;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    position = this.pendingPosition;
                    ringtoneType = 1;
                    startSetSoundService(position, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    position = this.pendingPosition;
                    ringtoneType = 2;
                    startSetSoundService(position, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    position = this.pendingPosition;
                    ringtoneType = 4;
                    startSetSoundService(position, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        this.pendingPosition = -1;
    }

    /**
     * For an expandable playlist, reloads according to the manager's stored status: EXPANDED
     * expands again, SAVED loads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio46132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is saved only while the info dialog
     * shows; otherwise it is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(fr.norvivan.naturesounds.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a repeated
     * onStart does not do it twice. updateControls runs at once with whatever service reference is
     * held; onServiceConnected redraws the controls when the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and cacheBound records
            // that.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the sync task, unbinds both services, unregisters the receivers and stops
     * the blink and refresh indicators.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio46132_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // A requested but not yet connected binding is unbound too, balancing the bindService
        // call.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the bar's background as it is; the text color goes to
     * applyControlColors, where -1 means deriving colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(fr.norvivan.naturesounds.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(fr.norvivan.naturesounds.R.layout.audio_main);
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
     * Applies the playlist manager's replies: a loaded or expanded playlist replaces the local one
     * and is synced to the service, a missing one triggers expansion, and an expansion error stops
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int updateService = 1;
            // Decided before the playlist is replaced: a service with no playlist or the same one
            // gets the new list below; no service, or one holding another playlist, is left alone.
            if (loaded) {
                if (Audio46132.this.audioService == null
                        || Audio46132.this.audioService.getPlaylist() != null && !Audio46132.this.audioService.getPlaylist().isSamePlaylist(Audio46132.this.playlist)) {
                    updateService = 0;
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio46132.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46132.this.getShuffleMode();
                Playlist newPlaylist = Audio46132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio46132.this.playlist = newPlaylist;
                    Audio46132.this.playlist.repeatMode = repeatMode;
                    Audio46132.this.playlist.shuffleMode = shuffleMode;
                    Audio46132.this.syncServicePlaylist(Audio46132.this.playlist);
                    Audio46132.this.setupAdapter();
                    Audio46132.this.updateModeIcons();
                    // The loaded playlist is written back through SAVE.
                    Audio46132.this.savePlaylist();
                    if (updateService != 0) {
                        Audio46132.this.audioService.setPlaylist(Audio46132.this.playlist);
                        Audio46132.this.audioService.startIndex = 0;
                    }
                    Audio46132.this.updateControls();
                    if (Audio46132.this.audioService != null && Audio46132.this.isPlayingThisPlaylist()
                            && Audio46132.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio46132.this.startBlinking();
                    }
                }
                return;
            }
            // When nothing was loaded, the playlist is built by expanding the resource arrays.
            if ("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio46132.this.expandPlaylist();
                return;
            }
            // Same as a load, but without SAVE since expandPlaylist already asked for saving after
            // expansion; the indicator stops even when no playlist came back.
            if ("fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio46132.this.audioService == null
                        || Audio46132.this.audioService.getPlaylist() != null && !Audio46132.this.audioService.getPlaylist().isSamePlaylist(Audio46132.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio46132.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46132.this.getShuffleMode();
                Playlist newPlaylist = Audio46132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio46132.this.playlist = newPlaylist;
                    Audio46132.this.playlist.repeatMode = repeatMode;
                    Audio46132.this.playlist.shuffleMode = shuffleMode;
                    Audio46132.this.syncServicePlaylist(Audio46132.this.playlist);
                    Audio46132.this.setupAdapter();
                    Audio46132.this.updateModeIcons();
                    if (updateService != 0) {
                        Audio46132.this.audioService.setPlaylist(Audio46132.this.playlist);
                        Audio46132.this.audioService.startIndex = 0;
                    }
                }
                Audio46132.this.stopRefreshProgress();
                return;
            }
            // Only ERROR carries a status; a value not matching PlaylistManagerStatus makes
            // valueOf throw. ERROR_EXPANDING stops the refresh indicator; the other statuses
            // change nothing.
            if (!"fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.norvivan.naturesounds.Audio46132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio46132.this.stopRefreshProgress();
                            return;
                        default:
                            return;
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
     * Mirrors AudioService broadcasts in the controls, ignoring all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio46132.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio46132.this.audioService != null) {
                            Audio46132.this.setStatusText(Audio46132.this.audioService.getNowPlayingText());
                        }
                        // The pause button is already shown while preparing, and the time reads
                        // "0:00".
                        Audio46132.this.updatePlayPauseButtons(true);
                        Audio46132.this.stopBlinking();
                        if (Audio46132.this.seekBar != null) {
                            Audio46132.this.seekBar.setProgress(0);
                        }
                        Audio46132.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio46132.this.resetProgress();
                        Audio46132.this.updatePlayPauseButtons(false);
                        Audio46132.this.stopBlinking();
                        // After a stop the title is blanked unless it already reads no_track.
                        if (Audio46132.this.statusText != null
                                && !Audio46132.this.statusText.equals(Audio46132.this.getString(fr.norvivan.naturesounds.R.string.no_track))) {
                            Audio46132.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio46132.this.updateControls();
                        Audio46132.this.updatePlayPauseButtons(true);
                        Audio46132.this.stopBlinking();
                        break;
                    case Paused:
                        Audio46132.this.updatePlayPauseButtons(false);
                        Audio46132.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter = Audio46132.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio46132.this.seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    Audio46132.this.seekBar.setProgress(position);
                    Audio46132.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, new text is replaced by "" unless
                // the title reads no_track, matching the blank title set on Stopped.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio46132.this.audioService != null && Audio46132.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio46132.this.statusText != null
                            && !Audio46132.this.statusText.equals(Audio46132.this.getString(fr.norvivan.naturesounds.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio46132.this.getString(fr.norvivan.naturesounds.R.string.no_track);
                }
                Audio46132.this.setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED changes nothing here; ERROR shows its message as the title when
            // present.
            if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio46132.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio46132 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. With a service,
         * for each item with a cache entry: a kept item whose file is gone or storage unavailable
         * loses keepInCache; a downloaded item becomes kept if its file exists, else its status
         * resets to NONE; a queued item is enqueued again when online; playing or streaming on any
         * item but the service's current one becomes STOPPED. The current item then gets
         * STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = NetworkUtils.isStorageAvailable();
                boolean online = NetworkUtils.isAvailable();
                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, isCurrent is tested against a placeholder
                    // item, and the samePlaylist checks below keep the current-item rules off.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.keepInCache) {
                                    if (!(storageReady && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setKeepInCache(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Requeuing needs the network and a downloadable, non-live track.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A stopped service leaves the current item's status as
                                        // set above.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keepInCache and DOWNLOADED rules run.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.keepInCache) {
                                    if (storageReady && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepInCache(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setKeepInCache(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result tells onPostExecute whether any status changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; redraws the list only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
