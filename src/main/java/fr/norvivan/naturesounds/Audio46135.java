/*
 * Shows an audio playlist in a RecyclerView above a transport bar with play, pause, previous and
 * next buttons, a seek bar and shuffle and repeat indicators, and drives playback through a bound
 * AudioService. A bound AudioCacheService keeps per-track download and play states. The playlist
 * is either built in place from resource arrays or loaded and expanded by
 * Audio46135_PlaylistManager, whose local broadcasts hand each new list to syncServicePlaylist and
 * the adapter. Binding and receiver registration happen in onStart and are undone in onStop.
 * Shuffle and repeat modes persist in shared preferences, and the context menu covers ringtones,
 * sharing, downloads and track info.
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
 * Serves as the click listener for its own transport buttons and as the PlaylistAdapter's
 * row-click and context-menu callback. refreshPlaylistView passes this activity to the adapter for
 * all three roles, so row taps reach onItemClick and long presses reach
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio46135 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance; isParentReachable returns whatever it reports for
     * the "material" theme on the current activity.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    /**
     * Vertical offset of the track info dialog's ScrollView. onSaveInstanceState captures it,
     * onCreate restores it, postTrackInfo resets it to 0 for new info, and onPrepareDialog
     * reapplies it once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Used in two places: refreshPlaylistView scrolls to the saved "listIndex" row, and
     * savePlaybackState reads the first fully visible row back into that same preference.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    /**
     * Builds the long-press menu for row track. Every entry's item id is the track index and its
     * group id is the action, so onContextItemSelected gets both back from the MenuItem. Nothing
     * is added when there is no playlist or the index is out of range.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int track) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(track)) {
            item = playlist.getItem(track);

            // Set header title
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item, because the handler
                // needs an AudioItem from which to fetch metadata.
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; setRingtone repeats that check for
            // TYPE_RINGTONE and shows a toast on devices without one.
            if (ringtoneMenuEnabled && hasCellRadio())
                contextMenu.add(CONTEXT_MENU_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                contextMenu.add(CONTEXT_MENU_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                contextMenu.add(CONTEXT_MENU_SHARE, track, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Playlist file name handed to the manager for load, expand and save, and to createLoadIntent
     * on the download-and-play path.
     */
    private static final String PLAYLIST_FILENAME = "Audio46135_playlist.json";

    /**
     * Key set on every PlaylistExpander this activity builds, whether the list is expanded in
     * place or by the manager.
     */
    private static final String PLAYLIST_KEY = "Audio46135/playlist_384335_266178_46135";

    /**
     * Named preferences file that holds only the shuffle and repeat modes. The list index and
     * playback state go to getPreferences() instead, which is a separate file.
     */
    private static final String PREFERENCES_NAME = "fr.norvivan.naturesounds.AudioActivity";

    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is passed to loadPlaylist as the
     * playlist's maximum age in onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Yields "audio_event"; the analytics paths call it only for its result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set by startRefreshAnimation when the refresh item does not exist yet, so
     * onCreateOptionsMenu can start the animation once the item appears. It also survives
     * recreation through the bundle.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh entry stays in the options menu; it is true exactly when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it. onCreate
     * also reads it to choose the playlist age passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. It is saved as a parcelable, so after
     * recreation onPrepareDialog can restart the fetch for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoLoader;
    /**
     * Uri of the last live item whose metadata came back empty. hasNewHtml compares against it, so
     * reopening info for that same stream skips the download and posts empty metadata at once.
     */
    volatile String lastHtml;

    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so the title
     * can be saved and restored, and it is compared with R.string.no_track to decide whether to
     * refresh the title.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Index from AppNames.getIndex used for share text when neither a track nor a location gives
     * any; -1 means it has not been resolved yet.
     */
    int fallbackTitleId = -1;

    /**
     * Group ids of the context menu entries. onContextItemSelected switches on the group and reads
     * the track index from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PENDING_TRACK_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_STATUS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * These codes double as the operation to resume: 1, 2 and 3 map to the ringtone, notification
     * and alarm sound types in both setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSIONS_ALARM = 3;
    /**
     * startActivityForResult code for the system write-settings screen. It is kept apart from 1 to
     * 3 so onActivityResult can tell that screen's result from the others.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The operation and track index waiting on a permission. -1 in both means nothing is pending.
     * Each accept, decline, cancel and result path resets them to -1 once it is done.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the resource track lists need the manager. The
     * list is then loaded, expanded and saved through Audio46135_PlaylistManager instead of being
     * built in place.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once a
     * playlist and a bound service are both present, and then plays track 0 if the service allows
     * auto-play.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains its non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown by the adapter. Loaded or expanded lists replace it, and onServiceConnected
     * replaces it with the service's own object when isSamePlaylist holds.
     */
    private Playlist playlist;
    /**
     * One Toast is reused, so each new mode message replaces the text of the previous one instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors in onCreate and again in onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * bindRequested marks a player bind that has been issued but not yet connected, so onStart
     * does not bind twice before onServiceConnected sets serviceBound. onStop unbinds when either
     * flag is set. cacheServiceBound takes bindService's return value directly.
     */
    private boolean serviceBound = false, bindRequested = false, cacheServiceBound = false;
    /**
     * Recreated on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnection pendingAction;
    /**
     * All three receivers register through this manager, so they receive only broadcasts sent
     * within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Builds the share text for a row. For example, title "Rain", no artist, album "Forest" and
     * genre "Ambient" give "Rain (Forest, Ambient)". A shareable item then gets a space and its
     * location appended. With no title, only the location is used. The result is wrapped in
     * R.string.listening_to unless it is empty, as it is for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // When no title is present, the parenthesised part is skipped and only the location can
        // fill the text, so an item with only a uri shares that uri alone.
        String text = "", desc, title, artist, album, genre;
        boolean haveArtist, haveAlbum, haveGenre;

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                genre = item.year;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveGenre = (genre != null && genre.length() > 0);

                // The present parts are joined with ", " in artist, album, year order. For
                // example, title "Rain" with artist "A" and year "Y" but no album gives "Rain (A,
                // Y)".
                if (haveArtist || haveAlbum || haveGenre) {
                    desc = title + " (";

                    if (haveArtist) {
                        desc += artist;

                        if (haveAlbum)
                            desc += ", " + album;

                        if (haveGenre)
                            desc += ", " + genre;
                    } else if (haveAlbum) {
                        desc += album;

                        if (haveGenre)
                            desc += ", " + genre;
                    } else if (haveGenre)
                        desc += genre;

                    title = desc + ")";
                }

                // For a remote item the location follows the title; for example "Rain (Forest)"
                // becomes "Rain (Forest) " plus its uri.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            } else if (item.uri != null && item.uri.length() > 0)
                // Use location as text
                text = item.uri;
        }

        // An empty result stays "" so callers can detect it and fall back to the app name instead
        // of sharing a bare template.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    private int toolbarTitleId = -1;

    /**
     * Group ids for the download and playback actions, which onContextItemSelected handles in the
     * same way, with the track index as the item id.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY = 14;

    private static final int CONTEXT_MENU_STREAM = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_RESET = 18;

    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Null until the player binding completes and again after onDestroy, so nearly every player
     * action checks it first.
     */
    AudioService audioService;

    /**
     * Binds to the player service. Each completed binding updates the UI, reconciles the local and
     * service playlists and then consumes any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs each time the player binding completes. A non-empty playlist already in the
            // service is kept. When it passes isSamePlaylist with the local list, the activity
            // takes over the service's object.
            ServiceBinder binder = (ServiceBinder) service;
            boolean sameList;
            Playlist servicePlaylist;

            // Get service
            audioService = (AudioService) binder.serviceRef.get();
            // audioService is still null-checked below after this point, because the value taken
            // from the binder's reference is used without a check here.
            serviceBound = true;

            // Refreshes the seek bar and buttons right away, so a reattached activity shows the
            // service's live position instead of zeros.
            updatePlayerUi();

            // A paused session of this list stops the blinking time label, so the paused position
            // stays visible.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            if (playlist != null && audioService != null) {
                // Computed before any playlist is handed over below. Auto-play is allowed when the
                // service is stopped, or when it is paused on a list that fails isSamePlaylist.
                // For example, a paused session of this same list is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Before giving service new playlist,
                // save service's playlist to make sure
                // service won't overwrite user's selections
                servicePlaylist = audioService.getPlaylist();

                // Set service's playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty service takes the local list as-is, with no playback started.
                    audioService.setPlaylist(playlist);
                    // startIndex = 0 without playing
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    sameList = playlist.isSamePlaylist(servicePlaylist);

                    // Adopting the service's object keeps the adapter showing the service's
                    // current index and states rather than a stale copy.
                    if (sameList) {
                        playlist = servicePlaylist;
                        // Start at first track without playing
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes precedence over the generic
                // auto-play. Both are cleared whether or not playback starts, so a later reconnect
                // does not trigger it again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators
            Playlist.ShuffleMode mode = getShuffleMode();

            // The indicators are refreshed from the stored modes, which may differ from the modes
            // of whichever list the service kept.
            updateShuffleIndicator(mode);
            updateRepeatIndicator(getRepeatMode());
        }

        // bindRequested is left set, so onStart does not issue another bind while this binding is
        // still registered; onStop clears both flags.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds to the cache service; each connection loads this activity's cache file and starts a
     * CacheSyncTask over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // Get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The working file is set and this activity's cache file is loaded before the sync
            // task starts, since the task reads cache items as soon as it runs.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio46135_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and services from this activity reference while it runs in
            // the background.
            cacheSyncTask.activity = Audio46135.this;
            cacheSyncTask.execute();
        }

        // Any deferred cache action is dropped because the service it targeted is gone.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingAction = null;
        }
    };

    AudioCacheService audioCacheService;

    /**
     * Each of these three receivers is null while unregistered; onStart creates and registers it
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Decodes the group id as the action and the item id as the track index that
     * onCreateContextMenu stored. Cases that break out of the switch reach the final return true,
     * so the event counts as handled even when their guard skipped the action. Groups this method
     * does not know go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        Intent intent = null;
        boolean trackEvent = false;

        // An item id of -1 did not come from the track menu built here, so super handles it.
        if (menuItemId == -1)
            return super.onContextItemSelected(menuItem);

        int menuGroup = menuItem.getGroupId();

        // Track info is handled before the switch: the progress dialog opens, and onPrepareDialog
        // starts the fetch for pendingTrackItem.
        if (menuGroup == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(menuItemId);

                if (item != null) {
                    item.type.isLive();
                    // pendingTrackItem must be set before showDialog, because onPrepareDialog
                    // reads it to choose the metadata task.
                    pendingTrackItem = item;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }

            return true;
        }

        switch (menuGroup) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Below API 23 canWriteSettings is true and the flow goes straight to the
                    // storage permission check. On newer systems the write-settings screen is
                    // shown first and onActivityResult resumes the same operation afterwards.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_PERMISSIONS_RINGTONE, menuItemId);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSIONS_RINGTONE, menuItemId);

                    return true;
                }

                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_PERMISSIONS_NOTIFICATION, menuItemId);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSIONS_NOTIFICATION, menuItemId);

                    return true;
                }

                break;
            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_PERMISSIONS_ALARM, menuItemId);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSIONS_ALARM, menuItemId);

                    return true;
                }

                break;
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    AudioItem item;

                    if (playlist != null) {
                        item = playlist.getItem(menuItemId);

                        if (item != null) {
                            // Shares the same text buildNowPlayingText produces for the
                            // options-menu share when no track is loaded in the service.
                            String text = buildNowPlayingText(item);

                            // An item with neither title nor location yields "", so the app name
                            // fills the template instead.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNames.getName(this, fallbackTitleId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            // Builds a PendingIntent that tells AudioService to play this track after its download
            // completes. It carries the playlist id, the manager's action prefix, the title and a
            // second PendingIntent that reloads the playlist file. Only items that are
            // downloadable and not live qualify.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);

                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // A fresh request code per PendingIntent keeps different tracks' intents
                        // apart. PendingIntents that differ only in extras would otherwise be
                        // matched as the same one and reuse its original extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio46135_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);

                        // This load intent lets the service rebuild the playlist from
                        // PLAYLIST_FILENAME when it plays the download.
                        Intent loadIntent = Audio46135_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With a bound cache service the download is queued directly.
                            // Otherwise the service is started with the same uri, autoplay flag
                            // and play intent carried as extras.
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            else {
                                Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            // Only the download-and-play and play/stream paths set this flag for
                            // the analytics step after the switch.
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);

                    // Live items and items that are not downloadable are skipped; the case then
                    // breaks and still returns true.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }

                        intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                        intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuItemId);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }

                break;
            case CONTEXT_MENU_PLAY:
            // Play and stream both go through playTrackAt, which lets the service decide how to
            // reach the track.
            case CONTEXT_MENU_STREAM:
                playTrackAt(menuItemId);
                trackEvent = true;
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is current in the list the service is
                // playing; on any other row the action does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;
            // Resets the stored playback progress of this row's uri to 0. When the row is the
            // service's current track, playback also seeks to the start. The adapter is notified
            // so the row redraws with its new progress.
            case CONTEXT_MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                        reset = true;
                    }

                    // The adapter is notified only when some progress was actually reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            // Deletes this row's cached copy, either directly or through a DELETE intent when the
            // cache service is not bound.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemId);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        }

                        intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by every case that broke out of the switch, whether or not its action ran.
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Remembers the operation, then asks before opening the system write-settings screen for this
     * package. The result arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Declining
     * or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // One listener serves both buttons and tells them apart by which.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                             intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                                             startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRequestCode = -1;
                                             pendingItemIndex = -1;

                                             break;
                                     }
                                 }
                             }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the operation first, because the storage permission result arrives later in
     * onRequestPermissionsResult and reads pendingItemIndex there. With the permission already
     * granted, it runs setRingtone at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        // When the system asks for a rationale, an explanation dialog goes first and its OK button
        // issues the request. Otherwise the request is issued directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio46135.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Launch operation
            switch (requestCode) {
                // Maps the request code to its RingtoneManager type; an unknown code does nothing
                // apart from clearing the pending state below.
                case REQUEST_CODE_PERMISSIONS_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PERMISSIONS_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PERMISSIONS_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing expirationInterval as its maximum age.
     * The outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationInterval) {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.LOAD", null,
                this, Audio46135_PlaylistManager.class);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows. A live item whose metadata is present
     * and not the same object as TrackMetadata.empty() gets a title of the item title, a blank
     * line and the current song title. It also gets a five-line block of status, current and
     * unique listeners, peak listeners, maximum listeners and bitrate.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        if (item.type.isLive() && metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            // When the metadata has no song title, only the item title is used, with no blank
            // line.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags; the dialog hides the empty ones.
        trackInfoArtist = metadata != null ? metadata.artist : "";
        trackInfoAlbum = metadata != null ? metadata.album : "";
        trackInfoYear = metadata != null ? metadata.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task callbacks. The loader and pending item are cleared here, then
     * the handler moves the swap from progress dialog to info dialog onto the UI thread.
     */
    private void postTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null)
            // Let UI thread update UI
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // When a live stream's fetch came back empty, its uri is recorded so the next
                    // request for it posts empty info without downloading again.
                    if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && hasNewHtml(item.uri)) {
                        lastHtml = item.uri;
                    }
                }
            });
    }

    /**
     * SHUFFLE only recolours the current drawable with the accent. Every other mode resets the
     * shuffle icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local list and the service's list. The service list is
     * reshuffled only when its order differs from the freshly shuffled local list (hasSameOrder),
     * or when there is no local list. The mode name is then stored so getShuffleMode reads it back
     * with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffling happens here at the moment the mode switches on; switching back to
            // SEQUENTIAL does not reorder anything in this method.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the getShuffleMode calls that follow already see
                // the new value.
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent,
     * while OFF and any other mode are dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so its next track decision uses the new mode, then the local
     * list, the indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons share one listener, which acts on which; dismissing the dialog without a button
     * goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri that differs from lastHtml; while lastHtml is null, every non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * False without a bound cache service or for an empty name; otherwise it checks the service's
     * cache path for that name on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            // Created once with empty text and then reused, so a quick second message replaces the
            // first instead of waiting behind it.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * An accentColor of -1 means deriving the accent from the toolbar_theme text colour; when that
     * attribute resolves to 0 the current accent stays. dimColor is the theme's inactive variant
     * of the accent, or the accent itself without a theme. Playback controls, title and times take
     * the accent; the shuffle and repeat indicators take the dim colour until their update methods
     * recolour the active mode.
     */
    private void applyThemeColors(int accentColor) {
        int paletteTheme;
        ImageView imageView;
        TextView textView;

        if (accentColor != -1)
            this.accentColor = accentColor;
        else {
            paletteTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (paletteTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, paletteTheme));
                this.accentColor = accentColor;
            }
        }

        // Starts equal to the accent, so without a toolbar theme the indicators cannot be told
        // apart by colour.
        dimColor = this.accentColor;
        paletteTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (paletteTheme != 0)
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, paletteTheme), this.accentColor);

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(this.accentColor);

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and for TYPE_RINGTONE a phone radio. Each failure shows a toast and stops there. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    Intent intent;

                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasCellRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Moves the local cursor first, so even without a bound service the list shows the chosen row.
     * Playback starts only when the adapter resolves the row and audioService exists. The list is
     * then handed over and PLAY is sent with TRACK_INDEX set to index.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem indexItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (indexItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When the binding was lost, the play intent itself is used to bind again.
            // bindRequested stops onStart from issuing a second bind meanwhile.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * Callers pass only the three RingtoneManager constants handled here; any other value throws.
     */
    private String getRingtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Records statusText even when the view is not found yet, so the title is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Publishes a playlist built from key, modes and class name as the manager's current playlist,
     * then asks the manager to expand the four resource arrays into PLAYLIST_FILENAME and save the
     * result. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46135_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // The manager reads this static current playlist when it handles EXPAND, so it must be set
        // before startService.
        Audio46135_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46135_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46135_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46135_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46135_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners, and later
     * calls only swap the list. The list then scrolls to the saved row. Finally any pending
     * auto-play runs once both a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46135));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // "listIndex" comes from savePlaybackState; 0 on first run scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Get track selected
            int selected = prefs.getInt("listIndex", 0);

            // If there is a layout manager available, scroll to selected track
            if (layoutManager != null)
                layoutManager.scrollToPosition(selected);
        }

        // This repeats the auto-play rule of onServiceConnected, because the playlist may arrive
        // either before or after the binding does.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play does not take over a paused session of this same list. It runs when
                // the service is stopped, or when it is paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrackIndex);

                // Cleared even when playback was refused, so auto-play triggers at most once.
                autoPlayPending = false;
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With preferences available the stored name wins and the default "OFF" keeps mode non-null,
     * so the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible.
     * Alongside it, with a playlist, the playback state name and current index go into the
     * activity's own preferences, which are separate from the app-wide mode preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences prefs;

            // Get scroll offset
            int selected = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (selected == -1)
                selected = 0;

            // Save selected
            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", selected);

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
     * True when the service holds a list that passes isSamePlaylist with this one, whether or not
     * audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime grant exists for system settings, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a refresh item yet, progressActive remembers the request and onCreateOptionsMenu
     * starts the animation later. With the item present, expanding its action view shows the
     * progress.
     */
    private void startRefreshAnimation() {
        progressActive = refreshMenuItem == null;

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressActive = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. When the service plays
     * this list, the bar takes the service's duration and position, with -1 shown as "0:00", and a
     * new seek listener. Otherwise every control resets, the title shows no_track and the rows
     * redraw.
     */
    private void updatePlayerUi() {
        int duration;
        int progress;
        String time;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // A service without a loaded track leaves the bar enabled at 0 without touching
                // the labels.
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is taken from the service only when no view is cached, nothing was
                    // shown yet, or the placeholder is showing. A real title set by a broadcast is
                    // therefore kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // We may be just reattaching to activity,
                    // in which case get current position
                    // rather than setting progress to zero

                    progress = audioService.getPosition();

                    // The seek bar and labels share the service's units: progress and max come
                    // from getPosition and getDuration, and TimeFormatter renders the same numbers
                    // as text.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    duration = audioService.getDuration();

                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                    setTotalTime(time);

                    // Starts the once-per-second progressRunnable loop, which keeps rescheduling
                    // itself only while the service reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(position);

                            setCurrentTime(TimeFormatter.format(position));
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
                // The controls reset to an idle state: the bar is disabled, both times read
                // "0:00", the title shows no_track and the time label blinks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Gives the new playlist to the audio service, keeping the service's current track if it matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself as newPlaylist. The service's list is checked
        // against it first, and index matching only runs when equals does not hold.
        if (audioService != null && newPlaylist != null) {
            // A service with no list gets the new one directly, with no index matching.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When equals holds, index matching is skipped and only the playback state
                // below is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service list that fails isSamePlaylist with the new one is left alone.
                    // Returning here means the service keeps its own list and is never handed the
                    // new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's current index is trusted only while the item at that index is
                    // the service's current item. Otherwise the service item is found in the new
                    // list first with indexOf and then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            index = -1;
                    }

                    // With no match the index stays -1, isValidIndex fails, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied, so the adapter rows show playing or
                // paused on the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run there; metadata
     * results use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces the local one and goes
     * to the service. A missing saved list starts an expansion. An expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded lists take the stored shuffle and repeat modes, not the ones saved
         * in the file. The loaded path also saves again so the file keeps the current state.
         */
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();

            // PLAYLIST_LOADED replaces the list and then updates the service, the view, the
            // indicators and the saved file, in that order.
            if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean oldSameAsService;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Must be captured before playlist is replaced below. It is true when the service
                // has no playlist or holds one that passes isSamePlaylist with the old local list,
                // and false when no service is bound.
                oldSameAsService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat mode, shuffle mode
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager publishes its result through this static accessor; a null result
                // leaves the current list and UI untouched.
                Playlist json = Audio46135_PlaylistManager.getCurrentPlaylist();

                if (json != null) {
                    playlist = json;

                    // Modes are applied before syncServicePlaylist, so the service receives a list
                    // that already carries them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service may keep its own index here. The oldSameAsService branch below
                    // then hands over the list again, so a service that was idle or on the old
                    // version of this list always ends up with it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist to reflect last playback state read
                    savePlaylist();

                    // oldSameAsService is true only when audioService was non-null, so this
                    // dereference has a service behind it.
                    if (oldSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A paused session of the refreshed list stops the blinking that
                    // updatePlayerUi may have started.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            } else if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded path matches the loaded path except that it does not save, since
                // the EXPAND request already asked the manager to save afterwards.
                boolean oldSameAsService;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Captured before playlist is replaced, for the same reason as on the loaded path.
                oldSameAsService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat mode, shuffle mode
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist json = Audio46135_PlaylistManager.getCurrentPlaylist();

                if (json != null) {
                    playlist = json;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (oldSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a list was published, so the spinner never outlives the
                // expansion.
                stopRefreshAnimation();
            } else if (!"fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED is filtered out above
                // and the status extra names a PlaylistStatus constant.
                String statusString = receiverIntent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Load and save errors leave the UI unchanged; only an expansion error needs
                    // the animation stopped.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();

            if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each tick flips the visibility of the current-time label, and the flag inverts after every
     * flip. Ticks do nothing until setCurrentTime has found the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The label leaves each tick in the state opposite to the flag, so the next tick
                // reverses it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Each run copies the service position into the seek bar and the label, with -1 shown as
     * "0:00". It schedules itself again after 1000 ms only while the service is playing, so the
     * loop ends once playback stops or the service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int seconds;
            String time;

            if (audioService == null || seekBar == null)
                return;

            seconds = audioService.getPosition();

            if (seconds != -1) {
                seekBar.setProgress(seconds);
                time = TimeFormatter.format(seconds);
            } else {
                seekBar.setProgress(seconds);
                time = "0:00";
            }

            setCurrentTime(time);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Reacts to the player's local broadcasts, but only while the service holds this activity's
     * list; broadcasts about any other list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            String stateString;
            AudioService.PlaybackState state;
            String title;
            int progress;
            String time;
            String error;
            RecyclerView.Adapter adapter;

            if (!isPlayingPlaylist())
                return;

            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                stateString = receiverIntent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                receiverIntent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // The STATE extra holds an AudioService.PlaybackState constant name, parsed with
                // valueOf.
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows pause and blinks a zero time until the Playing
                    // broadcast refreshes the whole bar.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Change play to pause
                        updatePlayPauseButtons(true);

                        startBlinking();
                        // Set progress to 0
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    // Stopping the blink while paused leaves the paused position visible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.stop();

                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before the reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // A real title is blanked on stop, while the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Playing rebuilds the bar from the service, which also restarts the progress
                    // loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows redraw after each state change so their playing, paused and stopped marks
                // follow the service.
                adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Update SeekBar progress
                if (seekBar != null) {
                    // The position arrives in the same units as getPosition and defaults to 0 when
                    // the extra is missing.
                    progress = receiverIntent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    time = TimeFormatter.format(progress);

                    setCurrentTime(time);
                }
            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update Song Title
                title = receiverIntent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text arriving while the
                // service is stopped is blanked whenever a real title is already showing.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";

                setTrackTitle(title);
            } else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                // The player's error message replaces the track title; a missing message changes
                // nothing.
                error = receiverIntent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Blinking needs the time label that setCurrentTime caches. Each start leaves the label
     * visible, so the first tick hides it.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflated by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads the
     * dialog's scroll offset from it.
     */
    private View trackInfoView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
        }
    }

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, either in onServiceConnected or in refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Saves the current list through the manager; the manager answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "fr.norvivan.naturesounds.Audio46135.PlaylistManager.action.SAVE", null, this, Audio46135_PlaylistManager.class);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Pre-load modified playlist before service accesses it
        Audio46135_PlaylistManager.setCurrentPlaylist(playlist);

        // Must follow setCurrentPlaylist, because the manager saves whatever list is current when
        // it handles SAVE.
        startService(intent);
    }

    /**
     * Called when a track is clicked
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a click that maps to no row never reaches playTrackAt.
        if (index < 0)
            return;

        // Play the selected track
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Rotation of the default display at creation, or -1 when no display object is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reconciles every playlist item's cache record with the files on disk and the player's state
     * on a background thread. doInBackground reports whether any record changed, and onPostExecute
     * redraws the rows for a completed, uncancelled run. Cancellation stops the item loop between
     * items.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio46135 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Set by any change to a cache record, and returned so rows redraw only when needed.
            boolean fileChanged = false;
            // Read once, so a playlist swap or service teardown on the main thread does not
            // change them during this pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable, connected;
                AudioItem currentLocal, currentRemote;
                boolean serviceSameAsLocal, isRemote;

                // Storage and network availability are read once per pass and applied to every
                // item.
                storageAvailable = NetworkUtils.isStorageAvailable();
                connected = NetworkUtils.isAvailable();

                if (audioService != null) {
                    serviceSameAsLocal = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the place of
                    // its current item, so no local item is treated as the service's current
                    // track.
                    currentRemote = serviceSameAsLocal ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        currentLocal = playlist.getItem(i);

                        if (currentLocal == null)
                            continue;

                        String fileName = currentLocal.uri;
                        isRemote = currentLocal.isSameAs(currentRemote);

                        // Items without a cache record skip the keep and download reconciliation
                        // but can still take a play state below.
                        if (audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fileName);

                            // keepInCache survives only while the storage and the cached file are still
                            // there; otherwise it is cleared.
                            if (cacheItem.keepInCache) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    audioCacheService.setKeepInCache(fileName, false);
                                    fileChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    audioCacheService.setKeepInCache(fileName, true);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);

                                fileChanged = true;
                            }

                            // Add any queued downloads to the download queue
                            CacheItem.CacheState stateValue = cacheItem.state;

                            // Queued downloads are handed back to the cache service only while a
                            // network is available, and never for live or non-downloadable items.
                            if (connected && stateValue == CacheItem.CacheState.QUEUED) {
                                if (currentLocal.isDownloadable() && !currentLocal.type.isLive())
                                    audioCacheService.enqueueDownload(currentLocal.uri);
                            } else if ((stateValue == CacheItem.CacheState.PLAYING ||
                                    stateValue == CacheItem.CacheState.STREAMING) && (!serviceSameAsLocal || !isRemote)) {
                                // A record left as PLAYING or STREAMING that is not the service's
                                // current track of this list is set to STOPPED.
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                fileChanged = true;
                            }
                        }

                        // Update cache state based on the service's playback state
                        if (serviceSameAsLocal && isRemote) {
                            // The service's current track of this list takes STREAMING, PLAYING or
                            // PAUSED from the player. Any other player state skips the item
                            // without marking a change.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused())
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            fileChanged = true;
                        }
                    }
                } else {
                    // Without a player only the keep-flag and downloaded-file checks run; queued
                    // downloads and play states are left as they are.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        currentLocal = playlist.getItem(i);

                        if (currentLocal == null)
                            continue;

                        String fileName = currentLocal.uri;

                        if (audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fileName);

                            // A kept item with its file still on storage needs no change and is
                            // skipped.
                            if (cacheItem.keepInCache) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    continue;

                                audioCacheService.setKeepInCache(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                    audioCacheService.setKeepInCache(fileName, true);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                            }

                            fileChanged = true;
                        }
                    }
                }
            }

            // Boxed so it travels through the Object-typed AsyncTask result to onPostExecute.
            return new Boolean(fileChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed;

            changed = (Boolean) value;

            // Skips the redraw after cancellation or once the activity's list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the transport buttons. Play hands the local list to the service and starts its
     * current index, with 0 when there is no list. Pause and stop go straight to the service.
     * Previous and next either drive the service or only move the local cursor. The shuffle and
     * repeat indicators change and store the modes.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service receives the local list on every play press, so pressing play
                    // always switches playback to this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.prev:
                // When the service plays another list, previous only moves the highlighted row
                // here and nothing plays.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // Advances with reason MANUAL, so the playlist moves as if the user stepped forward,
            // without playback.
            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
            // the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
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
                    default:
                        break;
                }

                break;
        }
    }

    /**
     * Returning from the write-settings screen resumes the pending ringtone operation once writing
     * is allowed. That resumed call may still ask for the storage permission. A refusal clears the
     * pending state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the list
     * and layout manager exist before any playlist is set. Saved state is restored before the
     * playlist source is chosen, because the track info flags pick the load age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Intent intent;

        super.onCreate(bundle);

        // Created before onStart, where the three receivers are registered through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46135_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it, so later lookups find the controls by that id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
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

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain the list; no null check is made before it is
        // configured.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a restored instance keeps any value already set.
        if (fallbackTitleId == -1)
            fallbackTitleId = AppNames.getIndex(this);

        // True when the track info dialog is showing or being prepared
        boolean trackInfoActive;

        if (bundle != null) {
            trackInfoActive = bundle.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoActive;
            lastHtml = bundle.getString(LAST_HTML_KEY);

            pendingTrackItem = (AudioItem) bundle.getParcelable(PENDING_TRACK_KEY);

            // A fetch that was still in progress counts as active track info, even though its
            // dialog was not showing yet.
            if (pendingTrackItem != null)
                trackInfoActive = true;

            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_KEY, 0);
            // The saved title is shown before any broadcast arrives, so a rotated screen does not
            // flash the no_track placeholder.
            statusText = bundle.getString(STATUS_TEXT_KEY);

            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = bundle.getBoolean(PROGRESS_STATUS_KEY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = bundle.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else
            trackInfoActive = false;

        intent = getIntent();

        boolean fromNotification = false;

        // If activity was called with an explicit track to play,
        // play this track.
        if (intent != null) {
            // A fresh launch auto-plays unless it came from a notification. A restored bundle
            // never auto-plays, so a rotation does not restart playback; an explicit
            // "AutoPlayTrack" index is still honoured.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If savedInstanceState is not null,
        // don't restart playing (after screen
        // orientation change, for example)
        autoPlayPending = bundle == null && !fromNotification;

        // Load playlist if can expand it,
        // or restore playlist state by
        // either loading or expanding.

        if (!Audio46135_PlaylistManager.isLoadingOrExpanding(this)) {
            // No manager job is running, so this instance chooses the source itself: an expandable
            // list is loaded through the manager, and any other list is built here directly from
            // the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46135_track_types, R.array.Audio46135_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a plain launch passes 86,400,000 ms as the maximum age, while a
                // launch restoring track info passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? ONE_DAY_MILLIS : 0L);
            } else {
                // The non-expandable list is built synchronously, so the adapter can be filled in
                // this same call.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = PLAYLIST_KEY;
                expander = expander.withResources(this,
                        R.array.Audio46135_track_files,
                        R.array.Audio46135_track_titles,
                        R.array.Audio46135_track_descriptions,
                        R.array.Audio46135_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // With a manager job already running, a bundle-less start recomputes the flags itself,
            // while a restored start keeps the values from its bundle. The manager's result
            // arrives later through PlaylistManagerReceiver.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46135_track_types, R.array.Audio46135_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before resumes its spinner; a load in progress shows
            // none.
            if (Audio46135_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager;
        Display display;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 lets applyThemeColors take the accent from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: an indeterminate progress dialog while metadata loads, and
     * the info dialog whose contents onPrepareDialog fills in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                // Cancelling stops the loader and removes the dialog, so the next showDialog
                // builds a new one and starts a new fetch.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dlg = progDialog;
                break;

            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created, and trackInfoView always
                // points at the latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll offset.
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

                break;

            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Add base menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata task, drops the service reference and stops the blink timer so no
     * callback reaches this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Ensure MetadataTask is not holding onto us
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        // Dropping the reference makes later player checks in this instance treat the service as
        // absent.
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Menu actions. The shuffle entries change the mode and still pass the item to super, since
     * they leave handled false. Repeat entries act only with a playlist. Any unhandled item goes
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so the list can return to the
                // same row afterwards.
                savePlaybackState();
                // Expand playlist again,
                // download any new tracks
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            // Prefers the service's now-playing text and remote uri when the service has a track,
            // even a track from another list. It falls back to the local current item and then to
            // the app name.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // For example, a local current item titled "Rain" with album "Forest" shares
                    // R.string.listening_to filled with "Rain (Forest)".
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNames.getName(this, fallbackTitleId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * The list position and playback state are saved each time the activity leaves the foreground,
     * so they survive even if the process is killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * The info dialog shows each of artist, album, year, stream status and description, with its
     * heading and divider, only when that text is non-empty. The progress dialog picks the fetch
     * task: Downloader for live streams, AssetMetadataTask for bundled assets and RemoteInfoTask
     * for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_TRACK_INFO) {
            // Filling runs only while the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The same show-or-hide pattern repeats for each section below, so an empty tag
                // hides its heading and divider as well as the text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The stored offset is applied in a posted runnable, because the
                        // ScrollView has not measured its new text yet at this point.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A null pending item, such as after recreation with no saved fetch, takes the posted
            // removeDialog at the end instead of starting a task.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLive()) {
                    // A stream that already came back empty posts empty info instead of
                    // downloading again.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        Downloader shoutcastTask = new Downloader(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                postTrackInfo(item, metadata);
                            }
                        });

                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    postTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = item;

                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        postTrackInfo(item, metadata);
                    }
                };

                // Assets open from the playlist folder joined with the uri; for example folder
                // "sounds" and uri "rain.mp3" give "sounds/rain.mp3", and an empty folder gives
                // the uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);

                    trackInfoLoader = assetTask;

                    try {
                        String location = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetFilePath = folder != null && !"".equals(folder) ? folder + "/" + location : location;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;

                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    postTrackInfo(item, TrackMetadata.empty());
                                }
                            });

                        return;
                    }
                }

                // Items that are neither live nor assets are read through RemoteInfoTask from
                // their uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);

                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // The removal is posted so it runs after this prepare call returns.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set repeat and shuffle modes
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Proceed with regular menu steps
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the index stored before the request, since the result does not carry it. The pending
     * state is cleared afterwards whether the permission was granted, denied or the request code
     * belonged to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_CODE_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_CODE_PERMISSIONS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Load stored list if can
        if (playlistExpandable) {
            // Only expandable playlists refresh here: EXPANDED status expands again, SAVED reloads
            // with a one-day maximum age, and any other status does nothing.
            AdManager.refresh();

            PlaylistStatus status = Audio46135_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
     * Marks a configuration change before the value is handed to super; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, refresh flags and title for onCreate to restore. The dialog's
     * scroll offset is captured only while it is showing, otherwise the previous trackInfoScrollY
     * is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.pendingTrackItem != null)
            bundle.putParcelable(PENDING_TRACK_KEY, this.pendingTrackItem);

        bundle.putString(LAST_HTML_KEY, this.lastHtml);

        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();

                trackInfoScrollY = scrollY;
                bundle.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(PROGRESS_STATUS_KEY, progressActive);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed on each start; the bind and play intents built here pass 0
        // as their own player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindService's return value becomes cacheServiceBound, so a refused bind is attempted
        // again on the next start.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Bind to Service
        if (!serviceBound && !bindRequested) {
            // Marked before binding, so a second onStart before the connection completes does not
            // bind again.
            bindRequested = true;

            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);

            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers register only when absent and onStop unregisters them, so each one is
        // registered at most once at any time.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter;

            broadcastFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter;

            broadcastFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }

        // Listens for every manager outcome, including PLAYLIST_SAVED, which the receiver filters
        // out.
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter;

            broadcastFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("fr.norvivan.naturesounds.Audio46135.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }

        // Make sure UI is correct
        updatePlayerUi();
    }

    /**
     * Teardown mirrors onStart. An expandable list is saved unless the manager is already saving
     * or expanding. The sync task is cancelled, both services are unbound and all receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio46135_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // bindRequested alone is enough to unbind, because bindService already registered the
        // connection even if it never completed.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again in the current layout.
        trackTitleView = null;

        seekBar = null;

        // The spinner is stopped so a restarted activity does not keep showing a stale refresh.
        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the controls background as it is. The swatch colour goes to
     * applyThemeColors, where -1 again means deriving the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(swatchColor);
    }

    /**
     * The activity uses the audio_main layout, which provides the list, the controls stub and the
     * ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
