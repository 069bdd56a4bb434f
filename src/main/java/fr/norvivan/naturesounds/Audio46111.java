/*
 * Shows one playlist of audio tracks in a scrolling list above a player bar, and drives a playback
 * service and a cache service that it binds in onStart and unbinds in onStop, so the service
 * fields are usable only between those two calls. The playlist is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved by a playlist manager service
 * that reports back through local broadcasts handled by PlaylistManagerReceiver. Playback state
 * flows back the same way through AudioServiceReceiver, which updates the seek bar, times, title
 * and play/pause buttons. Shuffle and repeat choices persist in shared preferences. Context menu
 * entries cover track info dialogs, setting a track as ringtone, notification or alarm sound after
 * a permission chain, sharing, and cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click, list item click and context-menu listener, so the adapter built in
 * refreshAdapter and every player button call back into this one instance.
 */
public class Audio46111 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not yet set; onCreate fills it from AppNames.getIndex, and the share paths pass it
	 * to AppNames.getName when no track text is available.
	 */
	int fallbackColor = -1;

	private static boolean enabled = true;

	private final static String ACTIVITY_TYPE = "Audio";

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; both sides
	 * must use the same constant or the value is lost across recreation.
	 */
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private final static String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Ids for the managed showDialog/removeDialog API: INFO_DIALOG shows the fetched track
	 * details, GET_INFO_DIALOG is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	private final static int INFO_DIALOG = 2;
	private final static int GET_INFO_DIALOG = 3;

	// Ringtone types passed to SetRingtoneService
	private final static int RINGTONE_TYPE = 1;
	private final static int NOTIFICATION_TYPE = 2;
	private final static int ALARM_TYPE = 4;

	// Context menu groups, also used as permission request codes
	private final static int RINGTONE = 1;
	private final static int NOTIFICATION_SOUND = 2;
	private final static int ALARM_SOUND = 3;
	private final static int MENU_SHARE = 4;
	/**
	 * Group ids for the context menu; onContextItemSelected switches on the group while the item
	 * id carries the list position. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND double as
	 * requestPermissions codes, so every group id here and the cache/aux ids below must stay
	 * distinct.
	 */
	private final static int MENU_REQUEST_TRACK_INFO = 6;

	/**
	 * Matched in onActivityResult when the user returns from the system write-settings screen; it
	 * lies outside the 1 to 3 range used for permission requests.
	 */
	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * -1 marks no pending permission code or target and no auto-play track; a context item id of
	 * -1 is handed to the superclass instead of being treated as a position.
	 */
	private static final int UNINITIALIZED = -1;

	private static final int CACHE_MENU_DOWNLOAD_NOW = 11;
	private static final int CACHE_MENU_QUEUE_FOR_DOWNLOAD = 12;
	private static final int CACHE_MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_CONTEXT = 15;
	private static final int AUX_MENU_PAUSE = 16;
	private static final int AUX_MENU_STOP = 17;
	private static final int AUX_MENU_SELECT = 18;
	private static final int CACHE_MENU_DELETE = 19;

	private static final int STEAMY_WHITE_COLOR = 0xdfffffff;

	private int toolbarSwatch;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; it is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;

	/**
	 * Set by the two ServiceConnections and null until the matching bind completes, which is why
	 * nearly every use is null-checked.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	/**
	 * Contents of the info dialog: written by showTrackInfo, read by onPrepareDialog and saved in
	 * instance state, so a recreated activity reopens the dialog with the same text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the track whose info is being fetched; it is set before
	 * showDialog(GET_INFO_DIALOG) because onPrepareDialog reads it to pick a task. pendingTask is
	 * that task, cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * URI of the last live stream whose download gave no metadata; isNewHtml compares against it
	 * so the same URI is not downloaded again, and it survives recreation through instance state.
	 * volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not coming from a notification; refreshAdapter or
	 * onServiceConnected clear it once both playlist and service exist, so auto-play is attempted
	 * at most once.
	 */
	private boolean autoPlayOnStart;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * progressPending records that the refresh animation was asked for before the refresh menu
	 * item existed; onCreateOptionsMenu starts it once the item is found. refreshNeeded decides
	 * whether that item stays in the menu at all.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;

	private PlayerType podcastMode = PlayerType.STREAM;

	private static AndromoActivity.ThemeChecker theme_checker = new AndromoActivity.ThemeChecker();


	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// audioService can still come out null if the reference yields nothing, so each later
			// step in this callback checks it again.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			// The blink timer is stopped in onStop, so rebinding while the service is paused on
			// this playlist restarts it to show the paused state.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Computed before the playlists are swapped below: auto-play may start only when
				// the service is stopped, or paused on a different playlist, so coming back to
				// this screen never restarts what it is already playing.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				Playlist newPlaylist = audioService.getPlaylist();
				// If the service already holds this same playlist, the service's instance is
				// adopted so the current index and playback state shown match the service. If it
				// holds none or an empty one, ours is handed over. A different non-empty playlist
				// in the service is left alone.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An AutoPlayTrack extra wins over autoPlayOnStart, and both are cleared after one
				// attempt so a later rebind cannot start playback again. Example: launched with
				// AutoPlayTrack 3 while the service is stopped, playTrackAt(3) runs and
				// autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = UNINITIALIZED;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}

			// Indicators are redrawn from the stored preferences now that the service is available
			// for the fallback path of the getters.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Both calls run before CacheSyncTask starts, so the task works on the cache state
			// these calls set up.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Audio46111_cache.dat");

			// Brings the cache states in line with the playlist and the player.
			cacheTask = new CacheSyncTask();
			// The task is a non-static inner class but reads the activity through this field, so
			// it must be set before execute or doInBackground fails on null.
			cacheTask.activity = Audio46111.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			infoTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible; until
			// setCurrentTimeText or updatePlayerControls has found the view, ticks do nothing.
			// stopBlinking forces it visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private boolean blinkState = false;

	/**
	 * Created on the thread that builds the activity, normally the UI thread; showTrackInfo and
	 * the info fallbacks post to it so dialog work runs there whatever thread delivers the
	 * metadata.
	 */
	private final Handler handler = new Handler();

	private CacheSyncTask cacheTask;
	private int autoPlayTrack = UNINITIALIZED;
	private int rotationIndex = -1;

	/**
	 * Returns the lower-cased activity type with an "_event" suffix, that is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. Example: title "Rain", artist "Forest", no album, year
	 * "2001" gives "Rain (Forest, 2001)"; a remote item then gets a space and its URI appended.
	 * With no title the bare URI is used. The result is wrapped in the listening_to string, or ""
	 * when nothing was found.
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String separator = ", ";
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of artist, album or year is non-empty,
				// and the ", " separator goes only between parts that are present; with none of
				// them the title stands alone.
				if (haveArtist || haveAlbum || haveYear) {
					s = title + " (";
					if (haveArtist) {
						s += artist;
						if (haveAlbum) {
							s += separator + album;
						}
						if (haveYear) {
							s += separator + year;
						}
					}
					else {
						if (haveAlbum) {
							s += album;
							if (haveYear) {
								s += separator + year;
							}
						}
						else if (haveYear) {
							s += year;
						}
					}
					s += ")";
				}
				else {
					s = title;
				}
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}
		// An empty result stays empty instead of being formatted, so callers can detect it and
		// fall back to the app name.
		return s.length() == 0 ? "" : getString(R.string.listening_to, s);
	}

	/**
	 * Stores the menu code and list position in fields first, because the answer may come later
	 * through the rationale dialog or onRequestPermissionsResult. When permission is already
	 * granted it acts at once and clears both fields. Codes map to ringtone types as RINGTONE to
	 * 1, NOTIFICATION_SOUND to 2, ALARM_SOUND to 4; any other code does nothing beyond the reset.
	 */
	private void handleStoragePermission(int requestCode, int selection) {
		permissionRequestCode = requestCode;
		permissionTarget = selection;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog wires this one listener to both buttons, so only the
						// positive button goes on to the system request; the negative button lands
						// in default and forgets the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio46111.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;

							default:
								permissionRequestCode = UNINITIALIZED;
								permissionTarget = UNINITIALIZED;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = UNINITIALIZED;
						permissionTarget = UNINITIALIZED;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, listener, cancel_listener);
			}
			else {
				// No rationale is needed, so the request goes straight to the system with the menu
				// code as request code; onRequestPermissionsResult switches on that code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE:
					setAsRingtoneType(selection, RINGTONE_TYPE);
					break;

				case NOTIFICATION_SOUND:
					setAsRingtoneType(selection, NOTIFICATION_TYPE);
					break;

				case ALARM_SOUND:
					setAsRingtoneType(selection, ALARM_TYPE);
					break;
			}

			permissionRequestCode = UNINITIALIZED;
			permissionTarget = UNINITIALIZED;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * as an extra; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46111.PlaylistManager.action.LOAD", null, this, Audio46111_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46111_playlist.json");
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Entry point for every metadata result: clears the pending fetch, then on the handler's
	 * thread closes the progress dialog, fills the trackInfo fields and opens INFO_DIALOG, whose
	 * onPrepareDialog turns the fields into visible rows.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_INFO_DIALOG);

					String description = "";
					// Stream statistics are shown only for live items with real metadata; the
					// check against TrackMetadata.empty() is by reference, so the shared empty
					// marker counts as no data.
					if (item.type.isLive() && metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: item title "Radio A" with song title "Song B" gives "Radio A",
						// two line breaks, then "Song B"; an empty song title leaves just the item
						// title.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;

						// A non-zero metadata.online is shown as online. The listener counts, peak,
						// maximum and bitrate each take one line.
						description += (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
						final int currentListeners = metadata.currentListeners;
						final int uniqueListeners = metadata.uniqueListeners;
						// The current-listeners string takes two arguments, current and unique
						// counts; the peak, maximum and bitrate lines each take one.
						description += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newline;
						description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						description += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year come from a file's tags; onPrepareDialog hides those
					// rows when they are empty. The scroll is reset to the top.
					trackInfoShoutcast = description;
					// Null metadata yields empty strings here, so onPrepareDialog hides those rows
					// instead of showing "null".
					trackInfoArtist = metadata != null ? metadata.artist : "";
					trackInfoAlbum = metadata != null ? metadata.album : "";
					trackInfoYear = metadata != null ? metadata.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the activity's playlist and the service's playlist. The service copy is reshuffled
	 * only when its order now differs from ours or we have none, so a shared object is not
	 * shuffled twice. The mode is stored under PLAYLIST_MODE by enum name, which getPlaylistMode
	 * reads back with valueOf, so renaming a constant invalidates stored values.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getPlaylistMode right after this call already
				// sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The off state (SEQUENTIAL) is drawn in activeTint, the inactive colour made in
	 * applyThemeColors, while SHUFFLE uses defaultTint so the icon stands out when on; the SHUFFLE
	 * case keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = activeTint;
					indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					tint = defaultTint;
					indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service directly and to the activity playlist, then stores it under
	 * REPEAT_MODE by enum name for getRepeatMode to read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF is drawn in activeTint with the plain repeat icon; ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS keeps the plain icon, both ending in defaultTint so an active repeat
	 * mode stands out.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = activeTint;
					repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(tint);
					tint = defaultTint;
					repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = defaultTint;
					repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The same click listener serves both buttons, so it must switch on the button id; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Shows exactly one of play and pause. A playing service counts only if it holds this
	 * playlist, so when it plays another list the play button stays visible here.
	 */
	private void updatePlayButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the file on disk through the cache service's path for the name; false when the cache
	 * service is unbound or the name is null or empty. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * False for a null URI, which sends onPrepareDialog down the empty-metadata path instead of
	 * starting a download.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Keeps the menu code and list position, then asks the user to open the system write-settings
	 * screen for this package; the return lands in onActivityResult under
	 * WRITE_SETTINGS_REQUEST_CODE, which continues with handleStoragePermission using the stored
	 * values.
	 */
	private void handleWriteSettingsPermission(final int requestCode, final int selection) {
		permissionRequestCode = requestCode;
		permissionTarget = selection;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					default:
						permissionRequestCode = UNINITIALIZED;
						permissionTarget = UNINITIALIZED;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = UNINITIALIZED;
				permissionTarget = UNINITIALIZED;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, listener, cancel_listener);
	}

	// Hands the reloaded playlist to the service, keeping the service's current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that differs from ours but is the same list, its
		// current track is carried over. The index is checked against the service's current item;
		// on mismatch the item is searched in the new list by identity, then by URI. Example:
		// service at index 2 playing URI U, U sits at 5 in the new list, so index 5 is set.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					// A different list in the service is left untouched, and this early return
					// also skips handing the new playlist to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so list rows show the real
				// state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Both tints start at the same constant and are replaced in applyThemeColors once the theme or
	 * toolbar colour is known.
	 */
	private int defaultTint = STEAMY_WHITE_COLOR;
	private int activeTint = STEAMY_WHITE_COLOR;

	/**
	 * One reused toast, so quick repeated toggles replace the text on screen instead of queueing a
	 * toast per click.
	 */
	private Toast toast = null;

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
	 * -1 means no title colour was supplied, so defaultTint comes from the toolbar theme's text
	 * colour; an unresolved theme attribute (0) leaves it unchanged. activeTint is the theme's
	 * inactive colour derived from defaultTint. Player buttons, title and times get defaultTint;
	 * shuffle and repeat indicators get activeTint until their own update methods repaint them.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor == -1) {
			int theme_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme_attr != 0) {
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, theme_attr));
			}
		}
		else {
			defaultTint = titleTextColor;
		}
		activeTint = defaultTint;

		int theme_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme_attr != 0) {
			activeTint = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, theme_attr), defaultTint);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultTint);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(defaultTint);
		}
	}

	/**
	 * The first argument is a list position and the second a ringtone type constant. Checks run in
	 * order: external storage mounted, playlist present, valid row, not a live stream, and for
	 * RINGTONE_TYPE a phone radio; each failure shows its own toast. On success SetRingtoneService
	 * gets the item, playlist folder and type.
	 */
	private void setAsRingtoneType(int position, int selection) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem item = null;
				if (pl.isValidIndex(position)) {
					item = pl.getItem(position);
				}
				if (item != null) {
					if (item.type.isLive()) {
						// getRingtoneTypeName throws for values other than 1, 2 and 4, so callers
						// must pass only the three type constants.
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(selection)), Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if (!isCellularPhone() && selection == RINGTONE_TYPE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", pl.folder);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", selection);
					startService(intent);
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(selection)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Sets the activity playlist's current index first, then reads the row from the adapter; with
	 * no adapter, item or service nothing is started although the index has already moved.
	 * recyclerView is assumed set by onCreate.
	 */
	private void playTrackAt(int position) {
		Playlist pl = playlist;
		if (pl != null) {
			pl.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(pl);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes updatePlayerControls treat the title as
				// absent and reload it from the service's now-playing text.
				trackTitleView = null;

				// The play intent also serves as the bind intent; serviceStarting tells onStart
				// and onStop that a bind is in flight even before the connection callback arrives.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerControls();
				}
			}
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the no_track
	 * comparisons stay correct.
	 */
	private void setTrackTitle(String newStatusText) {
		statusText = newStatusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newStatusText);
		}
	}

	/**
	 * Builds a playlist descriptor with the same key, modes and id that onCreate uses, stores it
	 * as the manager's current playlist, then asks the manager to expand the resource arrays and
	 * save the result; the key string must match onCreate's. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46111_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.key = "Audio46111/playlist_384335_266178_46111";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio46111_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46111_track_files);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46111_track_titles);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46111_track_descriptions);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46111_track_types);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46111_playlist.json");
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAnimation();
	}

	private CacheConnection infoTask;

	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These flags gate both which context entries are added in onCreateContextMenu and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * row stored as listIndex by savePlaybackState. Auto-play uses the same rule as
	 * onServiceConnected; if the service is not bound yet the attempt waits for that callback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			int itemResourceId = R.layout.audio_list_row_audio46111;

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemResourceId));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = UNINITIALIZED;
			}
			else if (!autoPlayOnStart) {
				// Nothing pending to auto-play, so autoPlayOnStart is left as is.
				return;
			}
			else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preferences file, unlike getPreferences(MODE_PRIVATE) used for the list position;
	 * mode 0 is MODE_PRIVATE. Shuffle and repeat settings live here.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf never returns null and throws on an unknown
	 * name, so the playlist and service fallbacks run only when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPreferences2();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences preferences = getPreferences2();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Share is pinned as an action icon or removed. The refresh item is kept only when
	 * refreshNeeded and remembered in refreshItem so the animation can reach it; an animation
	 * asked for before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;
		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private int permissionRequestCode = UNINITIALIZED;
	private int permissionTarget = UNINITIALIZED;

	/**
	 * onCreateContextMenu put the list position in the item id and the action in the group id.
	 * Handled branches return true; branches that break also reach the final return true, and only
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int adapterPosition = item.getItemId();
		if (adapterPosition == UNINITIALIZED) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_REQUEST_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(GET_INFO_DIALOG);
					}
				}
				return true;
			}

			// Setting a sound needs two grants in order: write-settings first where the platform
			// requires it, then storage permission, and only then setAsRingtoneType.
			case RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE, adapterPosition);
					}
					else {
						handleWriteSettingsPermission(RINGTONE, adapterPosition);
					}
					return true;
				}
				break;
			}

			case NOTIFICATION_SOUND: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_SOUND, adapterPosition);
					}
					else {
						handleWriteSettingsPermission(NOTIFICATION_SOUND, adapterPosition);
					}
					return true;
				}
				break;
			}

			case ALARM_SOUND: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_SOUND, adapterPosition);
					}
					else {
						handleWriteSettingsPermission(ALARM_SOUND, adapterPosition);
					}
					return true;
				}
				break;
			}

			case MENU_SHARE: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(adapterPosition);
						if (audioItem != null) {
							String description = describeItem(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppNames.getName(this, fallbackColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			// Downloads the track and plays it when done: a play intent for this index and
			// playlist, carrying a pending intent that reloads the playlist file, is wrapped in a
			// PendingIntent handed to the cache download. Fresh request codes from IdGenerator
			// keep these PendingIntents apart, since Android matches PendingIntents by request
			// code and intent, ignoring extras.
			case CACHE_MENU_DOWNLOAD_NOW: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							int autoPlay = IdGenerator.next();

							Playlist pl = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", adapterPosition);
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
							if (pl != null) {
								playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", pl.id);
							}
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46111_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
							}
							Intent loadIntent = Audio46111_PlaylistManager.createLoadIntent(Audio46111.this, "Audio46111_playlist.json");
							int requestCode = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent autoplayIntent = PendingIntent.getService(this, autoPlay, playIntent, 0);

							if (autoplayIntent != null) {
								// With the cache service bound the download is started directly;
								// otherwise the same request goes out as a DOWNLOAD intent
								// carrying the autoplay pending intent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
									intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
									intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast toast = Toast.makeText(Audio46111.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
								return true;
							}
						}
					}
				}
				break;
			}

			// Queues without autoplay, directly when bound or through a DOWNLOAD intent whose
			// AUTOPLAY extra is false.
			case CACHE_MENU_QUEUE_FOR_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
								return true;
							}

							Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
							intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
							startService(intent);

							return true;
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; with it unbound the branch falls through
			// and still reports the item as handled.
			case CACHE_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			case MENU_PLAY:
			case MENU_CONTEXT: {
				playTrackAt(adapterPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; otherwise they do nothing.
			case AUX_MENU_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(adapterPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);

						return true;
					}
				}
				break;
			}

			case AUX_MENU_STOP: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(adapterPosition)) {

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);

						return true;
					}
				}
				break;
			}

			// Resets the stored playback progress of the row to 0; when the row is the service's
			// current track it also seeks to 0. The list is redrawn so the row shows the reset.
			case AUX_MENU_SELECT: {
				if (audioService != null && playlist != null) {
					boolean done = false;

					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(adapterPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(adapterPosition), 0);
						}
						done = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(adapterPosition), 0);
							done = true;
						}
					}

					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Deletes the cached copy directly when bound, otherwise through a DELETE intent to
			// the cache service.
			case CACHE_MENU_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
						startService(intent);

						return true;
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Expands the refresh item's action view as a busy indicator; without the item the request is
	 * remembered in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The system screen gives no useful result code, so the permission is checked again; when
	 * granted, the stored request continues to the storage step, otherwise it is forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != UNINITIALIZED && permissionTarget != UNINITIALIZED) {
					handleStoragePermission(permissionRequestCode, permissionTarget);
				}
			}
			else {
				permissionRequestCode = UNINITIALIZED;
				permissionTarget = UNINITIALIZED;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	/**
	 * Play restarts the activity playlist at its current index, or 0 without a playlist. Prev and
	 * next go to the service only while it holds this playlist; otherwise they just move the
	 * activity playlist's current index and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Audio46111 context = Audio46111.this;
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
						intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
					}
					break;
				}

				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
					}
					break;
				}

				// Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = getPlaylistMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						mode = Playlist.ShuffleMode.SHUFFLE;

						String message = getString(R.string.audio_shuffle_is_on);

						setShuffleMode(mode, message);
					}
					else {
						mode = Playlist.ShuffleMode.SEQUENTIAL;

						String message = getString(R.string.audio_shuffle_is_off);

						setShuffleMode(mode, message);
					}
					break;
				}

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							mode = Playlist.RepeatMode.ONE_TRACK;

							String message = getString(R.string.repeating_current_song);
							setRepeatMode(mode, message);
							break;

						case ONE_TRACK:
							mode = Playlist.RepeatMode.ALL_TRACKS;

							message = getString(R.string.repeating_all_songs);
							setRepeatMode(mode, message);
							break;

						case ALL_TRACKS:
							mode = Playlist.RepeatMode.OFF;

							message = getString(R.string.repeat_is_off);
							setRepeatMode(mode, message);
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Order matters: the player bar is inflated before its buttons are looked up, saved state is
	 * restored before the playlist source is chosen (it decides the load age), and the intent
	 * extras set the auto-play choices that refreshAdapter or onServiceConnected consume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio46111_activity_title);

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated view keeps whatever id its layout file gives it instead of
			// being renamed.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Assumed present in the layout; several methods call getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppNames.getIndex(this);
		}

		boolean showingInfo = false;

		// showingInfo is true when the info dialog was open or a fetch was pending, which forces a
		// fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		boolean alreadyPlaying = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", UNINITIALIZED);
			alreadyPlaying = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play on start happens only on a fresh launch (no saved state) that did not come
		// from the notification, where playback is already under way.
		autoPlayOnStart = savedInstanceState == null && !alreadyPlaying;

		// When the manager is not already loading, an expandable playlist is loaded asynchronously
		// and a fixed one is built here from the resource arrays. During a load (for example after
		// recreation) the activity waits for the broadcast and recomputes expandability only on a
		// fresh start, since restored state already holds it.
		if (!Audio46111_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio46111_track_types, R.array.Audio46111_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead while track
				// info is involved.
				long maxAgeMillis = showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.key = "Audio46111/playlist_384335_266178_46111";

				builder = builder.withResources(this, R.array.Audio46111_track_files, R.array.Audio46111_track_titles, R.array.Audio46111_track_descriptions, R.array.Audio46111_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();

				playlist = builder.build();

				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio46111_track_types, R.array.Audio46111_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio46111_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation in rotationIndex.
		WindowManager windowMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMan.getDefaultDisplay();
		if (display != null) {
			rotationIndex = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll. OK and cancel clear showingTrackInfo so
	 * it is not reopened after recreation.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}

			case GET_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and drops the dialog;
				// with no task running the cancel does nothing further.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_INFO_DIALOG);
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch so its listener does not reach this activity after it is gone.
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
	 * Shuffle entries mark handled false so the superclass also sees them; repeat entries do so
	 * only when there is no playlist. Refresh saves the list position before re-expanding the
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;

			case R.id.refresh: {
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			}

			// Prefers the service's now-playing text unless it is the no_track placeholder, adding
			// the URI for remote items; otherwise describes the playlist's current item, and
			// finally falls back to the app name.
			case R.id.share: {
				String description = "";
				Intent intent;
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppNames.getName(this, fallbackColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Saving here keeps the list position and current track even when the process ends after
	 * leaving the screen.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown. Title falls back to track_has_no_title. Artist,
	 * album, year, the stream statistics and the description each show with heading and divider
	 * only when non-empty, and are hidden otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						}
						else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View vDivider = trackInfoView.findViewById(R.id.artist_heading);
					View vSpacer = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (vDivider != null) {
							vDivider.setVisibility(View.VISIBLE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vDivider != null) {
							vDivider.setVisibility(View.GONE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vDivider = trackInfoView.findViewById(R.id.album_heading);
					vSpacer = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (vDivider != null) {
							vDivider.setVisibility(View.VISIBLE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vDivider != null) {
							vDivider.setVisibility(View.GONE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vDivider = trackInfoView.findViewById(R.id.year_heading);
					vSpacer = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (vDivider != null) {
							vDivider.setVisibility(View.VISIBLE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vDivider != null) {
							vDivider.setVisibility(View.GONE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
					vSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (vDivider != null) {
							vDivider.setVisibility(View.VISIBLE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vDivider != null) {
							vDivider.setVisibility(View.GONE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vDivider = trackInfoView.findViewById(R.id.description_heading);
					vSpacer = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (vDivider != null) {
							vDivider.setVisibility(View.VISIBLE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The saved offset is applied in a posted runnable so scrollTo runs
							// after the new text has been laid out; the offset is only restored
							// when the description row is shown.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (vDivider != null) {
							vDivider.setVisibility(View.GONE);
						}
						if (vSpacer != null) {
							vSpacer.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Starts the fetch for pendingItem. Live streams download their page unless the URI
			// failed last time, in which case empty metadata is shown at once. Other items read
			// tags from a packaged asset or a remote file. With no pending item (a recreated
			// dialog after the fetch ended) the dialog is cleared.
			case GET_INFO_DIALOG: {
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
							Downloader downloader = new Downloader(listener);
							pendingTask = downloader;
							downloader.execute(item.uri);
						}
						else {
							TrackMetadata metadata = TrackMetadata.empty();

							showTrackInfo(item, metadata);
						}
					}
					else {
						pendingItem = item;
						TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
						if (item.isAsset()) {
							final AssetMetadataTask task = new AssetMetadataTask(listener);
							pendingTask = task;

							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								boolean hasFolder = folder != null && !("".equals(folder));
								// Assets live under the playlist folder when one is set, for
								// example folder "sounds" and URI "rain.mp3" open
								// "sounds/rain.mp3".
								if (hasFolder) {
									path = folder + "/" + path;
								}

								task.execute(getAssets().openFd(path));
							}
							catch (IOException exc) {
								exc.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoFallback(this, item));
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new ClearTrackInfoAction(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), and for an existing
	 * playlist its playback state name and current index.
	 */
	private void savePlaybackState() {
		final LinearLayoutManager lm = layoutManager;
		if (lm != null) {
			int i = lm.findFirstCompletelyVisibleItemPosition();
			if (i == -1) {
				i = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					Playlist pl = playlist;
					if (pl != null) {
						editor.putString("playerState", pl.playbackState.name());
						editor.putInt("currentTrack", pl.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes so the options menu
	 * mirrors the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleOptions = item.getSubMenu();
			if (shuffleOptions != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				int optionId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleOptions.findItem(optionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatOption = item.getSubMenu();
			if (repeatOption != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = repeatOption.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stored permissionTarget is the list position. Only the first result is examined because
	 * a single permission is requested. Both stored fields are cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(permissionTarget, RINGTONE_TYPE);
				}
				break;
			}

			case NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(permissionTarget, NOTIFICATION_TYPE);
				}
				break;
			}

			case ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(permissionTarget, ALARM_TYPE);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = UNINITIALIZED;
		permissionTarget = UNINITIALIZED;

	}

	/**
	 * After returning to the activity an expandable playlist is refreshed by manager status:
	 * EXPANDED re-expands, SAVED reloads with a one-day age, other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio46111_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Before Android 6.0 (M) writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		final int SDK_INT = Build.VERSION.SDK_INT;
		if (SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE disables
	 * ringtone setting.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Binds the cache service and records whether bindService succeeded; the player bind uses a
	 * START intent and is skipped while a bind is already in flight. Each receiver is registered
	 * only when its field is null, matching onStop, which unregisters and clears them.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		podcastMode = PodcastPreferences.getPlayerType(this);

		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio46111_PlaylistManager.isSaving(this)) {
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

		// Unbinding is also needed while only starting, because bindService was already called and
		// the connection stays registered.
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

		// Views cached in fields are dropped so the next start looks them up again; clearing
		// seekBar also ends the progress tick chain.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();

		hideRefreshAnimation();
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, so that slot must be
	 * set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46111.PlaylistManager.action.SAVE", null, this, Audio46111_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46111_playlist.json");
		Audio46111_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; every field access goes through it.
		 */
		Audio46111 activity;

		/**
		 * For each row: a keep-in-cache flag whose file is gone or storage unavailable is dropped;
		 * a DOWNLOADED item not kept is kept when its file exists or reset to NONE. QUEUED items
		 * are re-queued when the network is up, and PLAYING or STREAMING rows that are not the
		 * service's current track become STOPPED. The current track then takes PLAYING, STREAMING
		 * or PAUSED from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] voids) {
			boolean cacheChanged = false;

			Playlist pl = activity.playlist;
			final AudioService as = activity.audioService;
			if (pl != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean allowNetworkAccess = NetworkUtils.isAvailable();

				if (as != null) {
					boolean samePlaylist = pl.isSamePlaylist(as.getPlaylist());
					// When the service is on another list an empty item stands in for the current
					// one, so no row is marked as current.
					AudioItem current = samePlaylist ? as.getCurrentItem() : AudioItem.empty();
					int pos;
					int listLen = pl.size();

					String uri;
					AudioItem item;
					pos = 0;

					// Cancellation is checked once per row, so onStop can stop a long pass between
					// items.
					while (pos < listLen && !isCancelled()) {
						item = pl.getItem(pos);
						if (item != null) {
							uri = item.uri;
							boolean sameItem = item.isSameAs(current);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keepInCache) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setKeepInCache(uri, false);
										cacheChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setKeepInCache(uri, true);
										}
										else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (allowNetworkAccess && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !sameItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							if (samePlaylist && sameItem) {
								if (as.isPlaying()) {
									CacheItem.CacheState cacheState = as.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(uri, cacheState);
									cacheChanged = true;
								}
								else if (as.isPaused()) {
									CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setStatus(uri, cacheState);
									cacheChanged = true;
								}
							}
						}
						pos++;
					}
				}
				else {
					// Without a bound player only the file checks run; no playing states are
					// touched.
					int pos;
					int listLen = pl.size();

					AudioItem item;
					String uri;
					for (pos = 0; pos < listLen && !isCancelled(); pos++) {
						item = pl.getItem(pos);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.keepInCache) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setKeepInCache(uri, false);
										cacheChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
											activity.cacheService.setKeepInCache(uri, true);
										}
										else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (pl != null) {
				AudioCacheService service = activity.cacheService;
			}

			Boolean changed = new Boolean(cacheChanged);
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass changed something and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;

			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * -1 means no swatch colour, leaving the player bar background as is; theme colours are
	 * reapplied either way with the given title colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * Each entry uses the action as group and the row position as item id, which
	 * onContextItemSelected decodes. The track info entry is added only for a real item, and the
	 * ringtone entry only on devices with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(MENU_REQUEST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isCellularPhone()) {
				contextMenu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isParentReachable() {
		// Decided by whether the activity's theme is a material one.
		boolean reachable = theme_checker.hasTheme(this, "material");
		return reachable;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title;
		title = getString(R.string.Audio46111_activity_title);
		return title;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Turns a ringtone type constant into its display name for toasts and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int selection) {
		String type;
		switch (selection) {
			case RINGTONE_TYPE:
				type = getString(R.string.ringtone);
				break;

			case NOTIFICATION_TYPE:
				type = getString(R.string.notification_sound);
				break;

			case ALARM_TYPE:
				type = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + selection);
		}
		return type;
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
	 * Applies playlist manager results: a loaded or expanded playlist replaces ours, an unloaded
	 * one triggers expansion, and an expansion error hides the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the field is replaced: the new playlist goes to the service only
				// when the service holds no playlist or the same list as ours.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				// The stored modes override whatever the loaded file carried, so the indicators
				// and the playlist agree.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Audio46111_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager; the expanded case below
					// needs no such call because its request already asked the manager to save.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
				}
			}

			else if ("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Audio46111_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAnimation();
			}

			else if ("fr.norvivan.naturesounds.Audio46111.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect
				// here.
				String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Drives the player bar from the service's broadcasts; anything arriving while the service
	 * holds another playlist is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
				intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name; valueOf throws on null or an
				// unknown value.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// updatePlayerControls also schedules the one-second progress ticks while
						// playing.
						updatePlayerControls();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					}
				}
				// Rows show playback state, so the whole list is redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Updated only once the seek bar has been found; the position uses the same
					// units as the service's getPosition and TimeFormatter.
					int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a non-empty text arriving while
				// stopped is blanked unless the title already shows the placeholder.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}

			else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Forces the time view visible so stopping between ticks cannot leave it hidden; does nothing
	 * before the view is found.
	 */
	private void stopBlinking() {
		if (blinkRunnable != null && currentTimeView != null) {
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again on each call. When the service is absent or on another list
	 * everything resets to 0:00 and no_track. Otherwise max, position and times come from the
	 * service, with -1 shown as 0:00; while playing a progress tick is posted after 1000 ms.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					String total = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(total);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags act: the service seeks only when it holds this playlist, while
				// the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Updates the bar once a second and reposts itself only while the service is playing, so the
	 * chain ends when playback stops or onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					String time;
					if (current != -1) {
						seekBar.setProgress(current);
						time = TimeFormatter.format(current);
					}
					else {
						seekBar.setProgress(current);
						time = "0:00";
					}
					setCurrentTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static with an explicit activity reference. An empty or null result records the URI as bad
	 * so the next request for it skips the download; the dialog is shown either way.
	 */
	private static class TrackInfoDownloadListener implements MetadataTask.Listener {
		Audio46111 activity;
		AudioItem item;

		TrackInfoDownloadListener(Audio46111 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			if (metadata == null || metadata == TrackMetadata.empty()) {
				activity.lastBadHtml = this.item.uri;
			}
			activity.showTrackInfo(this.item, metadata);
		}
	}

	/**
	 * Used when the progress dialog is prepared with no pending item: forgets any fetch state and
	 * removes the dialog.
	 */
	private static class ClearTrackInfoAction implements Runnable {
		Audio46111 activity;

		ClearTrackInfoAction(Audio46111 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity != null) {
				activity.pendingItem = null;
				activity.pendingTask = null;
				activity.removeDialog(GET_INFO_DIALOG);
			}
		}
	}

	/**
	 * File tags need no bad-URI bookkeeping, so the result is passed straight to showTrackInfo.
	 */
	private static class TrackInfoMetadataListener implements MetadataTask.Listener {
		Audio46111 activity;
		AudioItem item;

		TrackInfoMetadataListener(Audio46111 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			activity.showTrackInfo(this.item, metadata);
		}
	}

	/**
	 * Shows the dialog with empty metadata when the asset cannot be opened, so the user still sees
	 * the title and description.
	 */
	private static class ShowTrackInfoFallback implements Runnable {
		Audio46111 activity;
		AudioItem item;

		ShowTrackInfoFallback(Audio46111 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			TrackMetadata metadata = TrackMetadata.empty();

			activity.showTrackInfo(this.item, metadata);
		}
	}
}
