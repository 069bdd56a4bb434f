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
import android.graphics.Color;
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
 * One activity for this playlist: it binds to AudioService for playback and to AudioCacheService
 * for downloads, and listens to local broadcasts from both services and from the playlist manager
 * between onStart and onStop.
 */
public class Audio46109 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {	
	private static boolean enabledByDefault = true;
	
	/** Object used to check the theme. */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    
	/** The color of the toolbar. */
	private int toolbarColor;

	/** The text on the first line. */
	private String statusText;
	
	/** The audio service, this can be null. */
	private AudioService audioService;
	
	/** Receives broadcasts sent by the audio service. */
	private AudioServiceReceiver audioReceiver;
	
    /** The audio service cache. */
    private AudioCacheService cacheService;
    
    /** The status of the connection to the cache service. */
	private boolean cacheBound;

    /** Receives broadcasts sent by SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receives broadcasts sent by Audio46109_PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;
    
    /** Used to receive broadcasts from this app's services. */
   	private LocalBroadcastManager localBroadcast;
    
    /** An AsyncTask that synchronizes the cache states of the tracks. */
    private CacheSyncTask cacheTask;
    
    /** The view of the track info dialog. */
    private View trackInfoView;
    /**
     * The track info strings and scroll position below are saved in onSaveInstanceState and
     * restored in onCreate, so the dialog survives rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /** The track whose info is being fetched. */
    AudioItem pendingTrackInfoItem;
    
    /** An AsyncTask to download metadata for the current track. */
    MetadataTask trackInfoTask;
	
	/**
	 * Remember the most recent html string that didn't have metadata so we don't
	 * download from that URL again: it just gives the same result.
	 */
	volatile String lastBadHtml;

	/** True if the playlist is able to be updated remotely. */
	private boolean playlistExpandable;
    
	/** True if opening this activity should also start playback. */
	private boolean autoPlayOnStart;

	/**
	 * Flag to distinguish a configuration change from an exit. True if onRetainCustomNonConfigurationInstance was
	 * called.
	 */
	private boolean retainingConfig;

	/** The list of tracks. */
	protected RecyclerView playlistView;

	/** The layout manager of the track list. */
	protected LinearLayoutManager layoutManager;

	/** The button to start a playlist refresh. */
	private MenuItem refreshItem;

	/** True if the refresh icon should be animating. */
	private boolean refreshPending;

	/** True if the layout includes a Refresh action. */
	private boolean needRefreshAction;
	
	/** True if we should be showing track info. */
	boolean showingTrackInfo;

	/** The playlist to play. */
	private Playlist playlist;

	/** Copy of an incoming intent extra. */
	private int autoPlayTrack = -1;

	/** Cleared when the cache service disconnects. */
	private CacheConnection pendingCacheConnection;

	/** Shows progress in playing the current track. */
	private SeekBar seekBar;

	/** The text that shows the time elapsed in the current track. */
	private TextView currentTimeView;

	/** The text that shows the total time of the current track. */
	private TextView totalTimeView;

	/** The text that shows the title of the current track or the contents of onStatusChanged calls. */
	private TextView trackTitleView;

	/** The button that starts playback. */
	private ImageButton playButton;

	/** The button that pauses playback. */
	private ImageButton pauseButton;

	/** The source id, used to look up the app name. */
	int sourceId = -1;
	
	/** The type of player to use. */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** A Toast to display feedback. */
	private Toast toast = null;

	/** The color to use for active images. */
	private int activeColor = 0xdfffffff;

	/** The color to use for images in their normal (off) state. */
	private int inactiveColor = 0xdfffffff;
	

	/**
	 * -1 means no system-sound request is pending. These fields hold the request across the
	 * permission dialog and the write-settings screen.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
    
	/** True if the AudioService connection has succeeded. */
	private boolean serviceBound = false;

	/** True if the AudioService connection has been requested. */
	private boolean serviceBinding = false;
	
	/** True if the context menu should include the Set as ringtone item. */
	private boolean ringtoneEnabled = true;
	
	/** True if the context menu should include the Set as notification sound item. */
	private boolean notificationEnabled = true;
	
	/** True if the context menu should include the Set as alarm sound item. */
	private boolean alarmEnabled = true;
	
	/** True if the context menu should include the Share item. */
	private boolean shareEnabled = true;
	
	/** True if the menu should include the Share item. */
	private boolean shareMenuEnabled = true;
	
	/** True if we are in the On part of a blink cycle. */
	private boolean blinkVisible = false;
	
	/**
	 * The Handler is created during field initialisation, so its runnables run on the thread that
	 * constructs the activity.
	 */
	private final Handler mainHandler = new Handler();

	/** The initial value of the Display Rotation */
    private int displayRotation = -1;

	/** Identifies the Set As Ringtone context menu item. */
	private static final int SET_RINGTONE_CONTEXT_ITEM = 1;

	/** Identifies the Set as Notification Sound context menu item. */
	private static final int SET_NOTIFICATION_SOUND_CONTEXT_ITEM = 2;

	/** Identifies the Set as Alarm Sound context menu item. */
	private static final int SET_ALARM_SOUND_CONTEXT_ITEM = 3;

	/** Identifies the Share context menu item. */
	private static final int SHARE_CONTEXT_ITEM = 4;

	/** Identifies the Show Track Info context menu item. */
	private static final int SHOW_TRACK_INFO_CONTEXT_ITEM = 6;

	/** Identifies the Download Track context menu item. */
	private static final int DOWNLOAD_TRACK_CONTEXT_ITEM = 11;

