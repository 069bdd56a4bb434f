/*
 * Shows one fixed list of tracks, built from resource arrays, and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads and a playlist manager
 * service loads, expands and saves the list through intents and local broadcasts. onCreate either
 * builds the playlist from resources at once or asks the manager for a saved copy, and the
 * PlaylistManagerReceiver installs whatever list the manager publishes. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it. The player UI is
 * rebuilt from service state when the service connects and when a broadcast arrives. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the activity's and the
 * service's playlist. A row's context menu sets ringtones after the settings and storage
 * permission steps, shares, shows a track info dialog or drives the cache service.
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

/**
 * Activity that receives clicks from its own buttons and both row clicks and row context menus
 * from PlaylistAdapter. It extends the base activity, which supplies the toolbar swatch callback,
 * the analytics title hooks and the delayed ad callback overridden below.
 */
public class Audio46119 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener
	, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the material theme is active.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	// Activity
	private int primaryColor = -536870913; // for controls that take on swatch color
	private int secondaryColor = -536870913; // for the shuffle and repeat indicators
	private int swatchColor; // for the music controls background
	/**
	 * -1 means not yet chosen. onCreate replaces it with AppNames.getIndex, and the share actions
	 * pass it to AppNames.getName for the fallback text when no track can be described.
	 */
	int defaultColor = -1;
	/**
	 * Tints the player controls. A colorIn of -1 asks for the text color of the toolbar theme
	 * attribute, and if that attribute resolves to 0, primaryColor keeps its earlier value, which
	 * is the field initializer on the first call. The shuffle and repeat indicators get
	 * secondaryColor, the theme's inactive variant of primaryColor. updateShuffleIcon and
	 * updateRepeatIcon later re-tint those two by mode with the same fields, so they must run
	 * after this method.
	 */
	private void applyThemeColors(int colorIn)
	{
		if (colorIn == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, theme));
		}
		else
			primaryColor = colorIn;
		// Falls back to primaryColor when the toolbar theme cannot be resolved, so the indicators
		// are never left in the initializer color while the other controls change.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, theme), primaryColor);
		// Each lookup is null-checked because the music controls come from a ViewStub that
		// onCreate may fail to inflate.
		ImageView iv = findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		iv = findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}
	/**
	 * A vibrant value of -1 means no swatch was found, so the controls background keeps its layout
	 * color. The text colors are still applied, and themeTextColor may itself be -1, which sends
	 * applyThemeColors to the theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int themeTextColor)
	{
		if (vibrant != -1) {
			swatchColor = vibrant;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyThemeColors(themeTextColor);
	}
	/**
	 * These two fields carry a pending "set as sound" request across permission dialogs and the
	 * settings screen. Codes 1, 2 and 3 stand for ringtone, notification and alarm, the same
	 * numbers as the context menu groups, and -1 in both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Second step of setting a sound; the first is the write-settings check in
	 * onContextItemSelected. The request is recorded before any dialog, because the dialog
	 * callbacks and onRequestPermissionsResult run later and read only the fields. The request
	 * code doubles as the permission request code, so the result arrives with the same 1, 2 or 3.
	 * When the permission is already held, the sound is set at once and the pending state is
	 * cleared.
	 */
	private void ensureStorageAndSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						// showConfirmDialog hands this one listener to both buttons, so the button
						// value tells accept from decline. Declining drops the pending request.
						public final void onClick(DialogInterface dialog, int choice) {
							switch (choice) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the method argument, because
									// this callback runs after ensureStorageAndSet has returned.
									ActivityCompat.requestPermissions(Audio46119.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						// Back or a tap outside the dialog counts as declining.
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// A code other than 1, 2 or 3 sets nothing, but it still clears the pending fields
			// below.
			switch (requestCode) {
				case 1:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Completes a storage permission request started by ensureStorageAndSet and uses the track
	 * index stored there. grantResults can be empty when the permission dialog is interrupted, so
	 * its length is checked first. The pending fields are cleared on every path, including request
	 * codes handed to super.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Asks the manager service to load the list saved in the JSON file if it is no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46119.PlaylistManager.action.LOAD", null, this, Audio46119_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", Audio46119_PLAYLIST_FILENAME);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Rebuilds the list from the resource arrays in the manager service. A base playlist carrying
	 * the saved modes and this class's name as id is published through setCurrentPlaylist before
	 * the service starts, and the intent itself carries only resource ids and the file name.
	 * SAVE_AFTER_EXPANDING asks for the result to be written to the same file. The refresh spinner
	 * stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46119_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio46119/playlist_384335_266178_46119";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		// The same id as the list built from resources in onCreate, so both ways of building the
		// playlist yield the same identity.
		playlistExpander.playlistId = getClass().getName();
		Audio46119_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46119_track_files);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46119_track_titles);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46119_track_descriptions);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46119_track_types);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", Audio46119_PLAYLIST_FILENAME);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private int displayRotation = -1;
	// Player
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. It is consumed
	 * once, by onServiceConnected or by refreshPlaylistView, whichever finds both the playlist and
	 * the service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification. It starts track 0 once,
	 * and only when the service is stopped or paused on a different playlist.
	 */
	private boolean playOnStart;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Applies a repeat mode everywhere it is kept: in the service, in the activity's playlist, on
	 * the icon and in the preferences under REPEAT_MODE, where getSavedRepeatMode reads it. commit
	 * writes synchronously, so the next read already sees the new mode. The menu passes a null
	 * message and gets no toast; the indicator button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	/**
	 * The refresh action item exists only after onCreateOptionsMenu. Until then progressPending
	 * remembers the request, and onCreateOptionsMenu starts the animation once the item is found.
	 * The flag is also kept in the instance state, so a spinner survives recreation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * Clears progressPending even when no item exists, so a menu created later does not start a
	 * spinner for work that already finished.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	/**
	 * Last text put in the title view. It is saved in the instance state, and compared against the
	 * no_track string to decide whether the service's now-playing text should replace it.
	 */
	private String statusText;
	private TextView titleText;
	/**
	 * The view is looked up lazily and cached. playTrack and onStop null titleText, which makes
	 * refreshPlayerUi reload the title from the service.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleText == null)
			titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setText(title);
		}
	}
	private SeekBar seekBar;
	/**
	 * Rebuilds the seek bar, times, title and play/pause buttons from the service. When the
	 * service holds this playlist and has a track, the bar's max is the duration and progress is
	 * the position in the same units, -1 from the service shows 0:00, and a 1000 ms
	 * progressUpdater loop starts if playback is running. Without the service or with another
	 * playlist, everything resets to the no-track state. recyclerView is set in onCreate, which
	 * runs before onStart calls this.
	 */
	private void refreshPlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet, no text was
					// shown, or the no-track text is showing, so a title set from a broadcast is
					// not overwritten on every refresh.
					if ((titleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int iCurrent = audioService.getPosition();
					if (iCurrent != -1) {
						seekBar.setProgress(iCurrent);
						String s = TimeFormatter.format(iCurrent);
						setCurrentTime(s);
					} else {
						seekBar.setProgress(0);
						String s = "0:00";
						setCurrentTime(s);
					}
					int iTotal = audioService.getDuration();
					String s = "0:00";
					if (iTotal != -1)
						s = TimeFormatter.format(iTotal);
					setTotalTime(s);
					boolean bPlaying = audioService.isPlaying();
					if (bPlaying)
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				// The listener acts only on changes made by the user (b). Dragging seeks the
				// service only while it plays this playlist, but the current-time label follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						if (b && (audioService != null)) {
							if (isPlayingPlaylist())
								audioService.seekTo(i);
							String s = TimeFormatter.format(i);
							setCurrentTime(s);
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// Besides resetting the controls, this stops the pause blink and redraws the rows
				// so none keeps a playing look from the old state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Switches for the context menu entries. onCreateContextMenu uses them to add entries, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	// A device without telephony (or whose phone type cannot be read) cannot get a ringtone
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony being present, so only a device that
		// reports PHONE_TYPE_NONE loses the ringtone option.
		if (telephonyManager == null) {
			return true;
		}
		int nPhoneType = telephonyManager.getPhoneType();
		return nPhoneType != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and its item id is the row position, and
	 * onContextItemSelected decodes both. For an invalid position the menu stays empty, and the
	 * track info entry is added only when the row has an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	/**
	 * When the player service connects, the service is taken from the binder, the UI is rebuilt
	 * and the pause blink resumes if this list is paused in the service. The two playlists are
	 * then reconciled: if the service holds a non-empty list matching ours, the activity adopts
	 * the service's instance, with its current index and state, and gives it to the adapter. If
	 * the service has no list or an empty one, ours is handed over. If it holds some other
	 * non-empty list, both lists stay as they are.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if ((playlist != null) && (audioService != null)) {
				// Computed before any list is handed over. For example, a service paused on this
				// same playlist gives false, so reopening the screen does not restart a paused
				// track, while a stopped service, or one paused on another list, allows the
				// pending auto-play.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (oldAdapter != null)
							oldAdapter.setPlaylist(newPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist); // transfer to service
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// autoPlayTrack takes precedence over playOnStart. Both are cleared whether or not
				// playback started, so only the first connection acts on them.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnStart = false;
				} else if (playOnStart) {
					if (canAutoPlay)
						playTrack(0);
					playOnStart = false;
				}
			}
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its last reference, which playTrack uses
			// to decide whether to bind again.
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service is bound, it is pointed at the cache files and a CacheSyncTask is
	 * started. The task is kept in a field so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Audio46119_cache.dat");
			// Brings the cache states in line with the playlist and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio46119.this;
			cacheSyncTask.execute();
		}
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * Marks the row as current and then, only if the adapter has an item there and a service
	 * reference exists, hands the playlist to the service and starts playback with a play intent
	 * carrying TRACK_INDEX. startService keeps the service running independently of the binding.
	 * The bind branch runs when a service reference exists but the connection was dropped, for
	 * example after onStop or onServiceDisconnected. Nulling titleText makes the next
	 * refreshPlayerUi load the new now-playing text.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(trackIndex);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleText = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerUi();
		}
	}
	/**
	 * A single Toast is reused, so quick toggles of shuffle or repeat replace the message instead
	 * of queueing several.
	 */
	private Toast toast = null;
	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	private CacheConnection cacheObserver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Background pass that brings the cache service's entries for this playlist in line with the
	 * files on disk and, when the player service exists, with what it is playing. It returns true
	 * when any entry changed, and onPostExecute then redraws the list. The loops check isCancelled
	 * on every item, because onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio46119 activity;
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The activity's fields are copied into locals once, so a playlist swapped in by a
			// broadcast during the run does not change which list is walked.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			Boolean result = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// When storage is unavailable, every cache file counts as missing. A kept item
				// then loses its keep flag, and a downloaded one goes back to NONE.
				boolean bStorageAvailable = NetworkUtils.isStorageAvailable();
				// Queued items are handed to the download queue only when this is true.
				boolean bForegroundDownload = NetworkUtils.isAvailable();
				if (audioService != null) {
					boolean bIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, no item of this one is current, and
					// AudioItem.empty() stands in for the playing item.
					AudioItem playingItem = bIsPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int nCount = playlist.size();
					for (int i=0; ((i < nCount) && !isCancelled()); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean bIsCurrentItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// An item marked keep-in-cache whose file name is empty or whose
								// file is missing loses the mark.
								if (cacheItem.keepInCache) {
									// If we're keeping it, make sure it exists
									boolean bFileExists = false;
									if (bStorageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										File cachePath = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										bFileExists = cachePath.exists();
									}
									if (!bFileExists) {
										result = true;
										activity.audioCacheService.setKeepInCache(url, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item without the keep mark always counts as a
									// change. If its file exists it becomes kept; otherwise its
									// status resets to NONE.
									result = true;
									// The item is cached and not marked as keep in cache; keep it only if
									// background downloads are allowed and its cache file still exists.
									boolean bFileExists = false;
									if (bStorageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										File cachePath = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										bFileExists = cachePath.exists();
									}
									if (bFileExists) {
										activity.audioCacheService.setKeepInCache(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Live streams and items that are not downloadable are never
								// queued here, even in QUEUED state.
								if (bForegroundDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									// Foreground downloads are allowed, so start downloading a queued item
									if (item.isDownloadable()) {
										if (!item.type.isLive()) {
											activity.audioCacheService.enqueueDownload(item.uri);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// For example, if item 2 is marked PLAYING but the service now
									// plays item 4, item 2 becomes STOPPED.
									if (!bIsPlayingPlaylist || !bIsCurrentItem) {
										// Current cached state is PLAYING or STREAMING, but the service isn't playing this item.
										// Mark this item STOPPED in the cache.
										result = true;
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									}
								}
							}
							// The current item's status is then written from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service writes nothing here.
							if (bIsPlayingPlaylist && bIsCurrentItem) {
								if (audioService.isPlaying()) {
									// Service is playing, mark this item accordingly in the cache
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									// Service has this paused, mark this item accordingly in the cache
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// We don't have AudioService running, so just check for invalid cache state and fix it
					int nCount = playlist.size();
					for (int i=0; ((i < nCount) && !isCancelled()); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.keepInCache) {
									boolean bFileExists = false;
									// Make sure the cache file that keep-in-cache wants is really around
									if (bStorageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										File cachePath = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										bFileExists = cachePath.exists();
									}
									if (!bFileExists) {
										result = true;
										activity.audioCacheService.setKeepInCache(url, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bFileExists = false;
									if (bStorageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										File cachePath = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										bFileExists = cachePath.exists();
									}
									if (bFileExists) {
										result = true;
										activity.audioCacheService.setKeepInCache(url, true);
									} else {
										result = true;
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return result;
		}
		@Override
		protected final void onCancelled()
		{
		}
		/**
		 * Runs on the main thread. It redraws the rows only when the pass was not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bResult = (Boolean) result;
			if (!isCancelled() && bResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private static String getEventPrefix()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Obtained in onCreate. onStart registers and onStop unregisters the receivers through it, so
	 * all of them receive only broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Reacts to the manager service's broadcasts. LOADED and EXPANDED install the published list
	 * with the saved modes re-applied, carry the service's current track over to it, redraw and
	 * refresh the icons. LOADED also saves the list and refreshes the player UI, while EXPANDED
	 * does neither and stops the spinner. NOT_LOADED falls back to expanding. SAVED is ignored,
	 * and ERROR stops the spinner only for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is true when the
				// service has no list yet or holds this one, and false when there is no service.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio46119_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved modes win over whatever modes the loaded copy carries, so the list
					// follows the user's last choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writes the list back through the manager with the modes just applied.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist); // transfer to service
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio46119_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist); // transfer to service
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// We don't want to do anything here
			} else if ("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
				if (status != null) {
					// status must be the name of a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other string.
					switch (PlaylistStatus.valueOf(status)) {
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
	// Carries the service's current track and state over to a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. If the service has a list that is a
		// different object from the activity's playlist (callers have already set that field to
		// newPlaylist) and isSamePlaylist does not match it to newPlaylist, it returns without
		// handing anything over. Otherwise the service's current track is located in the new list
		// and the service's playback state is copied before the service receives the list.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// When the service's own index no longer points at the item it plays, the item
					// is searched in the new list, first as an item and then by URI. For example,
					// a service at index -1 playing URI U, with U at row 4 of the new list, leaves
					// the new list's current index at 4.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					// An index that is not found (-1) or is out of range leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copied even when the two lists are the same object, so the list reflects the
				// service's current playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list, which hands it the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Each tick flips the current-time label between visible and hidden while playback is paused.
	 * blinkVisible starts false, so the first tick hides the label and the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Works only once the time view has been looked up. It forces the label back to visible so a
	 * stopped blink never leaves it hidden.
	 */
	private void stopBlink()
	{
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; the track info code posts through it so its
	 * dialog calls run on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Moves the seek bar and time label to the service's position once a second. It reschedules
	 * itself only while the service reports playing and seekBar is set, so a pause, a stop or
	 * onStop clearing seekBar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int iCurrent = audioService.getPosition();
					if (iCurrent != -1) {
						seekBar.setProgress(iCurrent);
						String tcurrent = TimeFormatter.format(iCurrent);
						setCurrentTime(tcurrent);
					} else {
						seekBar.setProgress(iCurrent);
						String fcurrent = "0:00";
						setCurrentTime(fcurrent);
					}
					boolean bPlaying = audioService.isPlaying();
					if (bPlaying)
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The pause button shows only when playback is running and the service holds this playlist;
	 * otherwise play shows. For example, while the service plays another screen's list, this
	 * screen shows play.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * True when the service holds a list that isSamePlaylist matches to this one, whether or not
	 * it is playing. Most broadcast handling and the prev/next routing depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private TextView currentTimeText;
	private void setCurrentTime(String strTime)
	{
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(strTime);
	}
	private TextView totalTimeText;
	private void setTotalTime(String strTime)
	{
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(strTime);
	}
	/**
	 * Turns a RingtoneManager type into its label for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	/**
	 * Last step of setting a sound. The checks run in order: external storage mounted, playlist
	 * present, valid row, not a live stream, and telephony when the type is ringtone. Each failure
	 * shows a long toast. On success SetRingtoneService receives the item, the playlist's folder
	 * and the type.
	 */
	private void setRingtoneOfType(int itemIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					int resId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			} else {
				int resId = R.string.error_no_playlist;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Set up in onCreate, before any other method here reads them.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreate builds it from resources or a manager broadcast delivers it, so most
	 * methods check it first.
	 */
	private Playlist playlist;
	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, in this activity's
	 * private preferences under listIndex, where refreshPlaylistView reads it back to scroll. The
	 * playback state and current track index go in the same commit. Nothing is saved when no
	 * layout manager exists.
	 */
	private void savePlaylistPosition()
	{
		int firstItemIndex = 0;
		if (layoutManager != null) {
			firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == RecyclerView.NO_POSITION)
				firstItemIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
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
	 * Whether the refresh action stays in the options menu. It is true for an expandable playlist
	 * and kept across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Puts the current playlist into the adapter, creating the adapter with this activity as all
	 * three listeners the first time, and scrolls back to the saved row. When the service is
	 * already bound, the pending auto-play is consumed here with the same rule as in
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46119);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstItemIndex);
		}
		if ((playlist != null) && (audioService != null)) {
			boolean startPlaying = false;
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startPlaying = true;
			} else if (playOnStart) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
				startPlaying = true;
			}
			if (startPlaying) {
				playOnStart = false;
			}
		}
	}
	/**
	 * Reads REPEAT_MODE from the preferences, defaulting to OFF when the key is missing. A stored
	 * name that matches no constant makes valueOf throw. The fallback to the playlist, the
	 * service, then OFF applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String strRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	/**
	 * Same scheme as getSavedRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String strShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(strShuffleMode);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * A named preferences file for the modes, separate from the getPreferences store that holds
	 * the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * State of the track info dialog. showTrackInfo fills these fields, onPrepareDialog shows
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask infoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned nothing. Written from a posted
	 * runnable and read when the dialog is prepared, hence volatile. For example, after a failed
	 * fetch for stream U, asking again for U's info shows empty info at once instead of fetching
	 * again.
	 */
	volatile String lastBadHtml;
	private boolean isDifferentFromLast(String badHtml)
	{
		// A null URI always counts as not different, so it never starts a fetch.
		return (badHtml != null) && !badHtml.equals(lastBadHtml);
	}
	/**
	 * Builds the share text for a track. It is the title, followed in parentheses by whichever of
	 * artist, year and album are non-empty, then the URI when the item has a link. For example,
	 * title Rain with only album Forest gives "Rain (Forest)", and adding artist Wind gives "Rain
	 * (Wind, Forest)". Without a title the URI alone is used, and the result is wrapped in
	 * listening_to unless it is empty.
	 */
	private String formatNowPlaying(AudioItem track)
	{
		String nowPlaying = "";
		if (track != null) {
			if ((track.title != null) && (track.title.length() > 0)) {
				String artist = track.artist;
				String year = track.year;
				String album = track.album;
				boolean bDisplayArtist = ((artist != null) && (artist.length() > 0));
				boolean bDisplayYear = ((year != null) && (year.length() > 0));
				boolean bDisplayAlbum = ((album != null) && (album.length() > 0));
				boolean bDisplayDetails = bDisplayArtist || bDisplayYear || bDisplayAlbum;
				nowPlaying = track.title;
				if (bDisplayDetails) {
					nowPlaying += " (";
					if (bDisplayArtist) {
						nowPlaying += artist;
						if (bDisplayYear)
							nowPlaying += ", " + year;
						if (bDisplayAlbum)
							nowPlaying += ", " + album;
					} else if (bDisplayYear) {
						nowPlaying += year;
						if (bDisplayAlbum)
							nowPlaying += ", " + album;
					} else if (bDisplayAlbum) {
						nowPlaying += album;
					}
					nowPlaying += ")";
				}
				if (track.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += track.uri;
				}
			} else if (track.uri != null) {
				if (track.uri.length() > 0)
					nowPlaying = track.uri;
			}
		}
		// For example, a nowPlaying of "Rain (Forest)" is passed as the argument of the
		// listening_to string.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}
	/**
	 * The playlist travels outside the intent: it is published through setCurrentPlaylist just
	 * before the manager service is started with the SAVE action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46119.PlaylistManager.action.SAVE", null, this, Audio46119_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", Audio46119_PLAYLIST_FILENAME);
		Audio46119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Whether Playlist.isExpandable reports that the resource arrays need the manager's expansion.
	 * It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * File the manager service loads from and saves to for this screen.
	 */
	private static final String Audio46119_PLAYLIST_FILENAME = "Audio46119_playlist.json";
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio46119_activity_title);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isParentReachable()
	{
		// Only the material theme makes the parent screen reachable.
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Binds the cache service, storing bindService's result so a failed bind is not treated as
	 * bound. Binds the player with a START intent unless a bind is done or pending. Each receiver
	 * is registered only while its field is null, and onStop nulls the fields, so every start
	 * registers once. The final refreshPlayerUi shows the no-track state until the service
	 * connects and calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.norvivan.naturesounds.Audio46119.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshPlayerUi();
	}
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Ignores every broadcast while the service plays a different playlist. STATE_CHANGED updates
	 * the controls for the new state and then redraws the rows, POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message in the title.
	 * TRACK_CHANGED brings no change here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String text = null;
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
				int playerType = intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While a track prepares the pause button already shows, and progress resets
					// to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// A full refresh also restarts the one-second progress loop, which stopped
						// at the last pause.
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// The title is blanked on stop unless the no-track text is already
						// showing.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Uses the same units as the seek bar's max, which refreshPlayerUi set from
					// the service's duration.
					int progress = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String tcurrent = TimeFormatter.format(progress);
					setCurrentTime(tcurrent);
				}
			} else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
				// For example, when the service is stopped and the title shows "Old song", new
				// text is replaced by "" instead of being shown. An empty or missing text always
				// becomes the no-track string.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))))
					text = ""; // prevent last stream's meta-data from showing up (temporarily) on new stream
				setTrackTitle(text);
			} else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache pass, unbinds both services and unregisters the receivers. Clearing seekBar also
	 * ends the progressUpdater loop, which checks that field before rescheduling.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			if (!Audio46119_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// cancel(true) may interrupt the worker thread, and the task's loops also stop at the next
		// item once isCancelled is true.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// A completed or pending bind is unbound. serviceStarting is reset together with serviceBound
		// so that the next onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		titleText = null;
		seekBar = null;
		stopBlink();
		stopRefreshAnimation();
	}
	/**
	 * Sets up the views, restores the dialog and refresh state, reads the launch extras and then
	 * obtains the playlist. If the manager service is not busy, the list is built at once from
	 * resources or, for an expandable list, requested from the manager's saved file. If the
	 * manager is busy, the list arrives later by broadcast. The theme colors are applied last,
	 * once the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio46119_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id given in its own layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setOnClickListener(this);
		ImageButton repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setOnClickListener(this);
		// Not null-checked: the layout must contain the recycler, and many methods later use the
		// field without a check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1)
			defaultColor = AppNames.getIndex(this);
		boolean bShowingTrackInfo = false;
		if (savedInstanceState != null) {
			bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = bShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item means the info dialog was about to open, so it counts as showing
			// track info, like the saved flag.
			if (trackInfoItem != null)
				bShowingTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a rotation (saved state present) or a launch from the notification leaves
		// this false, so neither starts playback again.
		playOnStart = (savedInstanceState == null) && !fromNotification;
		// When the manager is busy, for example when the activity is recreated during a load, the
		// broadcast delivers the list later. Only a fresh launch then recomputes whether the list
		// is expandable, and the spinner restarts if an expansion is running.
		if (!Audio46119_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio46119_track_types, R.array.Audio46119_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAge = 86400000;
				if (bShowingTrackInfo || trackInfoShowing)
					maxAge = 0;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio46119/playlist_384335_266178_46119";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio46119_track_files, R.array.Audio46119_track_titles,
														R.array.Audio46119_track_descriptions, R.array.Audio46119_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio46119_track_types, R.array.Audio46119_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio46119_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyThemeColors(-1);
	}
	/**
	 * Only an expandable list is refreshed on return. An EXPANDED status expands again, a SAVED
	 * status reloads the file with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio46119_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause, so refreshPlaylistView can scroll back after recreation or a
		// reload.
		savePlaylistPosition();
		retainingInstance = false;
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Cancels a running metadata fetch. audioService is dropped here because onStop only unbinds.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * True while the track info dialog is open; its OK and cancel handlers reset it, and it is
	 * saved across recreation.
	 */
	boolean trackInfoShowing;
	/**
	 * Ids for the managed dialogs. onCreateDialog builds each one once and onPrepareDialog runs
	 * before every showing, until removeDialog forces a rebuild.
	 */
	private final int TRACK_INFO_DIALOG = 2;
	private final int PROGRESS_DIALOG = 3;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				dialog = createTrackInfoDialog();
				break;
			case PROGRESS_DIALOG:
				dialog = createProgressDialog();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * The shuffle entries change the mode but leave handled false, so the item also reaches super.
	 * The repeat entries count as handled only when a playlist exists. Stop, go-to-current, share
	 * and refresh are always handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode newShuffleMode;
		Playlist.RepeatMode newRepeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The service's text takes precedence. For example, a remote track with now-playing
			// text "Rain" gives listening_to("Rain"), then a space and the URI. Without a service
			// track, the playlist's current item is formatted instead, and as a last resort the
			// app name is used.
			case R.id.share:
				String nowPlaying = "";
				if ((audioService != null) && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
							nowPlaying = getString(R.string.listening_to, title);
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isRemote()) {
								if (nowPlaying.length() > 0)
									nowPlaying += " ";
								nowPlaying += currentItem.uri;
							}
						}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem track = playlist.getCurrentItem();
					nowPlaying = formatNowPlaying(track);
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshPlaylistView
				// can return to it.
				savePlaylistPosition();
				expandPlaylist();
				final String gaPrefix = getEventPrefix();
				final String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	/**
	 * Stores a shuffle mode in the activity's playlist, the service's playlist, the icon and the
	 * PLAYLIST_MODE preference. Choosing SEQUENTIAL changes only the mode fields and reorders
	 * nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no activity list or
				// hasSameOrder does not match the two, which happens when the service holds a list
				// other than the activity's, just shuffled one.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	/**
	 * SEQUENTIAL and unknown modes reset the plain shuffle drawable with the inactive tint.
	 * SHUFFLE keeps the current drawable and only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					tint = primaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Both active modes get primaryColor: ONE_TRACK with the repeat-one drawable and ALL_TRACKS
	 * with the plain one. OFF and unknown modes use the plain drawable with secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = primaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryColor;
					iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Share is forced onto the action bar with its icon, or removed when disabled. The refresh
	 * entry is kept only when refreshNeeded, and its MenuItem is stored so the spinner methods can
	 * expand and collapse it. A spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Runs each time the menu opens and checks the sub-menu entries that match the saved modes.
	 * Any shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than
	 * ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int menuId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
					menuId = R.id.shuffle_mode_on;
				item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Save current activity state
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The dialog's scroll offset is read only while it is open; otherwise the key is left out
		// and onCreate restores 0.
		if (trackInfoShowing && (trackInfoView != null)) {
			View svView = trackInfoView.findViewById(R.id.scrollview);
			if (svView != null) {
				trackInfoScrollY = svView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Play hands the playlist to the service and plays the current index, or 0 when there is no
	 * playlist. Pause and stop go to the service by intent. Prev and next go to the service only
	 * when it holds this list; otherwise they just move this list's current row and redraw,
	 * without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist); // transfer to service
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				startService(intent);
				final String gaPrefix = getEventPrefix();
				final String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous(); // change current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL); // change current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
			switch (currentRepeatMode) {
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
	/**
	 * Both buttons share okListener, which tells them apart by the button value. Back or a tap
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message
		, final DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Request 50 returns from the system write-settings screen opened by
	 * ensureWriteSettingsAndSet. The result code is ignored and the permission is checked again.
	 * If it was granted and a request is pending, the storage step follows; for example, alarm (3)
	 * on row 5 continues as ensureStorageAndSet(3, 5).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
						ensureStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Before API 23 the permission is granted at install, so this returns true; from API 23 it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	/**
	 * Decodes the group as the action and the item id as the row. Ringtone, notification and alarm
	 * first need the write-settings permission, then storage, and finally setRingtoneOfType.
	 * Groups not listed go to super and decide the result; handled groups return true.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		Intent data = null;
		// The item id carries the playlist position set in onCreateContextMenu.
		// RecyclerView.NO_POSITION (-1) goes to super.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			int group = item.getGroupId();
			switch (group) {
				case 1: // set ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStorageAndSet(1, position);
						}
						else
						{
							ensureWriteSettingsAndSet(1, position);
						}
					}
					break;
				case 2: // set notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStorageAndSet(2, position);
						}
						else
						{
							ensureWriteSettingsAndSet(2, position);
						}
					}
					break;
				case 3: // set alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStorageAndSet(3, position);
						}
						else
						{
							ensureWriteSettingsAndSet(3, position);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String nowPlaying = formatNowPlaying(track);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								data = shareIntent;
							} else {
								int resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
						if (data != null) {
							startActivity(data);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLive();
							trackInfoItem = trackItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				// Queues a download that starts playback when done. The player's PLAY intent, with
				// row, playlist id, manager prefix, title and a pending load intent so the list
				// can be reloaded, is wrapped in a PendingIntent. The bound cache service receives
				// it directly, or the cache service is started with the DOWNLOAD action. Each
				// PendingIntent gets its own IdGenerator request code, so the system does not
				// treat it as a match of an earlier one and reuse it.
				case 11: // download and play
					if (playlist != null) {
						AudioItem item4 = playlist.getItem(position);
						if ((item4 != null) && item4.isDownloadable() && !item4.type.isLive()) {
							int intentId = IdGenerator.next();
							Playlist playlist1 = playlist;
							String title = item4.title;
							data = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
							data.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", position);
							data.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
							if (playlist1 != null) {
								data.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", playlist1.id);
							}
							data.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46119_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								data.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
							}
							Intent loadIntent = Audio46119_PlaylistManager.createLoadIntent(this, Audio46119_PLAYLIST_FILENAME);
							data.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent intent = PendingIntent.getService(this, intentId, data, 0);
							if (intent != null) {
								if (audioCacheService != null)
									audioCacheService.download(item4.uri, false, true, intent);
								else {
									data = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									data.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item4.uri);
									data.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
									data.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", intent);
									startService(data);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								int resId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Live streams and items that are not downloadable are skipped. Without a bound
				// cache service the same request is sent by a DOWNLOAD intent with AUTOPLAY false.
				case 12: // enqueue for caching
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if ((item1 != null) && item1.isDownloadable() && !item1.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item1.uri);
							} else {
								data = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								data.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item1.uri);
								data.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
								startService(data);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs the bound cache service; there is no intent fallback.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14:
				case 15: // play now
					playTrack(position);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only to the row that is current in this list while the
				// service holds it.
				case 16: // pause
					if ((audioService != null) && (playlist != null)) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							data = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(data);
						}
					}
					break;
				case 17: // stop
					if ((audioService != null) && (playlist != null)) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							data = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(data);
						}
					}
					break;
				// On the row the service is playing from this list, the service seeks to 0 and the
				// saved progress is reset. On any other row only the cache's stored progress is
				// reset, which needs the bound cache service. The list redraws only when something
				// changed.
				case 18: // reset progress
					if ((audioService != null) && (playlist != null)) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete from cache
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(position);
						if (item3 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item3.uri);
							} else {
								data = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								data.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", item3.uri);
								startService(data);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
			result = super.onContextItemSelected(item);
		return result;
	}
	/**
	 * First step when the app may not change system settings. It records the pending request,
	 * explains why, and on OK opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult continues. Declining or cancelling drops the request.
	 */
	private void ensureWriteSettingsAndSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int choice) {
					switch (choice) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:fr.norvivan.naturesounds"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	/**
	 * The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private Dialog createTrackInfoDialog()
	{
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					trackInfoShowing = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					trackInfoShowing = false;
				}
			});
		return builder.create();
	}
	/**
	 * Cancelling stops a running fetch and removes the dialog so the next request builds a fresh
	 * one. With no task running, cancelling only closes it.
	 */
	private Dialog createProgressDialog()
	{
		ProgressDialog result = new ProgressDialog(this);
		result.setMessage(getString(R.string.getting_track_info));
		result.setIndeterminate(true);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				if (infoTask != null) {
					infoTask.cancel(true);
					infoTask = null;
					trackInfoItem = null;
					removeDialog(PROGRESS_DIALOG);
				}
			}
		};
		result.setOnCancelListener(cancelListener);
		return result;
	}
	/**
	 * For track info, each of artist, album, year, stream status and description shows its
	 * heading, line and text when non-empty, and hides all three otherwise. A missing title shows
	 * the no-title string. For the progress dialog, a metadata fetch is started for trackInfoItem:
	 * live streams through Downloader, assets through AssetMetadataTask and other items through
	 * RemoteInfoTask. Every path ends in showTrackInfo, which replaces the progress dialog with
	 * the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (trackInfoShowing) {
					if (trackInfoView != null) {
						TextView tv = trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							String titleText = trackInfoTitle;
							if ((titleText == null) || (titleText.length() == 0))
								titleText = getString(R.string.track_has_no_title);
							tv.setText(titleText);
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						tv = trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the description text is laid
									// out; scrolling earlier would be limited by the old content
									// height.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case PROGRESS_DIALOG: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLive()) {
						// A stream whose last fetch came back empty is not fetched again; empty
						// metadata is shown at once.
						if (isDifferentFromLast(item.uri)) {
							trackInfoItem = item;
							Downloader streamTask = new Downloader(new MetadataTask.Listener() {
								@Override
								public final void onMetadataLoaded(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else
							showTrackInfo(item, TrackMetadata.empty());
					} else {
						trackInfoItem = item;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public final void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
							infoTask = metadataTask;
							try {
								String assetsFilename = item.uri;
								String audioDirectory = playlist != null ? playlist.folder : null;
								if ((audioDirectory != null) && (!"".equals(audioDirectory))) {
									// For example, folder "sounds" and URI "rain.mp3" give the
									// asset path "sounds/rain.mp3".
									assetsFilename = audioDirectory + "/" + assetsFilename;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetsFilename);
								metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								// An asset that cannot be opened still leads to the info dialog,
								// shown with empty metadata.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Posted rather than removed at once, because the dialog is being prepared at
					// this point.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}
	/**
	 * Clears the fetch state at once, then does the dialog work through uiHandler so it runs on
	 * the main thread, whatever thread delivers the metadata. Live streams with real metadata get
	 * the song title under the stream title, two line breaks apart, and a status summary; other
	 * items get their title and no summary. Artist, album and year come from the metadata and the
	 * description from the item.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					String result = "";
					// Compares by reference with TrackMetadata.empty(), which this class uses as
					// the value for metadata that could not be found.
					if (item.type.isLive() && (metadata != null) && (metadata != TrackMetadata.empty())) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						String status;
						// Any non-zero online value selects the online label.
						if (metadata.online != 0)
							status = getString(R.string.metadata_status_online);
						else
							status = getString(R.string.metadata_status_offline);
						result = status + newline;
						result += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
						result += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						result += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						result += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = result;
					// Artist, album and year come from a file's tags; empty ones have their rows
					// hidden when the dialog is prepared.
					trackInfoArtist = (metadata != null) ? metadata.artist : "";
					trackInfoAlbum = (metadata != null) ? metadata.album : "";
					trackInfoYear = (metadata != null) ? metadata.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG);
					String html = item.uri;
					// Records a live stream whose fetch found nothing, so the next request for the
					// same URI skips the fetch.
					if (item.type.isLive() && (metadata == null || metadata == TrackMetadata.empty()) && isDifferentFromLast(html)) {
						lastBadHtml = html;
					}
				}
			});
		}
	}
}
