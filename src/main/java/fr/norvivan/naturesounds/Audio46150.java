/*
 * Shows one playlist of audio tracks with player controls and keeps them in step with a bound
 * audio playback service and a bound cache service. The list is either built straight from
 * resource arrays in onCreate, or requested from the playlist manager service. In that second case
 * it comes back through local broadcasts handled by PlaylistManagerReceiver, which reads the list
 * from the manager's static current playlist. onStart binds both services and registers three
 * receivers, and onStop unbinds and unregisters them, so any code that touches audioService or
 * audioCacheService has to allow for null. The playlist, audioService and audioCacheService fields
 * are shared by the receivers, the two service connections, the background CacheSyncTask and the
 * click and menu handlers. Setting a ringtone, notification or alarm sound goes through a
 * write-settings check and then a storage permission request, with requestCode and ringtoneType
 * carrying the pending choice between those steps.
 */
package fr.norvivan.naturesounds;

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

import fr.norvivan.naturesounds.AudioService.PlaybackState;
import fr.norvivan.naturesounds.CacheItem.CacheState;
import fr.norvivan.naturesounds.Playlist.AdvanceReason;
import fr.norvivan.naturesounds.Playlist.PlaylistExpander;
import fr.norvivan.naturesounds.Playlist.PlaylistSource;
import fr.norvivan.naturesounds.Playlist.RepeatMode;
import fr.norvivan.naturesounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One set of handlers serves two sources: the control buttons send their clicks to onClick, and
 * the PlaylistAdapter rows send item clicks and context menu requests to onItemClick and
 * onCreateContextMenu, because the activity passes itself to the adapter.
 */