	/** Identifies the Queue for Download Track context menu item. */
	private static final int QUEUE_FOR_DOWNLOAD_CONTEXT_ITEM = 12;

	/** Identifies the Cancel Download or Queue context menu item. */
	private static final int CANCEL_DOWNLOAD_CONTEXT_ITEM = 13;

	/** Identifies the Play context menu item. */
	private static final int PLAY_ITEM_CONTEXT_ITEM = 14;

	/** Identifies the Play context menu item when the track is streaming. */
	private static final int PLAY_STREAM_CONTEXT_ITEM = 15;

	/** Identifies the Pause context menu item. */
	private static final int PAUSE_CONTEXT_ITEM = 16;

	/** Identifies the Stop context menu item. */
	private static final int STOP_CONTEXT_ITEM = 17;

	/** Identifies the Set Bookmark context menu item. */
	private static final int SET_BOOKMARK_CONTEXT_ITEM = 18;
	
	/** Identifies the Clear Downloaded context menu item. */
	private static final int CLEAR_DOWNLOADED_CONTEXT_ITEM = 19;


	
	/** Creates a string used to describe the current track. */
	private String buildNowPlayingText(AudioItem audioItem) {
		// An item with no title and no location gives "", which does not go through listening_to.
		String nowPlayingText = "";
		if (audioItem != null) {
			
			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					// There's no title but there's a location.
					// The location becomes the full description.
					nowPlayingText = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
		
				nowPlayingText = title;
				if (hasAlbum || hasArtist || hasYear) {
					// Example: title "Rain", album "Woods", artist "Choir" gives "Rain (Woods,
					// Choir)". With only a year it gives "Rain (1999)".
					nowPlayingText += " (";
					if (hasAlbum) {
						// Album.
						nowPlayingText += album;
						if (hasArtist) {
							// Album, artist.
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							// Album, artist, year.
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						// No album; artist.
						nowPlayingText += artist;
						if (hasYear) {
							// No album; artist, year.
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						// No album; no artist; year.
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
				
				// The location is appended after a space when the item shows its location.
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						// There's a title.
						nowPlayingText += " " + audioItem.uri;
					} else {
						// There's no title but there's a location.
						// The location becomes the full description.
						nowPlayingText = audioItem.uri;
					}
				}
			}
		}
		
		return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
	}



    /** Starts playback of the selected track. */
	@Override
	public void onItemClick(int itemIndex) {
		// Negative positions are ignored.
		if (itemIndex < 0) return;
		playTrack(itemIndex);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/** Creates the context menu for the selected list item. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		// Invalid positions get no menu at all. A null item still gets the sound and share actions
		// but no Track Info entry.
		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(pos);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// The group id carries the action constant and the item id carries the track position;
			// onContextItemSelected reads them back the same way, so both must stay in step.
			// Positions are never -1 here, which keeps the itemId == -1 check there free for items
			// this menu did not add.
			menu.add(SHOW_TRACK_INFO_CONTEXT_ITEM, pos, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone item is only offered on phone devices; setTrackAsSound refuses ringtones
		// elsewhere as well.
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(SET_RINGTONE_CONTEXT_ITEM, pos, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(SET_NOTIFICATION_SOUND_CONTEXT_ITEM, pos, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(SET_ALARM_SOUND_CONTEXT_ITEM, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(SHARE_CONTEXT_ITEM, pos, 0, R.string.audio_context_menu_share);
		}
	}
	
	/** Sets a track as a system sound, asking for the storage permission first if needed. */
	private void setTrackSoundWithPermission(int ringtoneType, int trackIndex) {
		// The action constant doubles as the permission request code, so
		// onRequestPermissionsResult can route the result by SET_RINGTONE_CONTEXT_ITEM,
		// SET_NOTIFICATION_SOUND_CONTEXT_ITEM or SET_ALARM_SOUND_CONTEXT_ITEM. Both fields are
		// stored before any dialog opens, because the dialog callbacks and the permission result
		// read them later. Every exit path resets them to -1.
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// One listener serves every button, so it switches on the button
								// id. Anything other than OK discards the pending request.
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// The user clicked OK.
										ActivityCompat.requestPermissions(Audio46109.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// The user clicked Cancel.
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										// The user cancelled the dialog.
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// The user cancelled the dialog.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Request the WRITE_EXTERNAL_STORAGE permission. The result will be called back in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// You can use the API that requires the permission.
			switch (ringtoneType) {
				case SET_RINGTONE_CONTEXT_ITEM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_CONTEXT_ITEM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_CONTEXT_ITEM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is done, so nothing stays pending.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/** Loads the saved playlist in the background. */
	private void loadPlaylist(long ageMilliseconds) {
		// The MAX_AGE_MILLISECS extra limits how old a saved playlist may be. The file name must
		// match the one used by savePlaylist and expandPlaylist.
		Intent loadIntent = new Intent("fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.LOAD", null, this, Audio46109_PlaylistManager.class);
		loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46109_playlist.json");
		loadIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(loadIntent);
	}

    /** Fills the track info strings from the track and its metadata. */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackInfo) {
		// A null result and the shared empty() instance both mean "no metadata". The comparison
		// is by identity.
		if (!audioItem.type.isLive() || trackInfo == null || trackInfo == TrackMetadata.empty()) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		} else {
			String crlf = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0) {
				// The metadata title goes under the track title after a blank line, for example
				// "Rain", a blank line, then "Live from the woods".
				trackInfoTitle = audioItem.title + crlf + crlf
						+ trackInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			// Any non-zero online value counts as online. The listener counts and bitrate follow
			// on separate lines.
			trackInfoShoutcast = getString(trackInfo.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ crlf
					+ getString(R.string.metadata_current_listeners,
			trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ crlf
					+ getString(R.string.metadata_peak_listeners,
			trackInfo.peakListeners)
					+ crlf
					+ getString(R.string.metadata_max_listeners,
			trackInfo.maxListeners)
					+ crlf
					+ getString(R.string.metadata_bitrate,
			trackInfo.bitrate);
		}

		// Artist, album and year come from a file's tags; without them those rows stay hidden in
		// the info dialog.
		trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
		trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
		trackInfoYear = trackInfo != null ? trackInfo.year : "";
		trackInfoDescription = audioItem.description;
	}

	/** Shows track info. */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
		// Both fields are cleared first so onSaveInstanceState no longer stores a pending fetch
		// once the result has arrived.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		// The dialog calls are posted to mainHandler so they run on the thread that created the
		// handler, whichever thread delivers the metadata.
		if (mainHandler != null) {
			// Cancel any progress dialog that is still visible.
			mainHandler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed before dialog 2 is shown, so only one of them
					// is visible at a time.
					removeDialog(3);

					// Create strings for track info.
					fillTrackInfo(audioItem, trackInfo);

					// Reset the scroll position.
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the views only when it is set.
					showingTrackInfo = true;
					
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/** Changes the colors of the shuffle indicator to reflect the new value. */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps whatever drawable is showing and only recolours it.
			case SHUFFLE:
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/** Sets the playlist mode in the adapter and saves it in the shared preference. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		// The local copy is shuffled first, so the hasSameOrder check below compares against the
		// new order.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
						: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// If we're generating a new shuffled track order,
				// update the other copy as well so the new order is consistent.
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					// The playlist order is already consistent. There's nothing more to do.
				} else {
					// The service copy is reshuffled only when its order differs from the local
					// one, which keeps both copies in the same order.
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The mode is stored by enum name, and getShuffleMode reads it back with valueOf.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}
	
	/** Changes the colors of the repeat mode indicator to reflect the new value. */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/** Sets the repeat mode in the adapter and saves it in the shared preference. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}
	
	/** Asks the user for OK or Cancel. */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.ok, confirmListener)
		.setNegativeButton(android.R.string.cancel, confirmListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/** Updates the play and pause buttons. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this playlist is the one playing. Otherwise play shows, so
		// exactly one of the two is visible.
		boolean isThisPlaylistPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /** Returns true if the cache service has a file for the given name. */
    private boolean isCachedFile(String uri) {
    	// The file must both be known to the cache service and exist on disk. An unbound service
    	// or an empty URI gives false.
    	return cacheService != null
    			&& uri != null && uri.length() > 0
    			&& (new File(cacheService.getCachePath(uri))).exists();
    }
	
    /** Returns false if the URL is the last one known to have no metadata. */
	private boolean isNewHtml(String html) {
		// A null location is never new, so it never starts a download.
		return html != null && !html.equals(lastBadHtml);
	}
    
	
	
	/** Asks the user to allow this app to write system settings. */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// The user clicked OK.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings screen for this app only.
							intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
							// The result arrives in onActivityResult under request code 50.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// The user clicked Cancel.
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							// The user cancelled the dialog.
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// The user cancelled the dialog.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track selected
	 * when the service is playing the same playlist.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		// Without a service or a playlist there is nothing to merge.
		if (audioService == null || newPlaylist == null) return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// prepare runs before the equals and isSamePlaylist comparisons below.
			Playlist.prepare();
			// If the service already holds the same playlist as this activity, the current index
			// is already right and the search below is skipped.
			boolean alreadyCustomized = servicePlaylist.equals(playlist);
			if (!alreadyCustomized) {
				// When the service is playing some other playlist, the service is left untouched:
				// no index is copied and no playlist is handed over.
				boolean containsServicePlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
				if (!containsServicePlaylist) {
					return;
				}
				
				// Find the index of the current track in the old playlist.
				int oldIndex = servicePlaylist.getCurrentIndex();
				
				// If the track didn't change, reuse the index.
				if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
					// Search the new playlist for the current track itself.
					AudioItem item = audioService.getCurrentItem();
		
					if (item != null) {
						// Find a matching item in the playlist.
						oldIndex = newPlaylist.indexOf(item);
						if (oldIndex == -1) {
							// The current track was not found in the playlist.
							// Try searching for its location instead.
							oldIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						oldIndex = -1;
					}
				}
		
				// Set the current track.
				if (newPlaylist.isValidIndex(oldIndex)) {
					// An index not found in the new playlist is never applied, so the new playlist
					// keeps its own current index.
					newPlaylist.setCurrentIndex(oldIndex);
				}
			}
			
			// The service's player state is copied over so the incoming playlist does not reset
			// play or pause state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// The service always receives the new playlist unless it was playing a different one, and
		// it starts from position 0.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
    }
    
	/** Shows a simple toast. */
	private void showToast(String toastText) {
		if (toastText == null || toastText.length() <= 0) {
			return;
		}

		// The same Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}

    /** Apply colors to views based on the swatch color. */
	private void applyThemeColors(int swatchTextColor) {
		// White is treated as a missing swatch. A genuine white text colour therefore also falls
		// back to the toolbar theme colour.
		if (swatchTextColor == Color.WHITE) {
			// No swatch color is available. Use the color of the toolbar theme.
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, resId));
			}
		} else {
			activeColor = swatchTextColor;
		}
		
		// inactiveColor equals activeColor unless the toolbar theme resolves, in which case it is
		// derived from activeColor by getInactiveColor.
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, resId), activeColor);
		}

		ImageView button;
		TextView textView;
		
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/** Sets the audio file as a system sound. */
	private void setTrackAsSound(int trackId, int type) {
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and ringtone only on a phone. Each failure shows a long toast and returns.
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String typeName = getSoundTypeLabel(type);
			String setSoundText = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, setSoundText, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A null playlist and an invalid index give different messages. An invalid index leaves
		// audioItem null.
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackId)) {
				audioItem = playlist.getItem(trackId);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.type.isLive()) {
			String typeName = getSoundTypeLabel(type);
			String setSoundText = getString(R.string.unable_to_set_live_stream, typeName);
			Toast.makeText(this, setSoundText, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			int duration = Toast.LENGTH_LONG;
			String setText = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, setText, duration).show();
			return;
		}

