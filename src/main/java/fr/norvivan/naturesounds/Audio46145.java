/*
 * Runs the audio playlist screen: it shows the tracks in a RecyclerView, drives AudioService for
 * playback and AudioCacheService for downloaded copies, and asks Audio46145_PlaylistManager to
 * load, expand and save the playlist through intents. onCreate either builds the playlist at once
 * from array resources or asks the manager to load it. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes all of that. When the player connects, the
 * activity's playlist and the service's playlist are reconciled and playback may start on its own.
 * After that, player broadcasts drive the seek bar, title and buttons, and manager broadcasts
 * replace the playlist and push it into the service. Shuffle and repeat modes live in shared
 * preferences, and row context menus lead to ringtone setting, sharing, cache actions and a track
 * info dialog.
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

import java.io.File;
import java.io.IOException;

public class Audio46145 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	static private boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme applies to
	 * this activity.
	 */
	static private AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Set only by onToolbarSwatchReady when it gets a swatch other than -1, and then painted as
	 * the background of the music controls bar.
	 */
	private int toolbarSwatchColor;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the label view is missing, so it can
	 * be saved and restored. It is compared against the no_track string to decide whether the
	 * title may be overwritten.
	 */
	private String statusText;
	/**
	 * One Toast is reused by showToast, so a quick series of mode changes replaces the message
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, prev and next buttons, the time labels and the active shuffle and
	 * repeat icons; applyThemeColors overwrites it, and onCreate calls it before the user sees the
	 * screen.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when they are off; applyThemeColors derives it from
	 * accentColor.
	 */
	private int iconColor = -536870913;
	/**
	 * These four flags gate the matching entries in onCreateContextMenu and are checked again in
	 * onContextItemSelected before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the options menu and is
	 * always shown as an action.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; almost every method
	 * null-checks it before use.
	 */
	private AudioService playerService;
	/**
	 * playerBound turns true once the connection arrives, and playerBinding turns true as soon as
	 * bindService is called. Together they stop onStart from binding twice, and onStop unbinds if
	 * either is set.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private AudioServiceReceiver playerReceiver;
	/**
	 * Holds the return value of bindService from onStart, so it is true as soon as the bind is
	 * accepted and before cacheService is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheConnection pendingCallback;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync
	 * runs per start of the activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by fillTrackInfo, shown by onPrepareDialog, and saved and
	 * restored with the instance state, so the dialog survives recreation with the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before the progress dialog is shown,
	 * because onPrepareDialog reads it to start the fetch, and it is saved as a parcelable so a
	 * recreated activity starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask pendingTask;
	/**
	 * The uri of the last live stream whose fetch came back without metadata. It is volatile
	 * because task callbacks may reach it from another thread. isDifferentFromLastHtml compares
	 * against it, so a repeat request for the same stream skips the download.
	 */
	volatile String lastFetchedHtml;
	/**
	 * Decided in onCreate from the track resources. When true the playlist goes through the
	 * manager service, and onRestart and onStop load or save it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. Whichever of
	 * playerConnection or refreshList first has both a playlist and a bound service uses it and
	 * clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
     * The RecyclerView.
     */
	protected RecyclerView recyclerView;

	/**
	 * The LayoutManager.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The Refresh Item
	 */
	private MenuItem refreshItem;

	/**
	 * Records that the refresh animation was asked for before refreshItem existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; true only when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * True from showDialog(DIALOG_TRACK_INFO) until the dialog's OK button or cancel;
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's copy of the playlist. It may be swapped for the service's own instance when
	 * both describe the same playlist, so the two then share the current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * -1 until onCreate fills it from AppNames.getIndex; used to name the app in the fallback
	 * share text.
	 */
	int themeColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flipped on each blinker tick to alternate the visibility of the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; task callbacks post through it so dialog
	 * changes run on that thread.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It takes
	 * priority over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Runs when the player service binds. It refreshes the controls, reconciles the two playlists,
	 * then uses any pending auto play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;

			// Called before the playlists are reconciled, so the controls reflect the service's
			// own state even when no playlist has loaded yet.
			refreshUiFromService();
			if (playerService != null && Audio46145.this.isPlayingCurrentPlaylist()
					&& playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// If we haven't loaded the playlist, now we need it
			if ((playlist != null) && (playerService != null)) {

				// Computed before the service's playlist is touched, so it captures what the
				// service was doing when the activity connected: stopped, or paused on another
				// list. Only then may auto play take over.
				boolean canAutoPlay = playerService.isStopped() || (playerService.isPaused() && !playlist.isSamePlaylist(playerService.getPlaylist()));

				Playlist currentPlaylist = playerService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {

					// For the same playlist, the activity adopts the service's instance, so its
					// current index and state match what is playing, and the service keeps its
					// position without auto play.
					if (playlist.isSamePlaylist(currentPlaylist)) {

						playlist = currentPlaylist;
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {

					// When the service has no list or an empty one, it is given the activity's
					// playlist with auto play off, so nothing starts until a track is picked.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over the generic auto play of track 0.
				// Both requests are cleared even when playback could not start, so a later
				// reconnect does not replay them.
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

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			playerBound = false;
		}
	};

	/**
	 * Runs when the cache service binds: it points the service at its cache file, loads this
	 * activity's cache data, then reconciles cache states in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			// Loads the activity-specific cache data after setting the current file; CacheSyncTask
			// below depends on that data being in place.
			cacheService.loadIfNotMissing("Audio46145_cache.dat"); //$NON-NLS-1$

			// Brings the cache states in line with the playlist and the player.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist, player and cache service through this reference, so it
			// must be set before execute.
			cacheSyncTask.activity = Audio46145.this;
			cacheSyncTask.execute();

		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCallback = null;
		}

	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			
			// Until the label has been looked up, a tick does nothing and blinkVisible keeps its
			// value.
			if (currentTimeTextView != null) {
				if (blinkVisible) {
					currentTimeTextView.setVisibility(View.VISIBLE);
				} else {
					currentTimeTextView.setVisibility(View.INVISIBLE);
				}
				
				// blinkVisible starts false, so the first tick hides the label and the next one
				// shows it again.
				blinkVisible = !blinkVisible;
			}

		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (playerService != null && seekBar != null) {

				// A position of -1 means the service has none to report, so the label reads 0:00.
				int position = playerService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Reschedules itself every second only while playing. Once paused or stopped the
				// chain ends, and refreshUiFromService posts it again when playback resumes.
				if (playerService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}

		}
	};
	
	/**
	 * These views are looked up lazily and cached. trackTitleLabel and seekBar are nulled in
	 * onStop, and trackTitleLabel also in playTrackAt, so they are looked up again later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeTextView;
	private TextView totalTimeTextView;
	private TextView trackTitleLabel;

	/**
	 * Builds the share text for one item: the title, then whichever of album, artist and year are
	 * non-empty in parentheses, then the uri for remote items. For example, title "Rain" with
	 * album "Forest" and artist "Birds" gives "Rain (Forest, Birds)". Without a title it uses the
	 * uri alone, and with neither it returns an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		
		String s = ""; //$NON-NLS-1$

		if (item != null) {
			
			String trackTitle = item.title;
			
			if (trackTitle != null && trackTitle.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean albumExists = (album != null) && (album.length() > 0);
				boolean artistExists = (artist != null) && (artist.length() > 0);
				boolean yearExists = (year != null) && (year.length() > 0);
				
				StringBuilder sb = new StringBuilder();
				
				sb.append(trackTitle);
				
				// Parentheses are added only when at least one of album, artist or year is
				// present, so a bare title stays as it is.
				if (albumExists || artistExists || yearExists) {
					
					sb.append(" ("); //$NON-NLS-1$
					
					if (albumExists) {
						
						sb.append(album);
						
						if (artistExists) {
							sb.append(", "); //$NON-NLS-1$
							sb.append(artist);
						}
						
						if (yearExists) {
							sb.append(", "); //$NON-NLS-1$
							sb.append(year);
						}
						
					} else if (artistExists) {
						sb.append(artist);
						if (yearExists) {
							sb.append(", "); //$NON-NLS-1$
							sb.append(year);
						}
					} else if (yearExists) {
						sb.append(year);
					}
					
					sb.append(")"); //$NON-NLS-1$
					
				}
				
				if (item.isRemote()) {
					
					// The title is non-empty in this branch, so a space always separates it from
					// the appended uri.
					if (sb.length() > 0) {
						sb.append(" "); //$NON-NLS-1$
					}
					
					sb.append(item.uri);
					
				}
				
				s = sb.toString();
				
			} else {
				
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
				
			}

		}

		// The result goes through the listening_to resource unless s is still empty.
		return s.length() == 0 ? "" : getString(R.string.listening_to, s); //$NON-NLS-1$
	}

	/**
	 * Returns "audio_event"; the lower-casing is applied to a constant, so the result never
	 * varies.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
	}

	/**
	 * Maps a sound type code to its label: 1 is the ringtone, 2 the notification sound and 4 the
	 * alarm sound. These are the type values that setItemAsSound passes on to SetRingtoneService;
	 * any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		
		String s = null;
		
		switch (type) {
			
			case 4:
				s = getString(R.string.alarm_sound);
				break;
	
			case 2:
				s = getString(R.string.notification_sound);
				break;
	
			case 1:
				s = getString(R.string.ringtone);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
		}
		
		return s;
	}

	/**
	 * Looks the label up on first use and quietly does nothing if the current layout has no such
	 * view.
	 */
	private void setCurrentTimeText(String timeText) {
		
		if (currentTimeTextView == null) {
			currentTimeTextView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeTextView != null) {
			currentTimeTextView.setText(timeText);
		}
		
	}

	private void setTotalTimeText(String timeText) {

		if (totalTimeTextView == null) {
			totalTimeTextView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeTextView != null) {
			totalTimeTextView.setText(timeText);
		}

	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for saving even when the
	 * label cannot be found.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (trackTitleLabel == null) {
			trackTitleLabel = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleLabel != null) {
			trackTitleLabel.setText(title);
		}

	}

	/**
	 * Starts playback of the track at index. It moves the playlist cursor, checks through the
	 * adapter that a row exists at that position, hands the playlist to the service and sends it
	 * the play action with TRACK_INDEX. Nothing happens if the adapter has no item there or the
	 * service is not bound yet.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && playerService != null) {
			// Then start playing the new track
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoPlay(false);

			Intent playerIntent = new Intent(playerService.getPlayAction(),
					null,
					this,
					playerService.getClass());

			playerIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);

			startService(playerIntent);
			// Nulling the label makes refreshUiFromService rewrite the title from the service,
			// because it treats a missing label reference as a reason to update the title.
			trackTitleLabel = null;
			// If the service is not bound, it is bound now with the same intent and
			// playerConnection refreshes the UI when it arrives; otherwise the UI is refreshed at
			// once.
			if (!playerBound) {
				playerBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshUiFromService();
			}

		}

	}

	/**
	 * From API 23 the app needs the user-granted write settings permission to change system
	 * sounds; before that it is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the position
	 * holds an item, the item is not a live stream, and, for type 1, the device has telephony.
	 * Each failed check shows its own toast and stops. Otherwise SetRingtoneService gets the item,
	 * the playlist folder and the type, and reports back through local broadcasts.
	 */
	private void setItemAsSound(int position, int type) {

		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {

					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();

						return;
					}

					// Type 1 is the ringtone, which the context menu only offers on devices with
					// telephony; this check covers the permission callbacks as well.
					if (!isPhoneCapable() && (type == 1)) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;

					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				}

			} else {
				
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE rules the
	 * device out.
	 */
	private boolean isPhoneCapable() {

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Return true if we have no telephony manager, or if we have
		// a phone type other than none.
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

	}

	/**
	 * The soundType argument carries the track position, since onContextItemSelected passes the
	 * menu item id. The request code picks the sound: 1 is the ringtone, 2 the notification and 3
	 * the alarm, which is type 4. If storage writing is already granted the sound is set at once;
	 * otherwise the pair is kept until the permission result arrives.
	 */
	private void requestStoragePermission(int requestCode, int soundType) {
		
		// Stored first so onRequestPermissionsResult and onActivityResult can resume the same
		// request after the system dialog returns.
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		
		boolean permissionGranted =
				(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED);
		
		if (!permissionGranted) {

			// When the platform says a rationale should be shown, the user confirms first: OK asks
			// for the permission, and Cancel, back or tapping outside clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user why we need to write the permission.
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
					
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio46145.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				};
			
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
			
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			
			// Permission already granted: act at once and clear the pending pair, since no
			// callback will follow.
			switch (requestCode) {
				case 1:
					setItemAsSound(soundType, 1);
					break;
					
				case 2:
					setItemAsSound(soundType, 2);
					break;
					
				case 3:
					setItemAsSound(soundType, 4);
					break;
			}
			
			pendingRequestCode = -1;
			pendingSoundType = -1;
			
		}

	}

	/**
	 * -1 in either field means no sound request is pending; they are reset after every result or
	 * refusal.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	
	/**
	 * Asks the user to confirm, then opens the system write settings screen for this package with
	 * request code 50. onActivityResult checks canWriteSettings again and continues to the storage
	 * permission step with the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {

		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int button) {

				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:fr.norvivan.naturesounds")); //$NON-NLS-1$
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);

	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing maxAgeMillis along with
	 * the file name. onCreate passes 86400000, which is 24 hours, or 0 while track info is being
	 * shown; onRestart passes 24 hours. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46145.PlaylistManager.action.LOAD",
				null,
				this,
				Audio46145_PlaylistManager.class);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46145_playlist.json");
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields that onPrepareDialog shows. With a live stream's metadata, the song title follows
	 * the track title after a blank line, and a listener and bitrate summary is built. Otherwise
	 * the title, the file's tags and the description remain.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {

		// TrackMetadata.empty() is compared by reference, so only that shared empty instance is
		// treated as having no stream metadata. With an item titled "Radio" and a song title
		// "Storm", the title becomes "Radio", a blank line, then "Storm".
		if (item.type.isLive() && metadata != null && metadata != TrackMetadata.empty()) {

			String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
			
			String title = metadata.getSongTitle();

			if (title.length() > 0) {
				
				trackInfoTitle = item.title + newLine + newLine + title;
				
			} else {
				
				trackInfoTitle = item.title;
			}

			String onlineStatus;

			// An online value of 0 means offline; any other value counts as online.
			if (metadata.online == 0) {
				onlineStatus = getString(R.string.metadata_status_offline);
			} else {
				onlineStatus = getString(R.string.metadata_status_online);
			}

			// Five lines in this order: status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			trackInfoShoutcast = onlineStatus + newLine +
					getString(R.string.metadata_current_listeners,
					metadata.currentListeners,
					metadata.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners,
							metadata.maxListeners) + newLine +
					getString(R.string.metadata_bitrate,
							metadata.bitrate);
			
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = ""; //$NON-NLS-1$
		}

		// Artist, album and year come from a file's tags; without them those sections stay hidden
		// in the dialog.
		trackInfoArtist = metadata != null ? metadata.artist : ""; //$NON-NLS-1$
		trackInfoAlbum = metadata != null ? metadata.album : ""; //$NON-NLS-1$
		trackInfoYear = metadata != null ? metadata.year : ""; //$NON-NLS-1$
		trackInfoDescription = item.description;

	}

	/**
	 * Called from the metadata task listeners. The pending fields are cleared first so a recreated
	 * activity does not fetch again, and the dialog work is posted to the main thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {

					// The progress dialog is removed rather than dismissed, so the managed dialog
					// is not restored on recreation.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, metadata);

					// A newly shown dialog starts at the top; a saved scroll offset only matters
					// after recreation.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream that returned no metadata has its uri remembered, so the next
					// info request for the same stream skips the download and shows the dialog
					// with empty metadata straight away.
					if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && isDifferentFromLastHtml(item.uri)) {
						lastFetchedHtml = item.uri;
					}

				}
			});

		}

	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, shuffles on SHUFFLE,
	 * then updates the icon, stores the mode under PLAYLIST_MODE and shows the message if there is
	 * one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}

		Playlist serviceList = (playerService != null) ? playerService.getPlaylist() : null;

		if (serviceList != null) {

			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				// The service's list is shuffled only when its order differs from the activity's
				// list or there is no activity list. When both are the same instance, which
				// onServiceConnected can arrange, it was already shuffled above and is not
				// shuffled twice.
				boolean sameList = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;

				if (sameList) {
					serviceList.shuffle();
				}

			}

		}

		updateShuffleIcon(mode);

		SharedPreferences sp = getAudioPreferences();

		if (sp != null) {

			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {

				// getShuffleMode reads this key first, so the stored value decides the mode shown
				// and used everywhere else.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
	 * shown again.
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
	 * SEQUENTIAL resets the shuffle drawable and tints it with iconColor. SHUFFLE keeps the
	 * current drawable and tints it with accentColor. Any other value resets and tints as
	 * inactive, then returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			
			int color = 0;
			
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}

	}

	/**
	 * The service gets the mode first, then the activity's playlist, the icon, the REPEAT_MODE
	 * preference and the optional toast, so playback follows the new mode even if the activity's
	 * playlist is null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences sp = getAudioPreferences();

		if (sp != null) {

			SharedPreferences.Editor editor = sp.edit();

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
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in accentColor. The shared filter call after the switch
	 * applies the chosen color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView repeatButton =
				(ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			
			int color = 0;
			
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant. The
	 * cancel listener covers back presses and taps outside the dialog, which fire no button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when updateBoth is true and the service holds this playlist;
	 * passing false always shows the play button. refreshUiFromService passes the service's
	 * isPlaying result, so a paused track shows play.
	 */
	private void updatePlayPauseButtons(boolean updateBoth) {

		boolean playing = updateBoth && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False when the cache service is unbound or the name is empty. Otherwise the file is checked
	 * on disk; CacheSyncTask calls this from its background thread.
	 */
	private boolean cachedFileExists(String fileName) {

		return (cacheService != null) &&
				(fileName != null) &&
				(fileName.length() > 0) &&
				(new File(cacheService.getCachePath(fileName)).exists());
	}

	/**
	 * A null uri never counts as different, so it never triggers a fetch.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null) && !html.equals(lastFetchedHtml);
	}

	// Hands the given playlist to the player service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist list) {

		// Nothing happens unless both a service and a list are present. If the service's list is a
		// different instance of another playlist, the method returns without handing anything
		// over, so what is playing is left alone.
		if ((playerService != null) && (list != null)) {

			Playlist serviceList = playerService.getPlaylist();

			if (serviceList != null) {

				Playlist.prepare();

				if (!serviceList.equals(playlist)) {

					if (!serviceList.isSamePlaylist(list)) {
						return;
					}

					// The service's current index is kept only if it still points at the item the
					// service is playing. Otherwise the current item is looked up in the new list
					// by equality, then by uri. For example, with index -1 and the playing item's
					// uri at position 4 of the new list, the new list's current index becomes 4.
					int index = serviceList.getCurrentIndex();

					if ((index == -1) ||
							!AudioItem.areSame(serviceList.getItem(index), playerService.getCurrentItem())) {

						AudioItem currentItem = playerService.getCurrentItem();

						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that was not found, -1, leaves the new list's cursor unchanged.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state, so the rows show the same
				// state as before the reload.
				list.playbackState = playerService.getPlaybackState();
			}

			// Also reached when the service had no playlist, in which case the list is handed over
			// as it is.
			playerService.setPlaylist(list);
			playerService.startIndex = 0;
		}

	}

	/**
	 * Handles the music control buttons by view id. Play, pause and stop send the matching service
	 * action. Prev and next move the service only when it holds this playlist; otherwise they just
	 * move the playlist cursor and redraw the rows. The shuffle and repeat icons step through
	 * their modes.
	 */
	public void onClick(View view) {

		if ((view != null) && (view.getId() == R.id.play)) {

			if (playerService != null) {
					
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;

				Intent intent = new Intent(playerService.getPlayAction(),
						null,
						this,
						playerService.getClass());
				
				// Play resumes at the playlist's current index, or 0 when there is no playlist;
				// PLAYER_TYPE 0 is the value every play intent in this activity uses.
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
				intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();

			}

		} else if ((view != null) && (view.getId() == R.id.pause)) {

			if (playerService != null) {

				Intent intent = new Intent(playerService.getPauseAction(),
						null,
						this,
						playerService.getClass());

				startService(intent);

			}

		} else if ((view != null) && (view.getId() == R.id.stop)) {

			if (playerService != null) {

				Intent intent = new Intent(playerService.getStopAction(),
						null,
						this,
						playerService.getClass());

				startService(intent);

			}

		} else if ((view != null) && (view.getId() == R.id.prev)) {

			// isPlayingCurrentPlaylist is true only with a bound service, so playerService is not
			// null inside this branch.
			if (isPlayingCurrentPlaylist()) {

				Intent intent = new Intent(playerService.getPrevAction(),
						null,
						this,
						playerService.getClass());

				startService(intent);

			} else if (playlist != null) {

				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {

				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			}

		} else if ((view != null) && (view.getId() == R.id.next)) {

			if (isPlayingCurrentPlaylist()) {

				Intent intent = new Intent(playerService.getNextAction(),
						null,
						this,
						playerService.getClass());

				startService(intent);

			} else if (playlist != null) {

				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {

				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			}

		} else if ((view != null) && (view.getId() == R.id.indicator_shuffle)) {

			// Shuffle toggles between its two modes, and each change shows a toast naming the new
			// state.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if ((view != null) && (view.getId() == R.id.indicator_repeat)) {

			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// at each step.
			switch (mode) {

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

			}

		}

	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1, when
		// a row has already been detached.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for the track at the given position.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// Each entry uses its group id for the action and its item id for the track position,
		// which onContextItemSelected decodes. Group 6 is track info, 1 the ringtone (only on
		// phone-capable devices), 2 the notification sound, 3 the alarm sound and 4 share. Invalid
		// positions get no menu entries.
		if (playlist != null) {

			if (playlist.isValidIndex(position)) {

				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item; otherwise the header
					// falls back to a generic title.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled) {

					if (isPhoneCapable()) {

						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

					}

				}

				if (notificationEnabled) {

					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

				}

				if (alarmEnabled) {

					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

				}

				if (shareEnabled) {
					
					menu.add(4, position, 0, R.string.audio_context_menu_share);
					
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track position assigned in onCreateContextMenu, and -1 marks a
		// menu item that did not come from a track row.
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set a system sound after the permission steps, 4 shares, and 6 opens track
		// info. The rest either act on the cache service with the track's uri or control playback
		// of that row.
		int group = item.getGroupId();

		switch (group) {

			case 1:

				if (ringtoneEnabled) {

					// The write settings permission is checked first. When it is held, the storage
					// step runs directly; otherwise the settings screen is opened and
					// onActivityResult continues to the storage step.
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}

				}

				return true;

			case 2:

				if (notificationEnabled) {

					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}

				}

				return true;

			case 3:

				if (alarmEnabled) {

					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}

				}

				return true;

			case 4:

				if (shareEnabled) {

					Intent intent = null;

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {

							String nowPlayingText = getNowPlayingText(audioItem);

							// An item with neither title nor uri gives empty text, so the share
							// names the app instead.
							if (nowPlayingText.length() == 0) {

								nowPlayingText =
										getString(R.string.listening_to,
												AppNames.getName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {

							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();

						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

				}

				return true;

			case 6:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {

						audioItem.type.isLive();

						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);

					}

				}

				return true;

			// Download then play. A play intent for AudioService is wrapped in a PendingIntent and
			// passed along with the download, so playback can start once the file is ready. A
			// nested PendingIntent lets the playlist be reloaded from the manager. Each
			// PendingIntent gets a fresh request code from IdGenerator, because PendingIntents
			// that differ only in extras would otherwise resolve to the same one.
			case 11:

				if (playlist != null) {

					AudioItem track = playlist.getItem(id);

					if ((track != null) && track.isDownloadable() && !track.type.isLive()) {

						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = track.title;

						Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY",
								null,
								this,
								AudioService.class);

						intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", id);
						intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);

						if (list != null) {
							intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", list.id);
						}

						intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
								Audio46145_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
						}

						Intent loadIntent = Audio46145_PlaylistManager.createLoadIntent(this,
								"Audio46145_playlist.json");

						intent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode,
								intent,
								0);

						if (pendingIntent != null) {

							// With the cache service bound, it is called directly; otherwise the
							// service is started with a DOWNLOAD intent carrying the uri, the auto
							// play flag and the play PendingIntent.
							if (cacheService != null) {

								cacheService.download(
										track.uri, false, true, pendingIntent);

							} else {

								Intent cacheIntent = new Intent(
										"fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
										track.uri);

								cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY",
										true);

								cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(cacheIntent);

							}

							getEventName();
							getActivityTitleForAnalytics();

						} else {

							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();

						}

					}
				}

				return true;

			// Queues a download without playing it. Live streams and items that are not
			// downloadable are skipped.
			case 12:

				if (playlist != null) {

					AudioItem track = playlist.getItem(id);

					if ((track != null) && track.isDownloadable() && !track.type.isLive()) {

						if (cacheService != null) {

							cacheService.enqueueDownload(track.uri);
							return true;

						} else {

							Intent cacheIntent = new Intent(
									"fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
									track.uri);

							cacheIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY",
									false);

							startService(cacheIntent);

							return true;

						}

					}
				}

				return true;

			// Cancelling needs a bound cache service; without one the selection is consumed and
			// nothing happens.
			case 13:

				if (playlist != null && cacheService != null) {

					AudioItem track = playlist.getItem(id);

					if (track != null) {

						cacheService.cancelDownload(track.uri);
						return true;
					}
				}

				return true;

			case 14:
			case 15:
				playTrackAt(id);

				getEventName();
				getActivityTitleForAnalytics();

				return true;

			// Pauses only when the service holds this playlist and the row is its current track;
			// otherwise the selection is consumed without effect.
			case 16:

				if ((playerService != null) && (playlist != null)) {

					Playlist list = playerService.getPlaylist();

					if (playlist.isSamePlaylist(list) && playlist.isCurrentIndex(id)) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);

						Intent intent = new Intent(playerService.getPauseAction(),
								null,
								this,
								playerService.getClass());

						startService(intent);

						return true;

					}

				}

				return true;

			// Stop follows the same rule as pause: only the current track of the playlist the
			// service holds is affected.
			case 17:

				if ((playerService != null) && (playlist != null)) {

					Playlist list = playerService.getPlaylist();

					if (playlist.isSamePlaylist(list) && playlist.isCurrentIndex(id)) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);

						Intent intent = new Intent(playerService.getStopAction(),
								null,
								this,
								playerService.getClass());

						startService(intent);

						return true;

					}

				}

				return true;

			// Rewind. For the current track, the player seeks to 0 and the stored progress is
			// reset; for any other track only the stored progress in the cache service is reset.
			// The rows are redrawn when anything changed.
			case 18:

				if ((playerService != null) && (playlist != null)) {

					Playlist list = playerService.getPlaylist();

					boolean refreshList = false;

					if (playlist.isSamePlaylist(list) && playlist.isCurrentIndex(id)) {

						playerService.startIndex = 0;
						playerService.setAutoPlay(false);

						playerService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}

						refreshList = true;

					} else if (cacheService != null) {

						cacheService.setProgress(playlist.getUri(id), 0);

						refreshList = true;

					}

					if (refreshList) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}

					}

				}

				return true;

			// Deletes the cached copy, directly through the bound service or else through a DELETE
			// intent to AudioCacheService.
			case 19:

				if (playlist != null) {

					AudioItem track = playlist.getItem(id);

					if (track != null) {

						if (cacheService != null) {

							cacheService.deleteCached(track.uri);
							return true;

						} else {

							Intent cacheIntent = new Intent(
									"fr.norvivan.naturesounds.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI",
									track.uri);

							startService(cacheIntent);

							return true;

						}

					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio46145_activity_title);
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
		// Depends on the static parentChecker, so the answer comes from the shared theme check and
		// not from this instance.
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write settings screen. If the permission is now held, the stored
	 * storage request continues; if not, the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		
		if (requestCode == 50) {

			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					requestStoragePermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The order below matters: the controls stub is inflated before listeners are wired, the
		// RecyclerView is set up before any playlist is shown, and saved state is restored before
		// the playlist source is chosen, because the load age depends on it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio46145_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {

			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout, which
			// onToolbarSwatchReady later looks up.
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

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);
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

		// The layout must contain this RecyclerView; later code calls recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// using a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppNames.getIndex(this);
		}

		boolean showing = false;

		// A restored state brings back the track info dialog fields, the refresh flags and the
		// status text, so a rotated screen looks the same.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$;
			showing = showingTrackInfo;
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$

			if (pendingItem != null) {
				// A pending fetch counts as showing, so the playlist is loaded with a max age of 0
				// below.
				showing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
			fromNotification = intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
		}

		// Auto play is armed only on a fresh start that did not come from a notification, so
		// rotations and returns from the notification never restart playback.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// If the manager is already loading or expanding, no new request is sent; the
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the result.
		boolean playlistExpanding = Audio46145_PlaylistManager.isLoadingOrExpanding(this);

		if (!playlistExpanding) {

			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio46145_track_types,
							R.array.Audio46145_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed while the track info dialog is up or its
				// fetch is pending.
				loadPlaylist(!showingTrackInfo && !showing ? 86400000L : 0L);

			} else {

				// A playlist that cannot be expanded is built right away from the array resources,
				// with the saved shuffle and repeat modes, and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio46145/playlist_384335_266178_46145";

				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Audio46145_track_files,
						R.array.Audio46145_track_titles,
						R.array.Audio46145_track_descriptions,
						R.array.Audio46145_track_types);

				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();

				playlist = tracks.build();

				refreshList();

			}
		} else {

			if (savedInstanceState == null) {

				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio46145_track_types,
								R.array.Audio46145_track_files);

				// Keeps the refresh menu item when the list is expandable, even though the manager
				// is still busy.
				needRefresh = playlistExpandable;
			}

			if (Audio46145_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);

	}

	/**
	 * Ids for the managed dialogs: 2 is the track info dialog, 3 the progress dialog shown while
	 * its data is fetched.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Creates each managed dialog once. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog to fill. OK and cancel both clear showingTrackInfo. Cancelling the progress
	 * dialog cancels a running fetch and drops the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
	 * starts a refresh animation that was requested before refreshItem existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

		if (needRefresh) {

			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshAnimation();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled so its listener does not post a dialog to a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		playerService = null;

		super.onDestroy();
	}


	/**
	 * Options menu actions; handled stays true unless an item is not handled here, in which case
	 * the superclass gets it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				// The scroll position and playback state are saved before expanding, so
				// refreshList can restore the position when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.repeat_mode_all:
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

			// Prefers the service's now playing text, with the uri appended for remote items; then
			// the playlist's current item; then a text naming the app.
			case R.id.share: {

				String nowPlayingText = "";

				// Uses the service's track whenever it has one, even if it belongs to another
				// playlist.
				if (playerService != null && playerService.hasTrack()) {

					String trackTitle = playerService.getNowPlayingText();

					// The service's no_track placeholder is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = playerService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {

						if (nowPlayingText.length() > 0) {
							nowPlayingText += " "; //$NON-NLS-1$
						}

						nowPlayingText += currentItem.uri;

					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());

				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppNames.getName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				// handled stays false for both shuffle items, so after the mode is set the item
				// also goes to the superclass.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}

			case R.id.stop:

				if (playerService != null) {

					Intent intent = new Intent(playerService.getStopAction(),
							null,
							this,
							playerService.getClass());

					startService(intent);
				}

				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saving in onPause keeps the scroll position and playback state even when the activity is
		// not stopped cleanly afterwards.
		savePlaybackState();
		retainingInstance = false;

	}

	/**
	 * For the info dialog, each of the five sections shows its heading, divider and text only when
	 * its text is non-empty. For the progress dialog, this is where the fetch for pendingItem
	 * starts, with a task chosen by the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;
				String s;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {

					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					s = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);

					textView.setText(s);
				}

				View view;

				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}

				} else {

					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0))
				{

					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {

							// Posted so the scroll runs after layout, when the content height is
							// known; scrolling earlier could not reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});

						}

					}

				} else {

					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}

			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {

			final AudioItem item = pendingItem;

			if (item != null) {

				if (item.type.isLive()) {

					// A live stream is downloaded only when it is not the uri that last returned
					// nothing; a repeat request shows the dialog at once with empty metadata.
					if (isDifferentFromLastHtml(item.uri)) {

						pendingItem = item;
						MetadataTask.Listener receiver = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						Downloader task = new Downloader(receiver);
						pendingTask = task;
						task.execute(item.uri);

					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}

				} else {

					pendingItem = item;
					MetadataTask.Listener receiver = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};

					// Asset tracks are read from the APK through a file descriptor; any other
					// track goes to RemoteInfoTask with its uri.
					if (item.isAsset()) {

						AssetMetadataTask task = new AssetMetadataTask(receiver);
						pendingTask = task;

						try {

							String fileSpec = item.uri;

							String folder = (playlist != null) ? playlist.folder : null;

							if ((folder != null) && !"".equals(folder)) { //$NON-NLS-1$
								// A non-empty playlist folder prefixes the asset name, for example
								// folder "sounds" and uri "rain.mp3" give "sounds/rain.mp3".
								fileSpec = folder + "/" + fileSpec;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(fileSpec);

							task.execute(assetFd);

						} catch (IOException e) {
							// When the asset cannot be opened, the pending fields are cleared and
							// the progress dialog is removed on a posted run, after this prepare
							// call finishes.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {

								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});

							}
						}

					} else {

						RemoteInfoTask task = new RemoteInfoTask(receiver);
						pendingTask = task;

						task.execute(item.uri);

					}

				}

			} else {

				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a posted run.
				if (handler != null) {

					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});

				}

			}

		}

	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes before each display;
	 * a repeat mode outside the two named cases checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

		if (modeItem != null) {

			SubMenu subMenu = modeItem.getSubMenu();

			if (subMenu != null) {

				Playlist.ShuffleMode m = getShuffleMode();
				int id = (m == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;

				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}

			}

		}

		modeItem = menu.findItem(R.id.repeat_mode);

		if (modeItem != null) {

			SubMenu subMenu = modeItem.getSubMenu();

			if (subMenu != null) {

				Playlist.RepeatMode m = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (m) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}

			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 set the ringtone, notification or alarm sound, type 4, for the
	 * track position kept in pendingSoundType, but only when the first result is a grant. The
	 * pending pair is cleared after any result, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
			case 1:
				
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					
					setItemAsSound(pendingSoundType, 1);
				}
				
				break;
			
			case 2:
				
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					
					setItemAsSound(pendingSoundType, 2);
				}
				
				break;
			
			case 3:
				
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					
					setItemAsSound(pendingSoundType, 4);
					
				}
				
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingSoundType = -1;
		
	}

	/**
	 * Only expandable playlists are touched: an EXPANDED status leads to a new expansion, and
	 * SAVED to a load accepting data up to 24 hours old. Other statuses leave the playlist as it
	 * is.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio46145_PlaylistManager.getStatus(this);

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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is kept across a configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it shows; otherwise the value stored
	 * earlier is saved again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
		}

		outState.putString("LastBad7Html", lastFetchedHtml); //$NON-NLS-1$

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefresh); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$

	}

	/**
	 * Binds the cache and player services unless already bound or binding, registers the three
	 * local receivers once each, then refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (!playerBound && !playerBinding) {

			playerBinding = true;

			// The player is bound with the START action and PLAYER_TYPE 0; playerConnection does
			// the rest once the service is connected.
			Intent playerIntent = new Intent("fr.norvivan.naturesounds.audio.action.START",
					null,
					this,
					AudioService.class);

			playerIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE",
					0);

			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);

		}

		if (playerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");

			filter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
			filter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
			filter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();

			if (playerReceiver != null) {
				localBroadcastManager.registerReceiver(playerReceiver, filter);
			}

		}

		if (ringtoneReceiver == null) {

			IntentFilter filter =
					new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");

			filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}

		}

		if (playlistReceiver == null) {

			IntentFilter filter =
					new IntentFilter("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}

		}

		// Called before the player connection arrives, so the controls show an idle state until
		// onServiceConnected refreshes them again.
		refreshUiFromService();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so an
		// expansion in progress is not overwritten by the older list.
		if (playlistExpandable && !Audio46145_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;

		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbind from the player service
		if (playerBound || playerBinding) {
			// Both flags are checked, so a bind that is still waiting for its connection is also
			// released.
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}

		if (playerReceiver != null) {
			
			localBroadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null) {

			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so the next start looks up the views again instead of holding references across
		// the stop.
		trackTitleLabel = null;
		seekBar = null;

		stopTimeBlink();
		stopRefreshAnimation();

	}

	/**
	 * A swatch color other than -1 paints the controls bar, and the text color drives the accent
	 * through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {

			toolbarSwatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}

		}

		applyThemeColors(textColor);

	}

	/**
	 * An argument of -1 takes the accent from the toolbar theme's text color; any other value is
	 * used as the accent directly. iconColor is then the theme's inactive shade of that accent and
	 * tints the shuffle and repeat indicators, while accentColor tints the other controls and the
	 * labels.
	 */
	private void applyThemeColors(int swatchTextColor) {

		if (swatchTextColor == -1) {

			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}

		} else {
			accentColor = swatchTextColor;
		}

		iconColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarTheme), accentColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings cache entries in line with the files on disk and with the player, on a background
	 * thread. It reads the activity's playlist, player and cache service once at the start, then
	 * checks each track in order and stops early on cancel. It returns whether any entry changed,
	 * so onPostExecute redraws the rows once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio46145 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			AudioService playerService = activity.playerService;

			boolean hasUpdated = false;

			if ((playlist != null) && (activity.cacheService != null)) {

				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean hasInternetConnection = NetworkUtils.isAvailable();

				if (playerService != null) {

					boolean isPlayingSameList = playlist.isSamePlaylist(playerService.getPlaylist());
					// When the service holds another playlist, tracks are compared against an
					// empty item instead of the service's current track.
					AudioItem currentItem = isPlayingSameList ?
							playerService.getCurrentItem() :
							AudioItem.empty();

					int numTracks = playlist.size();
					for (int k = 0; k < numTracks; k++) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(k);

						if (item != null) {

							String cacheUri = item.uri;

							boolean hasCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(cacheUri)) {

								CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

								// A kept entry whose file is gone loses its keep flag. A
								// DOWNLOADED entry is marked kept when its file exists, or reset
								// to NONE when it does not. Storage being unavailable counts as
								// the file missing.
								if (cacheItem.keepInCache) {

									boolean localFileExists =
											storageAvailable && activity.cachedFileExists(cacheItem.fileName);

									if (!localFileExists) {

										activity.cacheService.setKeepInCache(cacheUri, false);
										hasUpdated = true;

									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean localFileExists =
											storageAvailable && activity.cachedFileExists(cacheItem.fileName);

									if (localFileExists) {

										activity.cacheService.setKeepInCache(cacheUri, true);

									} else {

										activity.cacheService.setStatus(cacheUri,
												CacheItem.CacheState.NONE);

									}

									hasUpdated = true;

								}

								CacheItem.CacheState currentState = cacheItem.state;

								// QUEUED entries are queued again only while there is a network
								// connection, and never for live or non-downloadable items.
								if (hasInternetConnection && (currentState == CacheItem.CacheState.QUEUED)) {

									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}

								} else if ((currentState == CacheItem.CacheState.PLAYING) ||
										(currentState == CacheItem.CacheState.STREAMING))
								{

									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track is set to STOPPED.
									if (!isPlayingSameList || !hasCurrentItem) {

										activity.cacheService.setStatus(cacheUri,
												CacheItem.CacheState.STOPPED);

										hasUpdated = true;

									}

								}

							}

							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change when
							// stopped.
							if (isPlayingSameList && hasCurrentItem) {

								CacheItem.CacheState state = null;

								if (playerService.isPlaying()) {

									if (playerService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}

								} else if (playerService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}

								if (state != null) {

									activity.cacheService.setStatus(cacheUri, state);
									hasUpdated = true;

								}

							}

						}

					}

				} else {

					// Without a bound player only the file checks run; playback states are left as
					// they are.
					int numTracks = playlist.size();

					for (int k = 0; k < numTracks; k++) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(k);

						if (item != null) {

							String cacheUri = item.uri;

							if (activity.cacheService.hasItem(cacheUri)) {

								CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

								if (cacheItem.keepInCache) {

									boolean localFileExists =
											storageAvailable && activity.cachedFileExists(cacheItem.fileName);

									if (!localFileExists) {
										activity.cacheService.setKeepInCache(cacheUri, false);
										hasUpdated = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean localFileExists =
											storageAvailable && activity.cachedFileExists(cacheItem.fileName);

									if (localFileExists) {

										activity.cacheService.setKeepInCache(cacheUri, true);

									} else {

										activity.cacheService.setStatus(cacheUri,
												CacheItem.CacheState.NONE);

									}

									hasUpdated = true;

								}

							}

						}

					}

				}

			} else if (playlist != null) {

				AudioCacheService service = activity.cacheService;

			}

			return Boolean.valueOf(hasUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean hasUpdated) {

			// A cancelled task never touches the list, because the activity may already be
			// stopped.
			if (!isCancelled()) {

				if (hasUpdated) {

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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// An AudioService receiver that notifies when the player changes
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// playlist's playback does not change these controls.
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
				
				// a media status update
				String strState = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
				intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws if the STATE extra is not a name in
				// AudioService.PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

				switch (state) {
					case Preparing:
						
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						stopTimeBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						
						break;

					case Stopped:

						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Stopped clears the title unless it already shows the no_track text.
						if ((statusText != null) && 
								!statusText.equals(getString(R.string.no_track))) {
							
							setTrackTitle(""); //$NON-NLS-1$
						}
						
						break;

					case Playing:
						refreshUiFromService();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					
					default:
						break;
				}

				// Rows are redrawn after every state change, so the row that shows the playing
				// track stays in step.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
				
				// a progress update
				if (seekBar != null) {
					
					// The SEEK_POSITION extra moves both the seek bar and the time label; 0 is
					// used when it is missing.
					int value =
							intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);

					seekBar.setProgress(value);
					
					String timeText = TimeFormatter.format(value);
					
					setCurrentTimeText(timeText);
				}

			} else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While stopped, a new text is blanked when the title
				// holds something other than no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					
					if ((playerService != null) &&
							(playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && 
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = ""; //$NON-NLS-1$
					}
					
				}
				
				setTrackTitle(nowPlayingText);
				
			} else if (!"fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
				
				// an error occurred
				String message =
						intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
				
				if (message != null) {
					setTrackTitle(message);
				}
				
			}
			
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in
			// onStart.
			if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action);
			}
			
		}
		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reacts to the manager's results. A loaded or expanded list replaces the activity's
			// playlist with the stored modes applied, is synced into the service and shown.
			// NOT_LOADED starts an expansion. An expansion error stops the refresh animation.
			String action = intent.getAction();

			if ("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// An audio playlist was loaded
				boolean isPlayingSameList =
						(playerService != null) &&
								(playerService.getPlaylist() == null ||
										playerService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio46145_PlaylistManager.getCurrentPlaylist();

				if (list != null) {

					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					// A freshly loaded list is saved again at once, carrying the modes just
					// applied.
					savePlaylist();

					if (isPlayingSameList) {

						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}

					refreshUiFromService();

					if ((playerService != null) && Audio46145.this.isPlayingCurrentPlaylist()
							&& (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}

				}

			} else if ("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// With no saved list available, the playlist is rebuilt through expansion, which
				// also saves it afterwards.
				expandPlaylist();

			} else if ("fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isPlayingSameList =
						(playerService != null) &&
								(playerService.getPlaylist() == null ||
										playerService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio46145_PlaylistManager.getCurrentPlaylist();

				if (list != null) {

					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (isPlayingSameList) {

						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}

				}

				// The refresh animation stops whether or not the manager returned a list.
				stopRefreshAnimation();

			} else if (!"fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "fr.norvivan.naturesounds.Audio46145.PlaylistManager.broadcast.ERROR".equals(action)) {

				// an error occurred
				String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");

				if (status != null) {

					// Enum.valueOf throws on a STATUS string that is not a PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status)) {

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}

				}

			}
		}

	}

	private void startTimeBlink() {

		if (blinker != null) {
			blinker.start();
		}

	}

	/**
	 * Stops only once the label has been looked up, and makes it visible again so a stop between
	 * ticks never leaves it hidden.
	 */
	private void stopTimeBlink() {

		if ((blinker != null) && (currentTimeTextView != null)) {

			blinker.stop();
			currentTimeTextView.setVisibility(View.VISIBLE);
		}

	}

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Also looks the seek bar up if needed, since onStop nulls it.
	 */
	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The stored REPEAT_MODE wins, with OFF as its default; valueOf throws on an unknown name. The
	 * playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences sp = getAudioPreferences();

		if (sp != null) {

			String s =
					sp.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());

			mode = Playlist.RepeatMode.valueOf(s);
		}

		if (mode == null) {

			if (playlist != null) {

				return playlist.repeatMode;

			}

			if (playerService != null) {

				return playerService.getRepeatMode();

			}

			mode = Playlist.RepeatMode.OFF;

		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as its
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences sp = getAudioPreferences();

		if (sp != null) {

			String s =
					sp.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());

			mode = Playlist.ShuffleMode.valueOf(s);
		}

		if (mode == null) {

			if (playlist != null) {

				return playlist.shuffleMode;

			}

			if (playerService != null) {

				return playerService.getShuffleMode();

			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;

		}

		return mode;
	}

	/**
	 * Asks the manager to rebuild the playlist from the array resources and save it afterwards.
	 * Before the intent is sent, the manager's shared current playlist is set to an empty
	 * expander-built list with this activity's key and modes. The animation runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46145.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio46145_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio46145/playlist_384335_266178_46145";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		// setCurrentPlaylist is static state read by the manager service and by the receiver when
		// PLAYLIST_EXPANDED arrives.
		Audio46145_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio46145_track_files);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio46145_track_titles);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio46145_track_descriptions);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio46145_track_types);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46145_playlist.json");
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The manager saves whatever playlist it holds, so the activity's list, which may be null, is
	 * set on it before the SAVE intent is sent.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46145.PlaylistManager.action.SAVE",
				null,
				this,
				Audio46145_PlaylistManager.class);

		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46145_playlist.json");

		Audio46145_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Without the menu item, the request is kept in progressWhenReady and started by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}

	}

	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. When it holds this playlist, the seek bar is
	 * enabled and set from the duration and position, the title is updated when needed and the
	 * one-second updater starts while playing. Otherwise everything resets to no_track and 0:00.
	 * It returns early when the layout has no seek bar.
	 */
	private void refreshUiFromService() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if ((playerService != null) && isPlayingCurrentPlaylist()) {

			seekBar.setEnabled(true);

			if (playerService.hasTrack()) {

				seekBar.setMax(playerService.getDuration());

				// The title is rewritten only when the label has not been looked up, which
				// playTrackAt forces by nulling it, or when nothing or no_track is shown.
				if ((trackTitleLabel == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(playerService.getNowPlayingText());
				}

				int position = playerService.getPosition();
				String timeText;

				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}

				setCurrentTimeText(timeText);

				int duration = playerService.getDuration();
				// A duration of -1 shows 0:00 as the total time.
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if (playerService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}

			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on each refresh.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

					// Only changes made by the user seek; progress set by the updater or by
					// broadcasts does not, which avoids seeking in a loop. The label follows the
					// drag even when nothing is seeked.
					if (fromUser && (playerService != null)) {

						if (isPlayingCurrentPlaylist()) {
							playerService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(playerService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Creates the adapter on first use or hands it the new playlist, scrolls to the first visible
	 * row stored by savePlaybackState, then uses any pending auto play request once both a
	 * playlist and a service exist.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio46145));

		} else {

			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}

		}

		// getPreferences gives this activity its own private file, apart from the audio
		// preferences that hold shuffle and repeat.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}

		if ((playlist != null) && (playerService != null)) {

			if (autoPlayTrack >= 0) {

				boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

				// Auto play starts only when the service is stopped, or paused on another
				// playlist, so a track the user paused is never restarted.
				if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else {

				// Nothing is pending, so the method returns without touching autoPlayPending.
				if (!autoPlayPending) {
					return;
				}

				boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}

			}

			autoPlayPending = false;

		}

	}

	/**
	 * Opens one named preferences file; any activity that opens the same name shares these shuffle
	 * and repeat settings.
	 */
	private SharedPreferences getAudioPreferences() {

		SharedPreferences sp = getSharedPreferences("fr.norvivan.naturesounds.AudioActivity",
				Context.MODE_PRIVATE);

		return sp;
	}

	/**
	 * Stores the first fully visible row and, when there is a playlist, its playback state and
	 * current index in the activity's private preferences.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// RecyclerView.NO_POSITION, -1, occurs for example with an empty list, and is stored
			// as 0 so refreshList scrolls to the top.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {

					editor.putInt("listIndex", index); //$NON-NLS-1$

					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$

					}

					editor.commit();
				}
			}

		}

	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return (playerService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(playerService.getPlaylist());
	}
}
