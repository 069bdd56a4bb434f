/*
 * Runs one screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, using a seek bar, play, pause, previous, next, shuffle and repeat controls.
 * onCreate builds the views and either builds the playlist from resource arrays or asks
 * Audio46147_PlaylistManager to load or expand it. The result arrives later through
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three local
 * receivers, and onStop undoes all of this. When the player connects, the local and service
 * playlists are reconciled and any pending auto play runs. Context menu actions set sounds through
 * a permission chain, share text, show track metadata or drive the cache service.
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
 * The activity serves as click listener for its own control buttons and as both PlaylistAdapter
 * listeners. refreshPlaylistAdapter passes this object to the adapter three times, so row taps
 * reach onItemClick and long presses reach onCreateContextMenu here.
 */
public class Audio46147
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean _firstRun = true;

    /**
     * Suffix used by getEventName, which lower-cases "Audio" and appends this to give
     * "audio_event".
     */
    private static final String EVENT_NAME = "_event";

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether the current theme is "material".
     */
    private static AndromoActivity.ThemeChecker _parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * -1 means not resolved yet; onCreate fills it once from AppNames.getIndex and later reads
     * reuse it.
     */
    int appTitleKey = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in each onPause.
     */
    private boolean _retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action captured in onCreateOptionsMenu. It is null until the menu
     * exists, and also when needRefreshAction is false. In either case showRefreshMenu can only
     * record startProgressWhenReady instead of expanding it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh progress was requested before the menu item existed.
     * onCreateOptionsMenu replays showRefreshMenu when it finds this set, and the flag is carried
     * across recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item when it is set and
     * removes the item otherwise.
     */
    private boolean needRefreshAction;

    private int toolbarColor;

    /**
     * Kind of sound request waiting on permission dialogs or the system settings screen: 1
     * ringtone, 2 notification, 3 alarm, and -1 for none. The same number is used as the
     * permission request code, so onRequestPermissionsResult switches on these values.
     */
    private int pendingType = -1;
    /**
     * Playlist row that the pending sound request applies to. It is always reset to -1 together
     * with pendingType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart, while the intents built in this class put
     * player type 0 in their extras.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It is built in onCreate or replaced when the manager
     * broadcasts a loaded or expanded list. onServiceConnected may swap it for the service's own
     * object when both are the same playlist. It stays null until one of these happens, so most
     * users check it first.
     */
    private Playlist playlist;
    /**
     * This flag and the trackInfo fields below hold dialog 2's content. showTrackInfo fills them,
     * onPrepareDialog applies them, and onSaveInstanceState and onCreate carry them across
     * recreation so the open dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Layout of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched behind progress dialog 3. It is parcelled into the
     * saved state, so onCreate can tell that a fetch was underway and avoid accepting a cached
     * playlist.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is kept so that cancelling dialog 3 or destroying the activity
     * can cancel it; showTrackInfo clears it when a result arrives.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream that returned no metadata. It is saved under "LastBad7Html", and
     * isNewHtml compares against it so that stream is not queried again.
     */
    volatile String lastHtml;
    /**
     * Obtained in onCreate. The three receivers register with it in onStart and unregister in
     * onStop, so broadcasts only reach a started activity.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnection pendingAction;

    /**
     * True on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a connected
     * service tries to play track 0, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the PlaylistManager rather than being built in place. It
     * governs loading in onCreate, reloading in onRestart and saving in onStop, and it survives
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * serviceStarted marks that bindService was called for the player, and serviceBound marks that
     * the connection arrived. Checking both keeps onStart from binding twice while a bind is in
     * flight, and lets onStop unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Player instance taken from the binder. It is null before the connection and after onDestroy,
     * so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service instance taken from the binder; context menu actions fall back to explicit
     * intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Created and registered in onStart only when null, and set back to null in onStop, so at most
     * one registration exists at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart, so it is true once the bind is accepted,
     * before the connection arrives.
     */
    private boolean cacheBound;

    /**
     * Last title passed to setTrackTitle, stored even when the title view could not be found.
     * refreshPlayerUi uses it to decide whether to take the service's title, and onCreate restores
     * it after recreation.
     */
    private String statusText;

    /**
     * These views are looked up lazily. onStop drops seekBar and trackTitleView, and playTrack
     * drops trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One reused toast, so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Foreground color for the control buttons and texts. applyToolbarColor replaces it from the
     * toolbar theme or the swatch color.
     */
    private int accentColor = -536870913;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Color for the shuffle and repeat icons in their inactive state. applyToolbarColor derives it
     * from accentColor.
     */
    private int iconColor = -536870913;

    /**
     * Feature switches for the context menu. Each one gates both adding its entry in
     * onCreateContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is configured or removed.
     */
    private boolean shareMenuVisible = true;

    // Whether the current time view is hidden in the current blink phase.
    private boolean timeHidden = false;
    /**
     * A Handler built without a looper argument uses the looper of the thread constructing the
     * activity. Metadata results posted through it therefore touch views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * takes priority over autoPlayPending and is reset once it has been tried.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the AudioService bind made in onStart or playTrack. Its callback reconciles
     * playlists and runs auto play, because both need the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // Now we can retrieve the service instance from the ServiceBinder.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the UI to reflect connection to the service.
            refreshPlayerUi();

            // If the service is paused on our playlist, start blinking the time.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconciliation needs both sides. If the playlist is not loaded yet,
            // PlaylistManagerReceiver syncs it into the service later through syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist gives false, so a
                // paused track is not replaced by auto play.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                Playlist vpl = audioService.getPlaylist();
                if (vpl != null && vpl.size() != 0)
                {
                    // Adopt the service's playlist if it is the same as ours.
                    if (playlist.isSamePlaylist(vpl))
                    {
                        // Sharing the service's instance keeps index and shuffle order identical
                        // on both sides. startIndex 0 and auto-resume off stop a saved position
                        // from resuming.
                        playlist = vpl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter gets the shared object too, so the list and the service read
                        // one current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(vpl);
                    }
                }
                else
                {
                    // The current vpl is null or empty. Load it with the equivalent from the activity.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over generic auto play. Both flags are
                // cleared even when canAutoPlay is false, so auto play is attempted only once per
                // connection.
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

            // Make sure the shuffleMode and repeatMode icons are up to date.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes. serviceStarted stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection for the AudioCacheService bind made in onStart. Each connection starts a new
     * CacheUpdateTask, so cache states are brought up to date every time the activity starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // Now we can retrieve the service instance from the ServiceBinder.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Both calls run before the task below starts, so the task reads a cache that already
            // holds this activity's data.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46147_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            cacheTask = new CacheUpdateTask();
            // The task reads the playlist and both services through this field, so it must be
            // assigned before execute.
            cacheTask.activity = Audio46147.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingAction = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips timeHidden, so the time alternates between visible and invisible.
            // stopTitleBlink forces VISIBLE afterwards, because the timer may stop during a hidden
            // phase.
            if (currentTimeView != null)
            {
                if (timeHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Ticks once per second and reschedules itself only while the service reports playing. Pausing
     * or stopping therefore ends the loop without removing the callback.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Update the seek bar and current time and requeue if playing.
                if (seekBar != null)
                {
                    // A position of -1 means the service has none. The bar then receives -1 while
                    // the text shows "0:00".
                    int time = audioService.getPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the shared "listening to" text. Title "Rain", album "Forest", year "2001" gives "Rain
     * (Forest, 2001)"; with an artist "A" and no album it gives "Rain (A, 2001)". A shareable URI
     * follows after a space. With no title only the URI is used, and a null item yields an empty
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String mediaTitle = audioItem.title;
            if (mediaTitle != null && mediaTitle.length() > 0)
            {
                // Get the audioItem's available supplemental information.
                String mediaArtist = audioItem.artist;
                String mediaAlbum = audioItem.album;
                String mediaYear = audioItem.year;

                boolean artist = (mediaArtist != null && mediaArtist.length() > 0);
                boolean album = (mediaAlbum != null && mediaAlbum.length() > 0);
                boolean year = (mediaYear != null && mediaYear.length() > 0);

                // Compile the information into the description.
                if (artist || album || year)
                {
                    // For example, artist "A", album "B" and no year: the text starts as "Rain (",
                    // gains "A", then ", B", and closing gives "Rain (A, B)".
                    String text = mediaTitle + " (";
                    if (artist)
                    {
                        text += mediaArtist;
                        if (album)
                            text += ", " + mediaAlbum;
                        if (year)
                            text += ", " + mediaYear;
                    }
                    else if (!album)
                    {
                        // Reached only with no artist and no album, so a year alone gives "Rain
                        // (2001)". With neither, "Rain ()" results.
                        if (year)
                            text += mediaYear;
                    }
                    else
                    {
                        text += mediaAlbum;
                        if (year)
                            text += ", " + mediaYear;
                    }
                    mediaTitle = text + ")";
                }

                // Append the link if the item has one to share.
                if (audioItem.isRemote())
                {
                    if (mediaTitle.length() > 0)
                        mediaTitle += " ";
                    mediaTitle += audioItem.uri;
                }
                nowPlayingText = mediaTitle;
            }
            else
            {
                // Without a title the bare URI is used. When the URI is empty too, the text stays
                // empty and the method returns "".
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        // The result is wrapped in R.string.listening_to unless nowPlayingText stayed empty.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request, then takes one of three paths. It shows a rationale dialog, or asks for
     * storage permission with the type as request code, or, if storage is already granted, applies
     * the sound at once and clears the record. The first two paths finish in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(int type, int index)
    {
        // Save the pending items.
        pendingType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The positive button re-issues the request with pendingType read at click time.
                // The stored type therefore decides the request code that comes back.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio46147.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, clears the pending
                                        // request so a later permission result cannot apply to it.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Returns with the pending values still set, because onRequestPermissionsResult needs
            // the row index.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Go ahead and launch the attempt with permission granted.
        switch (type)
        {
            // Types map 1 to ringtone, 2 to notification and 3 to alarm, the same numbers as the
            // context menu groups that start the request.
            case 1:
                setRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneType(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reset the pending values.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the stored playlist file, passing the maximum age
     * in milliseconds it should accept. The outcome comes back as a PLAYLIST_LOADED broadcast, or
     * as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long expirationPeriod)
    {
        // Get an intent with the appropriate content and issue it.
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46147.PlaylistManager.action.LOAD", null, this, Audio46147_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46147_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationPeriod);
        startService(intent);
    }

    /**
     * Receives a metadata task's result, or null when an asset could not be opened. It clears the
     * pending fetch at once and moves the dialog work to uiHandler's thread, where progress dialog
     * 3 is removed and info dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // Clear the pending values to indicate we are done.
        infoTask = null;
        pendingItem = null;

        // Switch to the UI thread to prepare and show the result.
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog before showing the result.
                    removeDialog(3);

                    String description;
                    // Stream statistics are shown only for live items with real metadata. The !=
                    // comparison is by identity, so only the object returned by
                    // TrackMetadata.empty() counts as empty.
                    if (item.type.isLive() && info != null && info != TrackMetadata.empty())
                    {
                        String crlf = System.getProperty("line.separator");
                        String stationNameEx;
                        // For example, station "Radio" playing "Song" gives "Radio", two line
                        // separators, then "Song". An empty song title leaves the station name
                        // alone.
                        if (info.getSongTitle().length() > 0)
                            stationNameEx = item.title + crlf + crlf + info.getSongTitle();
                        else
                            stationNameEx = item.title;
                        trackInfoTitle = stationNameEx;

                        // The online field is numeric; any non-zero value selects the online text.
                        description = getString((info.online != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // Artist, album and year come from a file's tags; without them onPrepareDialog
                    // hides those sections.
                    trackInfoShoutcast = description;
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // Reset so a newly shown dialog starts at the top. Only a restored saved state
                    // brings back another offset.
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 only once, but onPrepareDialog runs on every
                    // showing. The fields set above are therefore applied each time.
                    showDialog(2);

                    // Records a live URI that gave no metadata. A later request for the same
                    // stream then shows its name without querying it again.
                    if (item.type.isLive() && (info == null || info == TrackMetadata.empty()) && isNewHtml(item.uri))
                    {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the button's current drawable and only tints it with the accent color.
     * SEQUENTIAL and any other mode reset the drawable and use the inactive icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Update the button image as necessary.
        ImageButton buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the icon,
     * stores the mode name under PLAYLIST_MODE and shows the toast when one is given. A new
     * shuffle order is made each time SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // When entering SHUFFLE mode, generate the shuffle order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Get the currently active playlist in the audio service.
        Playlist avp = (audioService != null) ? audioService.getPlaylist() : null;

        if (avp != null)
        {
            avp.shuffleMode = shuffleMode;

            // Only generate a new order if it isn't shared with the local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !avp.hasSameOrder(playlist) : true))
                avp.shuffle();
        }

        // Update the button image to reflect the current mode.
        updateShuffleIcon(shuffleMode);

        // Store preference.
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right after
                // this call.
                editor.commit();
            }
        }

        // Show the state.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with the
     * accent color, while OFF and unknown modes get the inactive icon color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Update the button image as necessary.
        ImageView buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, and the local playlist gets the field
     * directly. The choice persists under REPEAT_MODE, which getRepeatMode reads for every later
     * cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set the value in the Service.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Mirror the value in the active playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the button image to reflect the current mode.
        updateRepeatIcon(repeatMode);

        // Store preference.
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the state.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument.
     * Dismissing with back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service plays this activity's playlist; a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show either the corresponding "play" or "pause" icon.
        boolean hidePlay = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (hidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null and for the URI recorded in lastHtml. For example, lastHtml "u" and
     * url "u" give false, so no query is made.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues with requestStoragePermission if the permission was given, so
     * setting a sound may need two grants in sequence.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // Save the pending items.
        pendingType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:fr.norvivan.naturesounds");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Makes the newly loaded playlist match the one active in the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();

                // If the service is not holding our current playlist, the new one may take over
                // only if it is the same playlist as the service's. Otherwise the method returns
                // and the service keeps its own list.
                if (!oldPlaylist.equals((Object)playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // If the old index does not point to the playing item, look the item up.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item is the one the service is playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, the service plays URI u at old index 4, the
                    // new list holds u at 2, and the lookup yields 2.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nic = audioService.getCurrentItem();
                        if (nic != null)
                        {
                            newIndex = newPlaylist.indexOf(nic);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(nic.uri);
                        }
                        else
                            newIndex = -1;
                    }

                    // A lookup that failed leaves -1, which fails isValidIndex, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // Copying the service's state lets savePlayerState store what the player was
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Make the playlist the active playlist in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored, and the shared toast is created on first use.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // Create the toast, if possible, so we can show it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no foreground color was given. The toolbar theme's text color is then used if the
     * theme resolves, and accentColor keeps its earlier value otherwise. iconColor becomes the
     * theme's inactive variant of the accent, or the accent itself when no toolbar theme is found.
     */
    private void applyToolbarColor(int fgColor)
    {
        if (fgColor == -1)
        {
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0)
            {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, style));
                this.accentColor = fgColor;
            }
        }
        else
            this.accentColor = fgColor;

        // Derive the icon color from the toolbar theme.
        iconColor = this.accentColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, style), this.accentColor);

        // Playback controls and texts take the accent color. The shuffle and repeat icons take
        // iconColor, and updateShuffleIcon and updateRepeatIcon retint them by mode later.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.accentColor);
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, a valid item and
     * not a live stream, and, for ringtones only, that the device has a phone. Each failure shows
     * a long toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtoneType(int adapterPosition, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(Audio46147.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            // Make sure we have an active playlist.
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                // Get a reference to the audio item.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(adapterPosition))
                    audioItem = playlist.getItem(adapterPosition);
                if (audioItem != null)
                {
                    // Live streams can't be set as a sound.
                    if (audioItem.type.isLive())
                    {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(Audio46147.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without a phone can't set a ringtone.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio46147.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Audio46147.this, SetRingtoneService.class);
                            intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(Audio46147.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio46147.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString)
    {
        // Get the total time view if necessary.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Selects the row in the local playlist even if nothing can be played. Playback starts only
     * when the adapter has an item at that position and the service is connected. The service then
     * receives the whole playlist and a play intent naming the track index.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackNumber) : null;

        // Play the track through the Service.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Sending play through startService starts the service in its own right, so playback
            // does not depend only on the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Kill the title text so the refresh uses the current one.
            trackTitleView = null;

            // Bind if not yet connected; otherwise just refresh the UI.
            if (!serviceBound)
            {
                // The bind uses the play intent itself. onServiceConnected refreshes the UI, so no
                // refresh is done here.
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        // Get the current time view if necessary.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + EVENT_NAME;
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeId;
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
        }
        return getString(typeId);
    }

    private void setTrackTitle(String trackTitle)
    {
        // Store the last title requested even if we can't set it.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Starts a full rebuild of the playlist by the manager from the four resource arrays, then
     * saves the result to the playlist file. The refresh progress shown here is hidden when the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46147_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio46147/playlist_384335_266178_46147";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        // The manager takes the base playlist, with its key, modes and ID, from this static slot
        // rather than from the intent, so the slot is set before startService.
        Audio46147_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46147_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46147_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46147_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46147_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46147_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, and afterwards only swaps its playlist. It then scrolls to
     * the row savePlayerState stored and runs any pending auto play, which needs both a playlist
     * and a connected service.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        // If the adapter existed before, simply update it with the new data.
        if (recyclerView.getAdapter() == null)
        {
            int layoutId = R.layout.audio_list_row_audio46147;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list index.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int firstVisibleRow = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleRow);
        }

        // Start any pending auto play.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as canAutoPlay: the service is stopped, or paused on another playlist.
                // For example, a service playing another list gives false, so nothing is
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here skips the reset below, which changes nothing because
                // autoPlayPending is already false.
                if (!autoPlayPending)
                    return;
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat choices. They are separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read with OFF as the default. The playlist, the service and OFF serve as
     * fallbacks only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Read preference.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Read preference.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistAdapter to restore, plus the
     * playlist's playback state and current index. A list with no fully visible row stores 0.
     * Nothing is written before onCreate has created layoutManager.
     */
    private void savePlayerState()
    {
        // Don't proceed if we never established our list.
        if (layoutManager == null)
            return;

        // Store the index of the first visible row or 0 if none.
        int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleRow == RecyclerView.NO_POSITION)
            firstVisibleRow = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleRow);

                // Store the playlist state.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares with isSamePlaylist, so a different object holding the same playlist still counts.
     * Most updates coming from the service are gated on this test.
     */
    private boolean isPlayingPlaylist()
    {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M, write-settings access needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE hides
     * or refuses the ringtone option.
     */
    private boolean hasPhone()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshMenu()
    {
        // Show it now if it can be shown, or remember to show it once the menu is ready.
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        startProgressWhenReady = pending;
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not restart the progress.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. When it plays our playlist and has a track, the
     * bar, clock, total time and title follow it, and the one-second updater starts. Otherwise
     * everything resets to "0:00" and the no-track title. Nothing happens when the layout has no
     * seek bar.
     */
    private void refreshPlayerUi()
    {
        // Get the SeekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                // Enable the controls since the service is playing the current playlist.
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Transfer the current service time values to the seekbar and clock.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title view is cached yet, no
                    // status exists, or the status is the no-track text. An error message or newer
                    // text shown earlier is therefore kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int time = audioService.getPosition();
                    String text;
                    if (time != -1)
                    {
                        // Set the seek slider position.
                        seekBar.setProgress(time);
                        text = TimeFormatter.format(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    time = audioService.getDuration();
                    text = (time != -1)
                            ? TimeFormatter.format(time) : "0:00";
                    setTotalTimeText(text);

                    // If playing, start the updater.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is set on every refresh. It reacts only to user drags and seeks
                // the service only while it plays our playlist, but the clock text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // In case this corresponds to a user-inspired change, set the text.
                        if (fromUser && audioService != null)
                        {
                            // Notify the service, but only if it's the current playlist.
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Set the seek and clock back to zero and disable the controls.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Since playback has stopped, adjust the list styles.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * playlist file. The PLAYLIST_SAVED broadcast that follows needs no handling in the receiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46147.PlaylistManager.action.SAVE", null, this, Audio46147_PlaylistManager.class);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46147_playlist.json");
        Audio46147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink()
    {
        // Turn off the blink timer if the timer and the time view exist.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int adapterPosition)
    {
        // If the playlist is corrupt, our position will be invalid.
        if (adapterPosition < 0)
            return;

        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group IDs carry the action and item IDs carry the row, so onContextItemSelected reads the
     * position from getItemId. The track info entry (group 6) is added only for a non-null item,
     * and the sound and share entries follow their feature switches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // If the playlist is corrupt, our position will be invalid.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item == null)
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        else
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // Only phones can set a ringtone.
        if (ringtoneEnabled && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio46147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return _parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission now holds and a request is still pending,
     * the storage step runs next; otherwise the pending request is dropped. Every code still
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingType, pendingTrackIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by view ID. Play, pause and stop go to the service as intents. Previous and next
     * go to the service only while it plays our playlist; otherwise they just move the local
     * selection.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;
        int resId = v.getId();

        if (resId == R.id.play)
        {
            if (audioService != null)
            {
                // Set the active playlist and start it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the local current index, or asks for index 0 without a
                // playlist.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (resId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resId == R.id.prev)
        {
            boolean playingPlaylist = isPlayingPlaylist();
            // While another list is playing, these buttons only move the selection and redraw the
            // list, without starting playback.
            if (playingPlaylist)
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.next)
        {
            boolean playingPlaylist = isPlayingPlaylist();
            if (playingPlaylist)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so each press lands on one of the two
            // modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (resId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
            // mode. For example, a stored ONE_TRACK becomes ALL_TRACKS.
            switch (repeatMode)
            {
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

    /**
     * The item ID is the playlist row and the group ID is the action. ID -1 marks an item not
     * created by onCreateContextMenu and goes to the superclass. Every handled group returns true,
     * even when a switch or null check skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1)
            return super.onContextItemSelected(item);

        // There may be multiple context menus, selected by group ID.
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // Set ringtone.
                if (ringtoneEnabled)
                {
                    // From Build.VERSION_CODES.M on, writing settings must be granted first.
                    // requestWriteSettingsPermission leads back to requestStoragePermission
                    // through onActivityResult.
                    if (canWriteSettings())
                        requestStoragePermission(1, playlistIndex);
                    else
                        requestWriteSettingsPermission(1, playlistIndex);
                }
                return true;

            case 2:
                // Set notification sound.
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, playlistIndex);
                    else
                        requestWriteSettingsPermission(2, playlistIndex);
                }
                return true;

            case 3:
                // Set alarm sound.
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, playlistIndex);
                    else
                        requestWriteSettingsPermission(3, playlistIndex);
                }
                return true;

            case 4:
                // Share audio link.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            // getNowPlayingText already wraps its text in listening_to. The app
                            // name fallback covers items with neither title nor URI.
                            String text = getNowPlayingText(audioItem);

                            // If nothing is playing, use a default message.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNames.getName(this, appTitleKey));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 6:
                // Track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();

                        // Get the track info while showing a progress dialog.
                        pendingItem = audioItem;
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Download from reference and play now.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Create a unique code for the PendingIntent that plays the track once downloaded.
                        int requestCode = IdGenerator.next();

                        Playlist autoPlaylist = playlist;
                        String autoTitle = audioItem.title;
                        // The play intent targets AudioService and carries the row, player type 0,
                        // the playlist ID, the manager's action prefix, the title if there is one,
                        // and a PendingIntent that reloads the playlist file.
                        Intent autoIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
                        autoIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlistIndex);
                        autoIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null)
                            autoIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", autoPlaylist.id);
                        autoIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46147_PlaylistManager.getActionPrefix());
                        if (autoTitle != null && !autoTitle.isEmpty())
                            autoIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", autoTitle);
                        Intent loadIntent = Audio46147_PlaylistManager.createLoadIntent(this, "Audio46147_playlist.json");
                        autoIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, autoIntent, 0);

                        if (intent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Use the bound cache service if available, or an explicit service intent if not.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, intent);
                        else
                        {
                            Intent dlIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                            dlIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", intent);
                            startService(dlIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download in background.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                            cacheService.enqueueDownload(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Remove from cache.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;

            case 14:
            case 15:
                // Play.
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause.
                if (audioService != null && playlist != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Pause and stop apply only when the chosen row is the current track of the
                    // service's list and that list is our playlist; other rows are ignored.
                    if (playingPlaylist && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                // Stop.
                if (audioService != null && playlist != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingPlaylist && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18:
                // Reset progress.
                if (audioService != null && playlist != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean shouldReset = false;

                    // For the current track the player also seeks to 0. For any other row only the
                    // stored cache progress resets, so without a cache service only the current
                    // track can be reset.
                    if (playingPlaylist && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        shouldReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        shouldReset = true;
                    }

                    if (shouldReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                // Delete from local storage.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCached(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters here. Views and listeners come first, then the app title key, then the saved
     * state, which may set showingTrackInfo and pendingItem that decide the load age below. Next
     * come the intent's auto-play extras, and the playlist last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46147_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own IDs, so the control buttons below are found by
            // their usual IDs.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Hook up the shuffle and repeat buttons.
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
            indicatorButton.setOnClickListener(this);
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
            indicatorButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; otherwise this line throws a
        // NullPointerException.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        int appTitleKey = this.appTitleKey;
        if (appTitleKey == -1)
            appTitleKey = AppNames.getIndex(this);
        this.appTitleKey = appTitleKey;

        boolean getTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Whether to immediately start playing depends on whether we have a freshly-launched UI.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of track 0 is wanted only on a fresh start not opened from a notification. For
        // example, a rotation supplies a saved bundle, so it stays false and the player is left as
        // it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading, its pending broadcast will supply the playlist, so
        // nothing is requested here.
        if (!Audio46147_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46147_track_types, R.array.Audio46147_track_files);

            // Expandable playlists are loaded by the PlaylistManager; others are built here.
            if (playlistExpandable)
            {
                // Don't use a cached copy if we're showing or getting track info.
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a stored copy up to a day old is accepted; 0 accepts
                // none.
                loadPlaylist((showingTrackInfo || getTrackInfo) ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio46147/playlist_384335_266178_46147";
                Playlist.PlaylistExpander tracks = pe.withResources(this, R.array.Audio46147_track_files, R.array.Audio46147_track_titles, R.array.Audio46147_track_descriptions, R.array.Audio46147_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With a saved state these flags were restored above, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio46147_track_types, R.array.Audio46147_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the PlaylistManager is expanding, show the progress.
            if (Audio46147_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // All the music actions are based on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks for the theme's colors. onToolbarSwatchReady may apply real colors later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the fetch progress. Closing dialog 2 clears
     * showingTrackInfo. Cancelling dialog 3 cancels the running task and removes the dialog, so
     * the next showDialog(3) creates a fresh dialog and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            // Configure the menu item, if present.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of
                // the overflow menu.
                menuItem.setShowAsAction(2);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Try to get references to the refresh item.
        if (needRefreshAction)
        {
            // Keeping the item lets showRefreshMenu expand it, and a progress requested before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshMenu();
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; both services were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true. The rest, including the shuffle items, which leave handled
     * false, are passed to the superclass, and false comes back only if it declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the player settings before getting the playlist.
                savePlayerState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Repeat items count as handled only with a playlist. Without one the mode is
                    // left alone and the superclass sees the item.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The mode applies even with no playlist, since setShuffleMode checks for null
                // itself.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                // Start with a blank message.
                String audioText = "";

                // With a track loaded, the service's own now-playing text is used, plus the URI of
                // a remote item. Otherwise the local current item is described through
                // getNowPlayingText.
                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                        audioText = getString(R.string.listening_to, audioTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (audioText.length() > 0)
                            audioText += " ";
                        audioText += currentItem.uri;
                    }
                }
                else
                {
                    // If there is a current track, get its now playing text.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        audioText = getNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing is playing, use a default message.
                if (audioText.length() == 0)
                    audioText = getString(R.string.listening_to, AppNames.getName(this, appTitleKey));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            // Let the parent handle it.
            handled = super.onOptionsItemSelected(item);
            if (!handled)
                return false;
        }
        return true;
    }

    /**
     * Runs each time the activity leaves the foreground, so the list position and player state are
     * stored even when the activity is later destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlayerState();
        _retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2, each section (artist, album, year, stream info,
     * description) shows its heading, divider and text only when its value is non-empty. For
     * dialog 3, it starts the fetch for pendingItem with the stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the title.
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        String name = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(name);
                    }

                    // Set the artist.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Set the album.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Set the year.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Set the Shoutcast info.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Set the description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the view is laid out with the
                            // description text, when the saved offset can take effect.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                // The dialog is removed through a post rather than at once, because this code runs
                // while that same dialog is being prepared.
                if (item == null)
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Live streams get their info from the stream server.
                if (item.type.isLive())
                {
                    // Only URIs not recorded in lastHtml are queried. A stream known to return
                    // nothing shows its name at once with TrackMetadata.empty().
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Downloader streamInfoTask = new Downloader(new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata)
                            {
                                showTrackInfo(item, trackMetadata);
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    pendingItem = item;
                    final MetadataTask.Listener onPostExecute = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata trackMetadata)
                        {
                            showTrackInfo(item, trackMetadata);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(onPostExecute);
                        infoTask = assetTask;

                        // Open the asset, relative to the playlist folder if there is one.
                        try
                        {
                            String path = item.uri;
                            // For example, folder "sounds" and URI "rain.mp3" open
                            // "sounds/rain.mp3" from the assets. A null or empty folder uses the
                            // URI alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // An asset that cannot be opened still ends in an info dialog, built
                            // from the item alone with null metadata.
                            infoTask = null;
                            pendingItem = null;

                            // Switch to the UI thread to post the result.
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onPostExecute);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Any repeat
     * mode without its own case falls to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        // Select the proper shuffleMode menu item.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Select the proper repeatMode menu item.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that requestStoragePermission used as request codes, and an
     * empty or denied result does nothing. The pending request is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists does the manager's last status matter. EXPANDED triggers a new
     * expansion, SAVED a load that accepts a copy up to a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Reload the playlist depending on the manager's last status.
            PlaylistStatus status = Audio46147_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        _retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh flags under the keys onCreate reads. The scroll offset is
     * written only while dialog 2 is shown; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save activity state.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service and, unless a bind was already made, the player with a START intent.
     * It then registers the three receivers once each and refreshes the controls. The player's
     * connection callback completes the setup.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Start the AudioService.
        playerType = PodcastPreferences.getPlayerType(this);

        // Because cacheBound holds bindService's result, a successful bind is not repeated until
        // onStop resets it.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Both flags are checked, so a bind made by playTrack and still waiting for its connection
        // is not made twice.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers for state changes and intent results.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the player UI.
        refreshPlayerUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is running, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views. The
     * flags are reset so the next onStart binds and registers again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // If the playlist is expandable and not being saved, save it.
        if (playlistExpandable && !Audio46147_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop any current cache update task.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the service if bound.
        if (serviceBound || serviceStarted)
        {
            // serviceStarted alone is enough to unbind, since bindService was already called even
            // if the connection never arrived.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Discard receivers.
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
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();

        // Hide the refresh progress if visible.
        hideRefreshMenu();
    }

    /**
     * -1 means no color for that part. A real background color tints the music controls, and the
     * foreground goes to applyToolbarColor, which falls back to theme colors on -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String pa = intent.getAction();

            if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(pa))
                "fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(pa);
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * sync it into the service and refresh the list. NOT_LOADED starts an expansion, and an ERROR
     * carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String pa = intent.getAction();
            if ("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(pa))
            {
                // Keep the service on the new playlist only if it was playing ours or nothing.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // samePlaylist was computed from the old playlist before it is replaced below. For
                // example, no service gives false, a service with no playlist gives true, and a
                // service on another list gives false.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist travels through the manager's static slot, not through the
                // broadcast intent.
                Playlist apl = Audio46147_PlaylistManager.getCurrentPlaylist();
                if (apl != null)
                {
                    playlist = apl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update the shuffleMode and repeatMode buttons to reflect the new playlist.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the newly loaded playlist.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Only the LOADED path refreshes the player UI and restarts the pause blink;
                    // the EXPANDED path instead ends by hiding the refresh progress.
                    refreshPlayerUi();

                    // Blink the time if paused.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(pa))
            {
                // No stored playlist could be used, so a full expansion runs and reports back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(pa))
            {
                // Keep the service on the new playlist only if it was playing ours or nothing.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist apl = Audio46147_PlaylistManager.getCurrentPlaylist();
                if (apl != null)
                {
                    playlist = apl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update the shuffleMode and repeatMode buttons to reflect the new playlist.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshMenu();
            }
            else if (!"fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(pa)
                    && "fr.norvivan.naturesounds.Audio46147.PlaylistManager.broadcast.ERROR".equals(pa))
            {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string.
                String playlistStatus = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String pa = intent.getAction();

            // All possible actions are predicated on our playing the active playlist.
            if (!isPlayingPlaylist())
                return;

            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(pa))
            {
                String stateString = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name. Preparing and Playing show the pause
                // button, Stopped and Paused show play, and only Paused starts the time blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks a real title but leaves the no-track text in place if
                        // that is what is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Since the playing state may change the list styles, update the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(pa))
            {
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(pa))
            {
                String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. Non-empty text arriving while the player
                // is stopped is blanked, unless the no-track label is already shown.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // Ignore any text update that occurs when we are stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(pa)
                    && "fr.norvivan.naturesounds.broadcast.ERROR".equals(pa))
            {
                String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items up to date.
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through this reference.
         */
        Audio46147 activity;

        /**
         * Visits each playlist item once and stops early if cancelled. A keep flag drops when its
         * file is gone, and a DOWNLOADED item becomes kept or resets to NONE. QUEUED items are
         * enqueued when the network allows. A PLAYING or STREAMING state is stopped unless the
         * item is the one playing. The result tells onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] items)
        {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean itemChanged = false;

            // No need to proceed if the playlist or the cache is missing.
            if (playlist == null || activity.cacheService == null)
            {
                if (playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(itemChanged);
            }

            // Storage availability decides whether a cached file may count as present, and network
            // availability decides whether queued downloads start.
            boolean cacheAllowed = NetworkUtils.isStorageAvailable();
            boolean cacheOnDemand = NetworkUtils.isAvailable();
            if (audioService != null)
            {
                // AudioItem.empty() is used when the service plays another list, so no row counts
                // as playing.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Find the currently playing item, or the empty item if there isn't one.
                AudioItem nowPlayingItem = (playingPlaylist)
                        ? audioService.getCurrentItem() : AudioItem.empty();

                int m = playlist.size();
                for (int n = 0; n < m && !isCancelled(); n++)
                {
                    AudioItem item = playlist.getItem(n);

                    if (item != null)
                    {
                        String uri = item.uri;

                        // Adjust status of the item in the cache.
                        boolean itemIsNowPlaying = item.isSameAs(nowPlayingItem);
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.keepInCache)
                            {
                                // For example, with storage available and a non-empty file name
                                // whose cache path exists, the flag stays. A null or empty name, a
                                // missing file or unavailable storage clears it.
                                boolean hasFile = cacheAllowed &&
                                        activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                // Drop the keep flag if the file isn't usable.
                                if (!hasFile)
                                {
                                    activity.cacheService.setKeepInCache(uri, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile = cacheAllowed &&
                                        activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                // Keep downloaded items whose file is usable, reset the others.
                                if (hasFile)
                                    activity.cacheService.setKeepInCache(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                // Counted as a change even when the item is only flagged as kept
                                // again.
                                itemChanged = true;
                            }

                            // Start queued downloads if allowed; stop items that are no longer playing.
                            CacheItem.CacheState status = cacheItem.state;
                            if (cacheOnDemand && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                    activity.cacheService.enqueueDownload(item.uri);
                            }
                            else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingPlaylist || !itemIsNowPlaying)
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // Mirror the player state for the item now playing.
                        if (playingPlaylist && itemIsNowPlaying)
                        {
                            // The written state follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the record as
                            // it is.
                            if (audioService.isPlaying())
                            {
                                activity.cacheService.setStatus(uri,
                                        (audioService.isStreaming())
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                itemChanged = true;
                            }
                            else if (audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // The AudioService is not active, so no item is playing.
                int m = playlist.size();
                // Without a connected player, only the file checks run, and playing states are
                // left untouched.
                for (int n = 0; n < m && !isCancelled(); n++)
                {
                    AudioItem item = playlist.getItem(n);

                    if (item != null)
                    {
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.keepInCache)
                            {
                                boolean hasFile = cacheAllowed &&
                                        activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                // Drop the keep flag if the file isn't usable.
                                if (!hasFile)
                                {
                                    activity.cacheService.setKeepInCache(uri, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile = cacheAllowed &&
                                        activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                // Keep downloaded items whose file is usable, reset the others.
                                if (hasFile)
                                    activity.cacheService.setKeepInCache(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when doInBackground reported a change and the list still exists; a
         * cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolResult = (Boolean)result;

            // Exit immediately if we were cancelled.
            if (isCancelled())
                return;

            // If any item was changed, refresh the adapter.
            if (boolResult && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
