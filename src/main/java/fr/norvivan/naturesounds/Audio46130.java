/*
 * Shows one playlist of sounds in a list with player controls, and lets the user play tracks, set
 * a track as ringtone, notification or alarm sound, share it, view its metadata, and manage its
 * cached download. onCreate builds the playlist straight from resource arrays, or, when those
 * arrays mark it as expandable, asks Audio46130_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then receives the result and installs it in the `playlist` field.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes all of it. While bound, the service's broadcasts drive the seek bar, time
 * labels, title and play/pause buttons, but only while the service holds the same playlist as this
 * screen. The `playlist` field is shared by the list adapter, the service and the cache sync task,
 * and the shuffle and repeat modes live in a named preferences file that every path reads back.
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

public class Audio46130 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean trackListEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the current theme is the "material" one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * Non-null only while registered. onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null, so it is never registered twice.
     */
    private Audio46130.AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the same register-in-onStart and unregister-in-onStop cycle as the audio service
     * receiver.
     */
    private Audio46130.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the load, expand, save and error results of Audio46130_PlaylistManager; it is
     * registered and dropped on the same start and stop cycle as the other receivers.
     */
    private Audio46130.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created each time the cache service connects and cancelled and cleared in onStop, so at most
     * one sync runs per bound session.
     */
    private Audio46130.CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved only while the dialog is
     * showing, reset to 0 for each new result and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. showTrackInfo or the non-live metadata
     * listener writes them, onPrepareDialog reads them, and they are saved and restored with the
     * instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched. The info context action sets it before showing the
     * progress dialog, and it is cleared once a result is shown or the fetch is cancelled. It is
     * saved in the bundle, and a restored value makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata fetch, or null. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    MetadataTask trackInfoTask;
    private CacheConnection cacheObserver;
    /**
     * Holds the uri of the live stream whose metadata fetch last failed, and is saved under the
     * "LastBad7Html" key. A second info request for the same uri skips the network and shows empty
     * metadata. It is volatile so that a write made on one thread is seen by reads on others.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * turns on the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first place that
     * sees both a playlist and a bound service, either the service connection or
     * refreshPlaylistView, consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when the refresh action is removed.
     * The refresh progress is shown by expanding this item's action view.
     */
    private MenuItem refreshItem;

    /**
     * Set when refresh progress was asked for before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * -1 until onCreate looks it up through AppNames. The share actions use it to fall back to the
     * app's name when a track gives no text.
     */
    int appNameIndex = -1;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and list row kept while a permission
     * dialog or the system settings screen is open. -1 means nothing is pending, and every outcome
     * resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * normalColor tints active controls and text, and accentColor tints inactive indicators. Both
     * keep these defaults until applyThemeColors derives them from the toolbar theme.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * These flags decide which context menu items are added and whether the share action is pinned
     * to the toolbar; onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity, so its posted runnables run on the thread that created it.
     * showTrackInfo and the asset error path post dialog work through it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle bundle) {
        // The superclass call must come first because it sets the content view that every
        // findViewById below depends on.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46130_activity_title);
        // Inflates the music controls layout into the stub. NO_ID keeps the inflated root's own id
        // instead of replacing it with the stub's, and the stub is hidden if inflation yields no
        // view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields may already hold views, so they are looked up only when still null;
        // each listener goes to this activity's onClick, which dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The list takes a fixed size and a vertical LinearLayoutManager. layoutManager is kept so
        // savePlaybackState and refreshPlaylistView can read and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1) {
            appNameIndex = AppNames.getIndex(this);
        }
        // True when the bundle shows that the track info dialog was open or that a metadata fetch
        // was pending. It picks the maximum age passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the uri of the last failed live fetch, so the same stream is not fetched
            // again after recreation.
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // Puts the saved title back at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is a row index to start playing, and -1 means none. It is consumed
            // once, either by the service connection or by refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only when there is no saved state and the launch did not come from
        // the notification. Rotating the screen or tapping the notification therefore never
        // restarts playback.
        autoPlayPending = (bundle == null) && (!fromNotification);
        // While the manager is loading, the playlist is left to arrive through
        // PlaylistManagerReceiver. Otherwise an expandable playlist is loaded through the manager,
        // and a plain one is built here at once.
        if (!Audio46130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46130_track_types,
                    R.array.Audio46130_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes 86400000 ms, which is one day. When the track info dialog
                // is showing or being restored it passes 0. The value reaches the manager as the
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L);
            } else {
                // Builds the playlist straight from the title, description, type and file arrays.
                // The key and playlistId match the ones expandPlaylist uses, and the shuffle and
                // repeat modes come from the saved preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio46130/playlist_384335_266178_46130";
                Playlist.PlaylistExpander tracks = builder.withResources(this,
                        R.array.Audio46130_track_files,
                        R.array.Audio46130_track_titles,
                        R.array.Audio46130_track_descriptions,
                        R.array.Audio46130_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come back from the bundle; only a fresh start recomputes
            // them while a load is already running.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio46130_track_types, R.array.Audio46130_track_files);
            }
            // Shows the refresh progress again if an expansion is still running, for example after
            // a rotation.
            if (Audio46130_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to resolve the text colour from the toolbar theme instead of
        // taking a given colour.
        applyThemeColors(-1);
    }

    /**
     * The type codes here are the context menu group ids and the permission request codes, so
     * onRequestPermissionsResult can map a result back to a sound type. If storage permission is
     * already granted, the sound is set at once and the pending fields are cleared. Otherwise the
     * request waits with the type and row stored, and an explanation dialog comes first when the
     * platform says a rationale should be shown.
     */
    private void applyWithStoragePermission(int type, final int position) {
        pendingRequestCode = type;
        pendingTrackPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code, so
                                        // onRequestPermissionsResult picks the matching sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio46130.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Both the negative button and any other button value drop the
                                    // pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap also drops the
                            // pending request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps codes 1, 2 and 3 to the RingtoneManager types. Any other code does nothing, but
            // the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Sends the SAVE action to the playlist manager service with the JSON file name. The playlist
     * travels through the manager's static setCurrentPlaylist, which must run before startService
     * so the service finds it.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.SAVE",
                null,
                this,
                Audio46130_PlaylistManager.class);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46130_playlist.json");
        Audio46130_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    /**
     * Both fields are cleared first, because the fetch has finished once this runs. The rest is
     * posted to the handler so that the dialogs are touched on the handler's thread. Null or empty
     * metadata gives just the item title with no status block; otherwise the song title is added.
     * For example, item "Rain" with song title "Storm" gives "Rain", two line separators, then
     * "Storm".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG);
                    // The metadata is compared with TrackMetadata.empty() by reference, not with
                    // equals.
                    if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
                        String endl = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero `online` value picks the online status string. The status
                        // block lists the current and unique listeners, the peak and maximum
                        // listeners and the bitrate, one per line.
                        int statusMsgId = (trackInfo.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusMsgId)
                                + endl
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + endl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + endl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + endl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the dialog only
                    // while this flag is true.
                    showingTrackInfo = true;

                    showDialog(Audio46130.DialogClass.TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unknown mode draw the shuffle icon in the inactive accent colour, and
     * SHUFFLE tints it in the normal colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, and reshuffles both when
     * switching to SHUFFLE. The service list is reshuffled only when the local playlist is absent
     * or the service list's order differs from it. If the two already share an order, for example
     * right after the local shuffle, they are left alike.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null)
                        || (! servicePlaylist.hasSameOrder(this.playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stores the enum name under PLAYLIST_MODE, which getShuffleMode reads back. commit writes
        // synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon, and both use the
     * normal colour. OFF and unknown modes use the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(primaryColor);
                    repeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the local playlist, then the indicator. The mode is
     * stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the service is playing and holds this screen's playlist.
     * Playback started from another playlist therefore still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean myPlaylistIsPlaying = ((isPlaying) && (isServicePlayingThisPlaylist()));
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (myPlaylistIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (myPlaylistIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, title "Rain" with album "Forest" and artist "Birds" gives "Rain (Forest,
     * Birds)", with " " and the uri added for remote items. With no title, the uri alone is used.
     * The result is wrapped in the listening_to string unless it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty, so a null item or one with neither title nor uri ends up as "".
        String result = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of album, artist and year is
                // present. For example, a title "Rain" with year "1999" alone gives "Rain (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    audioTitle += " (";
                    if (haveAlbum) {
                        audioTitle += album;
                        if (haveArtist) {
                            audioTitle += ", " + artist;
                        }
                        if (haveYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        audioTitle += artist;
                        if (haveYear) {
                            audioTitle += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            audioTitle += year;
                        }
                    }
                    audioTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }
                result = audioTitle;
            } else {
                String mediaSource = audioItem.uri;
                if ((mediaSource != null) && (mediaSource.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }
        return (result.length() == 0) ? "" : getString(R.string.listening_to, result);
    }

    /**
     * This only checks that the service holds the same playlist as ours, not that it is playing.
     * Callers add their own state checks, such as isPlaying or getPlaybackState.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean result = ((this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
        return result;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony when setting a ringtone. Each failure shows its own long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            // An invalid row gives a null item, which falls through to the "could not get selected
            // item" toast.
            AudioItem audioItem = (this.playlist.isValidIndex(position))
                    ? this.playlist.getItem(position)
                    : null;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra(
                            "fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    i.putExtra(
                            "fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    i.putExtra(
                            "fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException; setAsSound is called here only with those three.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. A phone type of PHONE_TYPE_NONE
     * means no phone radio, and then the ringtone item is hidden and a ringtone request is
     * refused.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries the row position as its item id and the action as its group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them.
     * Nothing is added for an invalid row, and the info item needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles five actions: LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the check compares the
                // service's list with the old playlist. A service that holds no playlist also
                // counts as a match.
                boolean servicePlayingLoadedPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedList = Audio46130_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The modes come from this screen's preferences and override whatever the
                    // loaded file held.
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // Merges the new list into the service: a matching service list keeps its
                    // current track, and a different one is left alone.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist straight back through the manager.
                    savePlaylist();
                    // Reinstalls the list when the service was on the old copy of this playlist or
                    // had none, and resets its start index.
                    if (servicePlayingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Restarts the paused-time blink when the service is paused on this playlist.
                    if (audioService != null) {
                        if ((isServicePlayingThisPlaylist())
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as LOADED, except that no save is sent; expandPlaylist asks the
                // manager to save after expanding.
                boolean servicePlayingLoadedPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedList = Audio46130_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlayingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Clears the refresh progress even when no list came back.
                hideRefreshProgress();
            } else if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; an unknown name makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion failure stops the refresh progress; load and save
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign the new list to `playlist` before calling, so `playlist` already equals
     * newList here. A service with no playlist simply gets the new list. A service holding an
     * unrelated playlist is left untouched by the early return. Otherwise the new list takes over
     * the service's current track, and that track is found again by item and then by uri if
     * indexes moved. For example, if the service's index 3 held "Rain" and the expansion put
     * "Rain" at 5, the new list's current index becomes 5.
     */
    private void updateServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.equals(playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing. Otherwise the now-playing item is searched for in the
                    // new list.
                    int currentIndex = currentList.getCurrentIndex();
                    // See if it's the same as the now-playing track
                    if ((currentIndex == -1)
                            || (!AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or an index out of range, leaves the new list's current
                    // index unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the list rows show the state of the
                // running playback.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists it only
     * records startProgressWhenReady, and onCreateOptionsMenu acts on that later.
     */
    private void updateRefreshIndicator() {
        boolean delayedStart = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            delayedStart = true;
        }
        this.startProgressWhenReady = delayedStart;
    }

    /**
     * Also clears the deferred flag, so a progress request made before the menu existed does not
     * start later.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The text is stored even when the title view cannot be found, so the saved state and
     * trackTrackInfoNeedsTitle still see it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Every broadcast is ignored while the service does not hold this screen's playlist, so
     * playback from another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name: Enum.valueOf throws
                // NullPointerException on null and IllegalArgumentException on an unknown name.
                String stateString = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time and shows the play button. The
                        // title is cleared, except when it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress while loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateControls reads the duration and position again and restarts the
                    // one-second position updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rebinds every row so each one reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only once the seek bar has been cached, so an early
                // POSITION_CHANGED broadcast is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked instead, matching the Stopped case.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings each playlist item's cache state in line with the files on disk and with the player,
     * on a background thread. It reads the activity's fields directly, so `activity` must be set
     * before execute. The result says whether any state changed, and only then does onPostExecute
     * rebind the list. The loops check isCancelled on each item, so the cancel in onStop ends them
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio46130 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;

            // Without a playlist or a bound cache service nothing is checked, and the result stays
            // false.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // keepAllowed depends on storage being available and downloadAllowed on the
                // network; both are read once per run.
                boolean keepAllowed = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isAvailable();

                if (audioService != null) {
                    boolean servicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, the placeholder from
                    // AudioItem.empty() is compared with each item instead of the service's
                    // current track.
                    AudioItem nowPlayingItem = servicePlayingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();
                    AudioItem item;
                    String uri;
                    boolean isThisItemNowPlaying;

                    for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isThisItemNowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept item loses its keep flag when storage is unavailable or
                                // its cache file name is empty or the file no longer exists.
                                if (cacheItem.keepInCache) {
                                    boolean keepFiles = ((keepAllowed)
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (! keepFiles) {
                                        activity.audioCacheService.setKeepInCache(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFiles = ((keepAllowed)
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (keepFiles) {
                                        activity.audioCacheService.setKeepInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are enqueued again only when the network is
                                // available, and only when they are downloadable and not live.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (! item.type.isLive())) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!((servicePlayingThisPlaylist) && (isThisItemNowPlaying))) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused. A stopped service leaves its state as
                            // it is.
                            if ((servicePlayingThisPlaylist) && (isThisItemNowPlaying)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the kept and downloaded flags are checked
                    int count = playlist.size();
                    AudioItem item;
                    String uri;

                    for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keepInCache) {
                                    boolean keepFiles = ((keepAllowed)
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (! keepFiles) {
                                        activity.audioCacheService.setKeepInCache(uri, false);
                                    } else {
                                        // A kept item whose file still exists needs no change, so
                                        // it skips the `result = true` below.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFiles = ((keepAllowed)
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (keepFiles) {
                                        activity.audioCacheService.setKeepInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // States other than kept and downloaded are not touched in
                                    // this branch.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rebinds the list only when the task was not cancelled and a state actually changed.
            Boolean boolResult = (Boolean)result;
            if (! this.isCancelled()) {
                if ((boolResult) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set when the binding connects and cleared in onDestroy; null before the first connection.
     */
    AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True between bindService and the connection or onStop. onStart checks it so that a second
     * bindService is not issued while one is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * On connect this installs the service reference, refreshes the controls and reconciles
     * playlists. A service with an empty list gets this screen's playlist; a service already
     * holding the same playlist supplies its own copy back to the screen and the adapter. After
     * that, a pending auto-play is started and the indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null) {
                if (isServicePlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Auto-play may start only if the service is stopped, or paused on another
                // playlist. A pause on this same playlist is never overridden.
                boolean canAutoPlay = (audioService.isStopped())
                        || ((audioService.isPaused()) && (! playlist.isSamePlaylist(audioService.getPlaylist())));
                Playlist currentList = audioService.getPlaylist();
                if ((currentList == null) || (currentList.size() == 0)) {
                    // The service doesn't remember the previous playlist, so load our saved version
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(currentList)) {
                        // audioService has the playlist (possibly with changes made since last saved), update our saved playlist
                        playlist = currentList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over the plain auto-play of row 0. Both are
                // consumed even when canAutoPlay is false, so auto-play is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cached controls, looked up lazily by the setters. onStop nulls trackTitleText and seekBar so
     * they are found again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connect, and cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat", then loads "Audio46130_cache.dat", the name the format
            // call produces from "Audio46130".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing(String.format("%s_cache." + "dat", "Audio46130"));
            // Brings the cache states in line with the playlist and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio46130.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheObserver is dropped together with the binding.
            cacheObserver = null;
        }
    };

    private int toolbarColor;

    /**
     * Visibility applied on the next blink tick. The first tick uses false and so hides the time;
     * each tick then flips it.
     */
    private boolean blinkVisible = false;

    // Toggles the current time on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then posts itself again every
     * 1000 ms while the service plays. It stops when the service is not playing, is null, or the
     * seek bar is not cached. A position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Row index from the launching intent, or -1; reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Screen rotation read in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Stops the timer and forces the time label back to visible, because a blink may have left it
     * hidden. It does nothing until the time label has been cached.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeText != null)) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears it. With the service on
     * this playlist the bar is enabled and filled from the service's duration and position, and
     * its seek listener is installed. Otherwise the controls are reset to an idle state with the
     * no_track title.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((audioService != null)  && (isServicePlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when nothing meaningful is shown, so a message set
                    // from a broadcast is not overwritten.
                    if (trackTrackInfoNeedsTitle()) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // would otherwise move playback back to where it already is.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container again once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the "material" theme.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Runs before each display of the menu, so the checked radio items always match the saved
     * modes. SEQUENTIAL checks "off" and any other shuffle mode checks "on"; an unknown repeat
     * mode falls back to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeGroup != null) {
            SubMenu subMenu = shuffleModeGroup.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int optionId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem option = subMenu.findItem(optionId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeGroup != null) {
            SubMenu subMenu = repeatModeGroup.getSubMenu();
            if (subMenu != null) {
                int optionId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        optionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem option = subMenu.findItem(optionId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect after
        // returning to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.cacheBound) {
            // A failed bind returns false, so cacheBound stays false and onStop does not unbind.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            // Binding uses the START action intent with player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent i = new Intent("fr.norvivan.naturesounds.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(i, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so it accepts the service broadcasts whether or
            // not they carry that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio46130.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.naturesounds.Audio46130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio46130.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the idle state until the service connects; the connection calls updateControls
        // again.
        updateControls();
    }

    /**
     * The scroll offset is read from the live view only while the dialog is showing. Otherwise no
     * scroll value is written, and onCreate's getInt default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio46130_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        // Also unbinds while a bind is still pending, so a connection that has not arrived yet is
        // not left behind.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleText = null;
        seekBar = null;
        stopBlinking();

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll and the playback state on every pause, so refreshPlaylistView can
        // restore them.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row, or 0 when none is visible. These go to the activity's own
     * preferences, not the shared mode file, under listIndex, playerState and currentTrack.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only an expandable playlist is refreshed here. An EXPANDED status triggers a new expansion,
     * and a SAVED status reloads with a one-day age: 24 × 60 × 60 × 1000 = 86,400,000 ms, the same
     * value onCreate uses. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio46130_PlaylistManager.readStatus(Audio46130.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Sends the EXPAND action with the four resource array ids and the file name, and asks for a
     * save afterwards. A new playlist with the same key, modes and playlistId as in onCreate is
     * handed over first through setCurrentPlaylist. The intent uses the application context, and
     * the refresh progress is shown right away.
     */
    private void expandPlaylist() {
        Intent i = new Intent("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio46130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio46130/playlist_384335_266178_46130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist eList = expander.build();
        Audio46130_PlaylistManager.setCurrentPlaylist(eList);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46130_track_titles);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46130_track_descriptions);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46130_track_types);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46130_track_files);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46130_playlist.json");
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        updateRefreshIndicator();
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and context
     * menu listener; later calls swap its playlist. The saved listIndex is restored, defaulting to
     * row 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio46130));
        } else {
            PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Same auto-play rule as the service connection: only when the service is stopped, or
            // paused on another playlist. Nothing happens until the service is bound, and both
            // flags stay set for the connection to use.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (! samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (! samePlaylist))) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, returning here skips clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the title view is not cached yet, no text was ever set, or the text is the
     * no_track string.
     */
    private boolean trackTrackInfoNeedsTitle() {
        boolean result = (trackTitleText == null)
                || (statusText == null)
                || (statusText.equals(getString(R.string.no_track)));
        return result;
    }

    /**
     * The row must resolve through the adapter and the service must be present; otherwise only the
     * playlist's current index changes. The service gets the whole playlist plus a play intent
     * carrying the row index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent i = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            i.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
            startService(i);

            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleText = null;

            // If the service is not bound yet, it is bound with the same play intent and
            // updateControls is left to the connection callback.
            if (!serviceBound) {
                this.serviceBinding = true;
                bindService(i, this.serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Sends the LOAD action with the JSON file name and the maximum age in milliseconds. The
     * manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("fr.norvivan.naturesounds.Audio46130.PlaylistManager.action.LOAD",
                null,
                this,
                Audio46130_PlaylistManager.class);
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46130_playlist.json");
        i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * The named file stores the shuffle and repeat modes apart from the activity's own
     * preferences, which hold the scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Normally the stored name, defaulting to SEQUENTIAL when none is saved. A stored name that is
     * not a constant makes valueOf throw. The playlist and service fallbacks are used only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * From Android 6.0 (API 23) the app needs the write-settings grant; before that it is treated
     * as always allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, after a
     * confirmation dialog. onActivityResult continues the chain with the stored type and row.
     */
    private void requestWriteSettingsPermission(int type, final int trackPosition) {
        this.pendingRequestCode = type;
        this.pendingTrackPosition = trackPosition;
        String question = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(question, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if the grant now exists and a request is stored, the
        // storage permission step follows. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the request codes used in applyWithStoragePermission, and the row
        // comes from pendingTrackPosition. An empty or denied result sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including ones passed to the superclass.
        pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * -1 resolves the normal colour from the toolbar theme's text colour. If the theme attribute
     * resolves to 0, normalColor keeps its previous value, so by default both colours stay
     * 0xDFFFFFFF. The accent colour is the theme's inactive variant of the normal colour. Play,
     * pause, prev, next and the two time labels plus the title get the normal colour; the shuffle
     * and repeat indicators get the accent.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
                this.normalColor = toolbarTextColor;
            }
        } else {
            this.normalColor = toolbarTextColor;
        }
        this.accentColor = this.normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), this.normalColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playerTitle = (TextView) findViewById(R.id.track_title);
        if (playerTitle != null) {
            playerTitle.setTextColor(this.normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int plainTextColor, int toolbarTextColor) {
        // -1 means no background colour came with the swatch, and the controls' background is left
        // alone.
        if (plainTextColor != -1) {
            this.toolbarColor = plainTextColor;

            LinearLayout playerControlsGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsGroup != null) {
                playerControlsGroup.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play installs this playlist in the service and starts it at the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                startService(i);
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
            // Prev and Next go to the service only while it holds this playlist. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback.
            if (isServicePlayingThisPlaylist()) {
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
            if (isServicePlayingThisPlaylist()) {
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
            // The shuffle toggle flips between SEQUENTIAL and SHUFFLE with a toast. The repeat
            // button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when the share action
        // is off.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int action = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(action);
                int iconId = R.drawable.ic_share_black_24dp;
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(action);
                    shareMenuItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needed; a progress request made before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // Sharing prefers the service's current track, wrapped in listening_to unless it
                // reads no_track, and adds the uri for a remote item. Without a service track it
                // uses the playlist's current item. With no text at all it shares the app name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (! trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(i);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items are not marked handled, so they also reach the superclass, whose
            // result decides the return value.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists.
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

            case R.id.refresh: {
                // Saves the scroll position before the refresh replaces the list, so the restored
                // view returns to the same rows.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private boolean isDifferentFromLastHtml(String html) {
        // False for a null uri, so a null never starts a fetch.
        boolean result = ((html != null) && (! html.equals(lastHtml)));
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, and the group id carries the action, as added in
        // onCreateContextMenu.
        int position = item.getItemId();
        // -1 is not a row position, so such items go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings grant, then storage permission, and only
            // then set the sound.
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the tapped row's text built by buildNowPlayingText, or the app name when that
            // text is empty.
            case 4:
                if (showShareItem) {
                    Intent i = null;
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            String shareText = buildNowPlayingText(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            // Stores the row's item, then shows the progress dialog; onPrepareDialog starts the
            // fetch for that item.
            case 6:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLive();
                        pendingTrackItem = item1;
                        showDialog(Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads the item and starts playback once the download finishes. The play intent
            // goes out as a PendingIntent with a fresh request code from IdGenerator, so distinct
            // requests do not share one PendingIntent. The intent carries the row, the playlist
            // id, the manager's preference prefix and a PendingIntent to reload the playlist.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLive())) {
                        int code = IdGenerator.next();
                        Playlist list = this.playlist;
                        String trackTitle = item1.title;
                        Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio46130_PlaylistManager.getPrefsName());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", trackTitle);
                        }
                        Intent plIntent = Audio46130_PlaylistManager.createLoadIntent(this, "Audio46130_playlist.json");
                        playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service directly, or the DOWNLOAD intent when it is
                        // not bound.
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Queues the download without auto-play, through the bound service or a DOWNLOAD
            // intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item1.uri);
                        } else {
                            Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service.
            case 13: {
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of a service playing this
            // playlist.
            case 16: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean servicePlayingThisPlaylist = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
                    boolean isCurrentTrack = this.playlist.isCurrentIndex(position);
                    if ((servicePlayingThisPlaylist) && (isCurrentTrack)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            case 17: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean servicePlayingThisPlaylist = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
                    boolean isCurrentTrack = this.playlist.isCurrentIndex(position);
                    if ((servicePlayingThisPlaylist) && (isCurrentTrack)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            // Rewinds the row: it seeks the service to 0 when this is the playing track, and
            // resets the cached progress to 0 whenever the cache service is bound. The list is
            // redrawn only if something changed.
            case 18: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean servicePlayingThisPlaylist = (this.playlist.isSamePlaylist(this.audioService
                            .getPlaylist()));
                    boolean isCurrentTrack = this.playlist.isCurrentIndex(position);
                    boolean positionChanged = false;
                    if ((servicePlayingThisPlaylist) && (isCurrentTrack)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        positionChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or through the DELETE intent when
            // it is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onDestroy() {
        // Cancels the fetch and drops the references before the superclass tears the activity
        // down, so late results find no item to show.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    static class DialogClass {
        /**
         * Ids passed to showDialog and removeDialog for the info dialog and its progress dialog.
         */
        static final int TRACK_INFO_DIALOG = 2;
        static final int GETTING_TRACK_INFO_DIALOG = 3;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Audio46130.DialogClass.TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // its scroll position. OK and cancel both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request creates a
                // fresh one. Without a running task the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Audio46130.DialogClass.TRACK_INFO_DIALOG:
                // onPrepareDialog runs on every showDialog, so the content is refilled from the
                // fields each time. Each section is shown with its heading and line only when its
                // text is non-empty.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    final View layout = this.trackInfoView;
                    TextView titleTextView = (TextView)layout.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String titleString = ((this.trackInfoTitle != null)
                                && (this.trackInfoTitle.length() > 0))
                                    ? this.trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleString);
                    }

                    View artistHeading = layout.findViewById(R.id.artist_heading);
                    View artistLine = layout.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) layout.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    View albumHeading = layout.findViewById(R.id.album_heading);
                    View albumLine = layout.findViewById(R.id.album_line);
                    TextView albumText = (TextView)layout.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    View yearHeading = layout.findViewById(R.id.year_heading);
                    View yearLine = layout.findViewById(R.id.year_line);
                    TextView yearText = (TextView) layout.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    View shoutcastHeading = layout.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = layout.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) layout.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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

                    View descriptionHeading = layout.findViewById(R.id.description_heading);
                    View descriptionLine = layout.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) layout.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null)
                            && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)layout.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it happens after the new text is laid
                                // out; an earlier scroll would be clipped to the old height.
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
                break;

            case Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    boolean isLive = item.type.isLive();
                    // Live streams use the Downloader task unless this uri failed last time, in
                    // which case empty metadata is shown without a request.
                    if (isLive) {
                        boolean isDifferentFromLastBad7Html = isDifferentFromLastHtml(item.uri);
                        if (isDifferentFromLastBad7Html) {
                            pendingTrackItem = item;
                            MetadataTask.Listener listener =
                                    new MetadataTask.Listener() {
                                        @Override
                                        public void onMetadataLoaded(TrackMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }

                                        @Override
                                        public void onMetadataFailed() {
                                            // Remember the stream whose status page failed so it is not fetched again
                                            lastHtml = item.uri;
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    };
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataTask.Listener metadataTaskListener =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        // Non-live results fill title, artist, album and year. The
                                        // metadata title wins over the item title when it is
                                        // non-empty, and no status block is shown.
                                        String title = metadata.title, artist = metadata.artist, album = metadata.album, year = metadata.year;
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG);
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title
                                                : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Audio46130.DialogClass.TRACK_INFO_DIALOG);
                                    }

                                    @Override
                                    public void onMetadataFailed() {
                                        // A failed non-live fetch shows only the item title and
                                        // description.
                                        showTrackInfo(item, null);
                                    }
                                };

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataTaskListener);
                            trackInfoTask = task;
                            try {
                                String realUri = item.uri;
                                // Assets live under the playlist folder when one is set; for
                                // example, folder "sounds" and uri "rain.mp3" open
                                // "sounds/rain.mp3".
                                String baseFolder = this.playlist != null ? this.playlist.folder : null;
                                if ((baseFolder != null) && (!"".equals(baseFolder))) {
                                    realUri = baseFolder + "/" + realUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(realUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(metadataTaskListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next pass of the handler's queue.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Audio46130.DialogClass.GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }
}