public class Audio46150 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the activity
	 * uses the material theme.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();
	
	// Parcelable keys
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle key for lastHtml, the address of the last live stream whose metadata came back empty;
	 * it is kept across recreation so isNewHtml keeps skipping that address.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * The three keys below save the refresh-menu flags and the expandable flag, so a recreated
	 * activity rebuilds the same options menu without checking the track resources again.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_ACTIVITY_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Unlike the keys above, this one is written to the activity's own preferences by
	 * savePlaylistState and read back by refreshList, so the scroll position also survives a full
	 * restart.
	 */
	private static final String LIST_INDEX = "listIndex";

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the framework-managed dialogs; showDialog with this id makes onPrepareDialog start
	 * the metadata fetch for pendingTrack.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Menu groups
	private static final int MENUGROUP_RINGTONE = 1;
	/**
	 * Each context menu entry carries its action in the group id and the playlist row position in
	 * the item id, and onContextItemSelected reads both back, so these group values must stay
	 * distinct from one another.
	 */
	private static final int MENUGROUP_NOTIFICATION = 2;
	private static final int MENUGROUP_ALARM = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENUGROUP_PLAY = 14;
	private static final int MENUGROUP_PLAY_STREAM = 15;	
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_RESET_POSITION = 18;
	private static final int MENUGROUP_DELETE_FROM_CACHE = 19;
	
	/**
	 * The first three codes serve twice: as the permission request code and, in the switches
	 * below, to choose the RingtoneManager type. The last one identifies the return from the
	 * system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_AUDIOSERVICE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_AUDIOSERVICE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_AUDIOSERVICE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_ANDROID_MANAGE_WRITE_SETTINGS = 50;

	// Player state
	private static final String PLAYER_STATE = "playerState";
	/**
	 * Written beside PLAYER_STATE into the activity's own preferences by savePlaylistState,
	 * holding the playlist's current index (-1 when none).
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	
	/**
	 * Background task that reconciles cache entries with the files on storage and with the
	 * player's state, item by item over the current playlist. It returns Boolean.TRUE when any
	 * entry changed, so that onPostExecute redraws the list once rather than once per item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads every field through this
		 * reference; onServiceConnected of cacheConnection does this.
		 */
		Audio46150 activity;
        @Override
		protected final void onPostExecute(Object data)
		{
        	// doInBackground always returns a Boolean, so the cast and the unboxing below cannot
        	// fail.
        	Boolean changed = (Boolean) data;
    		// onStop cancels the task before unbinding, and a cancelled result must not touch the
    		// list.
    		if (!isCancelled() && changed.booleanValue() && (activity.recycler != null))
    		{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        		if (adapter != null)
        		{
        			adapter.notifyDataSetChanged();
        		}
    		}
		}
        
        @Override
		protected final void onCancelled()
        {
        }
        
		@Override
		protected final Object doInBackground(final Object[] params) 
		{
			// The playlist and player are copied into locals, so the loop works on one list even
			// if the activity replaces the fields meanwhile; audioCacheService is still read from
			// the field at each use.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// Without a cache service there is nothing to reconcile, and the task returns false.
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean isOnline = NetworkUtils.isAvailable();
				if (audioService != null)
				{
					// When the player is on another list, playingItem becomes the empty item, so
					// no row of this list matches it and none is treated as playing.
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					
					int itemCount = currentPlaylist.size();
					// The loop checks cancellation before each item, so onStop can end it part
					// way; changes already made to the cache stay.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							
								// Items kept in the cache stay only while the storage and their file exist
								if (cacheItem.keepInCache)
								{
									// Either the storage is gone or the file is missing, so the
									// keep flag is cleared. For example, an item kept in cache
									// whose file was deleted outside the app loses the flag here.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setKeepInCache(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// A downloaded item is kept with the storage and the file there, otherwise it is reset
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setKeepInCache(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}
									// Set in both branches, since either the keep flag or the
									// state changed.
									changed = true;
								}
								
								CacheState state = cacheItem.state;
								// While online, a queued item is handed back to the download
								// queue, except live streams and items that are not downloadable.
								if (isOnline && (state == CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else
								{
									// A row still marked PLAYING or STREAMING that is no longer
									// the player's current item on this list is set to STOPPED, so
									// only one row shows as active.
									if ((state == CacheState.PLAYING)
									|| (state == CacheState.STREAMING))
									{
										if (!playingThisPlaylist || !isPlayingItem)
										{
											activity.audioCacheService.setStatus(url, CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							
							// The current item then takes the player's live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. When the player is
							// stopped, the status set above is left as it is.
							if (playingThisPlaylist)
							{
								if (isPlayingItem)
								{
									if (audioService.isPlaying())
									{
										activity.audioCacheService.setStatus(url, (audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));
										changed = true;
									}
									else if (audioService.isPaused())
									{
										activity.audioCacheService.setStatus(url, CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run, and playing states are
					// left untouched because there is no player to compare them with.
					int itemCount = currentPlaylist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.keepInCache)
								{
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setKeepInCache(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setKeepInCache(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's completion and error broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("fr.norvivan.naturesounds.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheTraceEnabled();
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD and EXPAND requests sent by loadPlaylist
	 * and expandPlaylist. The list itself is never in the intent: it is taken from the manager's
	 * static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service is bound and has no list, or holds the same list as this
				// activity. The second clause is only reached when the service's list is not null,
				// thanks to short-circuit evaluation of the first clause.
				boolean shouldPlay = (((audioService != null) && (audioService.getPlaylist() == null)) || ((audioService != null) && audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the playlist field is replaced, so the loaded list
				// takes the user's current modes, which getRepeatMode and getShuffleMode read from
				// preferences, rather than those it was stored with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist temp = Audio46150_PlaylistManager.getCurrentPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// This runs before refreshList, so the service's current index is carried over
					// to the new list before the adapter draws it.
					syncServicePlaylist(playlist);
				
					refreshList();
					updateModeIndicators();
					// Stores the list again now that it carries the current modes.
					savePlaylist();
				
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				
					isPlaybackTraceEnabled();
					refreshPlaybackUi();
					isSeekBarTraceEnabled();
					// A paused player on this list makes the elapsed time blink again, since the
					// UI was just refreshed.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused))
					{
						startBlinking();
					}
					isCacheTraceEnabled();
				}
			}
			else if ("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored list could be used, so it is built again from the track resources.
				expandPlaylist();
			}
			else if ("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldPlay = (((audioService != null) && (audioService.getPlaylist() == null)) || ((audioService != null) && audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist temp = Audio46150_PlaylistManager.getCurrentPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					updateModeIndicators();
					
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheTraceEnabled();
				}

				clearRefreshAction(); // The playlist has been expanded, so stop the refresh progress
			}
			else if ("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra holds a PlaylistStatus constant name; valueOf throws if the name
				// matches no constant.
				String statusString = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						// Only an expansion error stops the refresh spinner started by
						// expandPlaylist; errors while loading or saving are left alone here.
						case ERROR_EXPANDING:
							clearRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Receives the audio service's local broadcasts and updates the controls, the title, the time
	 * texts and the row states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped, errors included, while the service is unbound or is
			// playing another list, so another list's state never shows here.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("fr.norvivan.naturesounds.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("fr.norvivan.naturesounds.extra.STATE");
				intent.getIntExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
				// stateString must name a PlaybackState constant; a missing extra (null) or an
				// unknown name makes valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state)
				{
					// A new track is starting: the title shows what the service is preparing, the
					// pause button replaces play, and the time resets to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping clears the title, except when it already reads no_track, which is
					// kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					// refreshPlaybackUi reads the duration and position and posts progressUpdater
					// again, which stopped itself when playback last stopped.
					case Playing:
						isPlaybackTraceEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every row is redrawn so its state icon follows the new playback state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED".equals(action))
			{
				// The broadcast position goes to the seek bar and the elapsed-time text together.
				// When the seek bar is not yet known, the position is dropped.
				if (seekBar != null)
				{						
					int position = intent.getIntExtra("fr.norvivan.naturesounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				isSeekBarTraceEnabled();
			}
			else if ("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTraceEnabled();
				String text = intent.getStringExtra("fr.norvivan.naturesounds.extra.NOW_PLAYING_TEXT");
				boolean ok = true;
				// An empty text becomes no_track and is always shown. A real text is hidden only
				// when the player is stopped and the title shows something other than no_track.
				// For example, a stopped player with a title of "" gets "" again, while one
				// showing no_track gets the new text.
				if ((text == null) || text.length() == 0)
				{
					text = getString(R.string.no_track);
					ok = true;
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() != PlaybackState.Stopped)
					{
						ok = true;
					}
					else if (statusText != null)
					{
						ok = statusText.equals(getString(R.string.no_track));
					}
					else
					{
						ok = true;
					}
				}
				setTrackTitle((ok ? text : ""));
			}
			else if ("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("fr.norvivan.naturesounds.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title; a broadcast without a message
				// leaves the title as it is.
				String message = intent.getStringExtra("fr.norvivan.naturesounds.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Set in onCreate before onStart uses it; all receivers go through it, so they see only
	 * broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created when the cache service connects and cancelled in onStop, so a task never outlives
	 * the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Tracks
	private View trackInfoView;
	/**
	 * -1 means not yet known; onCreate replaces it with AppNames.getIndex, and the share texts
	 * pass it to AppNames.getName.
	 */
	int accentColor = -1;
	
	/**
	 * Despite its name, type carries the playlist row chosen in the context menu, since callers
	 * pass pos; requestCode selects ringtone, notification or alarm. Both are kept in fields so
	 * onRequestPermissionsResult can finish the job once the user answers.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int type)
	{
		this.requestCode = requestCode;
		this.ringtoneType = type;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a reason should be shown, the confirm dialog explains first and
			// only asks for the permission after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio46150.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio46150.this.requestCode); // The app permission setup screen will appear
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing clears the pending request, so a
									// later permission result cannot act on a stale row.
									Audio46150.this.requestCode = -1;
									ringtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio46150.this.requestCode = -1;
							ringtoneType = -1;
						}
					}
				);
				return;
			}
			// The answer comes back in onRequestPermissionsResult with this request code.
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode); // The app permission setup screen will appear
			return;
		}
		
		// The permission is already held, so the sound is set right away and the pending request
		// is cleared.
		switch (requestCode)
		{
			case REQUEST_CODE_AUDIOSERVICE_SET_RINGTONE:
				setRingtone(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_AUDIOSERVICE_SET_NOTIFICATION_SOUND:
				setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_AUDIOSERVICE_SET_ALARM_SOUND:
				setRingtone(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.requestCode = -1;
		this.ringtoneType = -1;
	}
	
	/**
	 * Asks the playlist manager to load the stored list. age is the largest acceptable age in
	 * milliseconds, and onCreate passes 0 or 24 hours. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long age)
	{
		Intent serviceIntent = new Intent("fr.norvivan.naturesounds.Audio46150.PlaylistManager.action.LOAD", null, this, Audio46150_PlaylistManager.class);
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46150_playlist.json");
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(serviceIntent);
	}

	/**
	 * These fields hold the track info dialog's content between showTrackInfo and onPrepareDialog,
	 * and are saved in the bundle so a recreated activity shows the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is open; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the options menu keeps its refresh item, which onCreate sets only for expandable
	 * lists.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh that started before the options menu existed; onCreateOptionsMenu then
	 * starts the spinner itself.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The item whose metadata is being fetched. It is saved as a parcelable, so after recreation
	 * the progress dialog's onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask pendingTask;
	/**
	 * Compared against item addresses by isNewHtml, so a live stream whose metadata failed once
	 * shows empty info instead of being fetched again.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; it decides between
	 * load and expand in onRestart and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; the first track then starts
	 * once both the list and the service are ready, and the flag is cleared.
	 */
	private boolean autoPlayPending;
		
	private boolean configChanging;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, so that both sides
	 * share one current index.
	 */
	private Playlist playlist;
	private CacheConnection serviceHolder;
	
	/**
	 * Builds a share line from an item's tags. For example, title "Rain", album "Forest" and
	 * artist "Wind" give "Rain (Forest, Wind)", and a remote item then has its address added after
	 * a space. An item without a title gives just its address.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// The address is added only to titled items; untitled items already show the
				// address alone.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
		}
		// Wrapped in the listening_to string unless empty, as it is when the item is null.
		return (nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying));
	}
	
	/**
	 * Listener for live stream metadata downloads. A failed fetch records the address in lastHtml
	 * and still opens the dialog with empty metadata.
	 */
	private class DownloadTrackInfoListener implements MetadataTask.Listener
	{
		AudioItem item;
		Audio46150 activity;
		public DownloadTrackInfoListener(Audio46150 activity, AudioItem item)
		{
			super();
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void onMetadataLoaded(TrackMetadata metadata)
		{
			if (metadata == null)
			{
				// Remember the failing address so it is not fetched again
				lastHtml = item.uri;
				metadata = TrackMetadata.empty();
			}
			activity.showTrackInfo(item, metadata);
		}
	}
	
	/**
	 * Listener for asset and remote file metadata; a null result becomes the empty metadata, so
	 * the dialog always opens.
	 */
	private class TrackInfoMetadataListener implements MetadataTask.Listener
	{
		AudioItem item;
		Audio46150 activity;
		
		public TrackInfoMetadataListener(Audio46150 activity, AudioItem item)
		{
			super();
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void onMetadataLoaded(final TrackMetadata metadata)
		{
			activity.showTrackInfo(item, (metadata != null ? metadata : TrackMetadata.empty()));
		}
	}

	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Pending ringtone request shared by the permission steps, with -1 meaning none. ringtoneType
	 * holds the playlist row, not a RingtoneManager type.
	 */
	private int requestCode = -1;
	private int ringtoneType = -1;
	
	/**
	 * Explains why system settings must be changed and, on OK, opens the system screen for this
	 * app. The user's return arrives in onActivityResult, which then moves on to the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type)
	{
		this.requestCode = requestCode;
		ringtoneType = type;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:fr.norvivan.naturesounds")); // Opens the screen that allows "Modify system settings" for this app
							startActivityForResult(intent, REQUEST_CODE_ANDROID_MANAGE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio46150.this.requestCode = -1;
							ringtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio46150.this.requestCode = -1;
					ringtoneType = -1;
				}
			}
		);
	}
	
	/**
	 * Set when the cache service connects; CacheSyncTask, cachedFileExists and the download menu
	 * entries use it when it is not null.
	 */
	AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * When the cache service connects, it sets the cache file names, loads the stored data and
	 * starts a CacheSyncTask to bring the entry states in line with the playlist and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Audio46150_cache.dat");
			isCacheTraceEnabled();

			// Brings the cache states in line with the playlist and the player.
			cacheSyncTask = new CacheSyncTask();
			// Set before execute, because doInBackground reads the playlist and both services
			// through this reference.
			cacheSyncTask.activity = Audio46150.this;
			cacheSyncTask.execute();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceHolder = null;
			isCacheTraceEnabled();
		}
	};

	/**
	 * Drives BlinkRunnable, which flips the elapsed-time text on and off; it is started while
	 * paused and stopped on play, stop and destroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable());
	/**
	 * Updates the seek bar and elapsed time once, then posts itself again one second later while
	 * the service keeps playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The chain ends on its own once playback stops. onStop also sets seekBar
						// to null, which ends it on the next run.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isSeekBarTraceEnabled();
			}
		}
	};

	/**
	 * These flags decide which context menu entries are offered and are checked again when an
	 * entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private static boolean isPlaybackTraceEnabled()
	{
		return true;
	}

	private static boolean isSeekBarTraceEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTraceEnabled()
	{
		return true;
	}

	private static boolean isCacheTraceEnabled()
	{
		return false;
	}

	/**
	 * A null or empty name, or a missing cache service, gives false without touching storage;
	 * otherwise the service turns the name into a full path, which is checked on disk.
	 */
	private boolean cachedFileExists(String file)
	{
		return (audioCacheService != null) && (file != null) && (file.length() > 0) && new File(audioCacheService.getCachePath(file)).exists();
	}

	/**
	 * Reuses a single Toast, so a quick run of messages, such as toggling shuffle twice, replaces
	 * the text instead of queuing toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * pos is the playlist row and type a RingtoneManager constant. It checks in turn that external
	 * storage is mounted, that a list and a valid row exist, and that the item is not a live
	 * stream, and refuses a ringtone on devices without a phone radio. Only then does it start
	 * SetRingtoneService with the item, the list's folder and the type.
	 */
	private void setRingtone(int pos, int type)
	{
		boolean ok = "mounted".equals(Environment.getExternalStorageState());
		if (ok)
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(pos) ? playlist.getItem(pos) : null);
				if (item != null)
				{
					if (item.type.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if ((!hasCellularRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) // If we are not on a "phone", don't allow setting a ringtone
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
							setRingtoneService.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneService.putExtra("fr.norvivan.naturesounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneService.putExtra("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneService);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Connection to the audio service. On connect it refreshes the controls, shares one playlist
	 * object with the service, and then handles any autoplay request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			isSeekBarTraceEnabled();
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused))
			{
				startBlinking();
			}
			
			if ((playlist != null) && (audioService != null))
			{
				// When the service already holds this same list, the activity adopts the service's
				// instance so both share the current index and state. When the service holds no
				// list or an empty one, it is given this one. A different non-empty list on the
				// service is left alone.
				Playlist pl = audioService.getPlaylist();
				if ((pl != null) && (pl.size() != 0))
				{
					if (playlist.isSamePlaylist(pl))
					{
						playlist = pl;
						audioService.startIndex = 0;
						// isCacheTraceEnabled returns false, so autoplay on the service is turned
						// off here.
						audioService.setAutoPlay(isCacheTraceEnabled());
						isCacheTraceEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheTraceEnabled());
				}
				isCacheTraceEnabled();
				
				// A track asked for in the launch intent plays only when the service is stopped,
				// or is paused on another list, so music already playing here is not restarted.
				// The request is used up either way.
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Marks the row as current, hands the service this list and sends the play action with the row
	 * index. When the adapter has no item at that index, or the service is not bound, nothing is
	 * sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null ? ((AudioItem) adapter.getItem(index)) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", index);
				startService(intent); 
				// Cleared so the next setTrackTitle finds the title view again, and
				// refreshPlaybackUi then takes the title from the service.
				currentTitleView = null;
				// When the connection is not yet up, the play intent is also used to bind, and
				// refreshPlaybackUi runs from onServiceConnected instead.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * True for any address other than lastHtml; null gives false. For example, with lastHtml "a",
	 * "b" is new and "a" is not.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastHtml)));
	}
	
	/**
	 * Clears the pending fetch first, so cancelling the progress dialog after this point finds no
	 * task. The dialog work is posted through handler, which was created with the activity on the
	 * UI thread, because the metadata callbacks may arrive on another thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Run in the UI thread
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String owsTrack = "";
						// The stream statistics block is built only for live items with real
						// metadata; other items show just their title.
						if (item.type.isLive() && (metadata != null) && (metadata != TrackMetadata.empty()))
						{
							String sep = System.getProperty("line.separator");
							// The song title goes below the title after a blank line. For
							// example, "Rain" with song title "Live" becomes "Rain", an empty
							// line, then "Live".
							trackInfoTitle = (metadata.getSongTitle().length() > 0 ? (item.title + sep + sep + metadata.getSongTitle()) : item.title);
							owsTrack = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
											+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + sep
											+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + sep
											+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + sep
											+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = owsTrack;
						// Artist, album and year come from a file's tags; onPrepareDialog hides empty rows.
						trackInfoArtist = (metadata != null ? metadata.artist : "");
						trackInfoAlbum = (metadata != null ? metadata.album : "");
						trackInfoYear = (metadata != null ? metadata.year : "");
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);
					}
				}
			);
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon and tints it with the primary color; every other mode sets
	 * the plain shuffle icon in the dimmer accentTint, so on and off can be told apart by color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{		
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * OFF and any unknown mode use the repeat icon in accentTint; ONE_TRACK uses the repeat-one
	 * icon; ALL_TRACKS uses the repeat icon in the primary color.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{		
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both modes are read from preferences, so the icons show what was last chosen even before a
	 * playlist exists.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Applies the shuffle mode to both this list and the service's list, then stores it in
	 * preferences with commit, so the write has finished before the toast shows. The service's
	 * list is shuffled again only when its order differs from this one; when both fields hold the
	 * same object it is not shuffled twice.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist pl = (audioService != null ? audioService.getPlaylist() : null);
		if (pl != null)
		{
			pl.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || (!(pl.hasSameOrder(playlist))))
				{
					pl.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the repeat mode to the service and to this list, and stores it under REPEAT_MODE,
	 * which getRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	// Hands the playlist to the audio service, keeping the current track when it is the same list
	private void syncServicePlaylist(Playlist playlist)
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// When the service already holds the activity's current object, the index needs no
				// carrying over. Otherwise a different list causes an early return, and nothing is
				// handed to the service.
				if (!current.equals((Object) this.playlist))
				{
					if (!current.isSamePlaylist(playlist))
					{
						return;
					}
					// The service list's index is used when it still points at the playing item.
					// Otherwise the playing item is searched for in the new list, first as an item
					// and then by address. For example, a track playing at row 3 that is now at
					// row 1 makes row 1 current.
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1)
							{
								index = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The playback state travels with the list, so savePlaylistState stores the right
				// state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * The list is passed through the manager's static holder, which must be set before the service
	 * starts, since the SAVE intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistService = new Intent("fr.norvivan.naturesounds.Audio46150.PlaylistManager.action.SAVE", null, this, Audio46150_PlaylistManager.class);
		savePlaylistService.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46150_playlist.json");
		Audio46150_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistService);
	}
	
    /**
     * One listener serves both buttons, and the which argument tells them apart; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(boolean playing) // This is only for when this playlist is playing
    {
    	// Play stays visible whenever another list is playing, so this list's controls never show
    	// a pause for someone else's track.
    	playing = playing && isPlayingThisPlaylist();
    	
    	if (playButton == null)
    	{
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
    
    /**
     * Also false while the service is unbound or no list is loaded, which many handlers depend on
     * to ignore the player.
     */
    private boolean isPlayingThisPlaylist()
    {
    	return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }
    
    private int primaryColor = -536870913;
    private int accentTint = -536870913;
	/**
	 * Set when a bind is requested; onStart does not bind again while it is true, and onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	/**
	 * Below API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return ((Build.VERSION.SDK_INT < 23) || (Settings.System.canWrite(this)));
	}

	/**
	 * A device without a TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as
	 * having no radio.
	 */
	private boolean hasCellularRadio()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expands the refresh item's action view to show progress. When the menu is not built yet, the
	 * request is remembered and onCreateOptionsMenu replays it.
	 */
	private void updateRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops a remembered request, so a menu built later does not start a spinner for a
	 * finished refresh.
	 */
	private void clearRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data)
	{
		switch (reqCode)
		{
			case REQUEST_CODE_ANDROID_MANAGE_WRITE_SETTINGS:
				// Returning from the "Modify system settings" screen; the outcome is not reported, so check it
				if (canWriteSettings())
				{
					// Only a request still pending moves on to the storage permission step; one
					// cleared earlier is not resumed.
					if ((requestCode != -1) && (ringtoneType != -1))
					{
						requestStoragePermissionAndSet(requestCode, ringtoneType); // Check if we have the file storage permission too
					}
				}
				else
				{
					requestCode = -1;
					ringtoneType = -1;
				}
				break;
		}
		
		// Runs for every request code, including the write-settings one handled above.
		super.onActivityResult(reqCode, resCode, data);
	}
	
	/**
	 * A named preferences file, separate from the getPreferences file used for the scroll
	 * position, track and state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("fr.norvivan.naturesounds.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins, and OFF is the default. The playlist and service are consulted
	 * only when no preferences object is returned. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultModeName = RepeatMode.OFF.name();
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultModeName));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE value first, then SEQUENTIAL as the
	 * default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultModeName = ShuffleMode.SEQUENTIAL.name();
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultModeName));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is (for example with an empty list),
	 * together with the list's playback state and current index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
			{
				pos = 0;
			}
	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, pos);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Creates the adapter the first time and later only swaps its list. It then scrolls back to
	 * the stored row and handles a pending autoplay once the service is bound.
	 */
	private void refreshList()
	{
		if (recycler == null)
		{
			return;
		}
		
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio46150));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
		
		if ((playlist != null) && (audioService != null))
		{
			// The requested track is played only when the service is stopped, or is paused on
			// another list. The request is used up either way.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request there is nothing to start, and the method returns
				// before the flag is cleared.
				if (!autoPlayPending)
				{
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Looks the seek bar up again each time, since onStop clears the field. When this list is
	 * playing, it shows duration and position, sets the title if none is shown yet, installs the
	 * seek listener and starts progressUpdater. Otherwise it disables the bar and resets the
	 * times, title and blinking.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it reads
					// no_track, so a message set by a broadcast is not overwritten.
					if ((currentTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) 
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String posString;
					if (position != -1)
					{
						seekBar.setProgress(position);
						posString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						posString = "0:00";
					}
					setCurrentTimeText(posString);
					
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only drags by the user seek. Progress set in code, such as by
							// progressUpdater, has fromUser false and is ignored, which avoids
							// seeking in a loop.
							if (fromUser && (audioService != null))
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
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
					}
				);
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when the service is unbound or playing another list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Used when playback stops; it looks the seek bar up if onStop cleared it, so the reset still
	 * reaches the view.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The view is looked up once and kept; stopBlinking and BlinkRunnable work only after this has
	 * filled currentTimeView.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * A swatchColor of -1 means no palette color: the primary color is then the toolbar theme's
	 * text color, when that theme exists. accentTint is the theme's inactive shade of the primary
	 * color, used for mode indicators that are off.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeRes));
			}
		}
		else
		{
			primaryColor = swatchColor;
		}
		accentTint = primaryColor;

		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			accentTint = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, toolbarThemeRes), primaryColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}
		
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(primaryColor);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(primaryColor);
		}
	}
	
	private Toast toast = null;
	private int toolbarColor;
	
	private SeekBar seekBar;
	
	private String statusText;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView currentTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Throws for anything other than the three RingtoneManager types; every caller here passes one
	 * of those constants.
	 */
	private String getRingtoneLabel(int type)
	{
		int resId;
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Track index asked for by the launch intent's AutoPlayTrack extra, with -1 meaning none; it
	 * is used once and reset.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * statusText mirrors what is shown and is what other methods compare with no_track, so titles
	 * must go through here for those checks to hold.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (currentTitleView == null)
		{
			currentTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (currentTitleView != null)
		{
			currentTitleView.setText(title);
		}
	}
	
	/**
	 * The view is forced back to visible because the blink may have stopped while it was hidden.
	 * Nothing happens until the time view has been found.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{			
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{			
			blinkTimer.start();
		}
	}
	
	/**
	 * Leaves an empty skeleton list on the manager with this activity's key and modes, then sends
	 * the resource array ids to fill it. The list is saved once expanded, and the refresh spinner
	 * runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("fr.norvivan.naturesounds.Audio46150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio46150_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.key = "Audio46150/playlist_384335_266178_46150";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio46150_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46150_track_files);
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46150_track_titles);
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46150_track_descriptions);
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46150_track_types);
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", "Audio46150_playlist.json");
		serviceIntent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		updateRefreshAction();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private int rotation = -1;
	
	/**
	 * The scroll offset is read from the open dialog at save time, so a recreated dialog opens at
	 * the same place in a long description.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(LAST_BAD_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_ACTIVITY_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Binds both services and registers the three local receivers. Each step is guarded, so a
	 * repeated onStart without onStop does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!cacheBound)
		{
			// The result of bindService becomes cacheBound, so a failed bind stays false and is
			// tried again on the next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("fr.norvivan.naturesounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.naturesounds.broadcast.STATE_CHANGED"); 
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.norvivan.naturesounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("fr.norvivan.naturesounds.SetRingtoneService.RINGTONE_SET"); 
			ringtoneFilter.addAction("fr.norvivan.naturesounds.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			playlistFilter.addAction("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("fr.norvivan.naturesounds.Audio46150.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	private boolean serviceBound;
	private AudioService audioService;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Flips the elapsed-time text between visible and invisible at each tick; blinkVisible starts
	 * false, so the first tick hides it.
	 */
	private class BlinkRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}
	
    /**
     * Closes the progress dialog on the UI thread when an asset could not be opened for reading
     * its metadata.
     */
    class TrackInfoErrorRunnable implements Runnable
    {
        AudioItem item;
        Audio46150 act;
        TrackInfoErrorRunnable(Audio46150 actvity, AudioItem item)
        {
            this.act = actvity;
            this.item = item;
        }
        public void run()
        {
            // Run in the UI thread
            if (act != null)
            {
                act.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }
    
    /**
     * Closes the progress dialog when it was prepared with no pending track, which can happen
     * after recreation once the fetch has finished.
     */
    class NoPendingTrackRunnable implements Runnable
    {
        Audio46150 activity;
        NoPendingTrackRunnable(Audio46150 act)
        {
            this.activity = act;
        }
        public void run() 
        {
            if (activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is stored on every pause, so it survives even if the process is
		// ended without onStop.
		savePlaylistState();
		configChanging = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are checked. One stored as EXPANDED is expanded again, and one
		// stored as SAVED is reloaded, or expanded when it is too old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio46150_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L); // This will expand the list if the list was saved more than 24 hours ago
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless a save is already running. It then cancels the sync task
	 * before unbinding the cache service it reads, unregisters every receiver, and clears seekBar
	 * so that progressUpdater stops.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio46150_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
	
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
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
		
		currentTitleView = null;
		seekBar = null;
		
		clearRefreshAction();
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// Play always gives the service this list and the current index, or 0 without a
				// list, so pressing play here switches the player to this list.
				if (audioService != null)
				{				
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
					startService(intent); 
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{				
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); 
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{				
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
				}
			}
			else if (viewId == R.id.prev)
			{
				// While this list plays, prev and next go through the service. Otherwise only the
				// highlighted row moves, and nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent); 
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter(); 
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent); 
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter(); 
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{							
				// Toggles between SEQUENTIAL and SHUFFLE from the stored mode and confirms with a
				// toast.
				ShuffleMode oldMode = getShuffleMode();
				if (oldMode == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{							
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public void onItemClick(int pos)
	{
		// A negative position means no row was resolved and is ignored.
		if (pos < 0)
		{
			return;
		}
		playTrack(pos);
		getEventKey();
		getActivityTitleForAnalytics();
	}
		
	/**
	 * Entries are built only for valid rows, and each one stores pos as its item id so the handler
	 * can find the row. Ringtone is offered only on devices with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos)
	{
		if ((playlist != null) && (playlist.isValidIndex(pos)))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENUGROUP_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) // If we are not on a "phone", don't allow setting a ringtone
			{
				menu.add(MENUGROUP_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENUGROUP_NOTIFICATION, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENUGROUP_ALARM, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENUGROUP_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu; -1 means the entry did not
		// come from a row and goes to the superclass.
		int pos = item.getItemId();
		if (pos != -1)
		{
			int groupId = item.getGroupId();
			if (groupId == MENUGROUP_TRACK_INFO)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						// Setting pendingTrack before showDialog matters: onPrepareDialog reads it
						// to choose and start the metadata fetch.
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			Intent intent = null;
			switch (groupId)
			{
				case MENUGROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// The write-settings permission is checked first; once it is held, the
						// storage permission is checked, and only then is the sound set.
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(REQUEST_CODE_AUDIOSERVICE_SET_RINGTONE, pos);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_AUDIOSERVICE_SET_RINGTONE, pos);
						}
					}
					break;
				case MENUGROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(REQUEST_CODE_AUDIOSERVICE_SET_NOTIFICATION_SOUND, pos);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_AUDIOSERVICE_SET_NOTIFICATION_SOUND, pos);
						}
					}
					break;
				case MENUGROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(REQUEST_CODE_AUDIOSERVICE_SET_ALARM_SOUND, pos);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_AUDIOSERVICE_SET_ALARM_SOUND, pos);
						}
					}
					break;
				case MENUGROUP_SHARE:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);
								// An item that produces no text is shared as listening_to with the
								// app name instead.
								String nowPlaying = (text.length() == 0 ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : text);
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case MENUGROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							// The player and the playlist loader each get their own PendingIntent
							// request code from IdGenerator, so neither is matched to an earlier
							// PendingIntent with an equal intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("fr.norvivan.naturesounds.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("fr.norvivan.naturesounds.extra.TRACK_INDEX", pos);
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_MANAGER_PREFIX", Audio46150_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("fr.norvivan.naturesounds.extra.TITLE", title);
							}
							// The player also receives a pending intent that reloads the stored
							// list, so it can rebuild the playlist when the download ends after
							// this activity is gone.
							Intent playlistLoadIntent = Audio46150_PlaylistManager.createLoadIntent(this, "Audio46150_playlist.json");
							playIntent.putExtra("fr.norvivan.naturesounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPending != null)
							{
								// The download starts the player through the pending intent when it finishes
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playPending);
								}
								else
								{
									// Without a bound cache service, the same request is sent as a
									// DOWNLOAD intent with autoplay and the player's pending
									// intent.
									intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
									intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", true);
									intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY_INTENT", playPending);
									startService(intent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENUGROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
								intent.putExtra("fr.norvivan.naturesounds.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENUGROUP_CANCEL_DOWNLOAD:
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENUGROUP_PLAY:
				case MENUGROUP_PLAY_STREAM:
					playTrack(pos);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case MENUGROUP_PAUSE:
					// Pause and stop act only when the service is playing this list and the chosen
					// row is its current one.
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case MENUGROUP_STOP:
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case MENUGROUP_RESET_POSITION:
					if ((audioService != null) && (playlist != null))
					{
						boolean changed = false;
						// The current track is also sought back to 0. For any other row only the
						// stored progress is cleared, which needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(pos), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(pos), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENUGROUP_DELETE_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								intent = new Intent("fr.norvivan.naturesounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fr.norvivan.naturesounds.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Fills the track info dialog each time it is shown: the title, or track_has_no_title, and
	 * each of the artist, album, year, statistics and description rows. A row with empty text is
	 * hidden with its heading and divider. For the progress dialog it starts the fetch for
	 * pendingTrack.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch (id)
    	{
    		case DIALOG_TRACK_INFO:
    			if (showingTrackInfo && (trackInfoView != null))
    			{
    				TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
    				if (titleView != null)
    				{
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    					titleView.setText(title);
    				}
    				
    				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    				View artistLine = trackInfoView.findViewById(R.id.artist_line);
    				TextView artistTextView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
    				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
    				{
    					if (artistHeading != null)
    					{
    						artistHeading.setVisibility(View.VISIBLE);
    					}
    					if (artistLine != null)
    					{
    						artistLine.setVisibility(View.VISIBLE);
    					}
	    				if (artistTextView != null)
	    				{
	    					artistTextView.setText(trackInfoArtist);
    						artistTextView.setVisibility(View.VISIBLE);
	    				}
    				}
    				else
    				{
    					if (artistHeading != null)
    					{
    						artistHeading.setVisibility(View.GONE);
    					}
    					if (artistLine != null)
    					{
    						artistLine.setVisibility(View.GONE);
    					}
    					if (artistTextView != null)
    					{
    						artistTextView.setVisibility(View.GONE);
    					}
    				}
    				
    				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    				View albumLine = trackInfoView.findViewById(R.id.album_line);
    				TextView albumTextView = ((TextView) trackInfoView.findViewById(R.id.album_text));
    				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
    				{
    					if (albumHeading != null)
    					{
    						albumHeading.setVisibility(View.VISIBLE);
    					}
    					if (albumLine != null)
    					{
    						albumLine.setVisibility(View.VISIBLE);
    					}
	    				if (albumTextView != null)
	    				{
	    					albumTextView.setText(trackInfoAlbum);
    						albumTextView.setVisibility(View.VISIBLE);
	    				}
    				}
    				else
    				{
    					if (albumHeading != null)
    					{
    						albumHeading.setVisibility(View.GONE);
    					}
    					if (albumLine != null)
    					{
    						albumLine.setVisibility(View.GONE);
    					}
    					if (albumTextView != null)
    					{
    						albumTextView.setVisibility(View.GONE);
    					}
    				}
    				
    				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    				View yearLine = trackInfoView.findViewById(R.id.year_line);
    				TextView yearTextView = ((TextView) trackInfoView.findViewById(R.id.year_text));
    				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
    				{
    					if (yearHeading != null)
    					{
    						yearHeading.setVisibility(View.VISIBLE);
    					}
    					if (yearLine != null)
    					{
    						yearLine.setVisibility(View.VISIBLE);
    					}
	    				if (yearTextView != null)
	    				{
	    					yearTextView.setText(trackInfoYear);
    						yearTextView.setVisibility(View.VISIBLE);
	    				}
    				}
    				else
    				{
    					if (yearHeading != null)
    					{
    						yearHeading.setVisibility(View.GONE);
    					}
    					if (yearLine != null)
    					{
    						yearLine.setVisibility(View.GONE);
    					}
    					if (yearTextView != null)
    					{
    						yearTextView.setVisibility(View.GONE);
    					}
    				}
    				
    				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    				TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
    				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
    				{
    					if (shoutcastHeading != null)
    					{
    						shoutcastHeading.setVisibility(View.VISIBLE);
    					}
    					if (shoutcastLine != null)
    					{
    						shoutcastLine.setVisibility(View.VISIBLE);
    					}
	    				if (shoutcastView != null)
	    				{
	    					shoutcastView.setText(trackInfoShoutcast);
    						shoutcastView.setVisibility(View.VISIBLE);
	    				}
    				}
    				else
    				{
    					if (shoutcastHeading != null)
    					{
    						shoutcastHeading.setVisibility(View.GONE);
    					}
    					if (shoutcastLine != null)
    					{
    						shoutcastLine.setVisibility(View.GONE);
    					}
    					if (shoutcastView != null)
    					{
    						shoutcastView.setVisibility(View.GONE);
    					}
    				}
    				
    				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    				TextView descriptionTextView = ((TextView) trackInfoView.findViewById(R.id.description_text));
    				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
    				{
    					if (descriptionHeading != null)
    					{
    						descriptionHeading.setVisibility(View.VISIBLE);
    					}
    					if (descriptionLine != null)
    					{
    						descriptionLine.setVisibility(View.VISIBLE);
    					}
	    				if (descriptionTextView != null)
	    				{
	    					descriptionTextView.setText(trackInfoDescription);
    						descriptionTextView.setVisibility(View.VISIBLE);
	    					
	    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
	    					if (scrollView != null)
	    					{
	    						// The stored scroll offset is applied in a post, after the
	    						// description has been laid out, since scrolling earlier would be
	    						// clamped to the old content height.
	    						scrollView.post(
	    							new Runnable()
	    							{
	    								@Override
	    								public void run()
	    								{
	    									scrollView.scrollTo(0, trackInfoScrollY);
	    								}
	    							}
	    						);
	    					}
	    				}
    				}
    				else
    				{
    					if (descriptionHeading != null)
    					{
    						descriptionHeading.setVisibility(View.GONE);
    					}
    					if (descriptionLine != null)
    					{
    						descriptionLine.setVisibility(View.GONE);
    					}
    					if (descriptionTextView != null)
    					{
    						descriptionTextView.setVisibility(View.GONE);
    					}
    				}
    			}
    			break;
    		case DIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingTrack;
    			if (item != null)
    			{
	    			// Live streams are fetched with Downloader unless the same address failed
	    			// before, in which case empty info is shown at once.
	    			if (item.type.isLive())
	    			{
		    			if (isNewHtml(item.uri))
		    			{
		    				pendingTrack = item;
	    					DownloadTrackInfoListener listener = new DownloadTrackInfoListener(this, item);
		    				Downloader downloader = new Downloader(listener);
	    					pendingTask = downloader;
		    				downloader.execute(new String[] {item.uri});
		    				return;
		    			}
		    			showTrackInfo(item, TrackMetadata.empty());
		    			return;
	    			}
    				pendingTrack = item;
    				TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
    				if (item.isAsset())
    				{
	    				AssetMetadataTask task = new AssetMetadataTask(listener);
	    				pendingTask = task;
    	    			try
    	    			{
    	    				String url = item.uri;
    	    				String folder = (playlist != null ? playlist.folder : null);
    	    				// The playlist folder is put in front of the asset name when set; for
    	    				// example, folder "sounds" and item "rain.mp3" open "sounds/rain.mp3".
    	    				String path = ((folder != null) && !"".equals(folder) ? folder + "/" + url : url);
		    				task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
		    				return;
    					}
    					catch (IOException e)
    					{
    						// On failure the pending state is cleared and the progress dialog
    						// removed, and no info dialog is shown.
    						e.printStackTrace();
    						pendingTask = null;
    						pendingTrack = null;
    						if (handler != null)
    						{
    							handler.post(new TrackInfoErrorRunnable(this, item));
    						}
    						return;
    					}
    				}
					// Items that are neither live nor assets have their info read from their
					// address by RemoteInfoTask.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					pendingTask = task;
					task.execute(new String[] {item.uri});
					return;
    			}
    			if (handler != null)
    			{
    				handler.post(new NoPendingTrackRunnable(this));
    			}
    			break;
    	}
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			    // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
			    // reads its scroll offset.
			    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
	           		.setView(trackInfoView)
	           		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	            		{
	            			@Override
		                	public void onClick(DialogInterface dlg, int whichButton)
		                	{
		                		showingTrackInfo = false;
		                	}
	            		}
	            	)
	    			.setOnCancelListener(
	    				new DialogInterface.OnCancelListener()
	    				{
	    					@Override
	    					public void onCancel(DialogInterface dialog)
	    					{
		                		showingTrackInfo = false;
	    					}
	    				}
	    			)
	    			.create();
			case DIALOG_GETTING_TRACK_INFO:
			    ProgressDialog progress = new ProgressDialog(this);
			    progress.setMessage(getString(R.string.getting_track_info));
			    progress.setIndeterminate(true);
			    progress.setOnCancelListener(
			    	new DialogInterface.OnCancelListener()
	    			{
	    				@Override
			    		public void onCancel(DialogInterface dlg)
			    		{
			    			// Cancelling stops the running fetch and clears the pending track, so
			    			// a recreation does not restart it.
			    			if (pendingTask != null)
			    			{
			     	 			pendingTask.cancel(true); // Try to interrupt the processing of that track
			     				pendingTask = null;
			     				pendingTrack = null;
			     				removeDialog(DIALOG_GETTING_TRACK_INFO);
			    			}
			    		}
	    			}
			    );
			    return progress;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and a spinner asked for before the
		// menu existed is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Marks the shuffle and repeat submenu entries matching the stored modes, since
				// the menu is rebuilt before each display.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			// While the service has a track, its now-playing text is shared, with the address
			// added for remote items. Otherwise the list's current item is used, and with neither
			// the app name.
			case R.id.share:
				String nowPlaying = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				nowPlaying = (nowPlaying.length() == 0 ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : nowPlaying);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
				}
				processed = true;
				break;
			default:
				break;
		}
		if (processed)
		{
			return true;
		}
		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
	{
		// ringtoneType holds the row chosen in the context menu. A denied permission sets nothing,
		// and the pending request is cleared in every case.
		switch (code)
		{
			case REQUEST_CODE_AUDIOSERVICE_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_AUDIOSERVICE_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_AUDIOSERVICE_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
		}
		requestCode = -1;
		ringtoneType = -1;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio46150_activity_title);
        
		// The controls are inflated from the stub before the buttons are looked up, since those
		// views exist only after inflation.
		ViewStub ms = (ViewStub) findViewById(R.id.music_controls);
		if (ms != null)
		{
			ms.setLayoutResource(R.layout.music_controls);
			ms.setInflatedId(-1);
			boolean success = (ms.inflate() != null);
        	if (!success)
        	{
        		ms.setVisibility(View.GONE);
        	}
		}
		
		if (playButton == null)
		{
    		playButton = (ImageButton) findViewById(R.id.play);				
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
    		pauseButton = (ImageButton) findViewById(R.id.pause);				
		}
        if (pauseButton != null)
        {
			pauseButton.setOnClickListener(this);
        }
        
		ImageButton prev = (ImageButton) findViewById(R.id.prev);		
        if (prev != null)
        {
        	prev.setOnClickListener(this);
        }
        
		ImageButton next = (ImageButton) findViewById(R.id.next);				
        if (next != null)
        {
        	next.setOnClickListener(this);
        }
        
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);		
        if (shuffleIndicator != null)
        {
        	shuffleIndicator.setOnClickListener(this);
        }
        
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);		
        if (repeatIndicator != null)
        {
        	repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
        	accentColor = AppNames.getIndex(this);
        }
      
		// True when the track info dialog was open or a fetch was pending. Either one makes the
		// load below skip the age limit, so the list is not expanded again while the dialog is
		// back.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTIVITY_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Autoplay is requested only on a fresh launch; for example, a launch from a notification
		// or a recreation after rotation does not start the first track.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		
		// When the manager is not already loading, an expandable list is requested from it, and
		// any other list is built straight from the resource arrays. While a load is running, only
		// the flags are set and the spinner resumes if it is expanding.
		if (!Audio46150_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio46150_track_types, R.array.Audio46150_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Skip the cache age when the track info was just being shown
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.key = "Audio46150/playlist_384335_266178_46150";
				PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio46150_track_files, R.array.Audio46150_track_titles, R.array.Audio46150_track_descriptions, R.array.Audio46150_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio46150_track_types, R.array.Audio46150_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio46150_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
        
        applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
  @Override
  protected void onDestroy()
  {
      // Cancels any metadata fetch and stops the blink timer, so neither calls back into a
      // destroyed activity.
      if (pendingTask != null)
      {
          pendingTask.cancel(true);
          pendingTask = null;
      }
      pendingTrack = null;
      if (blinkTimer != null)
      {
          blinkTimer.stop();
      }
      audioService = null;
      super.onDestroy();
  }
  
  /**
   * The controls take the muted swatch as background, and the icons and texts take the vibrant
   * one, with -1 meaning the theme's colors.
   */
  @Override
  protected void onToolbarSwatchReady(int darkMutedColor, int darkVibrantColor) 
  {
	  if (darkMutedColor != -1)
	  {
		  toolbarColor = darkMutedColor;
		  LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
		  if (controlsLayout != null)
		  {
			  controlsLayout.setBackgroundColor(toolbarColor);
		  }
	  }
	  applyToolbarColors(darkVibrantColor);
  }	
  
  @Override
  protected void setContentView()
  {
      setContentView(R.layout.audio_main);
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
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio46150_activity_title);
	}

	/**
	 * Reachable only when the shared checker finds the material theme on this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.hasTheme(this, "material");
	}

}
