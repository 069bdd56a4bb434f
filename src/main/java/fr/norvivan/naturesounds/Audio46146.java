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

import fr.norvivan.naturesounds.Playlist.RepeatMode;
import fr.norvivan.naturesounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener of the PlaylistAdapter, which refreshPlaylistView builds with this activity passed in
 * for those roles.
 */
public class Audio46146 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Set from the binder in cacheConnection once the bind completes; every use checks it for
     * null, and several menu actions fall back to sending an intent to AudioCacheService when it
     * is not set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnection cacheRequest;
    /**
     * Set from the binder's serviceRef in playerConnection and cleared in onDestroy; most methods
     * check it for null because it stays unset until the asynchronous bind finishes.
     */
    private AudioService audioService;
    /**
     * -1 means not looked up yet; onCreate fills it through AppNames.getIndex, and the share
     * actions use it to name the app when a track yields no text.
     */
    int appIndex = -1;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing; several
     * paths compare it with the no_track string before overwriting the title, and it survives
     * recreation through the instance state.
     */
    private String statusText;
    /**
     * Looked up again in refreshControls and set to null in onStop; the position updates in
     * AudioServiceReceiver check it for null, so updates arriving before the next refreshControls
     * are dropped.
     */
    private SeekBar seekBar;

    /**
     * Second step of setting a track as a system sound, reached once writing settings is allowed.
     * The request code and row are parked in pendingRequestCode and pendingItemId so
     * onRequestPermissionsResult can finish the job later. If storage permission is already held,
     * setAsSound runs at once; otherwise a rationale dialog or the system permission prompt is
     * shown first.
     */
    private void requestTypedPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemId = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the prompt is deferred until the
            // user accepts the explanation; the negative button, any other button or cancelling
            // the dialog clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which equals requestCode here,
                                        // so the result lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio46146.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // No explanation needed: prompt straight away; the reply arrives in
                // onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already held, so the request code maps directly onto a RingtoneManager
            // type; an unknown code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared so that a later onActivityResult or permission callback does not act on this
            // finished request again.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. millisecs goes out as the
     * maximum-age extra: onCreate passes 0 when track info has to be restored and 24*60*60*1000 =
     * 86400000 otherwise, and onRestart passes 86400000. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long millisecs) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.LOAD");
        serviceIntent.setClass(this, Audio46146_PlaylistManager.class);
        serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46146_playlist.json");
        serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(serviceIntent);
    }

    /**
     * -1 means no request in flight; together with pendingItemId it carries a set-as-sound request
     * across the confirm dialog, the system settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position of the track waiting to become a system sound, or -1;
     * onRequestPermissionsResult passes it to setAsSound.
     */
    private int pendingItemId = -1;

    /**
     * Reassigned in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Primary colour from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColor, called at the end of onCreate, replaces it with the
     * colour for active controls such as play, pause and an enabled shuffle or repeat mode.
     */
    private int accentColor = -536870913;
    /**
     * Starting value only; applyToolbarColor sets it to the inactive colour used for shuffle and
     * repeat indicators while their mode is off.
     */
    private int tintColor = -536870913;
    /**
     * True once playerConnection has connected; onServiceDisconnected resets it and onStop clears
     * it after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; onStart checks it with serviceBound
     * so it never binds the player twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareVisible = true;
    /**
     * Flipped by each blinkHelper tick so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Receivers are created and registered in onStart only when null and are unregistered and
     * nulled in onStop, which keeps exactly one registration of each per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate for a fresh launch not from a notification; consumed once both the playlist
     * and the service exist, in playerConnection or refreshPlaylistView, by starting track 0.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist that goes through the manager; it controls
     * saving in onStop and reloading in onRestart, and is kept in the instance state.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    private LocalBroadcastManager broadcastManager;

    /**
     * Main-thread handler used to post dialog removal and the live-stream info display, so that
     * work runs after the current call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46146_activity_title);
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

    /**
     * Static, so a single checker serves every instance of this activity.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for item. With title T, artist A, album B and year Y it is "T (A, B,
     * Y)"; missing parts drop out with their commas, e.g. "T (B, Y)", and with none of them the
     * parentheses go too. A remote item gets a space and its uri appended. With no title the uri
     * alone is used. The result is wrapped in the listening_to string unless it is empty, as it is
     * for a null item.
     */
    private String formatTrackTitle(AudioItem item) {
        String itemName = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;

                boolean foundArtistName = (artistName != null && artistName.length() > 0);
                boolean foundAlbumName = (albumName != null && albumName.length() > 0);
                boolean foundYearName = (yearName != null && yearName.length() > 0);

                if (foundArtistName || foundAlbumName || foundYearName) {
                    name += " (";

                    if (foundArtistName) {
                        name += artistName;
                        if (foundAlbumName) {
                            name += ", " + albumName;
                        }
                        if (foundYearName) {
                            name += ", " + yearName;
                        }
                    }
                    else {
                        if (foundAlbumName) {
                            name += albumName;
                            if (foundYearName) {
                                name += ", " + yearName;
                            }
                        }
                        else {
                            if (foundYearName) {
                                name += yearName;
                            }
                        }
                    }

                    name += ")";
                }

                if (item.isRemote()) {
                    if (!(name.length() == 0)) {
                        name += " ";
                    }
                    name += item.uri;
                }

                itemName = name;
            }
            else {
                // Without a title the bare uri is the whole text; no artist, album or year part is
                // added, and a remote item does not get its uri twice.
                String fileUri = item.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    itemName = item.uri;
                }
            }
        }

        // Example: a title "Rain" with artist "A" on a remote item becomes "Rain (A) " plus the
        // uri, then goes into listening_to; an empty result stays empty so callers can substitute
        // their own fallback.
        itemName = (itemName.length() == 0) ? "" : getString(R.string.listening_to, itemName);

        return itemName;
    }

    /**
     * True only when html is non-null and differs from lastHtml, which holds the uri of the last
     * live stream whose lookup came back empty; onPrepareDialog uses it to avoid querying that
     * same stream again.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null) && !html.equals(lastHtml);

        return isNew;
    }

    /**
     * One Toast object is reused, so repeated shuffle or repeat toggles replace the text on screen
     * instead of queuing several toasts; a null or empty message shows nothing.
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
     * Records the text in statusText even when the view cannot be found; the view is looked up
     * lazily and cached, and playTrackAt and onStop set titleView to null so the next call finds
     * it again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the label up lazily and caches it; blinkHelper and stopBlinking only touch it after
     * this has found it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the current-time label, for the total-duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this playlist;
     * otherwise play shows. Example: the service is playing a different playlist and isPlaying is
     * true, so myTrack is false and the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean myTrack = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (myTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (myTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local playlist to itemIndex, hands the playlist to the service with startIndex 0
     * and auto-play off, then sends the play action carrying the index. The adapter lookup only
     * confirms a row exists at that index; with no item or no service nothing is started. When the
     * service is not bound yet it is bound, and playerConnection refreshes the controls on
     * connection; when bound, they are refreshed at once.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemIndex);
                startService(startIntent);
                // Dropping the cached view makes the next setTrackTitle look it up again.
                titleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Uri of the last live stream whose metadata lookup came back empty; written in
     * showTrackInfo's posted runnable, read by isNewHtml, and saved across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what DIALOG_TRACK_INFO displays; metadata callbacks fill them
     * before showDialog, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be on screen; the OK button and cancelling set
     * it false, and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; set by the context menu before DIALOG_WAITING_FOR_INFO is
     * shown and read in onPrepareDialog, which starts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup; cancelled when the waiting dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * Cache-state sync started each time the cache service connects; onStop cancels it.
     */
    private PlaylistSyncTask infoTask;
    /**
     * The playlist shown in the list; replaced by manager broadcasts, or by the service's own
     * instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * Builds the two managed dialogs. The info dialog inflates a new view each time it is created
     * and keeps it in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads a
     * scroll offset from. The waiting dialog is an indeterminate progress spinner whose cancel
     * stops the running lookup; unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_WAITING_FOR_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; clearing the fields stops a late
                        // callback's item from being reused, and removeDialog drops the managed
                        // dialog so it is not restored after recreation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                });

                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = "";
                        // A null or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleString = trackInfoTitle;
                        }
                        else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        if (titleString != null) {
                            titleText.setText(titleString);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View heading1 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (heading1 != null) {
                            heading1.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (heading1 != null) {
                            heading1.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View heading2 = trackInfoView.findViewById(R.id.album_heading);
                    View heading3 = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (heading3 != null) {
                            heading3.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (heading3 != null) {
                            heading3.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View heading4 = trackInfoView.findViewById(R.id.year_heading);
                    View heading5 = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading4 != null) {
                            heading4.setVisibility(View.VISIBLE);
                        }
                        if (heading5 != null) {
                            heading5.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading4 != null) {
                            heading4.setVisibility(View.GONE);
                        }
                        if (heading5 != null) {
                            heading5.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View heading6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View heading7 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading6 != null) {
                            heading6.setVisibility(View.VISIBLE);
                        }
                        if (heading7 != null) {
                            heading7.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading6 != null) {
                            heading6.setVisibility(View.GONE);
                        }
                        if (heading7 != null) {
                            heading7.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View heading8 = trackInfoView.findViewById(R.id.description_heading);
                    View heading9 = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading8 != null) {
                            heading8.setVisibility(View.VISIBLE);
                        }
                        if (heading9 != null) {
                            heading9.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has laid out the
                            // description just set, when the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading8 != null) {
                            heading8.setVisibility(View.GONE);
                        }
                        if (heading9 != null) {
                            heading9.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAITING_FOR_INFO:
                // Three lookup routes: a live stream goes through Downloader and showTrackInfo, a
                // packaged asset through AssetMetadataTask reading a file descriptor, and anything
                // else through RemoteInfoTask with the shared callback below.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // A live stream is queried only when its uri differs from the last one that
                    // gave no data; otherwise the dialog shows at once with empty metadata.
                    if (trackItem.type.isLive()) {
                        // live streams are only queried again when the address differs from the last failed one
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Downloader downloader = new Downloader(new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            });
                            pendingTask = downloader;
                            downloader.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        // Shared result handler for assets and remote files: clears the pending
                        // state, drops the waiting dialog, then copies the tags or falls back to
                        // the item's title with empty artist, album and year. Stream statistics
                        // are always blank on this path, and the description always comes from the
                        // playlist item.
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata trackInfo) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_WAITING_FOR_INFO);

                                if (trackInfo != null) {
                                    trackInfoTitle = trackInfo.title;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoYear = trackInfo.year;
                                }
                                else {
                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                // Example: folder "sounds" and uri "rain.mp3" give the asset path
                                // "sounds/rain.mp3"; a null or empty folder leaves the uri alone.
                                String source = playlist != null ? playlist.folder : null;
                                String path = (source != null && !"".equals(source) ? source + "/" + uri : uri);
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING_FOR_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows info for a live stream. The pending fields are cleared at once and the rest runs in a
     * posted runnable. With real metadata the title becomes the item title plus a blank line and
     * the current song title, and a statistics block is built; with null or empty metadata only
     * the item title shows and lastHtml records the uri so isNewHtml skips this stream next time.
     * Artist, album and year are always cleared.
     */
    private void showTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        final AudioItem finalTrackItem = trackItem;
        final TrackMetadata finalMetadata = metadata;

        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_INFO);

                    String shoutcastInfo = "";

                    // Emptiness is an identity comparison with TrackMetadata.empty(), the same
                    // value passed for a stream skipped by isNewHtml.
                    if (finalMetadata != null && finalMetadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String crlf2 = newLine + newLine;
                        // Example: item title "Forest" and song "Birds" give "Forest", two line
                        // separators, then "Birds"; an empty song title leaves just "Forest".
                        trackInfoTitle = finalMetadata.getSongTitle().length() > 0 ? finalTrackItem.title + crlf2 + finalMetadata.getSongTitle() : finalTrackItem.title;

                        String onlineStatus = "";
                        // An online value of 0 selects the offline label; any other value selects
                        // the online label.
                        if (finalMetadata.online == 0) {
                            onlineStatus = Audio46146.this.getString(R.string.metadata_status_offline);
                        } else {
                            onlineStatus = Audio46146.this.getString(R.string.metadata_status_online);
                        }

                        shoutcastInfo = onlineStatus + newLine;
                        shoutcastInfo += Audio46146.this.getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newLine;
                        shoutcastInfo += Audio46146.this.getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newLine;
                        shoutcastInfo += Audio46146.this.getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newLine;
                        shoutcastInfo += Audio46146.this.getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = finalTrackItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (finalMetadata == null || finalMetadata == TrackMetadata.empty()) {
                        lastHtml = finalTrackItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the files on
     * disk and with the player. doInBackground returns a Boolean saying whether any entry changed,
     * and onPostExecute redraws the list only when it did and the task was not cancelled. The
     * activity field must be set before execute, since every read goes through it.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        Audio46146 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // When storage is unavailable, downloadExists is false for every entry below, so
                // kept entries lose their keep flag and downloaded ones fall back to NONE.
                boolean keepCacheOnline = NetworkUtils.isStorageAvailable();
                // Network availability gates only the re-queuing of QUEUED entries.
                boolean queueCacheOnline = NetworkUtils.isAvailable();

                if (audioService != null) {
                    // isPlaying means the service holds this same playlist; otherwise sourceItem
                    // is the empty item, so isSameTrack is false for every row.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem sourceItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    // The loop checks isCancelled on every step so that onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem destItem = playlist.getItem(i);
                        if (destItem != null) {
                            String uri = destItem.uri;
                            boolean isSameTrack = destItem.isSameAs(sourceItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept entry whose file name is empty or whose file is gone has
                                // its keep flag cleared.
                                if (cacheItem.keepInCache) {
                                    boolean downloadExists = (keepCacheOnline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (!downloadExists) {
                                        activity.cacheService.setKeepInCache(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED entry not yet kept becomes kept when its file
                                    // exists; otherwise its state is reset to NONE. Either way the
                                    // list counts as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadExists = (keepCacheOnline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
                                        if (downloadExists) {
                                            activity.cacheService.setKeepInCache(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are handed to the download queue only with
                                // network present, and only for downloadable, non-live items.
                                if (queueCacheOnline && state == CacheItem.CacheState.QUEUED) {
                                    // queue download
                                    if (destItem.isDownloadable() && !destItem.type.isLive()) {
                                        activity.cacheService.enqueueDownload(destItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // playlist.
                                    if (!isPlaying || !isSameTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track takes its state from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (isPlaying && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the on-disk checks run; play states are left as
                    // stored.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem destItem = playlist.getItem(i);
                        if (destItem != null) {
                            String uri = destItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keepInCache) {
                                    boolean downloadExists = (keepCacheOnline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (!downloadExists) {
                                        activity.cacheService.setKeepInCache(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadExists = (keepCacheOnline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
                                        if (downloadExists) {
                                            activity.cacheService.setKeepInCache(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            Boolean changedObject = new Boolean(changed);
            return changedObject;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedObject = (Boolean) result;
            // A cancelled task never redraws, and an unchanged pass skips the redraw as well.
            if (!isCancelled()) {
                if (changedObject && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connects the activity to the player. On connection it refreshes the controls, resumes
     * blinking if this playlist is paused, and reconciles playlists: when the service already
     * holds a non-empty copy of this playlist that instance is adopted, keeping its position and
     * state; when it holds none or an empty one, the local playlist is handed over. Pending
     * auto-play is then honoured once. Shuffle and repeat indicators are redrawn at the end.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                // Parsed as isStopped() || (isPaused() && not the same playlist), and read before
                // the service's playlist is replaced below. Example: the service is paused on this
                // same playlist, so canAutoPlay is false and the paused track is left alone.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                    if (isSame) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack extra takes priority over the
                // general auto-play of track 0; both flags are cleared even when playing was not
                // allowed, so the attempt happens once. With no playlist yet the flags stay set
                // for refreshPlaylistView.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at its working file, loads this activity's stored
     * cache file, and only then starts PlaylistSyncTask so the sync sees the loaded states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46146_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            infoTask = new PlaylistSyncTask();
            infoTask.activity = Audio46146.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Track index taken from the AutoPlayTrack intent extra in onCreate; -1 means none. It is
     * cleared after a single attempt in playerConnection or refreshPlaylistView.
     */
    private int pendingAutoPlayTrack = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * playlist, apply the stored shuffle and repeat modes, line the service up with it and redraw;
     * LOADED also saves it and resumes blinking, while EXPANDED stops the refresh indicator, since
     * the expand request already asks the manager to save. NOT_LOADED triggers an expansion from
     * resources, and an ERROR broadcast reporting an expanding failure stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = true;

            if ("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, against the old copy: false when
                // there is no service or the service is on a different playlist, true when it has
                // none or the same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46146_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override whatever modes the saved playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Only when the service was on this playlist, or had none, is it pointed at
                    // the new instance.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46146_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if ("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the playback position of the service's playlist over to a freshly loaded copy of it.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded copy always inherits the service's playback state, so row indicators
                // keep showing playing or paused after a reload.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but drops every broadcast unless the service is
     * on this playlist, so another playlist playing elsewhere leaves these controls alone. State
     * changes also redraw the list so row indicators follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean processEvent = isPlayingThisPlaylist();

            if (!processEvent) {
                return;
            }

            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its now-playing text and the pause button,
                    // stop blinking and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshControls reads the new duration and position and starts the progress
                    // polling loop.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            startBlinking();
                        }
                        break;
                    // Resets position and buttons; the title is blanked unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while a seek bar has been found since the last
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the player is
                // stopped is blanked unless the title already reads no_track. Example: stopped
                // with title "Rain" and text "Rain" arriving gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service once per second while it plays: sets the seek bar and current-time label,
     * then reschedules itself through seekBar.postDelayed only when isPlaying is true. The loop
     * ends on its own when playback stops or when the service or seek bar is missing. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; ticks do nothing until
     * that label has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The timer is only stopped when the label exists; the label is forced visible so a stop
     * during the invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set when a refresh indicator was requested before the menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the menu has no refresh item.
     */
    private MenuItem refreshItem;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) { return; }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu. Each entry uses the row position as its item id and the action as its
     * group id, which onContextItemSelected decodes. The track-info entry needs a non-null item;
     * the ringtone entry also needs telephony; the other entries follow their enabled flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                CharSequence selectedMessage = item.title;
                menu.setHeaderTitle(selectedMessage);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the row position as the menu item id and the action as the
        // group id.
        int selectedPosition = item.getItemId();
        Intent intent = null;
        // An id of -1 means no row, so the item goes to the superclass.
        if (selectedPosition != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedPosition);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // Parking the item before showDialog lets onPrepareDialog start the
                            // lookup for it.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                    break;
                // Starts a download that plays the track when done. The play intent carries the
                // index, player type 0, the playlist id, the manager's action prefix, the title
                // and a pending intent that reloads the playlist JSON. With the cache service
                // bound it downloads directly; otherwise the request is sent to AudioCacheService
                // as a DOWNLOAD intent with auto-play extras.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedPosition);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            // Each pending intent gets a fresh request code from IdGenerator; the
                            // platform treats pending intents that differ only in extras as the
                            // same one, so distinct codes keep each download's play target
                            // separate.
                            int intentId = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            AudioItem item1 = trackItem;
                            String title = item1.title;

                            Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio46146_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio46146_PlaylistManager.createLoadIntent(this, "Audio46146_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    intentId, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without auto-play, through the bound service or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case GROUP_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedPosition);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(selectedPosition);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case GROUP_DELETE_DOWNLOADED_TRACK:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedPosition);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(trackItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected row.
                case GROUP_PLAYBACK_PLAY:
                case GROUP_PLAYBACK_PLAY + 1:
                    playTrackAt(selectedPosition);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pausing or stopping only acts when the row is the current track of the playlist
                // the service is playing.
                case GROUP_PLAYBACK_PAUSE:
                    if (audioService != null &&
                            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_PLAYBACK_STOP:
                    if (audioService != null &&
                            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track of this playlist, the player seeks to 0 and the stored
                // progress is cleared; for any other row only the stored progress is cleared,
                // which needs the cache service. The list redraws when either happened.
                case GROUP_PLAYBACK_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedPosition), 0);
                            }
                            needRefresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedPosition), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // On API 23 and later, writing settings must be allowed before the
                // storage-permission step; otherwise the user is sent to the system settings
                // screen first.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestTypedPermission(REQUEST_RINGTONE, selectedPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, selectedPosition);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestTypedPermission(REQUEST_NOTIFICATION_SOUND, selectedPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, selectedPosition);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestTypedPermission(REQUEST_ALARM_SOUND, selectedPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, selectedPosition);
                        }
                    }
                    break;
                // Shares the row as plain text; an empty formatted title falls back to
                // listening_to with the app name, and a missing item or playlist shows an error
                // toast instead.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(selectedPosition);
                            if (trackItem != null) {
                                String body = formatTrackTitle(trackItem);
                                if (body.length() == 0) { body = getString(R.string.listening_to, AppNames.getName(this, appIndex)); }
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when its conditions were not met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * These codes serve as permission request codes and as pendingRequestCode values;
     * REQUEST_WRITE_SETTINGS (50) is used only with startActivityForResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Parks the request and asks for confirmation; OK opens the system screen that lets this
     * package write settings, and onActivityResult continues when the user returns. Cancel or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemId = itemPosition;
        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is parked, it
     * moves on to the storage step; otherwise the request is dropped. The result code is not
     * consulted, only canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestTypedPermission(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored preference decides, with OFF when the key is missing; since Enum.valueOf never
     * returns null, the playlist and service fallbacks are reached only when getPrefs() gives
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when the service and a local playlist exist and isSamePlaylist matches them; it
     * says nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(servicePlaylist);
            }
            else { isPlaying = false; }
        }
        else { isPlaying = false; }

        return isPlaying;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands; share builds text
     * from the service's now-playing text or the local current track; shuffle and repeat items set
     * modes; stop sends the stop action. Anything not finished here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                finished = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
            case R.id.share:
                String body = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; a remote track also adds its uri
                    // after a space.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (body.length() > 0) { body += " "; }
                        body += trackItem.uri;
                    }
                }
                else {
                    // With no track loaded in the service, the local current track is formatted
                    // instead when there is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = formatTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (body.length() == 0) { body = getString(R.string.listening_to, AppNames.getName(this, appIndex)); }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                finished = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                // Left unfinished so the superclass also sees the item; its answer decides the
                // return value.
                finished = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                finished = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                finished = true;
                break;
            default:
                break;
        }

        if (!finished) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                finished = true;
            }
        }

        return finished;
    }

    /**
     * Share becomes an always-visible action when shareVisible is set, else it is removed. The
     * refresh item stays only when refreshPending, and a progress request made before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the mode on the local playlist and shuffles it for SHUFFLE. The service's playlist gets
     * the mode too but is shuffled only when its order differs from the local one, so the same
     * instance is not shuffled twice. The mode is committed synchronously, and a toast appears
     * only when a message is given; menu selections pass null.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                boolean playingDifferentPlaylist = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (playingDifferentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and commits it
     * to preferences; a toast appears only when a message is given.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon in
     * the accent colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleMode = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleMode != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint; ONE_TRACK swaps in the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the accent colour applied at the bottom.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatMode = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatMode != null) {
            int color;

            switch (mode)
            {
                case OFF:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from resource arrays. A placeholder playlist
     * carrying the key, current modes and this class name as id is published through
     * setLoadedPlaylist before the EXPAND intent goes out; the intent names the four resource
     * arrays and the save file and asks for saving afterwards. The refresh indicator runs until
     * the EXPANDED broadcast or an expanding error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio46146_PlaylistManager.class);

        Playlist.PlaylistExpander container = new Playlist.PlaylistExpander(this);
        container.key = "Audio46146/playlist_384335_266178_46146";
        container.source = Playlist.PlaylistSource.AUTOMATIC;
        ShuffleMode mode = getShuffleMode();
        container.shuffleMode = mode;
        RepeatMode repeatMode = getRepeatMode();
        container.repeatMode = repeatMode;
        container.playlistId = getClass().getName();
        Playlist playlistContainer = container.build();
        Audio46146_PlaylistManager.setLoadedPlaylist(playlistContainer);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio46146_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio46146_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio46146_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46146_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46146_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and later only swaps in the current playlist. The saved first-visible row is restored from
     * per-activity preferences. Pending auto-play is then handled as in playerConnection; when
     * nothing is pending the method returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio46146);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_STATE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isAlreadyPlaying): auto-play starts
                // while the service is stopped, or while it is paused on a list with other
                // tracks. A pause on this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isAlreadyPlaying) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAlreadyPlaying) {
                    playTrackAt(0);
                }
            }
            else { return; }

            // Clears the general auto-play flag after either branch, including after a specific
            // track was requested.
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise remembers the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even with no menu item, so a collapsed indicator is not replayed
     * later.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Named preference file that holds the shuffle and repeat modes; list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes the local playlist as the manager's loaded playlist before sending SAVE, so the
     * manager writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("fr.norvivan.naturesounds.Audio46146.PlaylistManager.action.SAVE");
        serviceIntent.setClass(this, Audio46146_PlaylistManager.class);
        serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46146_playlist.json");
        Audio46146_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Keys used with the activity's own preferences (list state) and with getPrefs (modes).
     */
    private static final String LIST_STATE = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when there is a playlist. Nothing is stored before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { listIndex = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_STATE, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Syncs the control bar with the player. With the service on this playlist: the bar is
     * enabled, its maximum is the duration, the title is replaced only when it is unset or shows
     * no_track, -1 positions or durations read 0:00, and polling starts while playing. Otherwise
     * every control is reset to the idle state, the title shows no_track and the list redraws.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the player only while it is still on this playlist, but the
                // time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The same click listener serves OK and cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A grant for one of the three sound requests runs setAsSound on the parked row; a denial does
     * nothing more. The pending fields are cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_WAITING_FOR_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Context menu group ids, which onContextItemSelected uses as action codes;
     * GROUP_PLAYBACK_PLAY + 1 (15) also plays.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAYBACK_PLAY = 14;
    private static final int GROUP_PLAYBACK_PAUSE = 16;
    private static final int GROUP_PLAYBACK_STOP = 17;
    private static final int GROUP_PLAYBACK_RESET = 18;
    private static final int GROUP_DELETE_DOWNLOADED_TRACK = 19;

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage, a playlist, a valid row, a non-live item, and telephony when the
     * type is a ringtone; each failed condition shows its own toast. An invalid index leaves item
     * null and reports the selected item as unavailable.
     */
    private void setAsSound(int selectedPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedPosition)) {
                    item = playlist.getItem(selectedPosition);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does. Example: a device reporting PHONE_TYPE_NONE returns false, so the
     * ringtone entry is not offered.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isTelephone = telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isTelephone;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores dialog and title
     * state, reads auto-play extras and chooses how the playlist is obtained. Services and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46146_activity_title);

        int musicControlsViewId = R.id.music_controls;
        ViewStub musicControlsStub = (ViewStub) findViewById(musicControlsViewId);
        if (musicControlsStub != null) {
            int musicControlsLayoutId = R.layout.music_controls;
            musicControlsStub.setLayoutResource(musicControlsLayoutId);
            // NO_ID keeps the inflated layout's own ids, so later lookups of the play, pause and
            // time views find its children.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedViewOrNull = musicControlsStub.inflate();
            if (inflatedViewOrNull == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never alter the list's own size, so RecyclerView can skip relayout of the
        // list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) { appIndex = AppNames.getIndex(this); }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation still needs its dialog, so it counts as showing
            // info and forces an immediate playlist reload below.
            if (pendingTrackItem != null) {
                showingInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that did not come from a notification;
        // recreation with a saved state never auto-plays.
        autoPlayPending = (savedInstanceState == null && !launchedFromNotification);

        // While the manager is already loading, no new load starts; a fresh start only recomputes
        // the expandable flags, and the indicator starts when the manager is expanding.
        boolean playlistLoading = Audio46146_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            // Expandable playlists come through the manager asynchronously; otherwise the playlist
            // is built at once from the four resource arrays and shown.
            boolean isExpandable = Playlist.isExpandable(this, R.array.Audio46146_track_types, R.array.Audio46146_track_files);
            playlistExpandable = isExpandable;
            if (isExpandable) {
                refreshPending = true;

                // reload only when older than a day, unless track info has to be restored
                long millisecs = (showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylistIfStale(millisecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio46146/playlist_384335_266178_46146";
                Playlist.PlaylistExpander container = expander.withResources(this,
                        R.array.Audio46146_track_files,
                        R.array.Audio46146_track_titles,
                        R.array.Audio46146_track_descriptions,
                        R.array.Audio46146_track_types);
                container.source = Playlist.PlaylistSource.AUTOMATIC;
                ShuffleMode mode = getShuffleMode();
                container.shuffleMode = mode;
                RepeatMode repeatMode = getRepeatMode();
                container.repeatMode = repeatMode;
                container.playlistId = getClass().getName();

                this.playlist = container.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio46146_track_types, R.array.Audio46146_track_files);
                // Both refreshPending and playlistExpandable take the same value.
                refreshPending = playlistExpandable = isExpandable;
            }
            boolean playlistExpanding = Audio46146_PlaylistManager.isExpanding(this);
            if (playlistExpanding) { startRefreshIndicator(); }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor derive the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Colours the control bar. -1 derives the accent from the toolbar theme's text colour, leaving
     * accentColor unchanged when no theme resolves; any other value is the accent itself. The tint
     * defaults to the accent and becomes the theme's inactive colour for that accent when a theme
     * resolves. Active controls and labels get the accent, shuffle and repeat the tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
                accentColor = color;
            }
        } else accentColor = color;

        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    /**
     * Called by the superclass to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the cache service and, unless already bound or binding, the player with a START
     * intent; registers each receiver only when it is not registered yet, so repeated calls never
     * register twice. refreshControls shows the idle state until playerConnection fires.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("fr.norvivan.naturesounds.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * For an expandable playlist, a stored EXPANDED status triggers a fresh expansion, while SAVED
     * reloads the file when it is older than 86400000 ms (one day).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio46146_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change hands over the instance; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position for refreshPlaylistView and the refresh menu action.
        savePlaylistState();
        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the in-flight info item, the last empty stream, the dialog contents, the refresh flags
     * and the title. The scroll offset is read from the dialog only while it is showing; otherwise
     * no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * A -1 primary colour leaves the control bar background as it is; the accent goes to
     * applyToolbarColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters all receivers, drops cached views so onStart finds them
     * again, and stops blinking and the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio46146_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceStarting is included because bindService was already called even if the
        // connection has not arrived.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        titleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshIndicator();
    }

    /**
     * Cancels an unfinished info lookup so its callback does not show dialogs for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. Previous and next go to the service when it is on this playlist, otherwise they
     * move the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int itemIndex = 0;
                // The current index is sent as the playlist reports it, which may be -1 when none
                // is selected.
                if (playlist != null) { itemIndex = playlist.getCurrentIndex(); }
                startIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemIndex);
                startIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (viewId == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Ticks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int modeId = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off; // safe default
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem !=  null) { modeItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
