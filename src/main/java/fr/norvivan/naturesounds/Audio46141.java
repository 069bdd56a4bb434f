/*
 * Activity that lists an audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping the service's playlist and the activity's in step. onCreate() either
 * builds the playlist at once from resource arrays or asks Audio46141_PlaylistManager to load or
 * expand it; the manager's local broadcasts then replace the playlist, re-sync the service and
 * redraw the list. onStart() binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and onStop() saves the playlist, cancels the cache scan, unbinds and
 * unregisters, so receiver updates arrive only between the two. AudioServiceReceiver ignores
 * broadcasts unless isPlayingPlaylist() holds, and a one-second runnable moves the seek bar while
 * playing. Row context menus set a track as ringtone, notification or alarm sound after a
 * write-settings and storage permission chain, share it, show a track info dialog filled by
 * background metadata tasks, or manage cached downloads.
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
import java.lang.ref.WeakReference;

/**
 * Registers itself with PlaylistAdapter as both click and context-menu listener (refreshAdapter()
 * passes this for both), so row taps reach onItemClick() and row menus reach
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio46141 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker serves every instance of the activity; only isParentReachable()
	 * queries it, asking whether the current theme is the "material" one.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/** Background color of the media controls, taken from the toolbar swatch. */
	private int toolbarColor;

	/**
	 * Mirror of the text last passed to setTrackTitle(), kept even when the title view is missing.
	 * Saved in onSaveInstanceState() and compared with R.string.no_track by refreshPlaybackUi()
	 * and by the Stopped and now-playing broadcast branches to decide whether the title is
	 * reloaded or blanked.
	 */
	private String statusText;

	/**
	 * Set only by onServiceConnected() and cleared only by onDestroy(); onServiceDisconnected()
	 * and onStop() leave it in place. Uses are guarded by a null test or by isPlayingPlaylist(),
	 * which itself requires it to be non-null.
	 */
	private AudioService audioService;

	// Receivers registered in onStart() and cleared in onStop()
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate(), before onStart() registers the three receivers with it; the
	 * broadcasts it carries stay inside the app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Bound cache service, reached through cacheConnection. Context-menu download and delete
	 * actions call it directly when it is set and otherwise send an intent to AudioCacheService,
	 * so they also work before the binding completes.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set from bindService()'s return value in onStart() as well as on connection, so onStop()
	 * unbinds a binding still in progress and a second onStart() does not bind again.
	 */
	private boolean cacheBound;
	/**
	 * Created anew on every cache connection and cancelled in onStop(); its loops test
	 * isCancelled(), so cancelling ends a scan early.
	 */
	private CacheUpdateTask cacheTask;

	// State required by audio track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. Saved and restored across recreation, applied by
	 * onPrepareDialog() for dialog 2, and reset to 0 by showTrackInfo() so a newly shown track
	 * opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The track info fields below are filled by showTrackInfo() and read by onPrepareDialog() for
	 * dialog 2. An empty artist, album, year, stream status or description hides its section,
	 * while an empty title shows R.string.track_has_no_title. All six are saved in
	 * onSaveInstanceState() and restored in onCreate().
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose metadata is being fetched while progress dialog 3 is up; onPrepareDialog() reads
	 * it to start the fetch. It is saved as a parcelable, so after recreation the restored
	 * progress dialog starts a fresh fetch, and it is cleared when a result, failure or cancel
	 * arrives.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata or download task, held so the progress dialog's cancel listener and
	 * onDestroy() can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Address of the most recent live stream whose status could not be fetched, set by
	 * HtmlInfoListener. isNewHtml() compares against it, so asking again for that one stream shows
	 * empty info at once instead of downloading; a failure on another stream replaces it. Saved
	 * under the key "LastBad7Html", which onCreate() must read back unchanged.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable() reports that the track resources need expanding by
	 * Audio46141_PlaylistManager. It makes onStop() save the playlist and onRestart() reload or
	 * re-expand it, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate() only for a fresh launch that did not come from a notification, and cleared
	 * once onServiceConnected() or refreshAdapter() has decided whether to start track 0, whether
	 * or not it played.
	 */
	private boolean autoPlayOnStart;

	private boolean retainingInstance;

    /**
     * The list view.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept to read the first fully visible row in savePosition() and to scroll back to it in
     * refreshAdapter().
     */
    protected LinearLayoutManager layoutManager;

	/**
     * The refresh menu item.
     */
    private MenuItem refreshItem;
    /**
     * Set by updateRefreshIcon() when the refresh animation is asked for before the options menu
     * exists; onCreateOptionsMenu() then starts the animation, and stopRefreshAnimation() clears
     * the request. Survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it is set for an expandable playlist, and the item is
	 * removed from the menu otherwise.
	 */
	private boolean needRefreshAction;

	/** Is the track info dialog showing? */
	boolean showingTrackInfo;

    /**
     * The Audio playlist.
     */
    private Playlist playlist;

	private CacheConnection loader;

	// Audio controls layout fields
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by their setters and cached. onStop() nulls seekBar and
	 * trackTitleView so they are found again after the controls are recreated.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Filled by AppNames.getIndex() in onCreate() while still -1; it selects the app name used as
	 * the fallback share text.
	 */
	int themeId = -1;

	/** Index of a file write permission request in progress. */
	private int pendingRequestCode = -1;

	/** The track index of a file write permission request in progress. */
	private int pendingTrackIndex = -1;

	/**
	 * The type of Audio player to use.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Android Toast notification for all purposes */
	private Toast toast = null;

	/** Text color and tint color based on current theme and toolbar colors. */
	private int textColor = -536870913;
	/**
	 * Both colors are recomputed by applyToolbarColors() from onCreate() and again when the
	 * toolbar swatch arrives. textColor paints active controls; tintColor is the dimmed color for
	 * inactive shuffle and repeat indicators.
	 */
	private int tintColor = -536870913;

	/** Connected to the service. */
	private boolean connected = false;

	/** Waiting to connect to the service. */
	private boolean connecting = false;

	/** Is the ringtone context menu item shown? */
	private boolean ringtoneEnabled = true;

	/** Is the notification sound context menu item shown? */
	private boolean notificationEnabled = true;

	/** Is the alarm sound context menu item shown? */
	private boolean alarmEnabled = true;

	/** Is the share context menu item shown? */
	private boolean shareEnabled = true;

    /** Is the share menu item shown as an action (true) or removed (false). */
    private boolean shareAsAction = true;

	/**
	 * Used to flash the current time display.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity object is constructed, so it posts to the main thread;
	 * showTrackInfo() and the metadata failure paths use it to touch views and dialogs from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();

    /**
     * The last known display rotation.
     */
    private int lastRotation = -1;

	/** Request code for starting the system WRITE_SETTINGS activity. */
	private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

	/** Track to play once the service is connected, or -1. */
	private int autoPlayTrack = -1;

	/**
	 * Binding to AudioService. On connection the service's playlist and the activity's are
	 * reconciled, the playback controls refreshed, and a pending auto play from the launch intent
	 * or a fresh start is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to Audio player, cast the IBinder and get the service object
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			connected = true;

			// Controls are drawn before the playlists are reconciled below, so they first reflect
			// whatever playlist the service already holds.
			refreshPlaybackUi();
			isDebug();
			// If the audio player is paused, blink the current position.
			if ((audioService != null) && isPlayingPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				// Computed before the playlists are reconciled: auto play is allowed only when the
				// service is stopped, or paused on a different playlist, so sound already playing
				// or paused on this playlist is never interrupted. Example: service paused on this
				// same playlist gives false; paused on another playlist gives true.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// When the service already holds this playlist, the activity adopts the
					// service's instance, so both share its current index and playback state, and
					// the adapter is switched to it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by the activity's. A
					// non-empty service playlist of a different list is left alone; the activity
					// keeps its own and isPlayingPlaylist() stays false.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A track index from the launch intent wins over the fresh-start flag. Both
				// requests are consumed even when canAutoPlay is false, so a later connection
				// never replays them. Example: a fresh launch with the service stopped plays track
				// 0; with the service playing another list, nothing plays and both flags are
				// cleared.
				if (autoPlayTrack >= 0) {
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
			// The indicators show the modes saved in preferences, which getShuffleMode() and
			// getRepeatMode() read on each call.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			connected = false;
		}
	};

	/** Service connection for AudioCacheService. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service is pointed at its data files and a CacheUpdateTask is
			// started to reconcile cache states with the playlist and the player; each
			// reconnection starts a new task.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Audio46141_cache.dat");
			isCacheEnabled();

			// Brings the cache states in line with the playlist and the player.
			cacheTask = new CacheUpdateTask();
			// The back-reference must be set before execute(), because doInBackground() reads
			// playlist, audioService and cacheService through it.
			cacheTask.activity = Audio46141.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loader = null;
			isCacheEnabled();
		}
	};

	/**
	 * Shows and hides the current position.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it. blinkVisible starts false, so the
			// first tick hides the time, the second shows it, and so on. stopBlinking() makes the
			// view visible again whatever phase the timer stopped in.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Update the Audio progress slider and current playback time, once per second,
	 * as long as the Audio player is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the main thread through seekBar.postDelayed(). The chain ends when the
			// service reference is gone, when onStop() has cleared seekBar, or when the player is
			// no longer playing; refreshPlaybackUi() starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					// Position slider
					int currentPosition = audioService.getPosition();
					// A position of -1 means none is known; the slider is handed -1, which it
					// clamps to its minimum, and the time shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Repeat in one second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebug();
			}
		}
	};

    @Override
    public final void onItemClick(int iItem) {
        // A negative index, such as an unresolved row position, is ignored.
        if (iItem < 0) {
            return;
        }
        playTrack(iItem);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int iItem) {
        // The menu encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the track index in the item id, which onContextItemSelected()
        // reads back. An invalid index or a missing playlist leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(iItem)) {
            AudioItem item = playlist.getItem(iItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item; a null item gets the
                // generic header instead of its title.
                menu.add(6, iItem, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice appears only when hasCellularPhone() reports telephony; the
            // notification and alarm choices have no such check.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, iItem, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, iItem, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, iItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, iItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Create the track info dialogs.
	 *
	 * @param dialogId The dialog ID.
	 * @return The created dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while metadata
		// is fetched; both are managed dialogs, created once and prepared before each showing.
		switch (dialogId) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog() can fill it and
				// onSaveInstanceState() can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel keeps a closed dialog from being
							// refilled after recreation, since onPrepareDialog() only fills it
							// while the flag is set.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The cancel acts only when a task is running; removeDialog(3) discards
						// this dialog so the next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Prepare to show the dialog, called every time before showing a dialog.
	 *
	 * @param dialogId The dialog ID.
	 * @param dialog The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2:
				// Each section is shown only when its text is non-empty, and its heading, divider
				// and text are hidden together otherwise, so nothing is left over from a
				// previously shown track.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore track info scroll position on rotation
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// content; run earlier, scrollTo() would be clamped against
								// content that has no height yet. The saved position is restored
								// only when a description is present.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Preparing dialog 3 starts the fetch, so it runs both for a new showDialog(3) and
				// for a progress dialog restored after recreation. Results arrive through
				// listeners that call showTrackInfo(), which swaps this dialog for dialog 2.
				AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live stream is downloaded only when its address differs from
                        // lastBadHtml; the last address that failed, and a null address, get empty
                        // metadata at once.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            HtmlInfoListener listener =
                                    new HtmlInfoListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Files are read for their tags: assets through an AssetMetadataTask on an
                        // opened descriptor, anything else through a RemoteInfoTask given the
                        // address.
                        gettingTrackInfoItem = item;
                        MetadataListener listener =
                                new MetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask =
                                    new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Open the track for reading.
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "f" and uri "t.mp3" open "f/t.mp3"; a null or
                                // empty folder opens "t.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task state is cleared and
                                // MetadataFailedRunnable is posted, which shows the info dialog
                                // with empty metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new MetadataFailedRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask =
                                    new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, removal of the progress dialog is posted, so it
                    // happens after this preparation returns.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
				break;

			default:
				break;
		}
	}

	/**
	 * Options menu is shown - check the shuffle and repeat
	 * menu items according to the current preference.
	 * @param menu The options menu.
	 * @return <code>true</code> after processing the preparation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode sub-menu
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// The shuffle and repeat submenus are re-checked from saved preferences each time the menu
		// opens, so they match changes made with the on-screen indicators.
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem checkedMenuItem = submenu.findItem(menuId);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}

		// Repeat mode sub-menu
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedMenuItem = submenu.findItem(menuId);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Create the options menu.
	 * @param menu The options menu.
	 * @return <code>true</code> after processing the creation.
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an always-visible action with its icon, or removed entirely.
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action exists; a refresh animation requested
        // before the menu was built starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) updateRefreshIcon();
		} else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handle options menu clicks.
	 * @param item the selected menu item.
	 * @return <code>true</code> if the item was handled,
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The list position is saved before the playlist is re-expanded, so
				// refreshAdapter() can scroll back to it when the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				// The repeat choices need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.share:
				/* Get current Audio name if it's playing or selected,
				 * otherwise provide generic message. */
				String playingFile = "";
				String nowPlayingText;
				// Share text prefers the service's track: its now-playing text unless empty or
				// R.string.no_track, followed by a space and the address for a remote item.
				// Without a loaded service track it uses the activity playlist's current item,
				// formatted by getNowPlayingText().
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						playingFile = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (playingFile.length() > 0) {
							playingFile += " ";
						}
						playingFile += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					playingFile = getNowPlayingText(playlist.getCurrentItem());
				}
				// The app-name fallback covers a playlist item with no title or address, a loaded
				// track with no usable title or remote address, or no track at all.
				nowPlayingText = playingFile.length() == 0
						? getString(R.string.listening_to, AppNames.getName(this, themeId))
						: playingFile;

				// Sent as a plain-text ACTION_SEND, which the system resolves to a receiving app.
				Intent createIntent = new Intent(Intent.ACTION_SEND);
				createIntent.setType("text/plain");
				createIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(createIntent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Stop is delivered as a service intent carrying the service's own stop action, the
			// same route as the stop button.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}
		// Unhandled items go to the superclass, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Applies the Audio shuffle mode to both the service and the playlist.
	 * @param mode The desired shuffle mode.
	 * @param message A user message for the Toast that is displayed,
	 * unless <code>null</code> or empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's playlist is reshuffled every time SHUFFLE is chosen, even if it was
		// already shuffling.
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

		// The service's playlist gets the mode too, but is reshuffled only when its order differs
		// from the activity's, or when the activity has no playlist, so a list already in the
		// activity's order is not shuffled again.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleRequired =
						(playlist == null)
								|| !servicePlaylist.hasSameOrder(playlist);
				if (shuffleRequired) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Save to preferences
		SharedPreferences prefs = getPrefs();
		// The mode is stored by enum name under "PLAYLIST_MODE"; getShuffleMode() parses it with
		// valueOf(), so renaming a ShuffleMode constant makes stored values fail to parse.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Display the message if we have one.
		if ((message != null) && (message.length() > 0)) {
			// Only the on-screen toggles pass a message; the options menu passes null and shows no
			// toast.
			showToast(message);
		}
	}

	/**
	 * Update the repeat icon to match the current repeat state.
	 * @param mode The repeat mode to show.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			// Active modes are drawn in textColor and OFF in the dimmed tintColor; ONE_TRACK also
			// switches to the single-track drawable.
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the shuffle icon to match the current shuffle state.
	 * @param mode The shuffle mode to show.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE only recolors, keeping whichever drawable the button already has.
				case SHUFFLE:
					shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the Audio repeat mode to both the service and the playlist.
	 * @param mode The desired repeat mode.
	 * @param message A user message for the Toast that is displayed,
	 *                unless <code>null</code> or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike shuffle, the repeat mode is set through the service rather than on its playlist,
		// and on the activity playlist's field as well. It is stored under "REPEAT_MODE" by enum
		// name for getRepeatMode().
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Display the message if we have one.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request codes 1 to 3 are the context-menu group ids passed through
		// requestSoundPermission(), each mapping to one RingtoneManager type. A grant applies that
		// type to pendingTrackIndex; a denial or an empty result does nothing.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is forgotten whatever the outcome, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Save the instance state, which can be retrieved in onCreate()
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved so onCreate() can restore it and the restored progress
		// dialog can restart it.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Remember the track info scrolling position
		if (showingTrackInfo && (trackInfoView != null)) {
			// The scroll position is read only while the info dialog shows; otherwise no value is
			// written and onCreate() falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Remember track info display text
		outState.putString("TrackInfoTitle", trackTitle);
		// The status text and the refresh and expandable flags are saved too, so onCreate() can
		// restore the title and the refresh action state.
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private static String getEventKey() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Save the list position and the playlist state to the activity preferences. */
	private void savePosition() {
		if (layoutManager != null) {
			// Saves the first completely visible row; -1, returned when no row is fully visible,
			// is stored as 0. The playback state name and current index are stored alongside when
			// a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio46141_activity_title));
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
		// The parent activity is reachable only with the "material" theme, as reported by the
		// shared themeChecker.
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Return from the system write-settings screen opened by requestSettingsPermission().
			// The result code is not consulted, only whether the permission now holds: if so, the
			// remembered request moves on to the storage permission step; otherwise it is dropped.
			case REQUEST_SYSTEM_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Example: choosing ringtone for track 4 without write access stores (1, 4),
					// opens settings, and on return calls requestSoundPermission(1, 4), which may
					// ask for storage and finish in onRequestPermissionsResult().
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestSoundPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the media controls.
	 * @param view The view clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			// Play hands the activity's playlist to the service before sending the play action
			// with the playlist's current index (0 without a playlist), so the button plays this
			// list even when the service held another.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise only the activity playlist's current index moves and the list is
				// redrawn; nothing is played.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Apply and save the new shuffle/sequential mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Toggles between the two shuffle modes, saving the choice and showing a
					// toast.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Toggles between repeat off, repeat track and repeat all
				Playlist.RepeatMode rMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch (rMode) {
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
	 * Handles context menu item selections.
	 * @param item The context menu item selected.
	 * @return <code>true</code> if the item was handled, <code>false</code>
	 * otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int iItem = item.getItemId();
        // -1 is Menu's NONE id. The items added in onCreateContextMenu() use the track index
        // instead, so such items are not ours.
        if (iItem == -1) {
            return super.onContextItemSelected(item);
        }
		Intent intent;
		AudioItem audioItem;
		// The group id selects the action and the item id is the track index. A case that breaks
		// still reaches the final return true, so the item counts as handled even when nothing was
		// done.
		switch (item.getGroupId()) {
			// Sound choices first need system write access: with it the storage permission step
			// runs, without it the settings dialog is shown; either way the request is remembered
			// in pendingRequestCode and pendingTrackIndex.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, iItem);
					} else {
						requestSettingsPermission(1, iItem);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, iItem);
					} else {
						requestSettingsPermission(2, iItem);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, iItem);
					} else {
						requestSettingsPermission(3, iItem);
					}
					return true;
				}
				break;

			// Share uses the text from getNowPlayingText(), falling back to the app name when the
			// item has neither title nor address; a missing item or playlist shows an error toast
			// instead.
			case 4:
				if (shareEnabled) {
					int errorId;
					Intent createIntent = null;
					if (playlist != null) {
						AudioItem feedItem = playlist.getItem(iItem);
						if (feedItem != null) {
							String feedItemMessage = getNowPlayingText(feedItem);
							if (feedItemMessage.length() == 0) {
								feedItemMessage = getString(R.string.listening_to,
										AppNames.getName(this, themeId));
							}
							createIntent = new Intent(Intent.ACTION_SEND);
							createIntent.setType("text/plain");
							createIntent.putExtra(Intent.EXTRA_TEXT, feedItemMessage);
						} else {
							errorId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
					} else {
						errorId = R.string.error_no_playlist;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					if (createIntent != null) {
						startActivity(createIntent);
						return true;
					}
				}
				break;

			case 6:
				// Show Audio Track Info
				if (playlist != null) {
					AudioItem feedItem = playlist.getItem(iItem);
                    if (feedItem != null) {
                        feedItem.type.isLive();
                        // Storing the item and showing dialog 3 is all that is needed, because
                        // onPrepareDialog() for dialog 3 starts the fetch.
                        gettingTrackInfoItem = feedItem;
                        showDialog(3);
                    }
                }
				break;

			case 11:
				// Play and add current Audio to downloads
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(iItem);
				// Live streams and items not marked downloadable are skipped.
				if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLive()) {
					break;
				}
				// Each PendingIntent gets a fresh request code from IdGenerator.next(). Intents
				// that differ only in extras resolve to the same PendingIntent, so a fixed code
				// would hand back one built for an earlier track.
				int requestCode = IdGenerator.next();
				Playlist cPlaylist = playlist;
				String cTitle = audioItem.title;
                // The play intent names the track, the playlist id, the manager's action prefix
                // and the title, and carries a second PendingIntent that asks the playlist manager
                // to load the saved playlist file.
                intent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this,
                        AudioService.class);
                intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", iItem);
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
                if (cPlaylist != null) {
                    intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID",
                            cPlaylist.id);
                }
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio46141_PlaylistManager.getActionPrefix());
                if ((cTitle != null) && !cTitle.isEmpty()) {
                    intent.putExtra("fr.norvivan.naturesounds.extra.TITLE", cTitle);
                }
                Intent loadIntent = Audio46141_PlaylistManager.createLoadIntent(this, "Audio46141_playlist.json");
                intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));
				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
				if (autoPlayIntent == null) {
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
                // The download is requested with autoplay set and the play PendingIntent attached,
                // either directly on the bound cache service or through a DOWNLOAD intent when it
                // is not bound.
                if (cacheService != null) {
					cacheService.download(audioItem.uri, false, true,
							autoPlayIntent);
                } else {
                    Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT",
							autoPlayIntent);
                    startService(downloadIntent);
                }
				getEventKey();
				getActivityTitleForAnalytics();
				return true;

			case 12:
				// Add current Audio to downloads
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(iItem);
				if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLive()) {
					break;
				}
                // Queues the download without autoplay, by direct call or by intent as for group
                // 11.
                if (cacheService != null) {
					cacheService.enqueueDownload(audioItem.uri);
                } else {
                    intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
                    startService(intent);
                }
				return true;

			case 13:
				// Cancel downloading Audio to cache
				if ((playlist == null) || (cacheService == null)) {
					// Cancelling needs the bound cache service; there is no intent route for it.
					break;
				}
				audioItem = playlist.getItem(iItem);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
				return true;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(iItem);
				getEventKey();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop act only when the chosen row is the service's current track on
				// this same playlist; autoplay is turned off before the action is sent.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iItem)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;

			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iItem)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;

			case 18:
				// Set progress to 0 to start from beginning next time
				if ((audioService == null) || (playlist == null)) {
					break;
				}
				// The current track also seeks to 0 in the player. For any track the cached
				// progress, keyed by address, is set to 0 when the cache service is bound. The
				// list is redrawn whenever one of these resets happened.
				boolean redrawList = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(iItem)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(iItem), 0);
					}
					redrawList = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(iItem), 0);
					redrawList = true;
				}
				if (redrawList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19:
				// Delete cached item file
				if (playlist == null) {
					break;
				}
				// Deletes the cached file by address, directly or through a DELETE intent to
				// AudioCacheService.
				audioItem = playlist.getItem(iItem);
				if (audioItem != null) {
                    if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
                    } else {
                        intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled before the activity goes away; the listeners hold
		// the activity only weakly.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Create the main activity.
	 * @param savedInstanceState The saved instance state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart() registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio46141_activity_title);

		// The media controls are inflated from a ViewStub. An inflated id of -1, the NO_ID value,
		// keeps whatever id the layout root already has instead of assigning a new one.
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			audioControlsStub.setInflatedId(-1);
			View view = audioControlsStub.inflate();
			if (view == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		// Media control listeners
		if (playButton == null) {
			// Play and pause are cached in fields because updatePlayPauseButtons() swaps their
			// visibility; the other buttons only need this activity as click listener.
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
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself, so it need not re-measure when the
		// playlist changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppNames.getIndex(this);
		}

        // This local flag differs from the field: it is also set when a metadata fetch was in
        // progress, and together with the field it chooses the playlist load age below.
        boolean showingTrackInfo = false;
		// Retrieve any saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown again, which also sets statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A track index passed as the "AutoPlayTrack" extra asks for that track once the
			// service and playlist are ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and launches from a notification never auto play track 0; only a fresh normal
		// launch does.
		autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

		// When the playlist manager is already loading or expanding, no new request is made and
		// its broadcast delivers the playlist. Otherwise the playlist is either loaded from the
		// saved JSON file or built here from resources.
		if (!Audio46141_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio46141_track_types,
							R.array.Audio46141_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to 86400000 ms old, 24 hours (24 × 60 × 60 × 1000),
				// on a normal start; with the info dialog showing or a fetch pending, 0 is passed
				// instead.
				long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved modes and shown at once.
				Playlist.PlaylistExpander pExpander =
						new Playlist.PlaylistExpander(this);
				pExpander.key = "Audio46141/playlist_384335_266178_46141";
				Playlist.PlaylistExpander tracksExpander = pExpander.withResources(this,
						R.array.Audio46141_track_files,
						R.array.Audio46141_track_titles,
						R.array.Audio46141_track_descriptions,
						R.array.Audio46141_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The class name becomes the playlist id, as in expandPlaylist(), so both routes
				// build playlists with the same key and id.
				tracksExpander.playlistId = getClass().getName();
				this.playlist = tracksExpander.build();
				refreshAdapter();
			}

		} else {
			// On a fresh start while the manager is busy, the expandable and refresh flags are
			// recomputed; after recreation they come from the saved state. The animation is
			// restarted only for an expansion.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio46141_track_types,
								R.array.Audio46141_track_files);
			}
			if (Audio46141_PlaylistManager.isExpanding(this)) {
				updateRefreshIcon();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize screen rotation status
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors() take its colors from the toolbar theme until
		// onToolbarSwatchReady() supplies swatch colors.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshAdapter() can restore it.
		savePosition();
		retainingInstance = false;
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		// After the activity was stopped, an expandable playlist is refreshed according to the
		// manager's stored status: an expanded one is expanded again, a saved one reloaded with
		// the 24-hour age limit, and any other status is left alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio46141_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Activity is starting.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Bind to the audio service if it's not already bound.
		if (!connected && !connecting) {
			// connecting is set before binding so repeated onStart() calls do not bind twice;
			// onStop() clears it.
			connecting = true;
			Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

        // Register the receiver to listen for updates from the Audio Service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null and is unregistered and
            // nulled in onStop(), so each start/stop pair keeps exactly one registration of each.
            IntentFilter filter = new IntentFilter(
                    "fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        // Register the receiver for callbacks from the Playlist Manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

		// Draws the controls from the service reference held now; before the first connection this
		// shows the no-track state, and onServiceConnected() redraws them.
		refreshPlaybackUi();
	}

	/**
	 * Activity stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop unless the manager is already saving or expanding;
		// an expansion saves its result itself, as expandPlaylist() requests.
		if (playlistExpandable &&
				!Audio46141_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// In case audio cache update is running in background:
		if (cacheTask != null) {
			// The cache scan is cancelled before the cache service is unbound, since the task
			// reads that service.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// We're leaving the activity, so disconnect from service
		if (connected || connecting) {
			// A binding made or still pending is unbound. Both flags are reset so the next
			// onStart() binds again.
			unbindService(audioConnection);
			connected = false;
			connecting = false;
		}

        // Clear receivers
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

		// Clear references to views that are no longer needed.
		trackTitleView = null;
		// With seekBar cleared, a pending progress update finds no slider and ends its repost
		// chain.
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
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
     * The Playlist Manager sends broadcasts intended for this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called when a callback from the Playlist Manager is received.
         * @param context The application context.
         * @param intent The notification intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided before the playlist is replaced: the service gets the
            // loaded playlist only when it holds none or holds the list the activity had. The
            // saved modes then replace the loaded playlist's own.
            if ("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if it has none or the same one.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist restoredPlaylist = Audio46141_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    // syncServicePlaylist() carries the service's current track and playback state
                    // onto the new instance before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back right away; a missing or too-old file
                    // instead ends in PLAYLIST_NOT_LOADED, which starts an expansion.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isVerbose();
                    refreshPlaybackUi();
                    isDebug();
                    // If the audio player is paused, blink the current position.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }

            } else if ("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the saved playlist isn't found, or is too old to be read, expand it.
                expandPlaylist();

            } else if ("fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded playlists are handled like loaded ones, except that they are not saved
                // here, since the expansion asked for saving, and the refresh animation ends even
                // when no playlist came back.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist expandedPlaylist = Audio46141_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();

            } else if (!"fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.norvivan.naturesounds.Audio46141.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error status arrives as a PlaylistStatus name, which valueOf() must
                // recognise; only an expansion error stops the refresh animation.
                String status = intent.getStringExtra(
                        "fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error =
                            PlaylistStatus.valueOf(status);
                    switch (error) {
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

	/**
	 * AudioCacheService sends broadcasts intended for this activity.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * AudioService sends broadcasts intended for this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Called when an intent from the Audio Service is received.
		 * @param context The application context.
		 * @param intent The notification intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// Only update the ui if we're playing the loaded playlist.
				return;
			}
			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra(
						"fr.norvivan.naturesounds.extra.STATE");
				intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf() throws on an unknown
				// or missing value.
				switch (AudioService.PlaybackState.valueOf(sState)) {
					// Preparing shows the new title and the pause button, stops blinking, and
					// resets the slider and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped looks the slider up again because onStop() may have cleared it,
					// resets position and time, and blanks the title unless it already reads
					// R.string.no_track.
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
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing redraws the whole control area, which also restarts the
					// once-a-second progress updates.
					case Playing:
						isVerbose();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position on screen and blinks it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek broadcasts move the slider and time directly; they are dropped while the
				// slider reference is cleared.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					isDebug();
				}

			} else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isTraceEnabled();
				String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
				// An empty text becomes R.string.no_track. A non-empty one is blanked when the
				// player is stopped and the title shows something other than no_track.
				if ((message == null) || (message.length() == 0)) {
					message = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);

			} else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
				// Display one-shot error message
				String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
				// Errors replace the title text; a missing message leaves it unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private static boolean isDebug() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static boolean isVerbose() {
		return true;
	}

	private static boolean isTraceEnabled() {
		return true;
	}

	/**
	 * Builds the share text for an item: title, optional details in parentheses
	 * and, for remote items, the address.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Builds "title (details)" from whichever of artist, album and year exist. Example: artist
		// A and year Y give "T (A, Y)", album B alone gives "T (B)", no details give "T". A remote
		// item then gets a space and its address appended.
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				// An untitled item falls back to its address alone; with neither, the result is
				// the empty string, which callers replace by the app name.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		// Only non-empty text is wrapped in R.string.listening_to.
		return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
	}

	private void requestSoundPermission(int requestCode, int trackIndex) {
		// The pending request is stored first, because the rationale dialog's button and
		// onRequestPermissionsResult() read it later instead of these arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage write permission is requested with an explanation dialog when the platform asks
		// for one, directly otherwise, or not at all when already granted.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Accepting requests the permission with the stored code; declining or cancelling
				// forgets the pending request, so nothing happens later.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// User accepted the request
								ActivityCompat
										.requestPermissions(Audio46141.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User cancelled the request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// User cancelled the request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission, create the ringtone file
			switch (requestCode) {
				case 1:
					// Already granted: the sound type is applied at once and the pending request
					// cleared, since no permission callback will follow. Codes outside 1 to 3 do
					// nothing.
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read Audio46141_playlist.json if it is no older than maxAge
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("fr.norvivan.naturesounds.Audio46141.PlaylistManager.action.LOAD", null,
				this, Audio46141_PlaylistManager.class);
		loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
				"Audio46141_playlist.json");
		loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void showTrackInfo(final AudioItem audio, final TrackMetadata metadata) {
		// Task state is cleared on the calling thread before the UI work is posted, so a cancel
		// arriving meanwhile finds no task.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		// Using the UI thread, fill in the track info and show the dialog.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed and the info dialog shown from the main
					// thread.
					removeDialog(3);
					String statusText;
					// Live streams with fetched metadata get the stream title after a blank line
					// and a status block: online or offline, current and unique listeners, peak,
					// maximum and bitrate, each on its own line. Other items show their title only
					// and no status.
					if (audio.type.isLive() && (metadata != null) && (metadata != TrackMetadata.empty())) {
						String newLine = System.getProperty("line.separator");
						boolean hasSongTitle = metadata.getSongTitle().length() > 0;
						trackTitle = hasSongTitle ? audio.title + newLine + newLine + metadata.getSongTitle() : audio.title;
						statusText =
								getString((metadata.online != 0)
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ newLine
										+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
										+ newLine
										+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
										+ newLine
										+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
										+ newLine
										+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackTitle = audio.title;
						statusText = "";
					}
					trackShoutcast = statusText;
					// Artist, album and year come from a file's tags; without them those fields are
					// blanked, so none is left over from an earlier track.
					trackArtist = metadata != null ? metadata.artist : "";
					trackAlbum = metadata != null ? metadata.album : "";
					trackYear = metadata != null ? metadata.year : "";
					// The description always comes from the item, not from metadata.
					trackDescription = audio.description;

					// Scroll back to top
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog(2) because onPrepareDialog() only
					// fills the dialog while it is true.
					showDialog(2);
					isNewHtml(audio.uri);
				}
			});
		}
	}

	/* Test to see if the device has a phone. */
	private boolean hasCellularPhone() {
		TelephonyManager tManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
		// telephony out.
		return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isNewHtml(String html) {
		// True only for a non-null address different from the last failed one.
		return (html != null) && !html.equals(lastBadHtml);
	}

	/** Returns true if the given cache file name refers to an existing file. */
	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// cache service resolves the name to a path, which is checked on disk.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	private String getSetRingtoneTypeName(int ringtoneType) {
		int messageId;
		// Maps the three RingtoneManager types to their display names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}

	/** Asks SetRingtoneService to use the given track as a ringtone, notification or alarm sound. */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid index with an item,
		// not a live stream, and a phone for the ringtone type. Each failure shows its own toast;
		// only a full pass starts SetRingtoneService with the item, the playlist folder and the
		// type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSetRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSetRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS became a user-granted setting with API 23; earlier versions grant it with
		// the app, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestSettingsPermission(int requestCode, int trackIndex) {
		// The pending request is stored so onActivityResult() can continue it after the settings
		// screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch the settings activity to grant the permission to our app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this app's package; the result
						// returns with REQUEST_SYSTEM_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
						startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User cancelled the request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// User cancelled the request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button id;
		// dismissing without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Show a Toast on the screen.
	 * @param message The message to show.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored. One Toast is made lazily and reused, its text
		// replaced each time, instead of a new Toast per message.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color) {
		// -1 means take the text color from the toolbar theme; if that theme attribute is missing,
		// textColor keeps its previous value. Any other value is used as is.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
		} else {
			textColor = color;
		}

		// tintColor defaults to textColor and becomes the theme's inactive variant of it when a
		// toolbar theme exists.
		tintColor = textColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarTheme), textColor);
		}

		// Buttons and times use textColor; the shuffle and repeat indicators start in tintColor
		// until updateShuffleIcon() and updateRepeatIcon() recolor them for their modes.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(textColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(textColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(textColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleRgb) {
		// A swatch of -1 leaves the controls' background unchanged; titleRgb is passed on, so -1
		// there falls back to the theme color as well.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleRgb);
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/** Stop the refresh animation on the "refresh" menu item. */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
        // The pending request is cleared too, so a menu created later does not start the animation
        // again.
        startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean show) {
		// Pause is shown only when asked for and the service plays this playlist; in every other
		// case play is shown.
		boolean visible = show && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Displays the current play position and playback status.
	 */
	private void refreshPlaybackUi() {
		// The slider is looked up on each call because onStop() clears the reference; without a
		// slider in the layout nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Playback details are shown only when the service plays this playlist; otherwise the
			// controls are reset below and seeking is disabled.
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The duration becomes the slider range, so progress values share their unit
					// with getPosition().
					seekBar.setMax(audioService.getDuration());
					// The track title view is null when the controls are re-created.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is reloaded from the service when the view reference was
						// cleared, as onStop() and playTrack() do, when there is no status, or
						// when it reads no_track.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set current time and duration
					int currentPosition = audioService.getPosition();
					String currentString;
					// -1 means no position is known and shows as 0:00; an unknown duration is
					// shown the same way.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentString = "0:00";
					}
					setCurrentTimeText(currentString);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					// Starts the once-a-second progress updates while playing; a paused player
					// shows a fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					/**
					 * Seeks to the user-selected position.
					 */
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the progress updater's own setProgress() calls
						// never seek back. The time text follows the drag even when the service no
						// longer plays this playlist.
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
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
				// Pause is shown while the service is playing, play otherwise.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// The playlist does not match the current audio player playlist.
			seekBar.setEnabled(false);
			// The reset state also redraws the list so the rows reflect that this playlist is not
			// the one playing.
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

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Shows a status message in the track title view.
	 */
	private void setTrackTitle(String message) {
		// statusText is updated even when the view is missing, so saved state and later
		// comparisons still see the message.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private boolean isPlayingPlaylist() {
		// True only with a service reference holding the same playlist as the activity, as decided
		// by isSamePlaylist(); AudioServiceReceiver and the seek controls are gated on it.
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Start a progress animation on the "refresh" menu item, or remember
	 * to start it once the menu item exists.
	 */
	private void updateRefreshIcon() {
		// Starts the animation now when the menu item exists; otherwise records the request for
		// onCreateOptionsMenu().
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hands the playlist to the list adapter and starts any pending auto play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as context and both listeners; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio46141));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls back to the row stored by savePosition(), or row 0 when none was stored.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Like onServiceConnected(), this path never interrupts sound. It plays only when the
		// service is stopped, or when it is paused on another playlist.
		if ((playlist != null) && (audioService != null)) {
			// Auto play runs here only when the service is already connected; otherwise
			// onServiceConnected() handles the requests. The rule matches that method: play when
			// stopped, or when paused on a different playlist, and consume the request either way.
			if (autoPlayTrack >= 0) {
				boolean playlistOk = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistOk)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending track and without the fresh-start flag, nothing more is done.
				if (!autoPlayOnStart) {
					return;
				}
				boolean playlistOk = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistOk)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Makes the service use the given playlist, keeping the track the service
	 * is currently on when the playlists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign newPlaylist to the playlist field before calling, so the comparison below
		// is made against the new list.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					// When the service's playlist is not equal to the new one, it must at least be
					// the same list by isSamePlaylist(); otherwise the service keeps its own
					// playlist and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item, then by address. Example: service index -1 while playing an item
					// found by address at 5 makes 5 current in the new list.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if ((serviceTrackIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceTrackIndex = newPlaylist.indexOf(item);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// An index that is not valid for the new list, including -1, leaves its
					// current index untouched.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the new
				// instance reports the same state as the player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no service playlist, the new one is simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private SharedPreferences getPrefs() {
		// The shuffle and repeat modes live in this shared preferences file, separate from the
		// per-activity preferences that hold the list position.
		return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", MODE_PRIVATE);
	}

	/** Retrieves the repeat mode stored in the shared preferences. */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// A stored name that is not a RepeatMode constant makes valueOf() throw. The playlist,
		// then the service, are consulted only when no preferences object is returned; OFF is the
		// last default.
		Playlist.RepeatMode mode =
				prefs != null
						? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()))
						: null;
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

	/** Retrieves the shuffle mode stored in the shared preferences. */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode(), under "PLAYLIST_MODE" with SEQUENTIAL as the default.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode =
				prefs != null
						? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()))
						: null;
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

	/**
	 * Save the playlist to JSON format.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("fr.norvivan.naturesounds.Audio46141.PlaylistManager.action.SAVE", null,
				this, Audio46141_PlaylistManager.class);
		saveIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
				"Audio46141_playlist.json");
		// The playlist travels to the manager through setCurrentPlaylist() while the intent
		// carries only the file name, so it is set before the save is started.
		Audio46141_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Start blinking the play time.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stop blinking the play time and leave it visible.
	 */
	private void stopBlinking() {
		// Visibility is restored so a stop during the hidden phase does not leave the time
		// invisible; with no time view looked up yet, nothing is done.
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play the given track of the playlist.
	 */
	private void playTrack(int iTrack) {
        // The track is marked current in the activity playlist first, so the selection moves even
        // when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(iTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(iTrack);
        }
        // The item is taken from the adapter; without an adapter, an item or a service reference,
        // nothing is played.
        if ((audioItem == null) || (audioService == null)) {
            return;
        }
        // Playing a row always hands this playlist to the service and turns off autoplay before
        // sending the play action with the index.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", iTrack);
        startService(intent);
		// Clearing the title view makes refreshPlaybackUi() reload the title from the service.
		trackTitleView = null;

        // Without a connection, the play intent itself is used to bind and onServiceConnected()
        // refreshes the controls; with one, they are refreshed now.
        if (!connected) {
			connecting = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The expansion intent uses the application context so it does not depend on this
        // activity.
        Intent expandIntent = new Intent("fr.norvivan.naturesounds.Audio46141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio46141_PlaylistManager.class);
        // A playlist with the same key, source, modes and id as onCreate() builds, but no resource
        // arrays, is stored in the manager first; the manager fills it from the four resource
        // arrays named in the intent.
        Playlist.PlaylistExpander pExpander =
                new Playlist.PlaylistExpander(this);
        pExpander.key = "Audio46141/playlist_384335_266178_46141";
        pExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        pExpander.shuffleMode = getShuffleMode();
        pExpander.repeatMode = getRepeatMode();
        pExpander.playlistId = getClass().getName();
        Audio46141_PlaylistManager.setCurrentPlaylist(pExpander.build());

        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio46141_track_files);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio46141_track_titles);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio46141_track_descriptions);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46141_track_types);
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME",
                "Audio46141_playlist.json");
        // Asking the manager to save after expanding is why onStop() skips its own save while an
        // expansion runs. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
        expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Show a refresh animation
        updateRefreshIcon();
    }

	/**
	 * Brings the cache states of the playlist items up to date with the
	 * cached files and the player state.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute(); the task reads the activity's fields from its
		 * background thread through it.
		 */
		Audio46141 activity;

        @Override
		protected final Object doInBackground(Object[] params) {
			// The playlist and service are read once into locals, so a change during the scan does
			// not switch lists midway.
			Playlist activityPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// Without a cache service or a playlist there is nothing to reconcile and false is
			// returned.
			if ((activityPlaylist != null) && (activity.cacheService != null)) {
				boolean storageOK = NetworkUtils.isStorageAvailable();
				boolean downloadOK = NetworkUtils.isAvailable();
				if (audioService != null) {
					boolean playlistOK = activityPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentTrack = playlistOK
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = activityPlaylist.size();
					for (int iItem = 0; (iItem < itemCount) && !isCancelled(); iItem++) {
						AudioItem item = activityPlaylist.getItem(iItem);
						if (item == null) {
							continue;
						}
						String mediaId = item.uri;
						boolean isCurrentItem = item.isSameAs(currentTrack);
						if (activity.cacheService.hasItem(mediaId)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);
							// A kept item loses its keep flag when storage is unavailable or its
							// file is gone. A downloaded but unkept item becomes kept when its
							// file exists and is reset to NONE otherwise.
							if (cacheItem.keepInCache) {
								// The saved file may have been deleted outside the app.
								if (!(storageOK && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setKeepInCache(mediaId, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageOK && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setKeepInCache(mediaId, true);
								} else {
									activity.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With a network, queued downloadable non-live items are queued again
							// with the service. PLAYING or STREAMING marks on anything but the
							// service's current track of this playlist become STOPPED.
							if (downloadOK && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
									&& (!playlistOK || !isCurrentItem)) {
								activity.cacheService.setStatus(mediaId, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// player; a stopped player leaves its state as it is.
						if (playlistOK && isCurrentItem) {
							CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(mediaId, newState);
							changed = true;
						}
					}
				} else {
					// Without the audio service only the file checks run; playing states are left
					// untouched.
					int count = activityPlaylist.size();
					for (int iAudio = 0; (iAudio < count) && !isCancelled(); iAudio++) {
						AudioItem item = activityPlaylist.getItem(iAudio);
						if (item == null) {
							continue;
						}
						String mediaId = item.uri;
						if (activity.cacheService.hasItem(mediaId)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);
							if (cacheItem.keepInCache) {
								if (storageOK && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setKeepInCache(mediaId, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageOK && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setKeepInCache(mediaId, true);
								} else {
									activity.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activityPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// The list is redrawn only for a scan that changed something and was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the track metadata read from a local or remote audio file.
	 */
	private class MetadataListener implements MetadataTask.Listener {

		/**
		 * The activity is held weakly so a slow fetch does not keep a finished activity alive;
		 * results for an activity already collected are dropped.
		 */
		private WeakReference<Audio46141> weakActivity;
		private AudioItem audioItem;

		public MetadataListener(Audio46141 activity, AudioItem item) {
			this.weakActivity = new WeakReference<Audio46141>(activity);
			audioItem = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			Audio46141 activity = weakActivity.get();
			if (activity != null) {
				activity.showTrackInfo(audioItem, metadata);
			}
		}

		@Override
		public void onMetadataFailed() {
			// A failed read still opens the info dialog, with empty metadata.
			Audio46141 activity = weakActivity.get();
			if (activity != null) {
				activity.showTrackInfo(audioItem, TrackMetadata.empty());
			}
		}
	}

	/** Removes the progress dialog when there is no track to get info for. */
	private class ClearTrackInfoRunnable implements Runnable {
		private WeakReference<Audio46141> weakActivity;

		public ClearTrackInfoRunnable(Audio46141 context) {
			this.weakActivity = new WeakReference<Audio46141>(context);
		}

		@Override
		public void run() {
			// Removes the progress dialog if the activity still exists.
			Audio46141 activity = weakActivity.get();
			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}

	/** Runs after the track file could not be opened. */
	private class MetadataFailedRunnable implements Runnable {
		private WeakReference<Audio46141> weakActivity;
		private AudioItem item;

		public MetadataFailedRunnable(Audio46141 context,
									  AudioItem item) {
			this.weakActivity = new WeakReference<Audio46141>(context);
			this.item = item;
		}

		@Override
		public void run() {
			// Opens the info dialog with empty metadata after the asset could not be opened.
			Audio46141 context = weakActivity.get();
			if (context != null) {
				context.showTrackInfo(item, TrackMetadata.empty());
			}
		}
	}

	/**
	 * Receives the stream status read for a live stream. A stream whose status
	 * could not be read is remembered so it is not asked for again.
	 */
	private class HtmlInfoListener implements MetadataTask.Listener {

		private WeakReference<Audio46141> weakActivity;
		private AudioItem audio;

		public HtmlInfoListener(Audio46141 context,
								AudioItem item) {
			this.weakActivity = new WeakReference<Audio46141>(context);
			this.audio = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			Audio46141 context = weakActivity.get();
			if (context != null) {
				context.showTrackInfo(audio, metadata);
			}
		}

		@Override
		public void onMetadataFailed() {
			Audio46141 context = weakActivity.get();
			if (context != null) {
				// Recording the address makes isNewHtml() false for it, so the next info request
				// for this stream skips the download; the dialog still opens with empty metadata.
				context.lastBadHtml = audio.uri;
				context.showTrackInfo(audio, TrackMetadata.empty());
			}
		}
	}
}
