/*
 * Runs a screen that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, using direct calls and start intents. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio46117_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. A second bound service, AudioCacheService, handles downloads
 * and cached files, and CacheSyncTask brings its per-track states in line with the playlist and
 * the player once that service connects. onStart binds both services and registers the three local
 * receivers, and onStop undoes each step, so any code that reads audioService or cacheService must
 * allow null before a connection arrives. Context-menu and toolbar actions lead to playing,
 * downloading, sharing, a track-info dialog filled by a background metadata task, or setting a
 * track as a system sound after the write-settings and storage permission steps.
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
 * Takes control-bar clicks through View.OnClickListener, and row clicks and context-menu requests
 * through the two PlaylistAdapter listener interfaces; refreshList passes this activity as the
 * adapter's first three constructor arguments. Most state is kept in fields because each user
 * action spans several callbacks: a menu choice, a permission dialog, a settings screen result, a
 * service connection or a local broadcast.
 */
public class Audio46117 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;

    /**
     * Static, so every instance of this activity shares it; only isParentReachable uses it, to
     * call hasTheme with the name "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the "no track" string to decide
     * whether the title may be replaced.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. The
     * playlist then comes from the playlist manager service instead of being built in onCreate, is
     * saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it whenever
     * playlistExpandable becomes true, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Stays -1 until onCreate fills it from AppNames.getIndex; it is then passed to
     * AppNames.getName to build the fallback share text when a track gives no description.
     */
    int accentColor = -1;
    /**
     * The pair records which system sound is being set (1 ringtone, 2 notification, 3 alarm) and
     * for which row while a permission dialog, the write-settings screen or the runtime permission
     * prompt is pending, because each of those finishes in a separate callback. -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Each flag gates one context-menu entry: its creation in onCreateContextMenu and its handling
     * in onContextItemSelected. shareMenuEnabled separately controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or refreshList first sees both a playlist and a service, so
     * auto-play cannot fire twice.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index from the "AutoPlayTrack" launch extra, or -1. When set it wins over
     * autoPlayOnStart, and both are cleared after the first attempt whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog (id 2) is up; its OK button and its cancel listener clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track-info dialog kept in fields rather than in the dialog, so
     * onPrepareDialog can fill it again and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching. onPrepareDialog(3) reads it to
     * choose the fetch, and it is parcelled into the saved state so the fetch can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; each task callback clears it when it finishes.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live item whose metadata fetch failed; isNewHtml compares against it so that
     * uri is not fetched again and empty info is shown at once. Being volatile, a write is seen by
     * any thread that reads the field afterwards.
     */
    volatile String lastBadHtml;

    // Views and adapter
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition reads the first fully visible row from it and
     * refreshList scrolls it back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, or when the refresh action was removed.
     * startProgressPending records a start request made while it is null, so onCreateOptionsMenu
     * can start the animation once the item exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;

    /**
     * Looked up lazily here, in onCreate and in updatePlayPauseButtons; at most one of the two is
     * made visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist shown in the list. After a service connection it may be the very instance the
     * service holds, so changes to its index or modes are then seen by the service too. Null until
     * built or loaded.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    // Misc
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Defaults until applyThemeColors replaces both from the toolbar theme or the toolbar swatch's
     * text color; primaryColor tints active controls and inactiveColor tints the shuffle and
     * repeat indicators when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background of the control bar, set from onToolbarSwatchReady when the toolbar reports a
     * swatch.
     */
    private int swatchColor;

    /**
     * Created and registered with localBroadcastManager in onStart, unregistered and set to null
     * in onStop; the null checks keep each receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop so it does not run against
     * an activity whose services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Null until playerConnection connects and set to null again in onDestroy; every user of it
     * must check for null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives; bindRequested turns true as soon
     * as bindService is called, so onStart does not bind twice and onStop still unbinds a binding
     * whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private CacheConnection cacheHolder;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives,
     * so onStop unbinds only a binding that was accepted.
     */
    private boolean cacheBound;

    /**
     * Next visibility the blink runnable applies to the current-time view; each run shows or hides
     * the view and then flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer toggles the current-time view between visible and invisible, giving a
     * blinking time display; startBlinking starts it and the Paused state and onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata task callbacks run where dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reused by showToast so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * lastRotation holds the display rotation read in onCreate. configChanging is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private int lastRotation = -1;
    private boolean configChanging;

    /**
     * Connects the activity to the player service and settles whose playlist instance both sides
     * use before any auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef; get() may give null, which the
            // checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // Runs before the playlist handover below, so the controls reflect the service's state
            // as it was at connection time.
            refreshPlaybackUi();

            if (audioService != null) {
                // A service paused on this playlist gets no blinking time, matching what the
                // Paused broadcast does.
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                // Computed before the handover, against the service's original playlist. For
                // example, a service paused on another list gives true and this list replaces it;
                // a service paused on this list gives false, so its paused track is not restarted.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (servicePlaylist.size() != 0) {
                        // When the service already plays this list, its instance is adopted so the
                        // activity and service share one current index and state, and the adapter
                        // is pointed at it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Each handover in this class pairs setPlaylist or adoption with
                            // startIndex = 0, and most also call setAutoPlay(false).
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-specified row wins over the plain start flag; both flags are cleared
                // even when canAutoPlay is false, so a later reconnect does not retry.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are drawn from the stored preferences, which take precedence over the
            // playlist's own modes in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, points it at its state files and starts a sync of its per-track
     * states with the playlist and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both file calls happen before the sync task starts, so the task reads cache states
            // after the service was asked to load them.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio46117_cache.dat");

            // Brings the cache states in line with the playlist and the player.
            cacheSyncTask = new CacheSyncTask();
            // owner is assigned before execute because doInBackground reads the playlist, the
            // services and the list view through it.
            cacheSyncTask.owner = Audio46117.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Builds the share text as "title (artist, album, year)", leaving out empty parts. Title "T"
     * with artist "A" and year "Y" gives "T (A, Y)". Remote items add the uri after a space.
     * Without a title the uri alone is used, and with neither the result is an empty string.
     */
    private String describeItem(final AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only the parts present go inside the parentheses; an item with album "B" and
                // year "Y" but no artist gives "T (B, Y)".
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

                // A remote item with an empty title after the decoration would still get only its
                // uri, since the space is added only after non-empty text.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The result is either empty or wrapped in the listening_to format string, so callers test
        // its length and substitute the app-name text when it is empty.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Remembers the action and row, then either asks for WRITE_EXTERNAL_STORAGE or, when already
     * granted, starts setting the sound at once. A permission request is answered in
     * onRequestPermissionsResult under the same request code, which reads the remembered row from
     * pendingItemIndex.
     */
    private void requestStorageAndSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and only its OK button sends the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time; it still holds the code stored at
                                // the top of this method unless a later request replaced it.
                                ActivityCompat.requestPermissions(Audio46117.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button shares this listener; it and any other button
                            // drop the pending action.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

                return;
            }

            // No rationale is needed, so the system prompt is shown directly; the pending fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            return;
        }

        // Request codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
        // types; any other code does nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on the granted path, after the sound was started; the paths that ask for
        // permission return early and leave it for the callback.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, stores it and
     * redraws the indicator. With SHUFFLE the activity list is reshuffled, and the service's list
     * is shuffled too only when hasSameOrder reports that its order differs from the activity
     * list's, or when the activity has no playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String messageIfChanged) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum name under "PLAYLIST_MODE"; getShuffleMode reads it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this sees
                // the new mode.
                editor.commit();
            }
        }

        // The toolbar menu passes null and gets no toast; the shuffle button passes a message.
        if (messageIfChanged != null && messageIfChanged.length() > 0) {
            showToast(messageIfChanged);
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, redraws the indicator, stores the
     * enum name under "REPEAT_MODE" for getRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String messageIfChanged) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageIfChanged != null && messageIfChanged.length() > 0) {
            showToast(messageIfChanged);
        }
    }

    /**
     * True for any non-null uri other than the last one whose metadata fetch failed. With
     * lastBadHtml set to "u1", "u1" gives false and "u2" gives true; null always gives false.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and tapping outside the dialog.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the toolbar menu from audio_list_options_menu, then removes share and refresh when
     * their flags are off.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The refresh item is kept for startRefreshAnimation; a start requested before the menu
        // existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Invalid rows get no menu; the track-info entry (group 6)
     * appears only when the row has an item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices that report a phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, using the item id as the row index;
     * an item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();

        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // System sounds need permission to write settings first, then storage; without the
                // former the write-settings flow runs and resumes in onActivityResult with code
                // 50.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }

                        return true;
                    }

                    break;

                // Shares the track's description as plain text, or the app-name text when
                // describeItem returns empty; nothing is started when the row has no item.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String extra = describeItem(trackItem);

                                if (extra.length() == 0) {
                                    extra = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extra);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;

                // Remembers the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the metadata fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackItem.type.isLive();

                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }

                    return true;

                // Downloads a downloadable, non-live track and plays it afterwards. The play
                // intent is wrapped in a PendingIntent under a fresh IdGenerator code, because
                // PendingIntents equal in action, component and request code are merged regardless
                // of extras, and with flags 0 an existing one would keep its old track index.
                case 11:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist playlistCopy = playlist;
                            final String title = trackItem.title;
                            final Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

                            if (playlistCopy != null) {
                                playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            // The playlist manager prefix and a nested PendingIntent for loading
                            // the saved playlist file travel with the play intent.
                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46117_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio46117_PlaylistManager.createLoadIntent(this, "Audio46117_playlist.json");

                            playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));

                            final PendingIntent pending = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                            // A bound cache service gets the download directly; otherwise a
                            // DOWNLOAD intent starts the service, with AUTOPLAY and the
                            // PendingIntent it is to send afterwards.
                            if (pending != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pending);
                                } else {
                                    final Intent queueIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    queueIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", trackItem.uri);
                                    queueIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", pending);

                                    startService(queueIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;

                // Queues a download only, with no play afterwards; uses the bound service when
                // there is one, otherwise a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    return true;

                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    return true;

                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause and stop (group 17) act only when the row is the current track of the
                // playlist the service is playing, so another row's menu cannot pause the
                // service's track.
                case 16:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;

                case 17:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;

                // Resets the stored playback progress of the row to 0; for the track the service
                // is playing it also seeks to the start. Rows are redrawn only when something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        boolean resetListAndProgress = false;
                        boolean resetProgress = false;

                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            resetListAndProgress = true;

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(index),
                                        0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(index),
                                        0);
                                resetProgress = true;
                            }
                        }

                        if (resetProgress || resetListAndProgress) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                // Deletes the cached copy of the track, through the bound service or otherwise
                // through a DELETE intent to the cache service.
                case 19:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(trackItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Reached only by breaks from the enabled-flag or share checks; such choices still count
        // as handled.
        return true;
    }

    @Override
    public void onItemClick(final int index) {
        // A negative row, such as a position the adapter no longer holds, is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play and pause, stop, previous and next, shuffle and repeat buttons of the control bar;
     * views with other ids are ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Pressing play hands the activity playlist to the service and starts its
                        // current row, or row 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.prev:
                    // While the service plays this list the service moves the track; otherwise
                    // only the local current index moves and the rows are redrawn.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode, and shows a
                // toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode mode = getRepeatMode();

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

                default:
                    break;
            }
        }
    }

    /**
     * Builds managed dialogs: id 2 is the track-info dialog, whose view is kept in trackInfoView
     * for onPrepareDialog, and id 3 is the indeterminate progress dialog shown while metadata
     * loads. Managed dialogs are created once per id until removeDialog, while onPrepareDialog
     * runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields on every show, or for dialog 3 starts the metadata
     * fetch for pendingItem. Each fetch path ends by removing dialog 3 and, on success, showing
     * dialog 2 through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set; showTrackInfo sets it before calling
                // showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section, whether artist, album, year, stream status or description, is
                    // shown with its heading and divider only when its text is non-empty, and
                    // otherwise all three are set to GONE.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }

                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is restored in a posted runnable because the new
                            // text has not been laid out yet when this runs.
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

            // Chooses how to fetch details for pendingItem: a live stream is fetched from its uri,
            // an asset is read from the app's assets, and any other item is fetched remotely.
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLive()) {
                        // A live uri that failed last time is not fetched again; the dialog opens
                        // at once with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            final MetadataTask.Listener callback = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final TrackMetadata result) {
                                    // Any result that is not TrackMetadata, including null, counts as
                                    // a failure. The dialog is then removed through the UI
                                    // handler.
                                    if (result instanceof TrackMetadata) {
                                        showTrackInfo(item, (TrackMetadata) result);
                                        return;
                                    }

                                    infoTask = null;
                                    pendingItem = null;

                                    // Failure clears the fetch state right away, but removing the
                                    // dialog and recording the failing uri are posted to the main
                                    // thread because the listener may be called elsewhere.
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                lastBadHtml = item.uri;
                                            }
                                        });
                                    }
                                }
                            };

                            final Downloader htmlTask = new Downloader(callback);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        final MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata result) {
                                if (result instanceof TrackMetadata) {
                                    showTrackInfo(item, (TrackMetadata) result);
                                    return;
                                }

                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors, with the playlist folder as a
                        // prefix: folder "sounds" and uri "rain.mp3" give "sounds/rain.mp3".
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;

                            try {
                                final String uri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                String pathToUse = uri;

                                if (folder != null && !"".equals(folder)) {
                                    pathToUse = folder + "/" + uri;
                                }

                                // openFd throws IOException for a missing asset; the catch below
                                // then clears the fetch state and removes the progress dialog.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToUse)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask httpTask = new RemoteInfoTask(callback);
                            infoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as a dialog reshown after recreation, the
                    // progress dialog is removed instead of waiting.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem subItem = null;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                MenuItem subItem = null;

                final Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the fallback when the mode matches no case.
                int subId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                subItem = submenu.findItem(subId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; any item for which result ends false is also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            // Saves the scroll position, then asks the playlist manager to build the list again
            // from the resource arrays, with the refresh animation running until PLAYLIST_EXPANDED
            // or an expansion error arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            // The shuffle choices are handled here yet still return false, so the base class sees
            // them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;

                break;

            // The repeat choices need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            // Shares the service's now-playing text, plus the uri of a remote current item, when
            // the service has a track; otherwise describes the playlist's current item; otherwise
            // the app-name text. For example, now-playing "T" on a remote item gives the
            // listening_to text for "T" followed by a space and the uri.
            case R.id.share: {
                String extra = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        extra = getString(R.string.listening_to, title);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }

                        extra += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentItem();

                    extra = describeItem(item2);
                }

                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);

                break;
            }

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 is the return from the write-settings screen; the result code is ignored and the
        // permission is checked afresh. When it was granted, the storage step runs for the
        // remembered action; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from the storage request made for the three sound types. An empty
     * grantResults, which Android gives when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared on every path, including denial and codes handled by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Undoes what onStart set up, in order: saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds both services, unregisters the receivers and drops
     * cached views so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio46117_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // bindRequested covers a binding whose connection has not arrived yet; it must be unbound
        // too, or the service stays bound to a stopped activity.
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping seekBar also ends the progressUpdater loop, since each run needs a non-null
        // seek bar to post itself again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so refreshList can scroll
        // back to the row later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the playlist manager's last status: EXPANDED makes it expand again and SAVED reloads
     * the saved file with the same maximum age onCreate uses. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio46117_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any metadata fetch and stops blinking; the service reference is dropped since the
     * binding was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is being recreated for a configuration change; the flag is cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means the toolbar has no swatch, so the control bar keeps its background; the text color
     * is passed on, where -1 makes applyThemeColors read the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46117_activity_title);
    }

    /**
     * Stores what onCreate restores: the pending info item, the last failing uri, the dialog
     * contents and scroll offset, and the refresh and playlist flags. The key "LastBad7Html" must
     * match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live view only while the dialog is up; otherwise the last
        // stored value in trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the action and row, then explains why write-settings access is needed. OK opens
     * the system's manage-write-settings screen for this package, and onActivityResult picks up
     * under code 50; any other button or cancel drops the pending action.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise a phone type of
     * PHONE_TYPE_NONE, as on many tablets, means no telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. The template playlist, carrying key, source, stored modes and this class name as
     * id, is set as the manager's current playlist before the intent is sent. The result arrives
     * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "fr.norvivan.naturesounds.Audio46117.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio46117_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio46117/playlist_384335_266178_46117";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio46117_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46117_track_files);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46117_track_titles);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46117_track_descriptions);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46117_track_types);
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46117_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing a maximum age. The
     * manager answers with PLAYLIST_LOADED, which replaces the playlist, or PLAYLIST_NOT_LOADED,
     * which makes the receiver expand it instead.
     */
    private void loadPlaylist(final long maximumAgeMillisecs) {
        final Intent intent = new Intent("fr.norvivan.naturesounds.Audio46117.PlaylistManager.action.LOAD",
                null,
                this,
                Audio46117_PlaylistManager.class);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46117_playlist.json");
        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillisecs);

        startService(intent);
    }

    /**
     * The activity playlist becomes the manager's current playlist before the SAVE intent is sent,
     * so the manager saves that instance.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("fr.norvivan.naturesounds.Audio46117.PlaylistManager.action.SAVE",
                null,
                this,
                Audio46117_PlaylistManager.class);

        intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46117_playlist.json");

        Audio46117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes a row current and starts it in the service. The item is read through the adapter, so a
     * row outside the adapter or a missing adapter starts nothing, and without a service only the
     * playlist index changes.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi replace the title, since
                // it does so whenever trackTitleView is null.
                trackTitleView = null;

                // If the service is not bound yet it is bound with the play intent, and the UI
                // refreshes when the connection arrives; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Picks the active color, from the argument or, for -1, from the toolbar theme's text color,
     * then derives the inactive color from the theme and tints each control. A theme attribute
     * that resolves to 0 leaves the previous colors.
     */
    private void applyThemeColors(final int newTextColor) {
        if (newTextColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeResId));
            }
        } else {
            primaryColor = newTextColor;
        }

        // Starts equal to the primary color, so without a toolbar theme the indicators look active
        // even when off.
        inactiveColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator repaint them when the service connects or a mode changes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets up views, restores saved state, reads the launch extras, then either builds the
     * playlist from resources, asks the playlist manager to load it, or waits for a load already
     * running. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio46117_activity_title);

        // The music controls are inflated from a ViewStub; with NO_ID as the inflated id the
        // inflated view keeps the id from its layout.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is assumed to be in audio_main; refreshList and most handlers use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNames.getIndex(this);
        }

        // True while track info was shown or still being fetched before the restart
        boolean gettingTrackInfo = false;

        // A restored activity was showing track info or still fetching it when either flag was
        // saved or a pending item was parcelled.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean initializingFromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            initializingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch, not one from a notification, auto-plays; recreating after a
        // rotation passes saved state, so the value is false.
        autoPlayOnStart = savedInstanceState == null && !initializingFromNotification;

        // When the manager is not already loading, the playlist is loaded from its file if
        // expandable, or built from resources at once. While info was shown or fetched before
        // recreation, the maximum age passed is 0 instead of the usual value.
        if (!Audio46117_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio46117_track_types, R.array.Audio46117_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio46117/playlist_384335_266178_46117";

                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio46117_track_files,
                        R.array.Audio46117_track_titles,
                        R.array.Audio46117_track_descriptions,
                        R.array.Audio46117_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // A load is already running, so the activity waits for its broadcast; only a fresh
            // launch recomputes the expandable flags, and the refresh animation resumes if the
            // manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio46117_track_types, R.array.Audio46117_track_files);
            }

            if (Audio46117_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Binds the cache service and the player service, registers the three local receivers and
     * refreshes the controls; each step is skipped when already done, so repeated starts are
     * harmless.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final Context context = this;

        playerType = PodcastPreferences.getPlayerType(context);

        if (!cacheBound) {
            cacheBound = bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The player is bound with a START intent and player type 0; onServiceConnected
            // completes the setup.
            Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, context, AudioService.class);

            intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, which
     * saveListPosition and refreshList use for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; the playlist, the service and OFF are consulted only
     * when no preferences object is returned. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode result = null;

        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallbacks and the same
     * valueOf rule as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode result = null;

        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, with -1, meaning no row fully visible, saved as 0, plus
     * the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Gives the adapter the current playlist, creating the adapter on first use, scrolls to the
     * saved row, then carries out any pending auto-play when a playlist and service both exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46117));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameAsService = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play here fires only if the service is stopped, or paused on a different
                // playlist. The flags are cleared either way, so a reloaded list never triggers a
                // second auto-play.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameAsService = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped; it says nothing about audio actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SEQUENTIAL gets the shuffle icon with the inactive tint; SHUFFLE keeps the current icon with
     * the primary tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = 0;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; only OFF gets
     * the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = 0;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs the current-time view already looked up; before setCurrentTimeText has run once, the
     * timer is not started.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service when it holds this
     * playlist; otherwise resets them to 0:00 and "no track" and starts blinking. Nothing happens
     * when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text was
                    // set, or it still shows "no track", so a text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position of -1 is shown as 0:00; for example 65000 would be formatted by
                    // TimeFormatter and shown as the current time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater posts itself
                        // again while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                        // Only drags by the user seek, so the updater's own setProgress calls do
                        // not feed back into the service. The time text follows the drag even when
                        // the service holds another playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones, telephony, with a toast for each failure. Then SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void startSetRingtone(final int index, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cases 1, 2 and 4 are the values of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int nameResId = 0;

        switch (ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears a deferred start even when no menu exists yet, so a stopped refresh does not begin
     * animating when the menu is built.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Clears the fetch state at once. The progress dialog is swapped for the info dialog on the
     * main thread, with artist, album and year from a file's tags and the scroll offset reset.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description = "";

                    // A non-live item, or missing or empty metadata, shows only the item title and
                    // an empty status section.
                    if (!item.type.isLive() || info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // For a live stream with a song title "S", the title becomes the item
                        // title, two line separators and "S".
                        final String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added below the title after a blank line.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle()
                                : item.title;

                        // Any non-zero online value counts as online.
                        final int statusId = info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                        // The status block lists online state, current and unique listeners, peak
                        // listeners, max listeners and bitrate, one per line, with no separator
                        // after the last.
                        description = getString(statusId) + newLine;
                        description += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newLine;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = description;
                    // Without metadata the tag fields become empty strings, which onPrepareDialog
                    // hides.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills dialog 2
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the text before touching the view, so the status survives a missing view and is saved
     * in the instance state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the seek bar and time once a second while the service plays; the loop ends when the
     * service stops playing, the service reference is gone, or onStop drops the seek bar.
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
                    } else {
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
     * Null or empty content shows nothing; otherwise the single reusable toast is given the new
     * text and shown.
     */
    private void showToast(final String content) {
        if (content != null && content.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(content);
                toast.show();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a different
        // list, it is left alone; when it holds the same list, the new playlist is moved to the
        // service's current track before the handover, so a reload does not change what is
        // playing.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The caller has already assigned the new playlist to the playlist field, so this
                // compares the service's list with the one just loaded.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the item there is still its current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by uri; for example, a track moved from row 3 to row 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    boolean itemMissing = index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem());

                    if (itemMissing) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        index = -1;

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // A track not found in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so the rows show the same state
                // the player is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's replies: loaded or expanded lists replace the activity
     * playlist and go to the service, a missing file triggers expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, against the previous list; it is true
                // when the service has no playlist or holds that same list.
                boolean replaceAfterReload = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio46117_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The stored modes are copied onto the loaded list, since the preferences
                    // decide the modes and not the saved file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager, as adjusted by the modes
                    // and the service's current track.
                    savePlaylist();
                    if (replaceAfterReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this list gets no blinking time, matching the Paused
                    // broadcast.
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but no save is sent here; the expand intent
                // already asked the manager to save after expanding.
                boolean replaceAfterReload = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleModeFinal = getShuffleMode();
                final Playlist newPlaylist = Audio46117_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleModeFinal;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceAfterReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager returned no playlist, so the animation never keeps
                // running after an expansion ends.
                stopRefreshAnimation();
            } else if ("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.Audio46117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(
                        "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts onto the controls, but only while the service holds this
     * activity's playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!isPlaylistPlaying()) {
                return;
            }

            final String action = intent.getAction();

            if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
                intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or
                // any other text.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // While preparing, the pause button and a blinking 0:00 show and the title
                    // comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again. A
                    // real title is blanked, while the "no track" text is left.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // A full refresh restarts the progress loop and reads the duration of the new
                    // track.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.stop();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row playback markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is not looked up here, so position updates are skipped until
                // refreshPlaybackUi has found it.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");

                // An empty text shows "no track"; a text arriving while the service is stopped
                // blanks the title unless it already reads "no track".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");

                // The error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the playlist and both services through owner, then
     * reports on the main thread whether any cache state changed. Each cache call below runs on
     * this background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio46117 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist tracks = owner.playlist;
            final AudioService audioService = owner.audioService;
            boolean changed = false;

            if (tracks != null && owner.cacheService != null) {
                // Both availability checks are made once per run, not per track.
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean downloadsAllowed = NetworkUtils.isAvailable();

                if (audioService != null) {
                    // Each use of currentTrack below is paired with playlistPlaying, so while the
                    // service plays another list no track counts as current.
                    final boolean playlistPlaying = tracks.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = playlistPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    changed = false;

                    int trackCount = tracks.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = tracks.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A pinned item stays pinned only while the storage and its cached
                                // file still exist on disk. Otherwise the pin is removed.
                                if (cacheItem.keepInCache) {
                                    final boolean cachedFileAvailable = storageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!cachedFileAvailable) {
                                        owner.cacheService.setKeepInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cachedFileAvailable = storageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (cachedFileAvailable) {
                                        owner.cacheService.setKeepInCache(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are queued again while the network check passes,
                                // but only downloadable non-live tracks.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !currentTrack) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (playlistPlaying && currentTrack) {
                                final CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // In any other player state the status stored in the cache is
                                    // left alone.
                                    continue;
                                }

                                owner.cacheService.setStatus(uri, newState);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only pins and downloaded files are reconciled; queued and
                    // playing states are left as they are.
                    changed = false;

                    int trackCount = tracks.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = tracks.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (owner.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.keepInCache) {
                                    final boolean cachedFileAvailable = storageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!cachedFileAvailable) {
                                        owner.cacheService.setKeepInCache(uri, false);
                                    } else {
                                        // A pinned item whose file still exists needs no change,
                                        // so the changed flag below is skipped.
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    final boolean cachedFileAvailable = storageAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (cachedFileAvailable) {
                                        owner.cacheService.setKeepInCache(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached after a pin was removed or a downloaded item was pinned
                                // or reset.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (tracks != null) {
                final AudioCacheService service = owner.cacheService;
            }

            // Boxed because this AsyncTask has no type parameters, so doInBackground must return
            // an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object resultObj) {
            final boolean changed = ((Boolean) resultObj).booleanValue();

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