		// The actual write happens in SetRingtoneService. Its result comes back to
		// SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {			
			currentTimeView.setText(timeString);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// The binder must be a ServiceBinder; the cast throws for any other binder.
			ServiceBinder binder = (ServiceBinder) baseBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					// Start blinking the timer.
					startBlinking();
				}
			}
			
			if (playlist == null || audioService == null) {
			} else {
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist. If the service already plays the
				// same playlist, its instance is adopted instead, so both sides share one current
				// index.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the start intent takes priority over auto-play of track
				// 0. Both flags are cleared so auto-play happens only once per launch.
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
			
			// The indicators are refreshed after connecting, because the mode getters fall back to
			// service values when the preferences file is unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Audio46109_cache.dat");

			// Brings the cache states in line with the playlist and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio46109.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheConnection = null;
		}
	};
	
	/** Animates the timer when the player is paused. */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time. Each tick flips the flag,
        // and nothing changes while currentTimeView is null.
        public void run() {
        	if (currentTimeView != null) {
        		if (blinkVisible) {
        			currentTimeView.setVisibility(View.VISIBLE);
        		} else {
        			currentTimeView.setVisibility(View.INVISIBLE);
        		}
        		blinkVisible = !blinkVisible;
        	}
        }
    });
    
	/** Updates the progress bar once per second to show playback progress. */
	private Runnable progressUpdater = new Runnable() {
		// The updater reposts itself every 1000 ms only while playing, so a pause or stop ends the
		// cycle.
		public void run() {
			// Update the position and time values.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The time text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
		
					if (audioService.isPlaying()) {
						// Send the update call 1000 milliseconds in the future.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** Responds to messages sent from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts about a playlist other than this one are ignored, so another screen's
			// playback does not change this one.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
				intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. valueOf throws for null or
				// unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						String noTrackString = getString(R.string.no_track);
						// The title is cleared only when it is showing something other than the
						// no-track text.
						if (statusText == null || statusText.equals(noTrackString)) {
							// No change.
						} else {
							// Clear the track title text until a new track is playing.
							setTrackTitle("");
						}
						break;
					// A track being prepared counts as playing for the buttons, and the time
					// resets to 0:00.
					case Preparing:
						if (audioService != null) {
							String trackTitleText = audioService.getNowPlayingText();
							setTrackTitle(trackTitleText);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				
				// Update track highlight and play icon.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// Playback has stopped, so clear the title text.
					nowPlayingText = "";
				}
				// An empty now-playing text becomes the no-track string. When playback has
				// stopped, a non-empty text is replaced by "" unless the no-track string is
				// already showing.
				setTrackTitle(nowPlayingText);
			} else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for track changes.
			} else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	};

	/** Receives messages sent from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

    /** Synchronizes the cache states of the playlist tracks in the background. */
	final class CacheSyncTask extends AsyncTask {
		// Activity that contains the list.
		Audio46109 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			// The activity field must be set before execute, because this method dereferences it.
			// If there is no playlist or no cache service, nothing changes.
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean networkAvailable = NetworkUtils.isAvailable();
				
				if (audioService != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(
							audioService.getPlaylist());
					// empty() stands in when another playlist is playing, so isCurrentItem is then
					// false for every track.
					AudioItem currentItem = AudioItem.empty();
					if (playlistIsPlaying) {
						currentItem = audioService.getCurrentItem();
					}
					
					// Process the list of tracks.
					int trackCount = playlist.size();
					// The loop checks isCancelled on every track, so onStop's cancel ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						
						String uri = audioItem.uri;
						
						// Does this track item correspond to the current UI item?
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						
						// Update the cache state.
						if (activity.cacheService.hasItem(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);
							// A file is kept in the cache only with the storage available and only
							// while the file still exists on disk.
							if (item.keepInCache) {
								// Do we want to keep this file in the cache?
								boolean shouldKeep = storageAvailable
										&& activity.isCachedFile(item.fileName);
		
								if (!shouldKeep) {
									activity.cacheService.setKeepInCache(uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// Do we want to add this file to the cache?
								boolean shouldKeep = storageAvailable
										&& activity.isCachedFile(item.fileName);
		
								// A DOWNLOADED track becomes either kept or NONE, so changed is
								// set in both cases.
								if (shouldKeep) {
									activity.cacheService.setKeepInCache(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = item.state;
							// Queued downloads are re-enqueued only when a network is available,
							// and only for remote tracks that are not live.
							if (networkAvailable
									&& state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
									// Queue the download again.
									activity.cacheService.enqueueDownload(audioItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// A track left marked as playing or streaming becomes STOPPED
								// unless it is the current track of the playlist being played.
								if (!playlistIsPlaying || !isCurrentItem) {
									// The song has stopped playing, but the cache
									// thinks it's still playing.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// The current track's state comes last, so it overrides any stale state
						// set above.
						if (playlistIsPlaying && isCurrentItem) {
							// It's the current track, so show the correct state.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}	
				} else {
					// Process the list of tracks.
					int trackCount = playlist.size();
					// Without the audio service, only the keep-in-cache rules run. Play states are
					// left as they are.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						
						String uri = audioItem.uri;
						
						// Update the cache state.
						if (activity.cacheService.hasItem(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);
							if (item.keepInCache) {
								// Do we want to keep this file in the cache?
								boolean shouldKeep = storageAvailable
										&& activity.isCachedFile(item.fileName);
		
								if (!shouldKeep) {
									activity.cacheService.setKeepInCache(uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// Do we want to add this file to the cache?
								boolean shouldKeep = storageAvailable
										&& activity.isCachedFile(item.fileName);
		
								if (shouldKeep) {
									activity.cacheService.setKeepInCache(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}	
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			// The Boolean tells onPostExecute whether the list needs to be redrawn.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never touches the adapter.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/** Responds to messages sent from SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Responds to messages sent from Audio46109_PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/** Updates the list of options. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		if ("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get the new playlist and copy repeat and shuffle properties.
				boolean replaceServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle modes are read before playlist is replaced, because the
				// fallback in getRepeatMode and getShuffleMode looks at the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist managerPlaylist = Audio46109_PlaylistManager.getCurrentPlaylist();
	    		if (managerPlaylist != null) {
	    			playlist = managerPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again at once, while an expanded one is not. For
					// expansion the EXPAND intent already asks the manager to save after
					// expanding.
					savePlaylist();
					
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Start blinking the timer.
							startBlinking();
						}
					}
	    		}
            } else if ("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Update the playlist from the source.
                expandPlaylist();
            } else if ("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get the new playlist and copy repeat and shuffle properties.
				boolean replaceServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist managerPlaylist = Audio46109_PlaylistManager.getCurrentPlaylist();
	    		if (managerPlaylist != null) {
	    			playlist = managerPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
	    		}

	    		// The animation stops even when the manager has no playlist, so the refresh action
	    		// never keeps spinning.
	    		stopRefreshAnimation();
            } else if ("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
	    			// The STATUS extra must name a PlaylistStatus constant. Only an expansion
	    			// error stops the refresh animation.
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	    			switch (status) {
			    		case ERROR_LOADING:
			    		case ERROR_SAVING:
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 means the item was not added by onCreateContextMenu, so the superclass handles it.
		if (itemId == -1) {
			// The item ID is invalid, so let the superclass process this event.
			return super.onContextItemSelected(item);
		}
		
		int trackId = itemId;
		// The group id selects the action; see onCreateContextMenu.
		switch (item.getGroupId()) { 
			case SET_RINGTONE_CONTEXT_ITEM:
				if (ringtoneEnabled) {
					// Setting a system sound needs two grants in turn: write settings first, then
					// external storage in setTrackSoundWithPermission.
					if (canWriteSettings()) {
						setTrackSoundWithPermission(SET_RINGTONE_CONTEXT_ITEM, trackId);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_CONTEXT_ITEM, trackId);
					}
				}
				break;
			case SET_NOTIFICATION_SOUND_CONTEXT_ITEM:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setTrackSoundWithPermission(SET_NOTIFICATION_SOUND_CONTEXT_ITEM, trackId);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_CONTEXT_ITEM, trackId);
					}
				}
				break;
			case SET_ALARM_SOUND_CONTEXT_ITEM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setTrackSoundWithPermission(SET_ALARM_SOUND_CONTEXT_ITEM, trackId);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_CONTEXT_ITEM, trackId);
					}
				}
				break;
			case SHARE_CONTEXT_ITEM: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							
							if (nowPlayingText.length() == 0) {
								String appName = AppNames.getName(this, sourceId);
								nowPlayingText = getString(R.string.listening_to, appName);
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case DOWNLOAD_TRACK_CONTEXT_ITEM: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Two separate codes from RequestCodes.next() keep the autoplay and load
						// PendingIntents distinct. With flags 0, a matching PendingIntent would be
						// reused along with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						// Play the track when the download is ready.
						Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
						// itemId equals trackId here, the position in this activity's playlist.
						playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX",
								Audio46109_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
						}
						Intent loadIntent = Audio46109_PlaylistManager.buildLoadIntent(this, "Audio46109_playlist.json");
						playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// When the cache service is bound it is called directly. Otherwise an
						// intent starts it, which works without a binding.
						if (cacheService != null) {
							// Download the file in the background.
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
							downloadIntent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case QUEUE_FOR_DOWNLOAD_CONTEXT_ITEM: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							// Download the file in the background.
							cacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
							intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_CONTEXT_ITEM: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackId);
					if (audioItem != null) {
						// Cancel the download.
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case PLAY_ITEM_CONTEXT_ITEM:
			case PLAY_STREAM_CONTEXT_ITEM:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_CONTEXT_ITEM: {
				if (audioService != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					boolean isThisTrackPlaying = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (isThisTrackPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case STOP_CONTEXT_ITEM: {
				if (audioService != null) {
					boolean isThisTrackPlaying = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (isThisTrackPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case SET_BOOKMARK_CONTEXT_ITEM: {
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean isThisTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					
					// For the playing track the position is also moved back to 0. Otherwise only
					// the saved progress in the cache is reset.
					if (isThisTrackPlaying) {
						// The track is playing, so just skip to the beginning.
						// Clear any saved bookmark location.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CLEAR_DOWNLOADED_CONTEXT_ITEM: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackId);
					if (audioItem != null) {
						// Delete the downloaded file.
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case SHOW_TRACK_INFO_CONTEXT_ITEM: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackId);
					if (audioItem != null) {
						audioItem.type.isLive();
						
						// Show a progress dialog while getting track info.
						pendingTrackInfoItem = audioItem;
						// Showing dialog 3 makes onPrepareDialog start the metadata fetch.
						showDialog(3);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the interface to send intents locally.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio46109_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it with one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Save references to the play and pause buttons. Will use them to show the correct one.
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
		
		// Find the list view of tracks.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// R.id.recycler must exist in audio_main; later code uses playlistView without a null
		// check.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		if (sourceId == -1) {
			sourceId = AppNames.getIndex(this);
		}
		
		// True if track info was showing or being fetched.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// "LastBad7Html" must match the key written in onSaveInstanceState. Every key read
			// here has a matching put there.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A track whose fetch was still in flight comes back here. Preparing dialog 3 again
			// restarts the fetch.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean isFromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			isFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only happens on a fresh launch that did not come from the notification. After
		// a rotation savedInstanceState is non-null, so playback is not restarted.
		autoPlayOnStart = savedInstanceState == null && !isFromNotification;
		
		if (!Audio46109_PlaylistManager.isLoading(this)) {
			// No playlist is saved yet.
	    	playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio46109_track_types,
					R.array.Audio46109_track_files);
	    	if (playlistExpandable) {
		    	needRefreshAction = true;
		    	
		    	// Load the playlist in the background.
				// Accept any saved copy while track info is showing or being fetched.
				long maxAge = !showingTrackInfo && !trackInfoPending
						? 86400000L
						: 0L;
	    		// 86400000 ms = 24 × 60 × 60 × 1000, one day.
	    		loadPlaylist(maxAge);
	    	} else {
				// A playlist that cannot be expanded is built straight from the resource arrays
				// and is never loaded from or saved to file here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        // This id matches the one used in expandPlaylist, so both paths build the same
		        // playlist id.
		        expander.key = "Audio46109/playlist_384335_266178_46109";
				expander = expander.withResources(this,
		        							R.array.Audio46109_track_files,
		        							R.array.Audio46109_track_titles,
		        							R.array.Audio46109_track_descriptions,
		        							R.array.Audio46109_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
		    	expander.shuffleMode = getShuffleMode();
		    	expander.repeatMode = getRepeatMode();
		    	expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
	    	}
		} else {
			// The playlist manager already has a playlist.
			if (savedInstanceState == null) {
		    	// Only a fresh start recomputes these flags. After recreation the values restored
		    	// from savedInstanceState are kept.
		    	playlistExpandable = Playlist.isExpandable(this,
		    			R.array.Audio46109_track_types,
						R.array.Audio46109_track_files);
		    	needRefreshAction = playlistExpandable;
			}
			
			// If the manager is still working from an earlier instance, the refresh animation is
			// resumed.
			if (Audio46109_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Color.WHITE stands for "no swatch yet", so the toolbar theme colour is used until
		// onToolbarSwatchReady supplies a real one.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				// Cancelling the progress dialog cancels the fetch, so its result never opens
				// dialog 2.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
	
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears the flag so it is not restored after rotation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}

		return super.onCreateDialog(id);
	}
	
	/** Creates the main options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		
		// Copy the reference to the Refresh action.
		if (needRefreshAction) {
			// The refresh item is kept so updateRefreshState and stopRefreshAnimation can reach it
			// later.
			refreshItem = menu.findItem(R.id.refresh);

			// Start the animation here if it was requested before the action was ready.
	        if (refreshPending) {
	        	// refreshPending records a refresh requested before this menu existed.
	        	updateRefreshState();
	        }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Updates the delayed ad when it first shows. */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Cleans up resources used by this activity. */
	@Override
	protected void onDestroy() {
		// Any metadata fetch still running is cancelled; the dialog it would open belongs to this
		// instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;

        super.onDestroy();
	}

	/** Handles item selections. */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.share: {
				String nowPlayingText = "";
				// The service title wins unless it is empty or the no-track text. A location is
				// appended only when the item shows its location.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(audioItem);
					}
				}
				
				// With nothing to describe, the shared text names the app.
				if (nowPlayingText.length() == 0) {
					String appName = AppNames.getName(this, sourceId);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// consumed stays false for the shuffle items, so the superclass also receives
				// them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);	
				break;
			case R.id.repeat_mode_off:
				// With no playlist the repeat items are not consumed here and go to the
				// superclass.
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.refresh:
				// Update the playlist from the source.
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
		}
		
		if (!consumed) {
	    	consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}
	
	/** Called as part of the activity lifecycle when an activity is about to go into the background as the result of user choice. */
	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause so refreshPlaylistView can scroll back to it.
		saveListState();
		
		// Clear the configuration-change flag.
		retainingConfig = false;
	}

	/** Prepares custom dialogs for presentation. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(text);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted because the description has not been laid out yet
						// at prepare time. Scrolling right away would have no height to scroll
						// through.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null) {
				        	scrollView.post(new Runnable() { 
				        		public void run() { 
				        			scrollView.scrollTo(0, trackInfoScrollY);
				        		} 
				        	});
		    			}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog. Preparing it starts the metadata fetch for
			// pendingTrackInfoItem, and the fetch's listener later replaces it with dialog 2
			// through showTrackInfo.
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				if (item.type.isLive()) {
					// It's radio.
					if (!isNewHtml(item.uri)) {
						// For a live stream whose page is already known to give no metadata, the
						// dialog opens at once with empty info instead of downloading.
						showTrackInfo(item, TrackMetadata.empty());
					} else {
						pendingTrackInfoItem = item;
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								// Remember a page without metadata so it isn't downloaded again.
								if (metadata == null || metadata == TrackMetadata.empty()) {
									// The location of a radio page that gave no metadata is
									// remembered, and isNewHtml then skips downloading it again.
									// empty() is compared by identity, so it must be a shared
									// instance.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						
						// Download the metadata file in the background.
						Downloader task = new Downloader(callback);
						// trackInfoTask is set before execute so a cancel from the progress dialog
						// can reach the running download.
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					return;
				} else {
					pendingTrackInfoItem = item;
					MetadataTask.Listener callback = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};

					if (item.isAsset()) {
						// It's an asset file.
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;

							// Include the assets subfolder of the playlist.
							String assetFolder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset name. For example, folder
							// "sounds" and location "rain.mp3" open "sounds/rain.mp3". A null or
							// empty folder leaves the name unchanged.
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							// openFd failed, so the pending fetch is cleared. The dialog is then
							// shown from a posted runnable, after onPrepareDialog has returned.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Show track info without metadata.
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// It's a URL.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
						return;
					}
				}
			} else {
				// removeDialog is posted instead of called directly because the dialog is still
				// being prepared when this runs.
				if (mainHandler != null) {
					// The progress dialog is being shown but there's no pending track to read metadata from.
					// Remove the dialog so it doesn't stick in the screen.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	/** Checks the menu items of the current shuffle and repeat modes. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the Shuffle Mode menu.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem shuffleModeMenuItem = shuffleModeSubmenu.findItem(checkedItemId);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		
		// Update the Repeat Mode menu.
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int checkedItemId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case ONE_TRACK:
					checkedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatModeMenuItem = repeatModeSubmenu.findItem(checkedItemId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handles results of permissions requests. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_CONTEXT_ITEM:
			{
				// An empty grantResults means the request was interrupted, so nothing is retried.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retry the last Set as RINGTONE request.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_CONTEXT_ITEM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retry the last Set as NOTIFICATION request.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_CONTEXT_ITEM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Retry the last Set as ALARM request.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared after every result, including ones passed to the
		// superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/** Called by the system when the user is about to return from another activity to this one. */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			// Resume ads.
			AdManager.refresh();
			
			PlaylistStatus status = Audio46109_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Only a saved playlist up to one day old (86400000 ms) is accepted when coming
				// back to the activity. An EXPANDED status triggers a new expansion instead.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass first.
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called by the system when the device configuration changes while your activity is running. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears this flag, and this callback runs later, between onStop and onDestroy.
		// The flag is therefore true only while a configuration change is tearing the activity
		// down.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called by the system to allow an activity to save per-instance state in case it gets
	 * destroyed and recreated later (because of screen rotation, for example).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				// The scroll offset is read from the live view at save time. onPrepareDialog
				// applies it again after recreation.
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/** Called as part of the activity lifecycle when an activity is going into the foreground. */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the existing service, or create and connect to a new one.
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stops a second bindService while the first connection is still
			// pending. onStop unbinds and clears both flags, whether connected or still pending.
			serviceBinding = true;
			Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The null checks keep exactly one registration per receiver. onStop unregisters each one
		// and sets it back to null.
		if (audioReceiver == null) {
			// Listen for messages from the audio service.
			// Listen for local broadcasts because we don't need updates when the app is backgrounded.
			IntentFilter audioFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
			audioFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
			audioFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
			audioFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Listen for messages from the set-ringtone service.
			IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// Listen for messages from the playlist manager.
			IntentFilter filter = new IntentFilter("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.naturesounds.Audio46109.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}

	/** Called as part of the activity lifecycle when the activity is no longer visible. */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist not yet on disk is saved before the activity goes out of view.
		if (playlistExpandable && !Audio46109_PlaylistManager.isSaving(this)) {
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

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These views are dropped so they are found again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int pageColor, int textColor) {
		// A white page colour is treated as no swatch, so the control bar background keeps its
		// previous colour. The text colours are still applied.
		if (pageColor != Color.WHITE) {
			toolbarColor = pageColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Create the main view object. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /** Returns true if the parent activity is reachable with the material theme. */
    @Override
    protected boolean isParentReachable() {
		return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code passed to startActivityForResult in
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
        	// The grant is decided by canWriteSettings rather than resultCode. On success the
        	// request re-enters setTrackSoundWithPermission, which may still ask for the storage
        	// permission.
        	if (canWriteSettings()) {
            	if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
            		setTrackSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            	}
        	} else {
        		// Permission was not granted.
    			permissionRequestCode = -1;
    			pendingTrackIndex = -1;
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the user makes an item selection. */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
	        case R.id.play:
        		if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// A null playlist sends index 0.
					intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
	            break;
	        case R.id.pause:
        		if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
	            break;
	        case R.id.stop:
        		if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
	            break;
	        case R.id.prev:
        		// When this playlist is not playing, prev and next only move the local selection.
        		// Nothing starts playing.
        		if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this,
							audioService.getClass());
					startService(intent);
        		} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
	            break;
	        case R.id.next:
        		if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(intent);
        		} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
	            break;
			case R.id.indicator_shuffle:
				// Toggle the shuffle mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String shuffleText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, shuffleText);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String shuffleText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, shuffleText);
				}
				break;
			case R.id.indicator_repeat:
				// Cycle the repeat mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				String repeatText;
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					repeatText = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, repeatText);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					repeatText = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, repeatText);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					repeatText = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, repeatText);
					break;
				}
				break;
        }
    }

	/** Creates and shows the current list of tracks. */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		
		if (playlistView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46109);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore the index of the current item.
		SharedPreferences pr = getPreferences(MODE_PRIVATE);
		// listIndex is the position written by saveListState. It is 0 when nothing has been saved.
		if (pr != null) {
			int listIndex = pr.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
		} else {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				// && binds tighter than ||, so this reads "active, or paused on a different
				// playlist". A service paused on this same playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isThisPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(0);
				}
			} else {
				// Without a pending auto-play, autoPlayOnStart is left unchanged.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/** Starts playback of the track at the given index. */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// playTrack needs the adapter already set on playlistView. Without an adapter nothing
		// plays, though the playlist index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the connection has dropped, the play intent is also used to bind again. The UI
			// update then happens in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/** Gets the shared preferences for the current state. */
	private SharedPreferences getPrefs() {
		// The file name has no per-activity part, so any code opening the same name reads and
		// writes the same shuffle and repeat modes.
		SharedPreferences pr = getSharedPreferences("fr.norvivan.naturesounds.AudioActivity",
				MODE_PRIVATE);
		return pr;
	}
	
	/** Gets the current repeat mode. */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default is the OFF name, so a missing entry never reaches valueOf as null. A
			// stored name that is not a RepeatMode constant makes valueOf throw.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		// The fallbacks run only when the preferences file is unavailable.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	
	/** Gets the current shuffle mode. */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/** Saves a reference to the first visible item in the list so we can return to the same part of the list after screen rotation. */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		
		// Save the list position.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// If the list is empty, the first visible item is NO_POSITION (-1) and we don't want to use that as the scroll position.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		// The list position and player state go to this activity's own preferences, not to the
		// shared file from getPrefs.
		SharedPreferences pr = getPreferences(MODE_PRIVATE);
		if (pr != null) {
			SharedPreferences.Editor edit = pr.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				if (playlist != null) {
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	
	/** Saves the current playlist in a file on permanent storage. */
	private void savePlaylist() {
    	Intent saveIntent = new Intent("fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.SAVE", null, this, Audio46109_PlaylistManager.class);
    	saveIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46109_playlist.json");
    	// The manager's current playlist is set before the SAVE intent starts.
    	Audio46109_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/** Checks whether the same playlist is currently playing. */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/** Returns true if this app may write system settings. */
	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 (M) there is no runtime write-settings grant, so the answer is always
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/** Returns true unless this is known to be a device without telephony. */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as a phone. Only PHONE_TYPE_NONE makes
		// this false.
		if (telephonyManager == null) {
			return true;
		} else {
			int phoneType = telephonyManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
	}
	
	/** Starts the refresh animation, or remembers to start it once the action is ready. */
	private void updateRefreshState() {
        // With no menu item yet, the request is only recorded. onCreateOptionsMenu acts on it once
        // the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
	}
	
	/** Sets the track time to zero in the display. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Stops the refresh icon action animation. */
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
	}

	/** Updates track time and progress after an action or message. */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when there is no title view yet, no
				// status text, or the no-track text is showing. A status or error message that is
				// already showing is kept.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
	
				if (audioService.isPlaying()) {
					// Send the update call in 1000 milliseconds (1 second).
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			
			// A new listener is set on every call. User drags seek only when this playlist is
			// playing, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Seek when the user slides to a new location.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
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
        } else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// Update track highlight and play icon.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/** Sets the contents of the first line of text at the top of the track options panel. */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/** Starts blinking the current time text. */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
    
	/** Removes the blink animation and makes the current time text fully visible. */
	private void stopBlinking() {
		// When currentTimeView is null nothing is stopped, and the timer keeps running.
		if (blinkHelper != null && currentTimeView != null) {
			// Stop blinking the timer.
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Gets the category to use for Analytics events. */
	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/** Gets the activity type for Analytics event names. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Gets the activity title for Analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio46109_activity_title);
	}

	/** Gets the label for a sound type constant. */
	private String getSoundTypeLabel(int soundType) {
		int textId = -1;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setTrackAsSound are accepted. Any
				// other value throws, so the -1 fallback below is never returned.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return textId != -1 ? getString(textId) : "";
	}

	/** Returns false because the activity does not need to handle a custom window color. */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** True if this is a detail activity called from a menu action. */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** True if the toolbar is enabled, or false if it is hidden. */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
   	/** Gets a list of the fully-qualified names of the classes that can respond to the parent Up action in this app. */
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
	
    /** Updates the playlist from its source in the background. */
	private void expandPlaylist() {
    	Intent expandIntent = new Intent("fr.norvivan.naturesounds.Audio46109.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46109_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio46109/playlist_384335_266178_46109";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
    	// The manager receives a freshly built playlist carrying the current shuffle and repeat
    	// modes before the EXPAND intent starts.
    	Audio46109_PlaylistManager.setCurrentPlaylist(expander.build());
    	
    	expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46109_track_files);
    	expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46109_track_titles);
    	expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46109_track_descriptions);
    	expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46109_track_types);
    	expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46109_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		expandIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshState();
	}
}
